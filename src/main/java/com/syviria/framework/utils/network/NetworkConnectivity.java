/*
 * Tracks network connectivity from connectivity broadcasts and reports it to registered listeners.
 * onReceive and register feed readIntent, which reads the state from the ConnectivityManager (or
 * from the intent extras below API 14) and posts a delayed connected or disconnected message. The
 * dispatcher stores that state in the connected and networkType fields, applies the wifi-only and
 * suspended filters through refreshState, and calls the listeners. Listener additions and the
 * wifi-only and suspension setters also go through the handler. Nothing is posted until the
 * dispatcher receives the handler in an Integer.MIN_VALUE message, and destroy must be the last
 * call.
 */
package com.syviria.framework.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.syviria.framework.utils.BuildFlags;
import com.syviria.framework.utils.thread.MessageDispatcher;
import com.syviria.framework.utils.thread.ThreadMessageHandler;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkConnectivity extends BroadcastReceiver {
	
	protected static final String LOG_TAG = "NetworkConnectivity";
	
	protected static final int MSG_CONNECTED = 0;
	protected static final int MSG_DISCONNECTED = 1;
	protected static final int MSG_ADD_LISTENER = 2;
	protected static final int MSG_REFRESH = 3;
	
	/**
	 * Debounce delay: readIntent posts its state message this many milliseconds later, so a burst
	 * of broadcasts within one second collapses into the last one.
	 */
	protected static final int DELAY_MS = 1000;
	
	/**
	 * When true, refreshState reports mobile network types as disconnected.
	 */
	protected boolean wifiOnly;
	
	/**
	 * When true, refreshState leaves the stored state untouched and returns false.
	 */
	protected boolean suspended;
	
	protected LinkedList<ConnectivityListener> listeners = new LinkedList<ConnectivityListener>();
	
	/**
	 * Last state written by the dispatcher; networkType is not reset on disconnect, so listeners
	 * then get the previous type with connected false.
	 */
	protected boolean connected = false;
	
	protected int networkType = 0;
	
	protected IntentFilter intentFilter;
	
	protected ConnectivityManager connectivityManager;
	
	protected static final boolean DEBUG = BuildFlags.FLAG_UM;
	
	public NetworkConnectivity(Context context) {
		super();
		
		// The dispatcher field initializer has already run at this point, so a non-null dispatcher
		// is passed; handler stays null until the dispatcher receives it.
		ThreadMessageHandler.create(LOG_TAG, DEBUG, dispatcher);
		
		intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * With fromManager true the active NetworkInfo is read; with false the stored fields are
	 * reused and only the wifi-only filter applies. Example: stored connected on TYPE_MOBILE with
	 * wifiOnly set returns false and stores connected false.
	 */
	public boolean refreshState(boolean fromManager) {
		
		boolean result = false;
		boolean connected = this.connected;
		int networkType = this.networkType;
		if (!suspended) {
			if (fromManager) {
				// Null after destroy; returns false without touching the stored state.
				if (connectivityManager == null) {
					return result;
				}
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isConnected() && info.isAvailable()) {
					connected = true;
					networkType = info.getType();
					if (DEBUG) {
						Log.d(LOG_TAG, "Network (REFRESH) Type: " + info.getTypeName() + ", subtype: " + info.getSubtypeName() + ", available: " + connected);
					}
				} else {
					connected = false;
					if (DEBUG) {
						Log.d(LOG_TAG, "Network (REFRESH) NOT AVAILABLE");
					}
				}	
			}
			
			
			// Solo wifi ?
			if (wifiOnly) {
				// Only connected is cleared; networkType keeps the mobile type, so getNetworkType
				// still reports it.
				switch (networkType) {
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						connected = false;
					break;
				}
			}
			
			this.connected = connected;
			this.networkType = networkType;
			result = connected;
		}
		
		return result;
	}
	
	/**
	 * Return the network type used (ConnectivityManager.TYPE_, one of enum)
	 */
	public int getNetworkType() {
		return networkType;
	}
	
	
	/**
	 * 
	 * @param wifiOnly Allow connect & notification only for wifi use (no mobile networks)
	 */
	public void setWifiOnly(boolean wifiOnly) {
		this.wifiOnly = wifiOnly;
		requestRefresh();
	}
	
	/**
	 * Ignored until the handler is assigned; the refresh notifies all listeners even if nothing
	 * changed.
	 */
	public void requestRefresh() {
		if (handler != null) {
			handler.sendEmptyMessage(NetworkConnectivity.MSG_REFRESH);
		}
	}
	
	/**
	 * Deactivate any report/notification, return always disconnected status 
	 */
	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
		requestRefresh();
	}
	
	protected void notifyListeners(boolean connected, int networkType, boolean reconnected) {
		
		if (DEBUG) {
			Log.d(LOG_TAG, "invoking listeners with info available=" + connected + " type=" + networkType + " reconnected=" + reconnected);
		}
		
		// The snapshot lets a listener add or remove listeners during its callback without
		// breaking the loop; a throwing listener is logged and the rest still run.
		CopyOnWriteArrayList<ConnectivityListener> listeners = new CopyOnWriteArrayList<ConnectivityListener>(this.listeners);
		for (ConnectivityListener listener : listeners) {
			try {
				listener.onConnectivityChanged(connected, networkType, reconnected);
			}
			catch (Throwable e) {
				Log.e(LOG_TAG, "error invoking listener!" + listener, e);
			}
		}
	}
	
	/**
	 * Sends the stored fields to one listener with reconnected false; used by the MSG_ADD_LISTENER
	 * case.
	 */
	protected void notifyListener(ConnectivityListener listener) {
		if (listener != null) {
			if (DEBUG) {
				Log.d(LOG_TAG, "invoking ONE listener with info available=" + connected + " type=" + networkType);
			}
			try {
				listener.onConnectivityChanged(connected, networkType, false);
			}
			catch (Throwable e) {
				Log.e(LOG_TAG, "error invoking listener!" + listener, e);
			}
		}
	}
	
	/**
	 * Null and duplicates are ignored. The current state reaches the new listener through a
	 * MSG_ADD_LISTENER message; without a handler it hears nothing until the next notification.
	 */
	public void addListener(ConnectivityListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
			
			if (handler != null) {
				Message m = handler.obtainMessage(NetworkConnectivity.MSG_ADD_LISTENER, listener);
				handler.sendMessage(m);
			}
		}
	}
	
	/**
	 * Like addListener, but the current state is sent only when notifyIfAdded is true.
	 */
	public void addListenerNotifying(ConnectivityListener listener, boolean notifyIfAdded) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
			
			if (handler != null) {
				if (notifyIfAdded) {
					Message m = handler.obtainMessage(NetworkConnectivity.MSG_ADD_LISTENER, listener);
					handler.sendMessage(m);
				}
			}
		}
	}
	
	public void removeListener(ConnectivityListener listener) {
		if (listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	

	
	/**
	 * Data received of network notification. Fire readIntent with the data received
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			readIntent(intent);
		}
	}
	
	/**
	 * Synchronized so that the remove-then-post steps of register and onReceive calls don't
	 * interleave.
	 */
	protected synchronized void readIntent(Intent intent) {
		
		if (DEBUG) {
			if (intent != null && intent.getAction() != null) {
				Log.d(LOG_TAG, "readIntent: " + intent.getAction());
			} else {
				Log.d(LOG_TAG, "readIntent: null");
			}
		}
		
		if (handler != null) {
			try {
				// Drop pending state messages before posting the new one
				handler.removeMessages(MSG_CONNECTED);
				// Dropped add-listener messages lose nothing, since the message posted below also
				// reaches those listeners through notifyListeners.
				handler.removeMessages(MSG_ADD_LISTENER);
				handler.removeMessages(MSG_DISCONNECTED);
				
				boolean connected = false;
				int networkType = 0;
				
				if (intent != null || connectivityManager != null) {
					// Query the connectivity manager directly
					if (Build.VERSION.SDK_INT >= 14 && connectivityManager != null) {
						NetworkInfo info = connectivityManager.getActiveNetworkInfo();
						if (info != null && info.isConnected() && info.isAvailable()) {
							connected = true;
							networkType = info.getType();
							if (DEBUG) {
								Log.d(LOG_TAG, "Network (MANAGER) Type: " + info.getTypeName() + ", subtype: " + info.getSubtypeName() + ", available: " + connected);
							}
						} else {
							if (DEBUG) {
								Log.d(LOG_TAG, "Network (MANAGER) NOT AVAILABLE");
							}
						}					
					} else {
						// Extract the info from the intent extras
						NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
						
						// A missing NetworkInfo or EXTRA_NO_CONNECTIVITY set to true leaves
						// connected false and networkType 0.
						if (info != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == false) {
							connected = info.isAvailable();
							networkType = info.getType();
							if (DEBUG) {
								Log.d(LOG_TAG, "Network Type: " + info.getTypeName() + ", subtype: " + info.getSubtypeName() + ", available: " + connected);
							}
						} else {
							if (DEBUG) {
								Log.d(LOG_TAG, "Network NOT AVAILABLE");
							}
						}
					}
				} 
				
				if (handler != null) {
					if (connected) {
						// The network type travels in arg1 to the MSG_CONNECTED case.
						Message m = handler.obtainMessage(MSG_CONNECTED, networkType, 0);
						handler.sendMessageDelayed(m, DELAY_MS);
					} else {
						handler.sendEmptyMessageDelayed(MSG_DISCONNECTED, DELAY_MS);
					}
				}
			}
			catch (Throwable e) {
				if (DEBUG) {
					Log.e(LOG_TAG, "error", e);
				}
			}
		}
	}
	
	public void register(Context context) {
		// registerReceiver returns the current sticky connectivity intent or null; passing it to
		// readIntent posts the initial state one second later.
		Intent i = context.registerReceiver(this, intentFilter);
		readIntent(i);
	}
	
	/**
	 * Safe to call when not registered: the IllegalArgumentException is swallowed.
	 */
	public void unregister(Context context, boolean sendDisconnectedImmediately) {
		try {
			context.unregisterReceiver(this);
		}
		catch (IllegalArgumentException e) {
			if (DEBUG) {
				Log.e(LOG_TAG, "Trying to unregister not registered reciver!", e);
			}
		}
		
		// Notify listeners of the disconnection right away
		if (sendDisconnectedImmediately && handler != null) {
			// Posted without delay, unlike the messages from readIntent.
			handler.sendEmptyMessage(MSG_DISCONNECTED);
		}
	}
	
	/**
	 * Same set of types that the wifi-only filter in refreshState treats as disconnected.
	 */
	public static boolean isMobileType(int networkType) {
		boolean mobile = false;
		switch (networkType) {
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			mobile = true;
			break;
		}
		return mobile;
	}
	
	
	/**
	 * Unregisters without a final disconnect message, invalidates the handler and drops every
	 * reference, so the object cannot be reused.
	 */
	public void destroy(Context context) {
		unregister(context, false);
		
		// FORCE invalidate for handler
		if (handler != null) {
			handler.invalidate();
		}
		
		handler = null;
		listeners.clear();
		listeners = null;
		intentFilter = null;
		connectivityManager = null;
		dispatcher = null;
	}
	
	protected ThreadMessageHandler handler;
	protected MessageDispatcher dispatcher = new MessageDispatcher() {
	
		@Override
		public void onHandleMessage(Message msg) {
			if (DEBUG) {
				Log.d(LOG_TAG, "I_ThreadMessageDispatcher onHandleMessage: " + msg.what);
			}
			
			// State before this message, captured before any case overwrites the fields;
			// MSG_CONNECTED compares against it.
			boolean connected = NetworkConnectivity.this.connected;
			int networkType = NetworkConnectivity.this.networkType;
			
			switch (msg.what) {
			// Handler delivery: until this runs, handler is null and the public methods post
			// nothing.
			case Integer.MIN_VALUE:
				// Assign the in thread handler
				handler = (ThreadMessageHandler)msg.obj;
				break;
			case MSG_CONNECTED:
				// Assign the connected status
				NetworkConnectivity.this.connected = true;
				NetworkConnectivity.this.networkType = msg.arg1;
				
				// reconnected is true only when the previous state was connected on the same type:
				// previously connected on WIFI and now WIFI gives true; previously on MOBILE, or
				// disconnected, gives false. refreshState(false) then applies suspension and
				// wifi-only.
				if (networkType != NetworkConnectivity.this.networkType || !connected) {
					notifyListeners(refreshState(false), getNetworkType(), false);
				} else {
					notifyListeners(refreshState(false), getNetworkType(), true);
				}
				
				break;
			case MSG_DISCONNECTED:
				// Assign the not connected status
				NetworkConnectivity.this.connected = false;
				// Suspension and wifi-only are not consulted; listeners get false with the last
				// known type.
				notifyListeners(false, getNetworkType(), false);
				break;
			case MSG_ADD_LISTENER:
				// Inform the added listener of last state
				notifyListener((ConnectivityListener)msg.obj);
				break;
			case MSG_REFRESH:
				// Refresh global network status and notify to listeners
				notifyListeners(refreshState(true), getNetworkType(), false);
				break;
			}
		}
	};
	
}

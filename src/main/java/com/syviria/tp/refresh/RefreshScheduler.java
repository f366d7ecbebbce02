/*
 * Runs a periodic advert download on a dedicated looper thread owned by a single process-wide
 * instance. start and cancel change a shared state under the object's lock and post MSG_REFRESH or
 * MSG_CANCEL to the handler. messageHandler handles those messages on the worker thread, where
 * refresh downloads and reposts itself every 60 seconds. After release stops the handler, start,
 * cancel and rescheduling do nothing.
 */
package com.syviria.tp.refresh;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import lib.os.handler.MessageCallback;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.device.PlusHandler;
import com.syviria.tp.device.StepStore;
import com.syviria.tp.parsers.AdvertParser;
import com.syviria.tp.payments.PaymentManager;

public class RefreshScheduler {
	
	private static final String THREAD_NAME = "AdOcean";
	private static final boolean DEBUG = false;
	
	private Thread worker;
	/**
	 * Assigned on the worker thread once its Looper is prepared, so it can still be null right
	 * after getInstance returns; start and cancel then do nothing.
	 */
	private PlusHandler handler;
	
	private static RefreshScheduler instance;
	/**
	 * Guarded by the RefreshScheduler lock, because both callers and the worker thread write it.
	 */
	private int state = SchedulerStates.STATE_IDLE;
	
	private static final class SchedulerStates {
		private static final int STATE_IDLE = 0;
		private static final int STATE_INITIALIZED = 1;
		private static final int STATE_REFRESHING = 2;
		private static final int STATE_CANCELLED = 3;
		private static final int STATE_STOPPED = 4;
	}
	
	public static final class MessageCodes {
		public static final int MSG_INIT = 0;
		public static final int MSG_REFRESH = 1;
		public static final int MSG_CANCEL = 2;
	}
	
	private static class RefreshIntervals {
		private static final boolean ENABLED = true;
		
		//Standard interval
		private static final int REFRESH_INTERVAL_MS = 60000;
		private static final int RETRY_INTERVAL_MS = 60000;
	}
	
	protected MessageCallback messageHandler = new MessageCallback() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MessageCodes.MSG_INIT:
				init();
				synchronized (RefreshScheduler.this) {
					if (state == SchedulerStates.STATE_IDLE)
						state = SchedulerStates.STATE_INITIALIZED;
				}
				break;
				
			case MessageCodes.MSG_REFRESH:
				// Runs the download first, then marks the state REFRESHING unless a cancel arrived
				// meanwhile, so a cancel is never overwritten.
				refresh();
				synchronized (RefreshScheduler.this) {
					if (state != SchedulerStates.STATE_CANCELLED)
						state = SchedulerStates.STATE_REFRESHING;
				}
				break;
				
			case MessageCodes.MSG_CANCEL:
				synchronized (RefreshScheduler.this) {
					// Drops queued refreshes. If start ran again after cancel, the state is
					// already REFRESHING. Example: start, cancel, start queues a REFRESH behind
					// the CANCEL; this line removes it, so it is re-sent below to keep the
					// restart.
					cancelScheduled();
					PlusHandler h = handler;
					if (state == SchedulerStates.STATE_REFRESHING && h != null)
						h.sendMessage(h.obtainMessage(MessageCodes.MSG_REFRESH));
					else
						state = SchedulerStates.STATE_CANCELLED;
				}
				break;
			}
		}
	};
	
	private RefreshScheduler() {
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				
				handler = new PlusHandler(messageHandler);
				
				//Zlecenie inicjalizacji schedulera (umieszczenie zadania w kolejce)
				handler.sendEmptyMessage(MessageCodes.MSG_INIT);
				
				//Uruchomienie kolejki messagów
				Looper.loop();
			}
		});
		
		worker.setName(THREAD_NAME);
		worker.start();
	}
	
	/**
	 * Lazily creates the single instance; the first call also starts the worker thread.
	 */
	public static RefreshScheduler getInstance() {
		
		if (instance==null) {
			synchronized (RefreshScheduler.class) {
				if (instance==null) {
					instance = new RefreshScheduler();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Globalne zatrzymanie schedulera.
	 */
	public void release() {
		
		if (handler!=null) {
			try {
				handler.release();
			} catch (Throwable t) {
			}
			handler = null;
		}
	}
	
	/**
	 * Uruchamia cykliczne odswiezanie (bedzie trwac
	 * do czasu zatrzymania lub zabicia aplikacji/serwisu
	 * przez system).
	 */
	public synchronized void start() {

		// PRO users never start refreshes.
		boolean isPro = PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO);
		if (isPro || handler==null)
			return;
	
		if (RefreshIntervals.ENABLED) {
		
			// Skips posting when the state is already REFRESHING, so repeated start calls do not
			// stack parallel refresh chains.
			if (state!=SchedulerStates.STATE_REFRESHING) {
								
				//Zamiana stanu na wykonanie
				state = SchedulerStates.STATE_REFRESHING;
				
				//Wyslanie komunikatu do wykonania
				handler.sendMessage(handler.obtainMessage(MessageCodes.MSG_REFRESH));
			}
		}
	}
	
	/**
	 * Anuluje wszystie zaplanowane akrualizacje i
	 * zatrzymuje cykliczne.
	 */
	public synchronized void cancel() {
		
		if (handler!=null) {
			state = SchedulerStates.STATE_CANCELLED;
			handler.sendMessage(handler.obtainMessage(MessageCodes.MSG_CANCEL));
		}
	}
	
	/**
	 * Inicjalizacja schedulera.
	 */
	private void init() {
	}
	
	/**
	 * Odswiezenie i zaplanowanie kolejnego wywolania.
	 */
	private void refresh() {

		AdvertParser advertParser = AdvertParser.getInstance();
		advertParser.downloadAdverts();
		PlusHandler h = handler;
		if (h!=null) {
			// Each refresh schedules the next one, forming the periodic chain that cancelScheduled
			// breaks.
			h.sendMessageDelayed(h.obtainMessage(MessageCodes.MSG_REFRESH), refreshWidgetDelay());
		}
	}
	
	/**
	 * Anulowanie zaplanowanych akcji.
	 */
	private void cancelScheduled() {
		
		if (handler!=null) {
			handler.removeMessages(MessageCodes.MSG_REFRESH);
		}
	}
	
	/**
	 * Updates StepStore as a side effect, ignoring any failure, and always returns the fixed 60000
	 * ms interval.
	 */
	private int refreshWidgetDelay() {
		
		try {
			Context context = PogodaProcess.getInstance().getApplicationContext();
			StepStore.update(context);
		}
	    catch (Exception ex) {  }

		int result = RefreshIntervals.REFRESH_INTERVAL_MS;
		
		return result;
	}
}

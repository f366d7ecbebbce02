/*
 * Tracks whether the app has pro status across two payment providers, kept in a map keyed by
 * Store.name() that init() fills with a GOOGLE provider and an MT provider. Callers run init()
 * once, then query, refresh or start purchases per store. The apply* methods take results: each
 * updates the provider's in-memory status, may persist state through PaymentUtils, and may re-run
 * refreshState. refreshState folds the providers' statuses into proState and currentStore, and
 * falls back to persisted state when no provider is PRO in memory. Listener lists are created
 * lazily, and each listener's exceptions are swallowed during notification.
 */
package com.syviria.tp.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.device.DeviceInfo;
import com.syviria.tp.geolocation.LocationIntentReceiver;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentManager {
	private static final String TAG = "PaymentManager";
	private static final boolean DEBUG = false;
	private static final boolean VERBOSE = false;
	/**
	 * Device property reader created and loaded in init(); refreshState asks it whether an
	 * operator exists, and PaymentUtils reads the operator through getBillingHelper, so it is null
	 * until init() runs.
	 */
	private DeviceInfo billingHelper = null;
	private static final ProState DEFAULT_STATE = ProState.UNKNOWN;
	public enum InitState {BEFORE_INIT, DURING_INIT, INIT_OK, INIT_FAIL}
	
	public enum QueryResult {HAS_PRO, DONT_HAVE_PRO, ERROR, NOT_SUPPORTED}
	public enum Store {GOOGLE, MT, UNKNOWN}
	public enum ProState {PRO, WITHOUT_PRO, UNKNOWN}
	public enum ProChangeEvent {ACQUIRED, LOST}
	
	
	
	private Context appContext;
	public boolean initialized = false;
	/**
	 * Starts at BEFORE_INIT and this class only reads it: checkStore and initCallback branch on
	 * whether it equals INIT_OK.
	 */
	protected InitState initState = InitState.BEFORE_INIT;
	
	/**
	 * Map from Store.name() to provider, null until init(); of the methods that use it, only
	 * destroy and onActivityResult check for null.
	 */
	private HashMap<String, PaymentProvider> providers;
	/**
	 * Aggregate state from the last refreshState; getProState and the checkStore thread read it.
	 */
	private ProState proState = DEFAULT_STATE;
	/**
	 * Store of the provider found PRO during refreshState; it is left unchanged when no provider
	 * is PRO.
	 */
	private Store currentStore = Store.UNKNOWN;
	private CopyOnWriteArrayList<AcquisitionListener> proStateListeners;
	private CopyOnWriteArrayList<ProStatusListener> queryListeners;
	private CopyOnWriteArrayList<PaymentResultListener> paymentListeners;
	private CopyOnWriteArrayList<OnFinishListener> refreshListeners;
	private CopyOnWriteArrayList<CancelListener> resignListeners;
	/**
	 * Armed by checkStore before a provider is re-created, then run once and cleared by
	 * runPendingCallback for the GOOGLE store.
	 */
	private SimpleCallback pendingCallback = null;
	
	public PaymentManager(Context context){
		this.appContext = context;
		
	}
	
	/**
	 * synchronized plus the initialized flag make repeated calls no-ops. Each provider is put into
	 * the map before its initialize() runs, so a provider that calls back into this manager during
	 * initialize can already be found.
	 */
	public synchronized void init(){
		if (!initialized){
			billingHelper = new DeviceInfo(); 
			billingHelper.loadDeviceProps(appContext); 
			
			providers = new HashMap<String, PaymentProvider>(2);
			
			PaymentProvider google = new GooglePaymentImplementation(this);
			providers.put(Store.GOOGLE.name(), google);
			google.initialize(appContext);
			
			PaymentProvider mtSmsPayment = new PlusMtPayment(this);
			providers.put(Store.MT.name(), mtSmsPayment);
			mtSmsPayment.initialize(appContext);
			
			LocationIntentReceiver.startLocationUpdates();
			
			initialized = true;
		}
	}
	
	/**
	 * Builds a fresh provider for the given store and overwrites its map entry, initializing it
	 * with the supplied context; UNKNOWN leaves the map untouched.
	 */
	public void replaceProvider(Context context, Store type){
		if (type.equals(Store.GOOGLE)){
			
			PaymentProvider google = new GooglePaymentImplementation(this);
			providers.put(Store.GOOGLE.name(), google);
			google.initialize(context);
			
	   	} else if (type.equals(Store.MT)){
	   		PaymentProvider mtPayment = new PlusMtPayment(this);
			providers.put(Store.MT.name(), mtPayment);
			mtPayment.initialize(context);
	   	}
		
	}
	
	/**
	 * Only the GOOGLE store fires the pending callback; clearing it after onDone means a second
	 * call does nothing until checkStore arms it again.
	 */
	protected void runPendingCallback(Store store){
		if (store.equals(Store.GOOGLE)){
			if (pendingCallback != null){
				pendingCallback.onDone();
				pendingCallback = null;
			}
		}
	}
	
	/**
	 * Sets the mapped state on the provider in memory only, with nothing persisted, and forwards
	 * the raw QueryResult to query listeners; it does not call refreshState.
	 */
	protected void applyQueryResult(QueryResult result, Store store){
		providers.get(store.name()).setStatus(this.toProState(result));
		notifyQueryListeners(result);
	}
	
	/**
	 * Only an OK result has any effect: the provider is marked PRO, persisted state becomes PRO,
	 * and the read count is reset to 0 and the query time to now, so refreshState's cache checks
	 * treat the state as fresh.
	 */
	protected void applyPurchaseResult(PaymentResultListener.ResultStatus result, Store store){
		PaymentProvider provider = providers.get(store.name());
		if (result.equals(PaymentResultListener.ResultStatus.OK)) {
			provider.setStatus(ProState.PRO);
			PaymentUtils.saveAppState(ProState.PRO, store);
			PaymentUtils.saveReadCount(0, store);
			PaymentUtils.saveLastQueryTime(System.currentTimeMillis(), store);	
			this.refreshState(false);
		}
	}
	
	/**
	 * Only the MT store is handled; a null or other store is ignored. RESIGNED_CANCELLED keeps PRO
	 * and RESIGNED_INACTIVE sets WITHOUT_PRO, each persisted with a reset read count and time. Any
	 * other reason changes nothing, but resign listeners are told about every MT call.
	 */
	protected void applyResignResult(CancelListener.CancelReason resign, Store store){
		if (store != null){
			if (store.equals(Store.MT)){
				PlusMtPayment mt =(PlusMtPayment)providers.get(store.name());
				if (resign.equals(CancelListener.CancelReason.RESIGNED_CANCELLED)){
					mt.setStatus(ProState.PRO);
					PaymentUtils.saveAppState(ProState.PRO, store);
					PaymentUtils.saveReadCount(0, store);
					PaymentUtils.saveLastQueryTime(System.currentTimeMillis(), store);
					this.refreshState(false);
				} else if (resign.equals(CancelListener.CancelReason.RESIGNED_INACTIVE)){
					mt.setStatus(ProState.WITHOUT_PRO);
					PaymentUtils.saveAppState(ProState.WITHOUT_PRO, store);
					PaymentUtils.saveReadCount(0, store);
					PaymentUtils.saveLastQueryTime(System.currentTimeMillis(), store);
					this.refreshState(false);
				}
				notifyResignListeners(resign, store);
			}
		}
	}
	
	/**
	 * Returns ERROR for UNKNOWN without asking a provider. Otherwise it sets the provider's
	 * in-memory status and persists only when the query is manual and the answer maps to PRO or
	 * WITHOUT_PRO, so ERROR and NOT_SUPPORTED never overwrite stored state.
	 */
	public synchronized QueryResult queryStatus(Store store, boolean manual){
		PaymentProvider provider = providers.get(store.name());
		QueryResult result = QueryResult.ERROR;
		if (store != null && !store.equals(Store.UNKNOWN)){
			result = provider.queryProStatus();
			ProState state =  this.toProState(result);
			provider.setStatus(state);
			if (manual && !state.equals(ProState.UNKNOWN)){
				//if we have sure answers update registries needed for normal use
				PaymentUtils.saveAppState(state, store);
				PaymentUtils.saveReadCount(0, store);
				PaymentUtils.saveLastQueryTime(System.currentTimeMillis(), store);
			}
		}
		return result;
	}
	
	/**
	 * Returns nothing itself: results reach the listener only through notifyQueryListeners, which
	 * applyQueryResult calls. A listener that is already registered is not added twice.
	 */
	public void refreshWithListener(ProStatusListener listener, Store store){
		if (listener != null){
			addQueryListener(listener);
		}
		if (store != null && !store.equals(Store.UNKNOWN)){
			PaymentProvider provider = providers.get(store.name());
			provider.queryInventory();
		}
	}
	
	/**
	 * Starts the purchase flow of the chosen store's provider on the given activity; a null or
	 * UNKNOWN store does nothing.
	 */
	public void attachActivity(Activity activity, Store store){
		if (store != null && !store.equals(Store.UNKNOWN)){
			PaymentProvider provider = providers.get(store.name());
			provider.startPurchase(activity);
		}
		
	}
	
	/**
	 * Passes the activity to the provider's resume(); a null or UNKNOWN store does nothing.
	 */
	public void detachActivity(Activity activity, Store store){
		if (store != null && !store.equals(Store.UNKNOWN)){
			PaymentProvider provider = providers.get(store.name());
			provider.resume(activity);
		}
		
	}
	
	public PaymentProvider getProvider(Store store){
		if (store != null && !store.equals(Store.UNKNOWN)){
			return providers.get(store.name());
		} else {
			return null;
		}
	}
	
	/**
	 * Disposes each provider but leaves the map and the initialized flag as they are.
	 */
	public void destroy(){
		if (providers != null){
			for (PaymentProvider p: providers.values()){
				p.dispose();
			}
		}
	}
	
	/**
	 * Only HAS_PRO and DONT_HAVE_PRO give a definite state; ERROR, NOT_SUPPORTED and anything else
	 * map to UNKNOWN.
	 */
	private ProState toProState(QueryResult result){
		ProState state = ProState.UNKNOWN;
		switch (result){
		case HAS_PRO: state = ProState.PRO; break;
		case DONT_HAVE_PRO: state = ProState.WITHOUT_PRO; break;
		case ERROR: state = ProState.UNKNOWN; break;
		case NOT_SUPPORTED: state = ProState.UNKNOWN; break;
		default: state = ProState.UNKNOWN; break;
		}
		return state;
	}
	
	/**
	 * If a provider is already PRO in memory, both the aggregate and currentStore come from memory
	 * and persisted state is not read. Otherwise each provider's stored status is trusted only
	 * while its read count is at most 20 and its last query is within 7 days. Example: stored PRO,
	 * read count 5, queried 3 days ago, gives that provider status PRO and makes it currentStore.
	 */
	public void refreshState(boolean manual){
		//refresh current state before use
		Store curStore = Store.UNKNOWN;
		boolean found = false;
		for (PaymentProvider p: providers.values()){
			if (p.getStatus().equals(ProState.PRO)){
				found = true;
				curStore = p.getPaymentMethod();
				break;
			}
		}
		// Computed before the fallback pass, so it is already the final value when a PRO provider
		// was found.
		proState = this.computeCurrentState();
		if (found == true){
			this.currentStore = curStore;
		} else {
			for (PaymentProvider p: providers.values()){
				ProState state = p.getStoredStatus();
				
				if (PaymentUtils.isReadCountBelowLimit(p.getPaymentMethod()) && PaymentUtils.isQueryRecent(p.getPaymentMethod())){
					if (!state.equals(ProState.UNKNOWN)){
						p.setStatus(state);
					}
					if (state.equals(ProState.PRO)){
						this.currentStore = p.getPaymentMethod();
					}
				} else if (PaymentUtils.getLastQueryTime(p.getPaymentMethod()) != -999){
					PaymentUtils.saveAppState(ProState.UNKNOWN, p.getPaymentMethod());
				}
				// An MT provider with no known stored state is set to WITHOUT_PRO when the device
				// reports no operator, so it does not hold the aggregate at UNKNOWN.
				if (state.equals(ProState.UNKNOWN) && p.getPaymentMethod().equals(Store.MT) && !this.billingHelper.hasOperator()){
					p.setStatus(ProState.WITHOUT_PRO);
				}
				
				// Manual refreshes count reads. Once the count exceeds 20, the cached state is no
				// longer trusted until a store answer resets it to 0.
				if (manual){
					int readCount = PaymentUtils.getReadCount(p.getPaymentMethod()) + 1;
					PaymentUtils.saveReadCount(readCount, p.getPaymentMethod());
				}
			}
			proState = this.computeCurrentState();
		}
	}
	
	public Store getCurrentStore() {
		return currentStore;
	}
	
	public ProState getProState(){
		return proState;
	}
	
	
	/**
	 * Same fold as computeCurrentState, but over persisted statuses: any PRO wins at once,
	 * otherwise any UNKNOWN gives UNKNOWN, else WITHOUT_PRO. An empty map gives WITHOUT_PRO.
	 * Example: stored {WITHOUT_PRO, UNKNOWN} gives UNKNOWN.
	 */
	public ProState resolveState() {
		ProState stored = ProState.WITHOUT_PRO;
		boolean foundUnknown = false;
		for (PaymentProvider p : providers.values()) {
			stored = p.getStoredStatus();
			if (stored.equals(ProState.PRO)) {
				return stored;
			} else {
				if (stored.equals(ProState.UNKNOWN)){
					foundUnknown = true;
				}
			}
		}
		if (foundUnknown){
			stored = ProState.UNKNOWN;
		}else{
			stored = ProState.WITHOUT_PRO;
		}
		return stored;
	}
	
	/**
	 * Precedence is PRO over UNKNOWN over WITHOUT_PRO. HashMap iteration order does not change the
	 * result, because only the presence of each value counts.
	 */
	public ProState computeCurrentState(){
		ProState stored = ProState.WITHOUT_PRO;
		boolean foundUnknown = false;
		for (PaymentProvider p: providers.values()){
			stored = p.getStatus();
			if (stored.equals(ProState.PRO)){
				return stored;
			} else {
				if (stored.equals(ProState.UNKNOWN)){
					foundUnknown = true;
				}
			}
		}
		if (foundUnknown){
			stored = ProState.UNKNOWN;
		}else{
			stored = ProState.WITHOUT_PRO;
		}
		return stored;
	}
	
	public InitState getInitState(){
		return this.initState;
	}
	
	/**
	 * Only the Google provider receives activity results. Returns false when init() has not run or
	 * that entry is absent, otherwise the provider's return value.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		if (providers != null){
			GooglePaymentImplementation g = (GooglePaymentImplementation)providers.get(Store.GOOGLE.name());
			if (g != null){
				return g.handleActivityResult(requestCode, resultCode, data);
			}
		}
		return false;
	}
	
	public DeviceInfo getBillingHelper(){
		return billingHelper;
	}
	
	/**
	 * Before INIT_OK, it arms initCallback and re-creates the given store's provider, and the
	 * check resumes when runPendingCallback fires for GOOGLE. After INIT_OK, it works off the
	 * calling thread: a 250 ms pause, a manual queryStatus, then refreshState, then ACQUIRED if
	 * the aggregate is PRO, and refresh listeners are told it finished on every run.
	 */
	public void checkStore(final Store store){
		if (!initState.equals(InitState.INIT_OK)){
			pendingCallback = initCallback;
			this.replaceProvider(PogodaProcess.getInstance().getApplicationContext(), store); 
		} else {
			Thread refreshThread = new Thread(new Runnable(){
				@Override
				public void run() {
					// short pause before querying the store
					try { Thread.sleep(250); } catch (InterruptedException e1) { /**/ }
					// An interrupt during the sleep is ignored, so the query runs regardless.
					queryStatus(store, true);
					refreshState(false);
					// ACQUIRED is sent whenever the aggregate is PRO after the refresh, even if it
					// was PRO before this check.
					if (proState.equals(ProState.PRO)){
						notifyProStateListeners(ProChangeEvent.ACQUIRED, store);
					}
					notifyRefreshListeners();
				}
			});
			refreshThread.start();
		}
	}

	/**
	 * Run via runPendingCallback. If init has since succeeded, it restarts the check for the
	 * GOOGLE store; otherwise it only notifies refresh listeners, so they still get a completion.
	 */
	private SimpleCallback initCallback = new SimpleCallback(){
		@Override
		public void onDone() {
			if (initState.equals(InitState.INIT_OK)){
				checkStore(Store.GOOGLE);
			} else {
				notifyRefreshListeners();
			}
		}
	};
	
	/**
	 * Only ACQUIRED and LOST reach listeners, tagged with the current store; NOTHING_CHANGED and
	 * NOT_RECOGNIZED are dropped. It goes through the process-wide PogodaProcess.paymentManager,
	 * not necessarily this instance.
	 */
	public void dispatchEvent(PurchaseEvent event){
		switch(event){
		case ACQUIRED:
			PogodaProcess.paymentManager.notifyProStateListeners(PaymentManager.ProChangeEvent.ACQUIRED, PogodaProcess.paymentManager.getCurrentStore()); 
			break;
		case LOST: 
			PogodaProcess.paymentManager.notifyProStateListeners(PaymentManager.ProChangeEvent.LOST, PogodaProcess.paymentManager.getCurrentStore());
			break;
		}
	}
	
	public enum PurchaseEvent {
		NOTHING_CHANGED, ACQUIRED, LOST, NOT_RECOGNIZED;
	}
	
	/**
	 * Each listener list is created on first add and rejects duplicates by equals. Copy-on-write
	 * lists let notification iterate while listeners add or remove themselves.
	 */
	public void addRefreshListener(OnFinishListener listener){
		if (refreshListeners == null){
			refreshListeners = new CopyOnWriteArrayList<OnFinishListener>();
		}
		if (!refreshListeners.contains(listener)){
			refreshListeners.add(listener);
		}
	}
	
	public void removeRefreshListener(OnFinishListener listener){
		if (refreshListeners != null){
			refreshListeners.remove(listener);
		}
	}
	
	/**
	 * Each listener's Throwable is swallowed, so the remaining listeners are still called.
	 */
	protected void notifyRefreshListeners(){
		if (refreshListeners != null){
			for (OnFinishListener l: refreshListeners){
				try {
					l.onCompleted();
				} catch (Throwable t){/**/}
			}
		}
	}
	
	public void addProStateListener(AcquisitionListener listener){
		if (proStateListeners == null){
			proStateListeners = new CopyOnWriteArrayList<AcquisitionListener>();
		}
		if (!proStateListeners.contains(listener)){
			proStateListeners.add(listener);
		}
	}
	
	public void removeProStateListener(AcquisitionListener listener){
		if (proStateListeners != null){
			proStateListeners.remove(listener);
		}
	}
	
	protected void notifyProStateListeners(ProChangeEvent event, Store target){
		if (proStateListeners != null){
			for (AcquisitionListener l: proStateListeners){
				try {
					
					l.onAcquired(event, target);	
				} catch (Throwable t){/**/}
			}
		}
	}
	
	public void addQueryListener(ProStatusListener listener){
		if (queryListeners == null){
			queryListeners = new CopyOnWriteArrayList<ProStatusListener>();
		}
		if (!queryListeners.contains(listener)){
			queryListeners.add(listener);
		}
	}
	
	public void removeQueryListener(ProStatusListener listener){
		if (queryListeners != null){
			queryListeners.remove(listener);
		}
	}
	
	private void notifyQueryListeners(QueryResult status){
		if (queryListeners != null){
			for (ProStatusListener l: queryListeners){
				try {
					l.onProStatus(status);
				} catch (Throwable t){/**/}
			}
		}
	}
	
	public void addPaymentListener(PaymentResultListener l){
		if (paymentListeners == null){
			paymentListeners = new CopyOnWriteArrayList<PaymentResultListener>();
		}
		if (!paymentListeners.contains(l)){
			paymentListeners.add(l);
		}
	}
	
	public void removePaymentListener(PaymentResultListener l){
		if (paymentListeners != null){
			paymentListeners.remove(l);
		}
	}
	
	protected void notifyPaymentListeners(Store store, PaymentResultListener.ResultStatus status, Object result){
		if (paymentListeners != null){
			for (PaymentResultListener l: paymentListeners){
				try {
					l.onProviderResult(store, status, result);
				} catch (Throwable t){/**/}
			}
		}
	}
	
	/**
	 * Shares the payment listener list with notifyPaymentListeners but calls onProviderChecked
	 * instead of onProviderResult.
	 */
	protected void notifyStoreChanged(Store newStore){
		if (paymentListeners != null){
			for (PaymentResultListener l: paymentListeners){
				try {
					l.onProviderChecked(newStore);
				} catch (Throwable t){/**/}
			}
		}
	}
	
	public void addResignListener(CancelListener listener){
		if (resignListeners == null){
			resignListeners = new CopyOnWriteArrayList<CancelListener>();
		}
		if (!resignListeners.contains(listener)){
			resignListeners.add(listener);
		}
	}
	
	public void removeResignListener(CancelListener listener){
		if (resignListeners != null){
			resignListeners.remove(listener);
		}
	}
	
	private void notifyResignListeners(CancelListener.CancelReason reason, Store store){
		if (resignListeners != null){
			for (CancelListener l: resignListeners){
				try {
					l.onCancelled(reason);
				} catch (Throwable t){/**/}
			}
		}
	}
}

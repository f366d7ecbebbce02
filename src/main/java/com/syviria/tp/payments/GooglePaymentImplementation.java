/*
 * Implements the Google Play subscription provider that PaymentManager drives, built on
 * BillingHelper. initialize sets the manager's initState to DURING_INIT and starts asynchronous
 * setup, and setupListener later stores the setup result, sets INIT_OK or INIT_FAIL and runs the
 * manager's pending GOOGLE callback. After setup, queryProStatus answers synchronously, while
 * queryInventory reports asynchronously through manager.applyQueryResult. startPurchase launches
 * the subscription flow, and purchaseListener turns its outcome into calls to the manager's
 * payment and pro-state listeners. handleActivityResult hands activity results to the helper.
 */
package com.syviria.tp.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syviria.tp.payments.billing.BillingError;
import com.syviria.tp.payments.billing.util.BillingHelper;
import com.syviria.tp.payments.billing.Inventory;
import com.syviria.tp.payments.billing.Purchase;
import com.syviria.tp.payments.billing.SkuDetails;

public class GooglePaymentImplementation implements PaymentProvider {

    private static final String TAG = "GooglePaymentImplementation";
    private static final boolean DEBUG = false;
    /**
     * Request code given to launchPurchaseFlow.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    public static enum SubscriptionAvailability {
        YES, NO, UNKNOWN
    }

    public static enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED, EXPIRED
    }


    /**
     * The only SKU treated as pro; purchases are matched against it ignoring case.
     */
    private static final String PRO_SKU = "twojapogoda_pro_rok";

    private PaymentManager manager;
    /**
     * UNKNOWN until setup finishes, then YES or NO depending on whether setup succeeded.
     */
    private SubscriptionAvailability subscriptionState = SubscriptionAvailability.UNKNOWN;
    /**
     * Purchase state seen by the last synchronous query that found a pro-SKU purchase; null before
     * that.
     */
    private PurchaseState pstate = null;

    private BillingHelper billingHelper;

    /**
     * Null until setup finishes; volatile so a write from the setup callback is visible to
     * queryProStatus callers on other threads.
     */
    private volatile BillingError setupResult; //billing service setup result

    /**
     * Filled by loadSubscriptionDetails; stays empty until SKU details load.
     */
    private String price = "";
    private String currency = "";

    /**
     * In-memory state set by the manager; getStoredStatus reads the persisted state instead.
     */
    private PaymentManager.ProState status = PaymentManager.ProState.UNKNOWN;

    private static final String EMPTY_PREFIX = "", EMPTY_SUFFIX = "",
            EMPTY_SEPARATOR = "";


    public GooglePaymentImplementation(PaymentManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean initialize(Context context) {
        try {
            // Set before setup starts so waiters see initialization in progress; setupListener
            // replaces it with INIT_OK or INIT_FAIL.
            manager.initState = PaymentManager.InitState.DURING_INIT;
            String edata = EMPTY_PREFIX + EMPTY_SUFFIX;
            String signature = PaymentUtils.xorWithKey(edata, 114);
            billingHelper = new BillingHelper(context, signature + EMPTY_SEPARATOR);
            billingHelper.startSetup(setupListener);
        } catch (Exception e) {
            // A failure while creating the helper or starting setup ends init at once and still
            // runs the pending GOOGLE callback; the method returns true either way.
            manager.initState = PaymentManager.InitState.INIT_FAIL;
            manager.runPendingCallback(PaymentManager.Store.GOOGLE);
        }
        return true;

    }

    @Override
    public PaymentManager.QueryResult queryProStatus() {
        PaymentManager.QueryResult ret = PaymentManager.QueryResult.ERROR;
        // Setup not finished or failed, so no query is attempted.
        if (setupResult == null || !setupResult.isSuccess()) {
            return PaymentManager.QueryResult.ERROR;
        }
        try {
            // A pro-SKU purchase gives HAS_PRO unless it is EXPIRED; no pro-SKU purchase gives
            // DONT_HAVE_PRO.
            Inventory inventory = billingHelper.queryInventory(true, null, null);
            if (inventory != null && inventory.hasPurchase(PRO_SKU)) {
                Purchase purchase = inventory.getPurchase(PRO_SKU);
                if (purchase != null) {
                    // Purchase state integers map to PurchaseState by position, e.g. 2 becomes
                    // REFUNDED; a value above 3 throws and the query ends as ERROR.
                    pstate = PurchaseState.values()[purchase.getPurchaseState()];
                    ret = GooglePaymentImplementation.isProPurchase(purchase) ? PaymentManager.QueryResult.HAS_PRO : PaymentManager.QueryResult.DONT_HAVE_PRO;
                }
            } else {
                ret = PaymentManager.QueryResult.DONT_HAVE_PRO;
            }
            // Price and title are refreshed after every successful query.
            loadSubscriptionDetails();
        } catch (IllegalStateException e) {
            // An IllegalStateException from the helper is read as billing being unusable: the
            // result is NOT_SUPPORTED and init is marked failed.
            ret = PaymentManager.QueryResult.NOT_SUPPORTED;
            manager.initState = PaymentManager.InitState.INIT_FAIL;
        } catch (Exception e) {
            ret = PaymentManager.QueryResult.ERROR;
        }
        return ret;
    }

    @Override
    public void queryInventory() {
        // Each failure path, including a missing helper, reports ERROR to the manager, so the
        // manager hears of the failure.
        if (billingHelper != null)
            try {
                billingHelper.queryInventoryAsync(inventoryListener);
            } catch (IllegalStateException e) {
                manager.applyQueryResult(PaymentManager.QueryResult.ERROR, PaymentManager.Store.GOOGLE);
            } catch (Exception e) {
                manager.applyQueryResult(PaymentManager.QueryResult.ERROR, PaymentManager.Store.GOOGLE);
            }
        else
            manager.applyQueryResult(PaymentManager.QueryResult.ERROR, PaymentManager.Store.GOOGLE);
    }

    @Override
    public void startPurchase(Activity activity) {
        // Unsupported subscriptions and launch failures both notify payment listeners first and
        // then apply the result to the manager.
        if (!billingHelper.subscriptionsSupported()) {
            manager.notifyPaymentListeners(PaymentManager.Store.GOOGLE, PaymentResultListener.ResultStatus.NOT_SUPPORTED, null);
            manager.applyPurchaseResult(PaymentResultListener.ResultStatus.NOT_SUPPORTED, PaymentManager.Store.GOOGLE);
        } else {
            try {
                billingHelper.launchPurchaseFlow(activity, PRO_SKU, "subs",
                        null, REQUEST_CODE_PURCHASE, purchaseListener, "");
            } catch (Throwable t) {
                manager.notifyPaymentListeners(PaymentManager.Store.GOOGLE, PaymentResultListener.ResultStatus.ERROR, null);
                manager.applyPurchaseResult(PaymentResultListener.ResultStatus.ERROR, PaymentManager.Store.GOOGLE);
            }
        }
    }

    @Override
    public void resume(Activity activity) {
    }

    public SubscriptionAvailability getSubscriptionAvailability() {
        return subscriptionState;
    }

    private void loadSubscriptionDetails() {
        // Errors are ignored, leaving the previous price and currency in place.
        try {
            SkuDetails details = billingHelper.querySkuDetails(PRO_SKU, "subs");
            if (details != null) {
                String price = details.getPrice();

                if (price != null && price.length() > 4 && price.contains("")) {
                    String currencyString = "";
                    price = price.substring(3, price.length()).replace(".", ",") + currencyString;
                }
                this.price = price;
                this.currency = details.getTitle();

            }
        } catch (Exception e) {
        }

    }


    /**
     * The pending callback runs last in both branches; on success, SKU details are loaded before
     * INIT_OK is set.
     */
    private BillingHelper.SetupFinishedListener setupListener = new BillingHelper.SetupFinishedListener() {
        @Override
        public void onSetupFinished(BillingError error) {
            setupResult = error;
            if (!error.isSuccess()) {
                subscriptionState = SubscriptionAvailability.NO;
                manager.initState = PaymentManager.InitState.INIT_FAIL;
                manager.runPendingCallback(PaymentManager.Store.GOOGLE);
                return;
            }

            subscriptionState = SubscriptionAvailability.YES;
            loadSubscriptionDetails();
            manager.initState = PaymentManager.InitState.INIT_OK;
            manager.runPendingCallback(PaymentManager.Store.GOOGLE);
        }
    };

    /**
     * Async counterpart of queryProStatus: isProPurchase treats a null purchase as not pro, giving
     * DONT_HAVE_PRO, and any exception gives ERROR.
     */
    private BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingError error, Inventory ientory) {

            try {

                if (error.isFailure()) {
                    manager.applyQueryResult(PaymentManager.QueryResult.ERROR, PaymentManager.Store.GOOGLE);
                } else {
                    Purchase proPurchase = ientory.getPurchase(PRO_SKU);
                    if (GooglePaymentImplementation.isProPurchase(proPurchase)) {
                        manager.applyQueryResult(PaymentManager.QueryResult.HAS_PRO, PaymentManager.Store.GOOGLE);
                    } else {
                        manager.applyQueryResult(PaymentManager.QueryResult.DONT_HAVE_PRO, PaymentManager.Store.GOOGLE);
                    }
                }
            } catch (Exception e) {
                manager.applyQueryResult(PaymentManager.QueryResult.ERROR, PaymentManager.Store.GOOGLE);
            }

        }
    };

    /**
     * A successful result that is not a pro purchase, e.g. an expired one, produces no
     * notification; exceptions are swallowed.
     */
    private BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingError error, Purchase product) {
            try {

                if (error.isFailure()) {
                    manager.notifyPaymentListeners(PaymentManager.Store.GOOGLE, PaymentResultListener.ResultStatus.ERROR, error);
                    manager.applyPurchaseResult(PaymentResultListener.ResultStatus.ERROR, PaymentManager.Store.GOOGLE);
                } else if (isProPurchase(product)) {
                    manager.notifyPaymentListeners(PaymentManager.Store.GOOGLE, PaymentResultListener.ResultStatus.OK, null);
                    manager.applyPurchaseResult(PaymentResultListener.ResultStatus.OK, PaymentManager.Store.GOOGLE);
                    manager.notifyProStateListeners(PaymentManager.ProChangeEvent.ACQUIRED, PaymentManager.Store.GOOGLE);
                }
            } catch (Exception e) {
                //do nothing
            }


        }
    };

    /**
     * Returns false when initialize never created a helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper != null) {
            return billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Pro means present, not EXPIRED and with a SKU equal to PRO_SKU ignoring case; e.g. state 1
     * (CANCELED) with a matching SKU still counts.
     */
    private static final boolean isProPurchase(Purchase purchase) {
        PurchaseState purchaseState = purchase == null ? null : PurchaseState.values()[purchase.getPurchaseState()];
        return (purchase != null
                && !(purchaseState.equals(PurchaseState.EXPIRED))
                && PRO_SKU.equalsIgnoreCase(purchase.getSku()));
    }

    @Override
    public void dispose() {
        // Helper exceptions during dispose are printed, not rethrown.
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (BillingHelper.BillingHelperException e) {
                e.printStackTrace();
            }
        }
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public void setStatus(PaymentManager.ProState state) {
        status = state;
    }

    @Override
    public PaymentManager.ProState getStatus() {
        return status;
    }

    @Override
    public PaymentManager.ProState getStoredStatus() {
        // Reads the persisted state through PaymentUtils, unlike getStatus.
        return PaymentUtils.loadAppState(PaymentManager.Store.GOOGLE);
    }

    @Override
    public PaymentManager.Store getPaymentMethod() {
        return PaymentManager.Store.GOOGLE;
    }
}

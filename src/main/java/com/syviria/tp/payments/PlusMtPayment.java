/*
 * Runs a subscription billed by SMS. Purchase (startPurchase) and resignation (resume) each open
 * the messaging app with a prefilled text to the current short code, and registered broadcast
 * receivers watch for delivery and inbound replies. The outcome is confirmed by polling a status
 * server through queryProStatus. A private worker thread owns a Looper and the PlusHandler, which
 * carries MessageType messages, immediate or delayed, to messageHandler; each message either
 * starts another status query or ends a flow on timeout. Query results arrive in ProStatusListener
 * callbacks that count attempts and reschedule every QUERY_DELAY_MS up to MAX_QUERY_ATTEMPTS; on a
 * final answer they report to the PaymentManager, update dialogs and clear the persisted SMS type.
 * The methods share the stored activity, the last SubscriptionResponse in plusStatus, the static
 * short code, prefix and stop text that initialize picks per operator, and the two in-progress
 * flags.
 */
package com.syviria.tp.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.AppConfig;
import com.syviria.tp.Dialogs;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.device.AppUtils;
import com.syviria.tp.device.LatencyProber;
import com.syviria.tp.device.PlusHandler;
import com.syviria.tp.payments.PaymentManager.ProChangeEvent;
import com.syviria.tp.payments.PaymentManager.ProState;
import com.syviria.tp.payments.PaymentManager.QueryResult;
import com.syviria.tp.payments.PaymentManager.Store;
import com.syviria.tp.payments.plus.PerformQueryAsyncTask;
import com.syviria.tp.payments.plus.SmsDeliveredReceiver;
import com.syviria.tp.payments.plus.SmsReceiver;
import com.syviria.tp.payments.plus.SubscriptionParser;
import com.syviria.tp.payments.plus.SubscriptionResponse;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import lib.os.handler.MessageCallback;

/**
 * purchaseInProgress and resignInProgress are volatile because messageHandler clears them on the
 * worker thread while their getters may be read from other threads.
 */
public class PlusMtPayment implements PaymentProvider {

    // waits for answer about purchase 5 min
    private static final int PURCHASE_WAIT_MS = 5 * 60 * 1000;
    // waits for 10 sec for server response about purchase status
    private static final int PURCHASE_DIALOG_TIMEOUT_MS = 10 * 1000;

    // waits for answer about resign 5 min
    private static final int RESIGN_WAIT_MS = 5 * 60 * 1000;
    // waits for 10 sec for server response about resign status
    private static final int RESIGN_DIALOG_TIMEOUT_MS = 10 * 1000;

    // time between payment send sms and pro query
    public static final int SMS_DELIVERY_TIMEOUT_MS = 60 * 1000;

    // time between query
    public static final int QUERY_DELAY_MS = 30 * 1000;

    // max attempts
    public static final int MAX_QUERY_ATTEMPTS = 8;

    // suffix for PLN currency string
    public static final String CURRENCY_SUFFIX = " zł";

    // short code for plus payments
    public static final String PLUS_SHORT_CODE = "60101";

    // short code for other operators payments
    public static final String OTHER_SHORT_CODE = "60103";
    public static final String STP_IMSI_PREFIX_ALT = "STP imsi:";

    // text of sms for disable plus account
    public static final String STOP_TWOJA_POGODA_TEXT = "STOP TWOJA POGODA";

    // prefix of sms for enable account
    public static final String STP_IMSI_PREFIX = "STP imsi:";

    // prefix of sms for disable other operators account
    public static final String STOP_STP_TEXT = "STOP STP";
    /**
     * Purchase prefix that initialize selects for one operator instead of STP_IMSI_PREFIX;
     * startPurchase appends the IMSI directly after its colon.
     */
    public static final String START_STP_IMSI_TEXT = "START STP imsi:";

    // current sms short code
    public static String smsShortCode = (AppConfig.FeatureFlags.plusBuild) ?
            PLUS_SHORT_CODE :
            OTHER_SHORT_CODE;

    // current sms prefix
    public static String currentImsiPrefix = (AppConfig.FeatureFlags.plusBuild) ?
            STP_IMSI_PREFIX :
            STP_IMSI_PREFIX;

    // current sms synonim for disable account
    public static String currentStopText = (AppConfig.FeatureFlags.plusBuild) ?
            STOP_TWOJA_POGODA_TEXT :
            STOP_STP_TEXT;

    // purchase action
    public static final String PURCHASE_INTENT_ACTION = "com.syviria.tp.SMS_SUBSCRIPTION_PURCHASE_INTENT_ACTION";

    // resign action
    public static final String RESIGN_INTENT_ACTION = "com.syviria.tp.SMS_SUBSCRIPTION_RESIGN_INTENT_ACTION";

    // extra key
    public static final String SMS_TYPE_EXTRA = "com.syviria.tp.payments.SMS_TYPE";

    // incoming sms action
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    // default value of the plus MT build flag
    private static final boolean BUILD_FLAG = false;

    /**
     * URI scheme for Intent.ACTION_SENDTO; sendSms appends smsShortCode to it so the messaging app
     * opens addressed to the short code.
     */
    private final String SMS_URI_PREFIX = "smsto:";
    /**
     * Intent extra that the messaging app reads as the prefilled message text.
     */
    private final String SMS_BODY_EXTRA = "sms_body";

    /**
     * Name given to the worker thread started in the constructor.
     */
    private static String THREAD_NAME = "PlusMTPaymentImplementation";

    // reference to payment controller
    private PaymentManager controller = null;

    // sms delivery status receiver
    private BroadcastReceiver deliveredReceiver = null;

    // incoming sms receiver
    private BroadcastReceiver smsReceiver = null;

    // awaiting progress dialog
    private ProgressDialog awaitingDialog = null;

    // payment status
    private ProState paymentStatus = ProState.UNKNOWN;

    // plus state
    private SubscriptionResponse plusStatus = null;

    // resign status
    private volatile boolean resignInProgress = false;

    // purchase status
    private volatile boolean purchaseInProgress = false;

    // async messages receiver
    protected MessageCallback messageHandler;

    // worker thread
    private Thread workerThread = null;

    // limits numer of retrys for query pro status
    protected int purchaseQueryCount = 0;
    /**
     * Counts resign status queries the same way purchaseQueryCount counts purchase ones; resume
     * and a final CANCELED or INACTIVE answer reset it to zero.
     */
    protected int resignQueryCount = 0;

    // context used for start payments
    private Activity activity;

    // handler for inter-thread comunication
    private PlusHandler plusHandler;


    /**
     * Builds the message dispatcher, the two broadcast receivers and the worker thread.
     * plusHandler is assigned only once that thread has prepared its Looper, so it can still be
     * null just after the constructor returns; cancelMessage and cancelPendingQueries guard
     * against that.
     */
    public PlusMtPayment(PaymentManager paymentController) {
        messageHandler = new MessageCallback() {
            @Override
            public void handleMessage(Message msg) {
                // msg.what carries a MessageType ordinal, as every sender here uses
                // obtainMessage(type.ordinal()); a value outside the enum's range would throw
                // ArrayIndexOutOfBoundsException.
                MessageType messageType = MessageType.values()[msg.what];
                switch (messageType) {
                    // Reached after the ninth unsuccessful purchase query (see purchaseCallback).
                    // The flow is marked finished and payment listeners get TIMEOUT before any UI
                    // work, so they are informed even when there is no activity left to show a
                    // dialog.
                    case PURCHASE_TIMED_OUT:
                        purchaseInProgress = false;
                        controller.notifyPaymentListeners(PaymentManager.Store.MT, PaymentResultListener.ResultStatus.TIMEOUT, null);
                        try {
                            if (activity != null) {
                                if (!activity.isFinishing()) {
                                    // handleMessage runs on the worker thread, so dialog work is
                                    // posted to the UI thread. A finishing activity is skipped
                                    // because showing dialogs on it can fail, and every Throwable
                                    // is swallowed so a UI failure does not end the worker's
                                    // Looper.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                dismissAwaitingDialog(activity);
                                                showPurchaseResultDialog(activity, PurchaseDialogKind.RECEIVE_SMS_TIMEOUT);
                                            } catch (Throwable t) {}
                                        }
                                    });
                                }
                            }
                        }  catch (Throwable t) {}
                        break;
                    // Resign counterpart of the purchase timeout: the controller gets
                    // CancelReason.TIMEOUT and the user sees the server-error resign dialog.
                    case RESIGN_TIMED_OUT:
                        resignInProgress = false;
                        controller.applyResignResult(CancelListener.CancelReason.TIMEOUT, PaymentManager.Store.MT);
                        try {
                            if (activity != null) {
                                if (!activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                dismissAwaitingDialog(activity);
                                                showResignResultDialog(activity, ResignDialogKind.ERROR_SERVER_RESPONSE);
                                            } catch (Throwable t) {
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Throwable t){}
                        break;
                    case PURCHASE_QUERY:
                        // Delayed retries arrive here and start the next query at once, because
                        // the delay was already spent waiting for this message.
                        sendQuery(purchaseCallback, 0);
                        break;
                    case RESIGN_QUERY:
                        sendQuery(resignCallback, 0);
                        break;
                }
            }
        };

        controller = paymentController;
        // Both receivers are constructed with this instance; they are registered per flow in
        // startPurchase and resume against the flow's activity.
        deliveredReceiver = new SmsDeliveredReceiver(this);
        smsReceiver = new SmsReceiver(this);

        // The thread only runs a Looper for PlusHandler, so delayed query and timeout messages are
        // handled off the UI thread.
        workerThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Looper.prepare must run on this thread before the handler is created;
                        // Looper.loop then blocks, dispatching queued messages until the Looper is
                        // quit.
                        Looper.prepare();

                        plusHandler = new PlusHandler(messageHandler);

                        Looper.loop();
                    }
                }
        );

        workerThread.setName( THREAD_NAME );
        workerThread.start();
    }

    @Override
    public boolean initialize(Context context) {
        // Picks short code, purchase prefix and stop text from the detected operator, overwriting
        // the defaults chosen at class load from the build flag. Because these fields are static,
        // the choice applies to every instance and to any later sendSms.
        switch (controller.getBillingHelper().getOperator()) {
            case PLUS:
                smsShortCode = PlusMtPayment.PLUS_SHORT_CODE;
                currentImsiPrefix = PlusMtPayment.STP_IMSI_PREFIX;
                currentStopText = PlusMtPayment.STOP_TWOJA_POGODA_TEXT;
                break;
            // Only this case uses START_STP_IMSI_TEXT as the purchase prefix.
            case ORANGE:
                smsShortCode = PlusMtPayment.OTHER_SHORT_CODE;
                currentImsiPrefix = PlusMtPayment.START_STP_IMSI_TEXT;
                currentStopText = PlusMtPayment.STOP_STP_TEXT;
                break;
            case T_MOBILE:
            case PLAY:
                smsShortCode = PlusMtPayment.OTHER_SHORT_CODE;
                currentImsiPrefix = PlusMtPayment.STP_IMSI_PREFIX;
                currentStopText = PlusMtPayment.STOP_STP_TEXT;
                break;
            // Any other operator, including one not recognised, gets the same values as the first
            // case.
            default:
                smsShortCode = PlusMtPayment.PLUS_SHORT_CODE;
                currentImsiPrefix = PlusMtPayment.STP_IMSI_PREFIX;
                currentStopText = PlusMtPayment.STOP_TWOJA_POGODA_TEXT;
                break;
        }
        return true;
    }

    /**
     * Performs blocking network I/O (a latency probe, then an HTTP GET), so it must run off the
     * main thread. It maps the server's subscription state to a QueryResult, and every failure
     * path yields ERROR instead of throwing.
     */
    @Override
    public QueryResult queryProStatus() {
        // -1 marks that no probe succeeded; only a positive latency lets the request proceed.
        long latency = -1;


        try {
            // Probes LatencyProber.HOSTS in order and stops at the first positive result: if the
            // first host gives 0 and the second 120, latency becomes 120 and later hosts are not
            // tried.
            for (int i = 0; i < LatencyProber.HOSTS.length; i++) {
                LatencyProber cml = new LatencyProber();
                cml.request(LatencyProber.HOSTS[i], 3500);
                latency = cml.getResult();
                if (latency > 0)
                    break;
            }

            // When no host answered, no HTTP request is made and the method falls through to
            // ERROR.
            if (latency > 0) {
                // use apache http client
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                HttpParams httpParams = httpclient.getParams();
                // Connect and read timeouts, in milliseconds, are set on the client's params,
                // which are then attached to the request.
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                int timeoutSocket = 5500;
                HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
                request.setParams(httpParams);

                // prepare subscription url
                String imsi = controller.getBillingHelper().getImsi();
                String resourceStr = String.valueOf(latency);
                // The probed latency doubles as the ts value. It is hashed together with the IMSI
                // and PaymentUtils.getSigningHash() to form the Auth header, and the same
                // resourceStr goes into the URL below.
                String hex = AppUtils.sha1Digest(resourceStr + imsi + PaymentUtils.getSigningHash());
                String responseUrl = buildStatusUrl(imsi, resourceStr);

                request.setURI(new URI(responseUrl));
                request.addHeader("Auth", hex);

                HttpResponse response = httpclient.execute(request);

                // Any status other than 200 skips parsing and returns ERROR at the end.
                if (response.getStatusLine().getStatusCode() == 200) {
                    SubscriptionParser parser = new SubscriptionParser();


                    SubscriptionResponse parsedStatus = parser.parse(response.getEntity().getContent());

                    // only a valid response replaces the current state
                    if ((parsedStatus != null) && (parsedStatus.isValid())) {
                        // Only a non-null, valid response replaces and persists plusStatus.
                        // Otherwise the switch below reads the earlier plusStatus, such as one
                        // restored by loadPlusStatus; if it was never set, the switch throws and
                        // the catch turns that into ERROR.
                        plusStatus = parsedStatus;
                        plusStatus.save();
                    }

                    switch (plusStatus.status) {
                        case ACTIVE:
                            return QueryResult.HAS_PRO;
                        // CANCELED is reported as HAS_PRO just like ACTIVE; only INACTIVE yields
                        // DONT_HAVE_PRO, and any other status, UNKWNOWN included, gives ERROR.
                        case CANCELED:
                            return QueryResult.HAS_PRO;
                        case INACTIVE:
                            return QueryResult.DONT_HAVE_PRO;
                        default:
                            return QueryResult.ERROR;
                    }
                }
            }
        } catch (Throwable t) {
            // Any exception or error from probing, URI parsing, the request or parsing is reported
            // as ERROR.
            return QueryResult.ERROR;
        }

        return QueryResult.ERROR;
    }



    @Override
    public void queryInventory() {
        // for plus store not need inventory
    }


    /**
     * Starts a new PerformQueryAsyncTask for each call, carrying the listener that receives the
     * result and the delay in milliseconds.
     */
    private void sendQuery(ProStatusListener listener, int delayMs) {
        PerformQueryAsyncTask task = new PerformQueryAsyncTask(this);
        task.setListener(listener);
        task.setDelay(delayMs);
        task.execute();
    }


    /**
     * Purchase polling callback: HAS_PRO ends the flow successfully, and any other result
     * reschedules a query until the attempt limit is passed. It uses activity for dialogs, so it
     * relies on startPurchase having set it.
     */
    protected ProStatusListener purchaseCallback = new ProStatusListener() {
        @Override
        public void onProStatus(QueryResult result) {
            // Counted before any check, so the first result makes the count 1.
            purchaseQueryCount++;
            if (QueryResult.HAS_PRO == result) {
                purchaseQueryCount = 0;
                // Pending retries and timeouts are removed first, so no stale query or timeout
                // fires after success.
                cancelPendingQueries();
                purchaseInProgress = false;
                dismissAwaitingDialog(activity);
                showPurchaseResultDialog(activity, PurchaseDialogKind.PURCHASED);
                // Payment listeners, the purchase result and the ACQUIRED pro-state event are sent
                // after the dialog; the persisted SMS type is cleared last.
                controller.notifyPaymentListeners(PaymentManager.Store.MT, PaymentResultListener.ResultStatus.OK, null);
                controller.applyPurchaseResult(PaymentResultListener.ResultStatus.OK, Store.MT);
                controller.notifyProStateListeners(PaymentManager.ProChangeEvent.ACQUIRED, Store.MT);
                clearSmsType();
            } else {
                // Results 1 to 8 each schedule a retry 30 s later; the ninth failing result makes
                // the count 9 > 8 and sends PURCHASE_TIMED_OUT instead. With the first query 60 s
                // after the SMS was reported sent, the ninth query starts at 60 + 8 × 30 = 300 s,
                // five minutes in, plus query time.
                if (purchaseQueryCount <= PlusMtPayment.MAX_QUERY_ATTEMPTS) {
                    plusHandler.sendMessageDelayed(plusHandler.obtainMessage(MessageType.PURCHASE_QUERY.ordinal()), PlusMtPayment.QUERY_DELAY_MS);
                } else {
                    plusHandler.sendMessage(plusHandler.obtainMessage(MessageType.PURCHASE_TIMED_OUT.ordinal()));
                }
            }
        }
    };

    /**
     * Resign polling callback: it keeps polling while the result is an error or the stored state
     * is still UNKWNOWN or ACTIVE, and ends once plusStatus reads CANCELED or INACTIVE.
     */
    protected ProStatusListener resignCallback = new ProStatusListener() {
        @Override
        public void onProStatus(QueryResult result) {
            resignQueryCount++;

            // Any result other than HAS_PRO or DONT_HAVE_PRO retries under the same limit as
            // purchases, then sends RESIGN_TIMED_OUT.
            if ((result.equals(QueryResult.HAS_PRO) == false) && (result.equals(QueryResult.DONT_HAVE_PRO) == false)) {
                if (resignQueryCount <= PlusMtPayment.MAX_QUERY_ATTEMPTS) {
                    plusHandler.sendMessageDelayed(plusHandler.obtainMessage(MessageType.RESIGN_QUERY.ordinal()), PlusMtPayment.QUERY_DELAY_MS);
                } else {
                   plusHandler.sendMessage(plusHandler.obtainMessage(MessageType.RESIGN_TIMED_OUT.ordinal()));
                }
            } else {
                // A usable result is judged by plusStatus, the state stored by queryProStatus,
                // because HAS_PRO alone does not tell ACTIVE from CANCELED.
                switch (plusStatus.status) {
                    case UNKWNOWN:
                    case ACTIVE:
                        if (resignQueryCount <= PlusMtPayment.MAX_QUERY_ATTEMPTS) {
                            plusHandler.sendMessageDelayed(plusHandler.obtainMessage(MessageType.RESIGN_QUERY.ordinal()), PlusMtPayment.QUERY_DELAY_MS);
                        } else {
                            plusHandler.sendMessage(plusHandler.obtainMessage(MessageType.RESIGN_TIMED_OUT.ordinal()));
                        }
                        break;
                    case CANCELED:
                        // The cancellation tracking event is dispatched only when the result was
                        // DONT_HAVE_PRO.
                        if(result.equals(QueryResult.DONT_HAVE_PRO)) {
                            PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Subskrypcja", "MT (Plus)", "Anulowanie", 1L));
                        }
                        // Counter reset and pending-message removal come before the UI and
                        // controller updates, so no queued RESIGN_QUERY restarts polling
                        // afterwards.
                        resignQueryCount = 0;
                        cancelPendingQueries();
                        dismissAwaitingDialog(activity);
                        resignInProgress = false;
                        showResignResultDialog(activity, ResignDialogKind.RESIGNED_OK);
                        controller.applyResignResult(CancelListener.CancelReason.RESIGNED_CANCELLED, Store.MT);
                        break;
                    // INACTIVE is reported as a resignation in the test period; unlike CANCELED,
                    // it also tells pro-state listeners the subscription was LOST.
                    case INACTIVE:
                        if(result.equals(QueryResult.DONT_HAVE_PRO)) {
                            PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Subskrypcja", "MT (Plus)", "Anulowanie", 1L));
                        }
                        resignQueryCount = 0;
                        cancelPendingQueries();
                        dismissAwaitingDialog(activity);
                        resignInProgress = false;
                        showResignResultDialog(activity, ResignDialogKind.RESIGNED_IN_TEST_PERIOD);
                        controller.applyResignResult(CancelListener.CancelReason.RESIGNED_INACTIVE, Store.MT);
                        controller.notifyProStateListeners(ProChangeEvent.LOST, Store.MT);
                        break;
                }
            }

        }
    };


    /**
     * Starts the purchase flow. activity must be set before sendSms, which launches through it,
     * and both receivers are registered before the SMS goes out so they are in place when the
     * delivery and reply broadcasts arrive.
     */
    @Override
    public void startPurchase(Activity activity) {
        purchaseQueryCount = 0;
        this.activity = activity;
        purchaseInProgress = true;
        controller.notifyStoreChanged(Store.MT);
        registerDeliveryReceiver(activity, PURCHASE_INTENT_ACTION);
        registerInboundSmsReceiver(activity);
        // The message is currentImsiPrefix followed by the IMSI, for example "STP imsi:" plus the
        // subscriber's IMSI, addressed to smsShortCode.
        sendSms(currentImsiPrefix + PogodaProcess.paymentManager.getBillingHelper().getImsi());
        // Persists the flow type so it can be read back later; clearSmsType wipes it when a
        // purchase succeeds or a resign dialog is closed.
        saveSmsType(SmsType.PURCHASE);
    }

    /**
     * Starts the resignation flow in the same order as startPurchase. It sends currentStopText
     * with no IMSI and listens for RESIGN_INTENT_ACTION deliveries.
     */
    @Override
    public void resume(Activity activity) {
        resignQueryCount = 0;
        this.activity = activity;
        resignInProgress = true;
        registerDeliveryReceiver(activity, RESIGN_INTENT_ACTION);
        registerInboundSmsReceiver(activity);
        sendSms(currentStopText);
        saveSmsType(SmsType.RESIGN);
    }

    @Override
    public void dispose() {
        // Drops only the activity reference; receivers and the worker thread are left as they are.
        activity = null;
    }

    /**
     * Opens the messaging app addressed to smsShortCode with the text prefilled, and the user
     * sends it from there; activity must be non-null.
     */
    private void sendSms(String smsText) {
        Uri smsto = Uri.parse(SMS_URI_PREFIX + smsShortCode);
        Intent i = new Intent(Intent.ACTION_SENDTO, smsto);
        i.putExtra(SMS_BODY_EXTRA, smsText);
        activity.startActivity(i);
    }

    /**
     * apply writes in the background; the stored value is the enum name, such as "PURCHASE", under
     * SMS_TYPE_EXTRA in the SMS_TYPE_SEND file.
     */
    private void saveSmsType(SmsType smsType) {
        SharedPreferences prefs = activity.getSharedPreferences("SMS_TYPE_SEND", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SMS_TYPE_EXTRA, smsType.name());
        editor.apply();
    }

    /**
     * The same deliveredReceiver instance is registered for whichever action the flow passes,
     * purchase or resign.
     */
    private void registerDeliveryReceiver(Context context, String sentAction) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(sentAction);
        context.registerReceiver(deliveredReceiver, intentFilter);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * swallowed here, so a second call has no effect.
     */
    public void unregisterDeliveryReceiver(Context context) {
        if (deliveredReceiver != null) {
            try {
                // unregisters receiver for delivery sms status
                context.unregisterReceiver(deliveredReceiver);
            } catch (Exception e) {
            }
        }
    }

    private void registerInboundSmsReceiver(Context context) {
        // register sms receiver for intercept incoming sms
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SMS_RECEIVED_ACTION);
        // A high priority places this receiver early among ordered-broadcast receivers for
        // incoming SMS.
        intentFilter.setPriority(999);
        context.registerReceiver(smsReceiver, intentFilter);
    }

    /**
     * Returns true only when unregisterReceiver completed; it returns false when the receiver is
     * null or was not registered.
     */
    public boolean unregisterInboundSmsReceiver(Context context) {
        boolean result = false;
        if (smsReceiver != null) {
            try {
                context.unregisterReceiver(smsReceiver);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }


    /**
     * When the SMS went out, the first purchase query is queued SMS_DELIVERY_TIMEOUT_MS (60 s)
     * later. When it failed, the flow ends at once with DELIVER_SMS_ERROR and the not-sent dialog.
     */
    public void onPurchaseSmsSent(Context context, boolean isOK) {
        if (isOK) { // sms send ok
            plusHandler.sendMessageDelayed(plusHandler.obtainMessage(MessageType.PURCHASE_QUERY.ordinal()), SMS_DELIVERY_TIMEOUT_MS);
        } else { // failed to send sms
            purchaseInProgress = false;
            cancelPendingQueries();
            dismissAwaitingDialog(context);
            showSmsNotSentDialog(context);
            controller.notifyPaymentListeners(PaymentManager.Store.MT, PaymentResultListener.ResultStatus.DELIVER_SMS_ERROR, null);
            controller.applyPurchaseResult(PaymentResultListener.ResultStatus.DELIVER_SMS_ERROR, Store.MT);
        }
    }

    /**
     * An inbound reply drops a queued purchase timeout and queries immediately; the result goes
     * through purchaseCallback and its attempt counting.
     */
    public void onPurchaseSmsReceived(Context context, PurchaseResult purchaseResult) {
        plusHandler.removeMessages(MessageType.PURCHASE_TIMED_OUT.ordinal());
        sendQuery(purchaseCallback, 0);
    }


    /**
     * Resign counterpart of onPurchaseSmsSent: the first RESIGN_QUERY comes 60 s later, or on
     * failure the flow ends at once with DELIVER_SMS_ERROR.
     */
    public void onResignSmsSent(Context context, boolean isOK) {
        if (isOK) { // sms send ok
            plusHandler.sendMessageDelayed(plusHandler.obtainMessage(MessageType.RESIGN_QUERY.ordinal()), SMS_DELIVERY_TIMEOUT_MS);
        } else { // failed to send sms
            resignInProgress = false;
            cancelPendingQueries();
            dismissAwaitingDialog(context);
            showResignResultDialog(context, ResignDialogKind.SMS_NOT_DELIVERED);
            controller.applyResignResult(CancelListener.CancelReason.DELIVER_SMS_ERROR, Store.MT);
        }
    }

    /**
     * Handles a reply to the resign SMS with a single query run RESIGN_DIALOG_TIMEOUT_MS (10 s)
     * later, outside resignCallback's retry counting. Whatever the answer, the awaiting dialog is
     * dismissed and the flow is marked finished.
     */
    public void onResignResponse(Context context, ResignResult resignResult) {
        plusHandler.removeMessages(MessageType.RESIGN_TIMED_OUT.ordinal());
        ProStatusListener statusListener =  new ProStatusListener() {
            @Override
            public void onProStatus(QueryResult result) {
                if(result.equals(QueryResult.DONT_HAVE_PRO)) {
                    PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Subskrypcja", "MT (Plus)", "Anulowanie", 1L));
                }
                dismissAwaitingDialog(context);
                resignInProgress = false;

                // A failed query is reported as SERVER_ERROR with the server-error dialog; this
                // path makes no retry.
                if( (result.equals(QueryResult.HAS_PRO) == false) && (result.equals(QueryResult.DONT_HAVE_PRO) == false)) {
                    showResignResultDialog(context, ResignDialogKind.ERROR_SERVER_RESPONSE);
                    controller.applyResignResult(CancelListener.CancelReason.SERVER_ERROR, Store.MT);
                } else {
                    // ERROR_LAST_ORDER_IN_PROGRESS only decides whether a dialog appears when the
                    // state is still UNKWNOWN or ACTIVE; the controller gets SERVER_ERROR in both
                    // cases.
                    boolean serverReturnsErrorLastOrderInProgress = resignResult.equals(ResignResult.ERROR_LAST_ORDER_IN_PROGRESS);

                    switch (plusStatus.status) {
                        case UNKWNOWN:
                        case ACTIVE:
                            if (serverReturnsErrorLastOrderInProgress) {
                                showResignResultDialog(context, ResignDialogKind.ERROR_IN_PROGRESS_SMS_RESPONSE);
                            }
                            controller.applyResignResult(CancelListener.CancelReason.SERVER_ERROR, Store.MT);
                            break;
                        case CANCELED:
                            // show succesfull plus cancel dialog and send to controller info about cancel plus
                            showResignResultDialog(context, ResignDialogKind.RESIGNED_OK);
                            controller.applyResignResult(CancelListener.CancelReason.RESIGNED_CANCELLED, Store.MT);
                            break;
                        case INACTIVE:
                            // show succesfull plus cancel dialog and send to controller info about cancel plus
                            showResignResultDialog(context, ResignDialogKind.RESIGNED_IN_TEST_PERIOD);
                            controller.applyResignResult(CancelListener.CancelReason.RESIGNED_INACTIVE, Store.MT);
                            controller.notifyProStateListeners(ProChangeEvent.LOST, Store.MT);
                            break;
                    }
                }
            }
        };
        sendQuery(statusListener,  PlusMtPayment.RESIGN_DIALOG_TIMEOUT_MS);
    }

    public void onResume(Context context) {
    }

    public void cancelAwaiting(Context context) {
        dismissAwaitingDialog(context);
    }

    /**
     * A new progress dialog is built only when none is showing, so repeated calls do not stack
     * dialogs. Its message depends on the flow type.
     */
    private void showAwaitingDialog(Context context, SmsType smsType) {
        if ((awaitingDialog == null) || (awaitingDialog.isShowing() == false)) {
            awaitingDialog = Dialogs.createProgressDialog(context);
            awaitingDialog.setCancelable(true);

            awaitingDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling by back press or an outside touch dismisses the dialog
                            // and clears the field, so the next call builds a fresh one.
                            if (awaitingDialog != null) {
                                awaitingDialog.dismiss();
                            }
                            awaitingDialog = null;
                        }
                    });

            String message = "";
            switch (smsType) {
                case PURCHASE:
                    message = context.getString(R.string.subscripions_plus_mt_purchase_awaiting_dialog);
                    break;
                case RESIGN:
                    message = context.getString(R.string.subscripions_plus_mt_resign_awaiting_dialog);
                    break;
            }
            awaitingDialog.setMessage(message);
            awaitingDialog.show();
        }
    }

    /**
     * Acts only on a showing dialog and then drops the reference, so calling it with nothing
     * shown, or twice, does nothing.
     */
    private void dismissAwaitingDialog(Context context) {
        if ((awaitingDialog != null) && (awaitingDialog.isShowing())) {
            awaitingDialog.hide();
            awaitingDialog = null;
        }
    }

    /**
     * Returns true in every case; it has no try block, so a failure to show the dialog propagates
     * to the caller.
     */
    private boolean showSmsNotSentDialog(Context context) {
        AlertDialog.Builder builder = Dialogs.createDialogBuilder(context);

        // The builder's message is a placeholder that setMessage on the created alert replaces
        // before show. The OK handler is empty because AlertDialog buttons close the dialog by
        // default.
        builder.setMessage(R.string.ok)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.setMessage(context.getString(R.string.subscripions_plus_mt_purchase_sms_not_send_dialog));
        alert.show();

        return true;
    }

    /**
     * Shows an OK-only alert whose text depends on the kind: PURCHASED and PURCHASED_TEST_PERIOD
     * share one message, and so do the two failure kinds. Returns false if building or showing
     * throws.
     */
    private boolean showPurchaseResultDialog(Context context, PurchaseDialogKind dialogKind) {
        boolean result = true;

        try {
            AlertDialog.Builder builder = Dialogs.createDialogBuilder(context);

            builder.setMessage(R.string.ok)
                    .setTitle(R.string.app_name)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            switch (dialogKind) {
                case PURCHASED:
                case PURCHASED_TEST_PERIOD:
                    alert.setMessage(context.getString(R.string.subscripions_plus_mt_purchase_purchased_dialog));
                    break;
                case ALREADY_PURCHASED:
                    alert.setMessage(context.getString(R.string.subscripions_plus_mt_purchase_already_purchased_dialog));
                    break;
                case RECEIVE_SMS_TIMEOUT:
                case ERROR_SERVER_RESPONSE:
                    alert.setMessage(context.getString(R.string.subscripions_plus_mt_purchase_buy_sms_receive_timeout_dialog));
                    break;
            }

            alert.show();
        } catch (Throwable t) {
            result = false;
        }

        return result;
    }

    /**
     * Maps by constant name, which works because each PurchaseResult name also exists in
     * PurchaseDialogKind. A PurchaseResult without a matching kind would make valueOf throw
     * IllegalArgumentException here, outside the catch of the overload it calls.
     */
    public boolean showPurchaseResultDialog(Context context, PurchaseResult purchaseResult) {
        return showPurchaseResultDialog(context, PurchaseDialogKind.valueOf(purchaseResult.name()));
    }

    /**
     * RESIGNED_OK maps to the success dialog; any other value, such as
     * ERROR_LAST_ORDER_IN_PROGRESS, maps to the in-progress error dialog.
     */
    public boolean showResignResultDialog(Context context, ResignResult resignResult) {
        return showResignResultDialog(context, resignResult == ResignResult.RESIGNED_OK ? ResignDialogKind.RESIGNED_OK : ResignDialogKind.ERROR_IN_PROGRESS_SMS_RESPONSE);
    }

    /**
     * Same alert shape as the purchase dialogs, but both OK and cancel call clearSmsType, so
     * closing any resign dialog removes the persisted SMS type.
     */
    private boolean showResignResultDialog(Context context, ResignDialogKind dialogKind) {
        boolean result = true;

        try {
            AlertDialog.Builder builder = Dialogs.createDialogBuilder(context);

            builder.setMessage(R.string.ok)
                    .setTitle(R.string.app_name)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            clearSmsType();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    clearSmsType();
                }
            });

            switch (dialogKind) {
                case RESIGNED_OK:
                    alert.setMessage(context.getString(R.string.subscripions_plus_mt_purchase_resign_dialog));
                    break;
                case RESIGNED_IN_TEST_PERIOD:
                    alert.setMessage(context.getString(R.string.subscripions_plus_mt_purchase_resign_in_test_period));
                    break;
                case ERROR_IN_PROGRESS_SMS_RESPONSE:
                    alert.setMessage(context.getString(R.string.subscripions_plus_mt_resign_in_progress_error_dialog_message));
                    break;
                case SMS_NOT_DELIVERED:
                    alert.setMessage(context.getString(R.string.subscripions_plus_mt_purchase_resign_sms_not_send_dialog));
                    break;
                case RECEIVE_SMS_TIMEOUT:
                case ERROR_SERVER_RESPONSE:
                    alert.setMessage(context.getString(R.string.subscripions_plus_mt_purchase_resign_sms_receive_timeout_dialog));
                    break;
            }

            alert.show();
        } catch (Throwable t) {
            result = false;
        }

        return result;
    }

    @Override
    public void setStatus(ProState status) {
        paymentStatus = status;
    }

    @Override
    public ProState getStatus() {
        return paymentStatus;
    }

    @Override
    public ProState getStoredStatus() {
        return PaymentUtils.loadAppState(Store.MT);
    }

    @Override
    public Store getPaymentMethod() {
        return Store.MT;
    }

    public void loadPlusStatus() {
        // Restores the SubscriptionResponse last saved by queryProStatus or setPlusStatus;
        // queryProStatus relies on it when a response is not valid.
        plusStatus = SubscriptionResponse.load();
    }

    public SubscriptionResponse getPlusStatus() {
        return plusStatus;
    }

    /**
     * When saveToPrefs is true, the new state is also persisted with save, where loadPlusStatus
     * can restore it.
     */
    protected void setPlusStatus(SubscriptionResponse status, boolean saveToPrefs) {
        plusStatus = status;
        if (saveToPrefs) {
            plusStatus.save();
        }
    }

    public SubscriptionResponse.SubscriptionStatus getPlusSubscriptionState() {
        // Returns UNKWNOWN while plusStatus is null.
        return (plusStatus != null) ? plusStatus.status : SubscriptionResponse.SubscriptionStatus.UNKWNOWN;
    }

    /**
     * Reports the testPeriod flag of the stored state, or false when none is stored; the
     * subscription status is not consulted.
     */
    public boolean hasPlusSubscription() {
        return (plusStatus != null) ? (plusStatus.testPeriod) : false;
    }

    public boolean isResignInProgress() {
        return resignInProgress;
    }

    public boolean isPurchaseInProgress() {
        return purchaseInProgress;
    }

    /**
     * commit writes synchronously, so readBuildFlag sees the new value as soon as this returns.
     */
    public static void saveBuildFlag(boolean value) {
        SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences("IS_PLUS_MT_BUILD_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_PLUS_MT_BUILD_KEY", value);
        editor.commit();
    }

    public static boolean readBuildFlag() {
        SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences("IS_PLUS_MT_BUILD_FILE", Context.MODE_PRIVATE);
        // Falls back to BUILD_FLAG (false) until saveBuildFlag has stored a value.
        return prefs.getBoolean("IS_PLUS_MT_BUILD_KEY", PlusMtPayment.BUILD_FLAG);
    }

    /**
     * Flow type that saveSmsType persists.
     */
    public enum SmsType {PURCHASE, RESIGN}

    /**
     * Dialog texts for purchase outcomes; the names shared with PurchaseResult must stay in step
     * because of the valueOf mapping.
     */
    private enum PurchaseDialogKind {
        PURCHASED,
        ALREADY_PURCHASED,
        PURCHASED_TEST_PERIOD,
        ERROR_SERVER_RESPONSE,
        RECEIVE_SMS_TIMEOUT
    }

    /**
     * Dialog texts for resign outcomes; RECEIVE_SMS_TIMEOUT and ERROR_SERVER_RESPONSE show the
     * same message.
     */
    private enum ResignDialogKind {
        SMS_NOT_DELIVERED,
        ERROR_IN_PROGRESS_SMS_RESPONSE,
        RESIGNED_OK,
        RESIGNED_IN_TEST_PERIOD,
        RECEIVE_SMS_TIMEOUT,
        ERROR_SERVER_RESPONSE
    }

    /**
     * Message codes for PlusHandler. They are sent as ordinals and decoded by position in
     * messageHandler, so reordering is harmless as long as both sides use this enum.
     */
    private enum MessageType {
        RESIGN_TIMED_OUT,
        PURCHASE_TIMED_OUT,
        PURCHASE_QUERY,
        RESIGN_QUERY
    }

    /**
     * Outcomes a purchase reply can carry; each name must also exist in PurchaseDialogKind.
     */
    public enum PurchaseResult {
        PURCHASED, ALREADY_PURCHASED, PURCHASED_TEST_PERIOD
    }

    /**
     * Outcomes of a resign reply; ERROR_LAST_ORDER_IN_PROGRESS selects the in-progress dialog in
     * onResignResponse.
     */
    public enum ResignResult {
        RESIGNED_OK, ERROR_LAST_ORDER_IN_PROGRESS
    }

    /**
     * Builds the status URL in one of two shapes: either the IMSI and ts as query parameters, or
     * the IMSI as a path segment followed by a status path with ts as its query. For resourceStr
     * "120" the URL ends in "&ts=120" or "/status?ts=120". The result is passed through
     * AppConfig.serverUrl.
     */
    private String buildStatusUrl(String imsi, String resourceStr) {
        String prefixUrl = "http://smsmt.payments.example/TwojaPogoda/subscription?imsi=";
        String postfixUrl = "&ts=";

        // The initial values equal the first case, so operators outside the switch get the
        // query-parameter shape.
        switch (controller.getBillingHelper().getOperator()) {
            case PLUS:
                prefixUrl = "http://smsmt.payments.example/TwojaPogoda/subscription?imsi=";
                postfixUrl = "&ts=";
                break;
            case ORANGE:
            case T_MOBILE:
            case PLAY:
                prefixUrl = "http://smsmt.payments.example/Subscriptions/STP/";
                postfixUrl = "/status?ts=";
                break;
        }

        return AppConfig.serverUrl(prefixUrl + imsi + postfixUrl + resourceStr);
    }

    /**
     * Removes queued messages of one type; it does nothing while plusHandler has not been created
     * yet.
     */
    protected void cancelMessage(MessageType msgType) {
        if (plusHandler != null) {
            plusHandler.removeMessages(msgType.ordinal());
        }
    }

    /**
     * Removes every queued retry and timeout of both flows, so finishing one flow also stops any
     * polling left over from the other.
     */
    protected void cancelPendingQueries() {
        if (plusHandler != null) {
            plusHandler.removeMessages(MessageType.PURCHASE_QUERY.ordinal());
            plusHandler.removeMessages(MessageType.PURCHASE_TIMED_OUT.ordinal());
            plusHandler.removeMessages(MessageType.RESIGN_QUERY.ordinal());
            plusHandler.removeMessages(MessageType.RESIGN_TIMED_OUT.ordinal());
        }
    }

    /**
     * Clears the whole SMS_TYPE_SEND file, not just SMS_TYPE_EXTRA; does nothing once dispose has
     * dropped the activity.
     */
    private void clearSmsType() {
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences("SMS_TYPE_SEND", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        }
    }
}

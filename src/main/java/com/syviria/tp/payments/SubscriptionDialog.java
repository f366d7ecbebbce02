/*
 * Shows a modal dialog that offers a premium subscription through the Google store provider or the
 * Plus MT provider (Store.MT). It also shows a recovery screen when a provider reports
 * ProState.UNKNOWN. The constructor binds the views, fills either the buy screen or the error
 * screen, and registers productListener with the shared PogodaProcess.paymentManager; onStop
 * unregisters it. Every later event (provider results, store checks, CheckSubscriptionsTask steps,
 * price refreshes) ends in showScreen on the UI thread. showScreen rebuilds the visible screen
 * from the payment manager's current state and rebinds the buy-screen buttons each time.
 */
package com.syviria.tp.payments;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import base.app.callbacks.ActivityCallbacks;
import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.AppConfig;
import com.syviria.tp.MainActivity;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.device.DeviceInfo.Operator;
import com.syviria.tp.update.PriceInfo;
import com.syviria.tp.update.UpdateCallback;
import com.syviria.tp.payments.CheckSubscriptionsTask.CheckStep;
import com.syviria.tp.payments.PaymentResultListener.ResultStatus;
import com.syviria.tp.payments.PaymentManager.ProState;
import com.syviria.tp.payments.PaymentManager.Store;

/**
 * One dialog holds both screens in a single layout, so switching screens only flips the visibility
 * of two included containers. Each fill step reads live state from PogodaProcess.paymentManager
 * and keeps none of it.
 */
public class SubscriptionDialog extends Dialog {

    @SuppressWarnings("unused")
    private static final String TAG = "SubscriptionDialog";
    private static final boolean DEBUG = false;

    /**
     * Selects which included container is visible. BUY_SCREEN uses allSubsContent and ERROR_SCREEN
     * uses allSubsUnknownContent. A null value passed to the constructor falls back to BUY_SCREEN.
     */
    public static enum SubscriptionScreen {
        BUY_SCREEN, ERROR_SCREEN;
    }

    /** Aktywność z której widok ma być wyświetlony. */
    private Activity activity;

    // Views
    private View allSubsContent;
    /**
     * Container for the error screen. It is shown instead of allSubsContent whenever ERROR_SCREEN
     * is selected.
     */
    private View allSubsUnknownContent;
    // -------------------------------------------------
    private Button titleCancelButton;
    private TextView titleText;

    private TextView featureText1;
    private TextView featureText2;
    private TextView featureText3;
    private TextView featureText4;
    private TextView featureText5;

    private View titleRow;
    private TextView titlePriceText;

    private View monthlyTitleRow;
    private TextView monthlyTitlePriceText;

    private View googleSubscriptionRow;
    private TextView googleSubscriptionPriceText;

    private View plusMtRow;
    private TextView plusMtPriceText;

    private Button googleContinueButton;
    private Button plusMtContinueButton;
    private ImageView logoView;
    private TextView googleErrorText;
    private TextView plusMtErrorText;

    /**
     * Replaces plusMtContinueButton while a Plus MT purchase is in progress; fillBuyScreen toggles
     * the two in opposite directions.
     */
    private ProgressBar plusMtButtonProgress;
    /**
     * Replaces plusMtPriceText while plusMtRefreshListener waits for priceLoadedCallback.
     */
    private ProgressBar plusMtPriceProgress;

    // -------------------------------------------------

    private View googleUnknownContent;
    private View plusMtUnknownContent;
    private View unknownSuffixContent;

    private TextView unknownError0Text;
    private TextView unknownError1Text;
    private TextView unknownError2Text;
    private TextView unknownTextView3;
    private TextView unknownTextView4;

    private Button unknownError1Button;
    private ProgressBar unknownError1Progress;
    private Button unknownError2Button;

    private TextView unknownPlusMtErrorText;
    private Button unknownPlusMtButton;
    private ProgressBar unknownPlusMtProgress;

    // -------------------------------------------------

    public SubscriptionDialog(Activity activity, SubscriptionScreen subscriptionScreen) {
        // The activity must implement ActivityCallbacks, because bindViews and fillBuyScreen cast
        // it unconditionally. The Google continue button also requires it to be a MainActivity.
        // The activity is kept for casts, resources, toasts and runOnUiThread in the callbacks
        // below.
        super(activity);
        this.activity = activity;

        // Binduj widoki
        bindViews((ActivityCallbacks) activity);

        // Pokaż odpowiedający ekran
        if (subscriptionScreen != null)
            showScreen(subscriptionScreen);
        else
            // Domyślny ekran zakupu
            showScreen(SubscriptionScreen.BUY_SCREEN);

        // Rejestruje do statusu płatności
        PogodaProcess.paymentManager.addPaymentListener(productListener);

        // - Tracking.
        PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent("Dialog subskrypcji"));
    }

    /**
     * Only delegates to Dialog; listener cleanup happens in onStop instead.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /** (non-Javadoc)
     * @see android.app.Dialog#onStop() */
    @Override
    protected void onStop() {
        // Pairs with the addPaymentListener call in the constructor, so the payment manager stops
        // calling into a stopped dialog. Registration happens only in the constructor, so a dialog
        // instance shown again after stopping gets no provider updates. purchaseCheckListener and
        // resultListener are not touched here.
        PogodaProcess.paymentManager.removePaymentListener(productListener);

        super.onStop();
    }

    /**
     * Wiąże wszystkie wymagane elementy View z layoutem dialogu.
     * 
     * @param cb Callbacks
     */
    private void bindViews(ActivityCallbacks cb) {
        // Android requires window features to be requested before setContentView; reversing these
        // two calls makes requestFeature throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_subscriptions_main_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.field);

        // Wszystkie subskrypcje
        allSubsContent = findViewById(R.id.Phone_Subscriptions_Dialog_All_Subs_Content_Include);
        // Both screen containers come from the same layout, and updateScreenVisibility decides
        // which one is visible.
        allSubsUnknownContent = findViewById(R.id.Phone_Subscriptions_Dialog_All_Subs_Unknow_State_Content_Include);

        titleCancelButton = (Button) findViewById(R.id.Phone_Subscriptions_Dialog_Title_Cancel_Button);
        titleText = (TextView) findViewById(R.id.Phone_Subscriptions_Dialog_Title_Text);

        featureText1 = (TextView) findViewById(R.id.Phone_Subscriptions_TextView1);
        featureText2 = (TextView) findViewById(R.id.Phone_Subscriptions_TextView2);
        featureText3 = (TextView) findViewById(R.id.Phone_Subscriptions_TextView3);
        featureText4 = (TextView) findViewById(R.id.Phone_Subscriptions_TextView4);
        featureText5 = (TextView) findViewById(R.id.Phone_Subscriptions_TextView5);

        titleRow = findViewById(R.id.Phone_Subscriptions_Title_Row);
        titlePriceText = (TextView) findViewById(R.id.Phone_Subscriptions_Title_Price);

        monthlyTitleRow = findViewById(R.id.Phone_Subscriptions_Monthly_Title_Row);
        monthlyTitlePriceText = (TextView) findViewById(R.id.Phone_Subscriptions_Monthly_Title_Price);

        googleSubscriptionRow = findViewById(R.id.Phone_Subscriptions_Google_Subscription_Row);
        googleSubscriptionPriceText = (TextView) findViewById(R.id.Phone_Subscriptions_Google_Subscription_Price);

        googleContinueButton = (Button) findViewById(R.id.Phone_Subscriptions_Google_Subscription_Continue);
        googleErrorText = (TextView) findViewById(R.id.Phone_Subscription_Google_Subscription_Error_Text);

        plusMtRow = findViewById(R.id.Phone_Subscriptions_Plus_Mt_Subscription_Row);
        plusMtPriceText = (TextView) findViewById(R.id.Phone_Subscriptions_Plus_Mt_Subscription_Price);

        plusMtContinueButton = (Button) findViewById(R.id.Phone_Subscriptions_Plus_Mt_Subscription_Continue);

        plusMtPriceProgress = (ProgressBar) findViewById(R.id.Phone_Subscriptions_Plus_Mt_Subscription_Price_Progress_Bar);

        plusMtErrorText = (TextView) findViewById(R.id.Phone_Subscription_Plus_Mt_Subscription_Error_Text);
        plusMtButtonProgress = (ProgressBar) findViewById(R.id.Phone_Subscriptions_Plus_Mt_Subscription_Button_Progress_Bar);
        logoView = (ImageView) findViewById(R.id.Phone_Subscriptions_Plus_Mt_Subscription_Logo_ImageView);

        // Typefaces come from the host activity through ActivityCallbacks and are applied once, at
        // bind time.
        titleText.setTypeface(cb.getBoldTypeface());

        featureText1.setTypeface(cb.getMediumTypeface());
        featureText2.setTypeface(cb.getMediumTypeface());
        featureText3.setTypeface(cb.getMediumTypeface());
        featureText4.setTypeface(cb.getMediumTypeface());
        featureText5.setTypeface(cb.getMediumTypeface());

        titlePriceText.setTypeface(cb.getMediumTypeface());
        googleSubscriptionPriceText.setTypeface(cb.getMediumTypeface());
        googleContinueButton.setTypeface(cb.getMediumTypeface());

        monthlyTitlePriceText.setTypeface(cb.getMediumTypeface());
        plusMtPriceText.setTypeface(cb.getMediumTypeface());
        plusMtContinueButton.setTypeface(cb.getMediumTypeface());

        // The title cancel button is wired once here. The buy-screen continue buttons are rewired
        // in every fillBuyScreen call instead, because their action depends on state.
        titleCancelButton.setOnClickListener(closeListener);

        // Nierozstrzygnięte subskrypcje
        googleUnknownContent = findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Google_Content);
        plusMtUnknownContent = findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Plus_Mt_Content);
        unknownSuffixContent = findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Suffix_Content);

        unknownError0Text = (TextView) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Error_0);
        unknownError1Text = (TextView) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Error_1);
        unknownError2Text = (TextView) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Error_2);
        unknownTextView3 = (TextView) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_TextView3);
        unknownTextView4 = (TextView) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_TextView4);

        unknownError1Button = (Button) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Error_1_Button);
        unknownError1Progress = (ProgressBar) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Error_1_ProgressBar);
        unknownError2Button = (Button) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Error_2_Button);

        unknownPlusMtErrorText = (TextView) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Error_Plus_Mt);
        // The Plus MT error text is formatted once, at bind time, by inserting
        // PaymentUtils.getSmsLabel() into the resource string; refreshing the screens does not
        // update it.
        unknownPlusMtErrorText.setText(activity.getResources().getString(R.string.subscripions_all_subs_error_2, PaymentUtils.getSmsLabel()));
        unknownPlusMtButton = (Button) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Error_Plus_Mt_Button);
        unknownPlusMtProgress = (ProgressBar) findViewById(R.id.Phone_Settings_All_Subs_Premium_Unknown_Error_Plus_Mt_ProgressBar);

        // The error-screen buttons keep these listeners for the whole life of the dialog; only the
        // buy-screen buttons are swapped.
        unknownError1Button.setOnClickListener(retryGoogleListener);
        unknownError2Button.setOnClickListener(openStoreListener);
        unknownPlusMtButton.setOnClickListener(plusMtRetryListener);
        // Ustaw czcionke
        unknownError0Text.setTypeface(cb.getMediumTypeface());
        unknownError1Text.setTypeface(cb.getMediumTypeface());
        unknownError2Text.setTypeface(cb.getMediumTypeface());
        unknownTextView3.setTypeface(cb.getMediumTypeface());
        unknownTextView4.setTypeface(cb.getMediumTypeface());
        unknownError1Button.setTypeface(cb.getMediumTypeface());
        unknownError2Button.setTypeface(cb.getMediumTypeface());
        unknownPlusMtErrorText.setTypeface(cb.getMediumTypeface());
        unknownPlusMtButton.setTypeface(cb.getMediumTypeface());
    }

    /**
     * Pokazuje wiersze płatności Plus MT tylko wtedy, gdy operatorem jest
     * PLUS; w przeciwnym razie je ukrywa.
     */
    private void refreshPlusRows() {
        // Runs last in fillBuyScreen, after updateRowVisibility. That order makes the operator
        // check here override the hasOperator-based visibility of plusMtRow. For example, with an
        // operator present that is not PLUS, updateRowVisibility shows plusMtRow and this call
        // then hides it. monthlyTitleRow stays visible, but its price text is hidden.
        setPlusVisibility(plusMtRow);
        setPlusVisibility(monthlyTitlePriceText);
    }

    private void setPlusVisibility(View view) {
        // Queries the billing helper's operator on every call, so the result follows the current
        // operator rather than a cached one.
        view.setVisibility(PogodaProcess.paymentManager.getBillingHelper().getOperator() == Operator.PLUS ? View.VISIBLE : View.GONE);
    }

    /**
     * Visibility is set before filling, so the fill step only adjusts views inside the container
     * that is already visible.
     */
    private void showScreen(SubscriptionScreen screen) {
        updateScreenVisibility(screen);
        switch (screen) {
        case BUY_SCREEN:
            fillBuyScreen();
            break;

        case ERROR_SCREEN:
            fillErrorScreen();
            break;
        }
    }

    /** Ustawienie widocznosci odpowidedniego ekranu. */
    private void updateScreenVisibility(SubscriptionScreen screen) {
        switch (screen) {
        case BUY_SCREEN:
            allSubsContent.setVisibility(View.VISIBLE);
            allSubsUnknownContent.setVisibility(View.GONE);
            break;

        case ERROR_SCREEN:
            allSubsContent.setVisibility(View.GONE);
            allSubsUnknownContent.setVisibility(View.VISIBLE);
            break;
        }
    }

    /** Wypełnij ekran dodawania subskrypcji. */
    @SuppressWarnings("unused")
    private void fillBuyScreen() {
        updateRowVisibility();

        // Any failure leaves the price empty, whether from a missing Google provider, a provider
        // of another type, or getPrice itself throwing.
        String googlePrice = "";
        try {
            googlePrice = ((GooglePaymentImplementation) PogodaProcess.paymentManager.getProvider(Store.GOOGLE)).getPrice();
        } catch (Exception e) {
        }
        String plusPrice = "";
        try {
            // A null getAdvertData() throws inside the try, so the Plus price text becomes empty
            // instead of crashing the dialog. A null subscriptionPrice is concatenated as text;
            // the check further down catches that case for the button.
            plusPrice = ((ActivityCallbacks) activity).getAdvertData().subscriptionPrice + " z\u0142";
        } catch (Exception e) {
        }
        googleSubscriptionPriceText.setText(googlePrice);
        plusMtPriceText.setText(plusPrice);

        logoView.setImageResource(PaymentUtils.getSmsIconResId());

        // These reset the default continue text and actions; the blocks below may override them.
        googleContinueButton.setText(R.string.settings_premium_inactive_button_continue);
        plusMtContinueButton.setText(R.string.settings_premium_inactive_button_continue);

        googleContinueButton.setOnClickListener(googleContinueListener);
        plusMtContinueButton.setOnClickListener(plusMtContinueListener);

        // A missing or empty subscriptionPrice turns the Plus MT button into a price refresh. The
        // refresh runs plusMtRefreshListener, and priceLoadedCallback later calls this method
        // again.
        PriceInfo priceInfo = ((ActivityCallbacks) activity).getAdvertData();
        if (priceInfo == null || priceInfo.subscriptionPrice == null || priceInfo.subscriptionPrice.length() < 1) {
            plusMtContinueButton.setText(R.string.settings_premium_inactive_button_refreshing_price);
            plusMtContinueButton.setOnClickListener(plusMtRefreshListener);
        }

        PlusMtPayment payment = (PlusMtPayment) PogodaProcess.paymentManager.getProvider(Store.MT);
        // With no MT provider registered, no purchase is treated as pending.
        boolean purchaseInProgress = payment != null ? payment.isPurchaseInProgress() : false;

        // A pending purchase hides the continue button behind a progress bar and shows the
        // awaiting message, so the user cannot start a second purchase.
        if (purchaseInProgress) {
            plusMtErrorText.setVisibility(View.VISIBLE);
            plusMtErrorText.setText(R.string.subscripions_plus_mt_purchase_awaiting_dialog);
            plusMtContinueButton.setVisibility(View.GONE);
            plusMtButtonProgress.setVisibility(View.VISIBLE);
        } else {
            plusMtErrorText.setVisibility(View.GONE);
            plusMtContinueButton.setVisibility(View.VISIBLE);
            plusMtButtonProgress.setVisibility(View.GONE);
        }

        // The Google error text starts hidden on every refill and is shown again only by the
        // UNKNOWN branch below.
        googleErrorText.setVisibility(View.GONE);

        // Retry mode applies only when the overall state is UNKNOWN and the individual provider is
        // also UNKNOWN. Such a provider's button switches to the check text and retryListener,
        // which opens ERROR_SCREEN. This runs after the price-refresh and pending-purchase steps,
        // so it overrides their listener and makes plusMtErrorText visible again. It does not
        // restore plusMtContinueButton if that button was hidden for a pending purchase.
        if (PogodaProcess.paymentManager.getProState().equals(ProState.UNKNOWN)) {
            PaymentProvider provider = PogodaProcess.paymentManager.getProvider(Store.GOOGLE);
            if (provider != null && provider.getStatus().equals(ProState.UNKNOWN)) {
                googleErrorText.setVisibility(View.VISIBLE);
                googleContinueButton.setText(R.string.settings_premium_inactive_button_check_unknown);
                googleContinueButton.setOnClickListener(retryListener);
            }

            provider = PogodaProcess.paymentManager.getProvider(Store.MT);
            if (provider != null && provider.getStatus().equals(ProState.UNKNOWN)) {
                plusMtErrorText.setVisibility(View.VISIBLE);
                plusMtContinueButton.setText(R.string.settings_premium_inactive_button_check_unknown);
                plusMtContinueButton.setOnClickListener(retryListener);
            }
        }

        // Ukryj wiersze Plus MT, gdy operatorem nie jest PLUS
        refreshPlusRows();
    }

    /**
     * Widocnosc google rows zalazna od warunkow: - AppConfig -
     * HIDE_GOOGLE_ROWS - Stan operatora
     */
    private void updateRowVisibility() {
        // The Google rows are hidden only when the flag is on and an operator is present. For
        // example, flag on with no operator shows them, and flag off always shows them.
        if (AppConfig.FeatureFlags.HIDE_GOOGLE_ROWS && PogodaProcess.paymentManager.getBillingHelper().hasOperator()) {
            googleSubscriptionRow.setVisibility(View.GONE);
            titleRow.setVisibility(View.GONE);
        } else {
            googleSubscriptionRow.setVisibility(View.VISIBLE);
            titleRow.setVisibility(View.VISIBLE);
        }

        // The Plus MT rows follow operator presence alone. refreshPlusRows then narrows plusMtRow
        // to the PLUS operator.
        if (PogodaProcess.paymentManager.getBillingHelper().hasOperator()) {
            plusMtRow.setVisibility(View.VISIBLE);
            monthlyTitleRow.setVisibility(View.VISIBLE);
        } else {
            plusMtRow.setVisibility(View.GONE);
            monthlyTitleRow.setVisibility(View.GONE);
        }
    }

    /** Wypełnij ekran z err. */
    private void fillErrorScreen() {
        // Each provider's section appears only if that provider exists and reports UNKNOWN. Its
        // retry button is shown again and its spinner hidden, which resets any retry left in
        // progress by an earlier attempt. unknownSuffixContent is not changed here.
        PaymentProvider provider = PogodaProcess.paymentManager.getProvider(Store.GOOGLE);
        if (provider != null && provider.getStatus().equals(ProState.UNKNOWN)) {
            googleUnknownContent.setVisibility(View.VISIBLE);
            unknownError1Button.setVisibility(View.VISIBLE);
            unknownError1Progress.setVisibility(View.GONE);
        } else {
            googleUnknownContent.setVisibility(View.GONE);
        }

        provider = PogodaProcess.paymentManager.getProvider(Store.MT);
        if (provider != null && provider.getStatus().equals(ProState.UNKNOWN)) {
            plusMtUnknownContent.setVisibility(View.VISIBLE);
            unknownPlusMtButton.setVisibility(View.VISIBLE);
            unknownPlusMtProgress.setVisibility(View.GONE);
        } else {
            plusMtUnknownContent.setVisibility(View.GONE);
        }
    }

    // -------------------------------------------------

    private View.OnClickListener googleContinueListener = new View.OnClickListener() {
        // The activity's googlePaymentListener is registered before the purchase flow is attached
        // to the activity, so a listener that outlives this dialog receives the result. dismiss
        // then triggers onStop, which unregisters this dialog's own listener.
        @Override
        public void onClick(View v) {
            // Wywołaj akcję powiązaną z zakupem google
            PogodaProcess.paymentManager.addPaymentListener(((MainActivity) activity).googlePaymentListener);
            PogodaProcess.paymentManager.attachActivity(activity, Store.GOOGLE);
            dismiss();
        }
    };

    private View.OnClickListener plusMtContinueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityCallbacks cb = (ActivityCallbacks) activity;
            // Hands the Plus MT flow back to the host activity through its dialog dispatcher with
            // id 10, then closes this dialog.
            cb.dispatchDialog(10, null);
            dismiss();
        }
    };

    /**
     * Swaps the price text for a spinner and starts an update check. The screen is restored only
     * when priceLoadedCallback fires.
     */
    private View.OnClickListener plusMtRefreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            plusMtPriceProgress.setVisibility(View.VISIBLE);
            plusMtPriceText.setVisibility(View.GONE);
            ((ActivityCallbacks) activity).checkForUpdate(false, priceLoadedCallback);
        }
    };

    /**
     * Runs whatever the outcome: hasError is ignored and the buy screen is rebuilt, so a failed
     * refresh leaves the button in refresh mode. Any throwable is swallowed, so a callback
     * arriving after the dialog is gone cannot crash the caller.
     */
    private UpdateCallback priceLoadedCallback = new UpdateCallback() {
        @Override
        public void onResult(boolean hasError) {
            try {
                // Ukryj postęp i pokaż cenę
                plusMtPriceProgress.setVisibility(View.GONE);
                plusMtPriceText.setVisibility(View.VISIBLE);
                // Odśwież ekran zakupu
                showScreen(SubscriptionScreen.BUY_SCREEN);

            } catch (Throwable e) {
            }
        }
    };

    /**
     * Plain dismissal; onStop then removes productListener.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Used only when fillBuyScreen finds a provider in UNKNOWN state. It switches the same dialog
     * to the error screen instead of opening a new one.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showScreen(SubscriptionScreen.ERROR_SCREEN);
        }
    };

    /**
     * Dismisses first, so the store page opens without this dialog left on top.
     */
    private View.OnClickListener openStoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            PaymentUtils.openMarketPage(activity);
        }
    };

    /**
     * The spinner replaces the button so a second tap cannot start a parallel check.
     * purchaseCheckListener is registered before checkStore runs, so a fast completion is not
     * missed.
     */
    private View.OnClickListener retryGoogleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unknownError1Button.setVisibility(View.GONE);
            unknownError1Progress.setVisibility(View.VISIBLE);

            PogodaProcess.paymentManager.addRefreshListener(purchaseCheckListener);

            // Posting on the progress bar with a 200 ms delay lets the spinner draw before the
            // store check starts.
            unknownError1Progress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PogodaProcess.paymentManager.checkStore(Store.GOOGLE);
                }
            }, 200);
        }
    };

    /**
     * A one-shot listener: it removes itself on the first completion, and each retry tap adds it
     * again. The activity is checked before posting UI work because the check can complete after
     * the host has started finishing.
     */
    private OnFinishListener purchaseCheckListener = new OnFinishListener() {
        @Override
        public void onCompleted() {

            PogodaProcess.paymentManager.removeRefreshListener(purchaseCheckListener);

            if (activity == null)
                return;

            if (activity.isFinishing())
                return;

            // Wykonaj w watku UI.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Maps the overall state to a response. UNKNOWN keeps the error screen, PRO
                    // thanks the user and closes the dialog, and WITHOUT_PRO goes back to the buy
                    // screen.
                    switch (PogodaProcess.paymentManager.getProState()) {
                    case UNKNOWN:
                        showScreen(SubscriptionScreen.ERROR_SCREEN);
                        break;

                    case PRO:
                        Toast.makeText(activity, "Dziękujemy za korzystanie z subskrypcji TwojaPogoda PRO", Toast.LENGTH_LONG).show();
                        dismiss();
                        break;

                    case WITHOUT_PRO:
                        showScreen(SubscriptionScreen.BUY_SCREEN);
                        break;
                    }
                }
            });
        }
    };

    // -------------------------------------------------

    private View.OnClickListener plusMtRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unknownPlusMtButton.setVisibility(View.GONE);
            unknownPlusMtProgress.setVisibility(View.VISIBLE);

            unknownPlusMtProgress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A new task is created on each retry, and its listener is set before execute
                    // so no step change is missed.
                    CheckSubscriptionsTask task = new CheckSubscriptionsTask(false, true);
                    task.setListener(resultListener);
                    task.execute();
                }
            }, 200);
        }
    };

    /**
     * Called on each step change of CheckSubscriptionsTask, so the screen is redrawn once per step
     * from the overall ProState. A PRO state at any step closes the dialog. Nothing unregisters
     * this listener; it is owned by the task that holds it.
     */
    CheckResultListener resultListener = new CheckResultListener() {

        @Override
        public void onStepChanged(CheckStep step) {
            if (activity == null)
                return;

            if (activity.isFinishing())
                return;

            // Wykonaj w watku UI.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the same mapping as purchaseCheckListener: UNKNOWN goes to the error
                    // screen, PRO shows a toast and dismisses, and WITHOUT_PRO goes to the buy
                    // screen.
                    switch (PogodaProcess.paymentManager.getProState()) {
                    case UNKNOWN:
                        showScreen(SubscriptionScreen.ERROR_SCREEN);
                        break;

                    case PRO:
                        Toast.makeText(activity, "Dziękujemy za korzystanie z subskrypcji TwojaPogoda PRO", Toast.LENGTH_LONG).show();
                        dismiss();
                        break;

                    case WITHOUT_PRO:
                        showScreen(SubscriptionScreen.BUY_SCREEN);
                        break;
                    }
                }
            });
        }
    };

    // -------------------------------------------------

    private PaymentResultListener productListener = new PaymentResultListener() {

        // Registered for the dialog's lifetime, from the constructor to onStop. Both callbacks
        // ignore their arguments and redraw the buy screen. The result does not matter, because
        // fillBuyScreen reads all state again from the payment manager.
        @Override
        public void onProviderResult(Store provider, ResultStatus status, Object result) {
            if (activity == null)
                return;

            if (activity.isFinishing())
                return;

            // Wykonaj w watku UI
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showScreen(SubscriptionScreen.BUY_SCREEN);
                }
            });
        }

        // Like onProviderResult, this always returns to BUY_SCREEN, even when the dialog is
        // currently showing ERROR_SCREEN.
        @Override
        public void onProviderChecked(Store provider) {
            if (activity == null)
                return;

            if (activity.isFinishing())
                return;

            // Wykonaj w watku UI
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showScreen(SubscriptionScreen.BUY_SCREEN);
                }
            });
        }
    };

}

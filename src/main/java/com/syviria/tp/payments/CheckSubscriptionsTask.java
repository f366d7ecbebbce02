/*
 * Checks in the background whether the user has pro access, trying sources in a fixed order and
 * stopping at the first that reports PRO: a live Google query, the stored Google state, a live MT
 * query, then the stored MT state. It works through the shared PogodaProcess.paymentManager, first
 * waiting about ten seconds at most for its initialization, and calls refreshState(updateState) on
 * every path past the initial guard. The last CheckStep reached is returned as its ordinal and
 * turned back into the enum in onPostExecute. That method tells the listener and, when
 * acquireIfPro is set and the manager is PRO, fires an ACQUIRED event.
 */
package com.syviria.tp.payments;

import android.os.AsyncTask;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.device.DeviceInfo;
import com.syviria.tp.device.StepStore;

public class CheckSubscriptionsTask extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = "CheckSubscriptionsTask";
    private static final boolean DEBUG = false;

    private CheckResultListener listener = null;
    /**
     * Passed to every refreshState call made by doInBackground.
     */
    private boolean updateState = true;
    /**
     * When true, onPostExecute fires ACQUIRED if the manager ends up PRO.
     */
    private boolean acquireIfPro = true;

    /**
     * Ordinals are the task's result, so reordering the constants changes what onPostExecute
     * reports.
     */
    public enum CheckStep {
        BEFORE_INIT, AFTER_INIT, AFTER_GOOGLE_QUERY, AFTER_GOOGLE_CACHE, AFTER_PLUS_QUERY, AFTER_PLUS_CACHE;
    }

    public CheckSubscriptionsTask(boolean updateState, boolean acquireIfPro) {
        this.updateState = updateState;
        this.acquireIfPro = acquireIfPro;
    }

    public void setListener(CheckResultListener l) {
        this.listener = l;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Without an initialized manager the result is 0, which onPostExecute reads as
        // BEFORE_INIT.
        if (PogodaProcess.paymentManager == null || !PogodaProcess.paymentManager.initialized)
            return 0;

        // Runs before any query, so a changed operator has already reset the stored MT state that
        // the cache fallback reads later.
        applyStep(PogodaProcess.paymentManager.getBillingHelper().getOperator());
        CheckStep step = CheckStep.BEFORE_INIT;
        //wait for initialization to finish (give up in 10 seconds)
        int waitCount = 0;
        // Exits on INIT_OK, at once on INIT_FAIL, or when waitCount passes 40, which is after 42
        // sleeps of 250 ms (about 10.5 s); exceptions, including interruption, are swallowed and
        // the loop goes on.
        while (!PogodaProcess.paymentManager.getInitState().equals(PaymentManager.InitState.INIT_OK)) {
            try {
                if (PogodaProcess.paymentManager.getInitState().equals(PaymentManager.InitState.INIT_FAIL))
                    break;
                Thread.sleep(250);
                if (waitCount > 40)
                    break; //give up after 10 seconds
                waitCount++;
            } catch (Throwable t) {
            }
        }

        // AFTER_INIT is reached even when init failed or timed out.
        step = CheckStep.AFTER_INIT;
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }


        //query Google initially
        if (PogodaProcess.paymentManager.getInitState().equals(PaymentManager.InitState.INIT_OK))
            PogodaProcess.paymentManager.queryStatus(PaymentManager.Store.GOOGLE, true);

        // The live Google query runs only after successful init; otherwise this reads whatever
        // status the Google provider already holds.
        PaymentManager.ProState googleState = PogodaProcess.paymentManager.getProvider(PaymentManager.Store.GOOGLE).getStatus();

        step = CheckStep.AFTER_GOOGLE_QUERY;
        // A live PRO result ends the check with AFTER_GOOGLE_QUERY (ordinal 2).
        if (googleState.equals(PaymentManager.ProState.PRO)) {
            PogodaProcess.paymentManager.refreshState(updateState);
            return step.ordinal();
        }

        //state unknown, fall back to the stored state
        if (googleState.equals(PaymentManager.ProState.UNKNOWN)) {
            // Consulted only when the live result is UNKNOWN, not when it is a definite non-PRO
            // state; a stored PRO returns AFTER_GOOGLE_CACHE (3).
            PaymentManager.ProState storeState = PogodaProcess.paymentManager.getProvider(PaymentManager.Store.GOOGLE).getStoredStatus();
            step = CheckStep.AFTER_GOOGLE_CACHE;
            if (storeState.equals(PaymentManager.ProState.PRO)) {
                PogodaProcess.paymentManager.refreshState(updateState);
                return step.ordinal();
            }
        }

        // Stays UNKNOWN when the MT query is skipped, which routes the check into the stored MT
        // fallback below.
        PaymentManager.ProState plusState = PaymentManager.ProState.UNKNOWN;

        //last stage - use Plus+ also
        String imsi = PogodaProcess.paymentManager.getBillingHelper().getImsi();
        // An IMSI shorter than ten characters, e.g. a five-digit string, counts as absent and
        // skips the live MT query.
        if (imsi != null && imsi.length() < 10)
            imsi = null; //looks like incorrect imsi
        // The live MT query needs both an operator and a usable IMSI; a PRO answer returns
        // AFTER_PLUS_QUERY (4).
        if (PogodaProcess.paymentManager.getBillingHelper().hasOperator() && imsi != null) {
            PogodaProcess.paymentManager.queryStatus(PaymentManager.Store.MT, true);
            plusState = PogodaProcess.paymentManager.getProvider(PaymentManager.Store.MT).getStatus();
            step = CheckStep.AFTER_PLUS_QUERY;
            if (plusState.equals(PaymentManager.ProState.PRO)) {
                PogodaProcess.paymentManager.refreshState(updateState);
                return step.ordinal();
            }
        }

        //fall back to the stored state
        if (plusState.equals(PaymentManager.ProState.UNKNOWN)) {
            // The stored MT state is read before loadPlusStatus runs; any failure of that load,
            // including the provider not being a PlusMtPayment, is ignored.
            PaymentManager.ProState storeState = PogodaProcess.paymentManager.getProvider(PaymentManager.Store.MT).getStoredStatus();

            try {
                ((PlusMtPayment) PogodaProcess.paymentManager.getProvider(PaymentManager.Store.MT)).loadPlusStatus();
            } catch (Exception e) {
            }
            // AFTER_PLUS_CACHE (5) is the result whether or not the stored state is PRO.
            step = CheckStep.AFTER_PLUS_CACHE;
            if (storeState.equals(PaymentManager.ProState.PRO)) {
                PogodaProcess.paymentManager.refreshState(updateState);
                return step.ordinal();
            }
            if (storeState.equals(PaymentManager.ProState.UNKNOWN)) {
            }

        }
        // No source reported PRO, so the result is the last step reached, e.g. AFTER_PLUS_QUERY
        // when the live MT query gave a definite non-PRO state.
        PogodaProcess.paymentManager.refreshState(updateState);
        return step.ordinal();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener != null) {
            // Turns the ordinal back into the step, relying on CheckStep's order.
            listener.onStepChanged(CheckStep.values()[result]);
        }
        // Checks the manager's combined state after refreshState rather than the step, so a PRO
        // reached on any path fires ACQUIRED with the manager's current store.
        if (acquireIfPro && PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
            PogodaProcess.paymentManager.notifyProStateListeners(PaymentManager.ProChangeEvent.ACQUIRED, PogodaProcess.paymentManager.getCurrentStore());
        }
    }

    /**
     * Resets the stored MT state to UNKNOWN when the operator differs from the saved one, then
     * saves the current operator for the next comparison.
     */
    private void applyStep(DeviceInfo.Operator oper) {
        if (StepStore.isOperatorChanged(oper)) {
            PaymentUtils.saveAppState(PaymentManager.ProState.UNKNOWN, PaymentManager.Store.MT);
        }
        StepStore.saveOperator(oper);
    }
}

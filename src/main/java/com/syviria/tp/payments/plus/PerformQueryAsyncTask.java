/*
 * Runs PlusMtPayment.queryProStatus on a background thread, optionally after a delay, and passes
 * the result to a ProStatusListener on the UI thread. The listener and delay are read only when
 * the task runs, so set them before execute. If the task is cancelled before the query, the query
 * is skipped.
 */
package com.syviria.tp.payments.plus;

import android.os.AsyncTask;

import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.PlusMtPayment;
import com.syviria.tp.payments.ProStatusListener;

public class PerformQueryAsyncTask
  extends AsyncTask<Void, Integer, PaymentManager.QueryResult> {
  private static final boolean logEnabled = false;
  private static final String tag = "PerformQueryAsyncTask";
  private ProStatusListener listener;
  /**
   * Any value of 0 or less, including this default of -1, means no wait before querying.
   */
  private int delayMs = -1;
  private PlusMtPayment paymentController;

  public PerformQueryAsyncTask(PlusMtPayment paymentController) {
    this.paymentController = paymentController;
  }

  public void setListener(ProStatusListener listener) {
    this.listener = listener;
  }

  public void setDelay(int delayMs) {
    this.delayMs = delayMs;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected PaymentManager.QueryResult doInBackground(Void[] params) {
    if (this.delayMs > 0)
      try {
        // An interrupted sleep simply ends the wait early; the cancel check below then decides
        // whether to query.
        Thread.sleep(this.delayMs);
      } catch (Exception e) {
      }
    PaymentManager.QueryResult result = null;
    // A task cancelled during the delay returns null without contacting the payment controller.
    if (!isCancelled()) {
      result = this.paymentController.queryProStatus();
    }
    return result;
  }

  @Override
  protected void onProgressUpdate(Integer[] values) {
    super.onProgressUpdate(values);
  }

  @Override
  protected void onPostExecute(PaymentManager.QueryResult result) {
    // The listener receives whatever queryProStatus returned, null included; without a listener
    // the result is dropped.
    if ((this.listener != null) && (!isCancelled())) {
      this.listener.onProStatus(result);
    }
    super.onPostExecute(result);
  }
}

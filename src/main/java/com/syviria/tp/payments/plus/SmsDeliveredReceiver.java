/*
 * Receives the sent-status broadcast for a subscription purchase or resignation SMS and tells the
 * two apart by intent action. It reports success or failure to PlusMtPayment. Each handled
 * broadcast first asks the payment object to unregister the delivery receiver, then passes on a
 * flag based on the broadcast result code.
 */
package com.syviria.tp.payments.plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syviria.tp.payments.PlusMtPayment;

public class SmsDeliveredReceiver
  extends BroadcastReceiver {
  private static final boolean logEnabled = false;
  private static String tag = "SmsDeliveredReceiver";
  private PlusMtPayment listener = null;

  public SmsDeliveredReceiver(PlusMtPayment listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      // Broadcasts with any other action, or a null intent, are ignored.
      if ("com.syviria.tp.SMS_SUBSCRIPTION_PURCHASE_INTENT_ACTION".equals(intent.getAction())) {
        handlePurchaseResult(context, intent);
      } else if ("com.syviria.tp.SMS_SUBSCRIPTION_RESIGN_INTENT_ACTION".equals(intent.getAction())) {
        handleResignResult(context, intent);
      }
    }
  }

  private void handlePurchaseResult(Context context, Intent intent) {
    // The receiver is unregistered before reporting, so the payment code can register a new one
    // from its callback.
    listener.unregisterDeliveryReceiver(context);

    // -1 is Activity.RESULT_OK: the SMS was sent
    switch (getResultCode()) {
      case -1:
        listener.onPurchaseSmsSent(context, true);
        break;
      default:
        listener.onPurchaseSmsSent(context, false);
        break;
    }
  }

  private void handleResignResult(Context context, Intent intent) {
    listener.unregisterDeliveryReceiver(context);

    // Same mapping as for purchases: -1 reports success, and any other result code reports
    // failure.
    switch (getResultCode()) {
      case -1:
        listener.onResignSmsSent(context, true);
        break;
      default:
        listener.onResignSmsSent(context, false);
    }
  }
}

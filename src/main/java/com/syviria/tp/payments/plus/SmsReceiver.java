/*
 * Listens for incoming SMS, decodes each PDU, and turns a reply from an accepted operator sender
 * into a purchase or resignation outcome for PlusMtPayment through ResponseMatcher. The first
 * accepted message makes the receiver ask the payment object to unregister it; if that call
 * returns false, processing stops. Body checks run in a fixed order and the first match wins. An
 * accepted reply that matches nothing cancels the wait.
 */
package com.syviria.tp.payments.plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.payments.PlusMtPayment;

public class SmsReceiver
  extends BroadcastReceiver {
  private static final boolean logEnabled = false;
  private static String tag = "SmsReceiver";
  private PlusMtPayment listener = null;
  private ResponseMatcher matcher = null;

  public SmsReceiver(PlusMtPayment listener) {
    this.listener = listener;
    // The matcher is built from the application context, not the one passed to onReceive, and
    // loads all operator texts once per receiver.
    this.matcher = new ResponseMatcher(PogodaProcess.getInstance().getApplicationContext());
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()));
      try {
        // PDUs arrive as an array of byte arrays under the "pdus" extra; if the extras are
        // missing, the exception is handled by the catch below.
        Object[] pdus = (Object[]) (Object[]) intent.getExtras().get("pdus");
        for (int i = 0; ; i++) {
          if (i >= pdus.length) {
            return;
          }
          SmsMessage message = SmsMessage.createFromPdu((byte[]) (byte[]) pdus[i]);
          String sender = message.getDisplayOriginatingAddress();
          String body = message.getMessageBody();
          // Drop the '+' and the two-digit country code
          if (sender.charAt(0) == '+') {
            // For example "+4860101" becomes "60101", which the Mt checker accepts.
            sender = sender.substring(3);
          }
          if (sender != null) {
            if (body == null) {
              continue;
            }
            // Messages from senders that no checker lists are skipped, so unrelated SMS never
            // reach the payment object.
            if (!this.matcher.isSenderAllowed(sender)) {
              continue;
            }
            // Unregistering comes before classification, so even an unrecognised reply ends the
            // wait; a false result stops the loop, and later PDUs are left unread.
            if (!this.listener.unregisterInboundSmsReceiver(context)) {
              return;
            }
            // Checked in this order: purchased, already purchased, test period, resigned, resign
            // in progress; a body containing fragments of several categories reports only the
            // first.
            if (this.matcher.isPurchased(body)) {
              this.listener.onPurchaseSmsReceived(context, PlusMtPayment.PurchaseResult.PURCHASED);
              continue;
            }
            if (this.matcher.isAlreadyPurchased(body)) {
              this.listener.onPurchaseSmsReceived(context, PlusMtPayment.PurchaseResult.ALREADY_PURCHASED);
              continue;
            }
            if (this.matcher.isTestPeriod(body)) {
              this.listener.onPurchaseSmsReceived(context, PlusMtPayment.PurchaseResult.PURCHASED_TEST_PERIOD);
              continue;
            }
            if (this.matcher.isResigned(body)) {
              this.listener.onResignResponse(context, PlusMtPayment.ResignResult.RESIGNED_OK);
              continue;
            }
            if (this.matcher.isResignInProgress(body)) {
              this.listener.onResignResponse(context, PlusMtPayment.ResignResult.ERROR_LAST_ORDER_IN_PROGRESS);
              continue;
            }
            // An accepted sender whose body matches no category cancels the awaited response
            // instead of reporting a result.
            this.listener.cancelAwaiting(context);
          }
        }
      } catch (Throwable e) {
        // Any exception or error while decoding or dispatching is only logged at debug level and
        // is not rethrown.
        Log.d(tag, "onReceive exp", e);
      }
    }
  }
}

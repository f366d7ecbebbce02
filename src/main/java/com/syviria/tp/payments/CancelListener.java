/*
 * Reports why a subscription flow was cancelled, as one of the five listed reasons.
 */
package com.syviria.tp.payments;

public interface CancelListener {
    public static enum CancelReason {
        RESIGNED_CANCELLED,
        RESIGNED_INACTIVE,
        DELIVER_SMS_ERROR,
        TIMEOUT,
        SERVER_ERROR}

    public void onCancelled(CancelReason reason);
}

/*
 * Reports a store's purchase outcome with an optional reason object (a BillingError from the
 * Google provider on failure), and that a store was checked.
 */
package com.syviria.tp.payments;

public interface PaymentResultListener {
    public static enum ResultStatus {
        OK, ERROR, NOT_SUPPORTED,
        TIMEOUT,
        SERVER_ERROR,
        DELIVER_SMS_ERROR
        }
    
    /**
     *
     * @param method payment method
     * @param status result status
     */
    void onProviderResult(PaymentManager.Store method, ResultStatus status, Object reason);

    void onProviderChecked(PaymentManager.Store method);
}

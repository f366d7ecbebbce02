/*
 * Receives the result of a pro-status query.
 */
package com.syviria.tp.payments;

public interface ProStatusListener {
    void onProStatus(PaymentManager.QueryResult status);
}

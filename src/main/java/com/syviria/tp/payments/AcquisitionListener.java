/*
 * Receives notice that pro access was acquired, with the event and the store used.
 */
package com.syviria.tp.payments;

public interface AcquisitionListener {
    public void onAcquired(PaymentManager.ProChangeEvent event, PaymentManager.Store method);
}

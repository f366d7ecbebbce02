/*
 * Callback run once some operation has completed.
 */
package com.syviria.tp.payments;

public interface OnFinishListener {
    void onCompleted();
}

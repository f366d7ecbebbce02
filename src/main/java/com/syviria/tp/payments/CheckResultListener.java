/*
 * Receives the last CheckStep reached once CheckSubscriptionsTask finishes its status check.
 */
package com.syviria.tp.payments;

public interface CheckResultListener {
    void onStepChanged(CheckSubscriptionsTask.CheckStep step);
}

/*
 * Contract for a store-specific payment backend: initialization, a blocking or asynchronous pro
 * check, starting a purchase, and in-memory versus persisted pro state.
 */
package com.syviria.tp.payments;

import android.app.Activity;
import android.content.Context;

public interface PaymentProvider {
    
    /**
     * @param context application context
     * @return whether init was possible
     */
    boolean initialize(Context context);
    
    PaymentManager.QueryResult queryProStatus();

    void queryInventory();

    void startPurchase(Activity activity);

    void dispose();

    void setStatus(PaymentManager.ProState newState);

    PaymentManager.ProState getStatus();

    PaymentManager.ProState getStoredStatus();

    PaymentManager.Store getPaymentMethod();

    void resume(Activity activity);
}

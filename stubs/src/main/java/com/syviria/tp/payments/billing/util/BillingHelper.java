// Stand-in for the app's Play In-app Billing helper (the Play billing service is not rebuilt here):
// setup succeeds, the inventory holds no purchase, and a purchase flow ends without a purchase (as
// cancelled by the user). Only a test's own recordPurchase(sku) puts a purchase in the inventory.
package com.syviria.tp.payments.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syviria.tp.payments.billing.BillingError;
import com.syviria.tp.payments.billing.Inventory;
import com.syviria.tp.payments.billing.Purchase;
import com.syviria.tp.payments.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {

    private static final List<String> recorded = new ArrayList<String>();

    public interface SetupFinishedListener {
        void onSetupFinished(BillingError result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingError result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingError result, Purchase purchase);
    }

    public static class BillingHelperException extends Exception {
        public BillingHelperException(String message) {
            super(message);
        }
    }

    /** For tests only: the inventory holds a purchased subscription for sku from now on. */
    public static void recordPurchase(String sku) {
        synchronized (recorded) {
            recorded.add(sku);
        }
    }

    /** For tests only: forgets the purchases recorded by recordPurchase. */
    public static void clearPurchases() {
        synchronized (recorded) {
            recorded.clear();
        }
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(new BillingError(0, "Setup successful."));
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
        Inventory inventory = new Inventory();
        synchronized (recorded) {
            for (String sku : recorded) {
                inventory.putPurchase(new Purchase("subs", sku, "stand-in:" + sku, 0));
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new BillingError(0, "Inventory refresh successful."), queryInventory(true, null, null));
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
            PurchaseFinishedListener listener, String extraData) {
        listener.onPurchaseFinished(new BillingError(1, "User canceled."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The Play service's price list is not there: no details. */
    public SkuDetails querySkuDetails(String sku, String itemType) {
        return null;
    }

    public void dispose() throws BillingHelperException {
    }
}

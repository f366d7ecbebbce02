/*
 * In-memory index of product details and purchases. Product details are keyed by product id and
 * purchases by SKU; they are added through putSkuDetails and putPurchase. They are read back
 * through single lookups, existence checks and list snapshots built from the maps.
 */
package com.syviria.tp.payments.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
  Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
  /**
   * Keyed by getSku(), so storing a second purchase for the same SKU replaces the first.
   */
  Map<String, Purchase> purchases = new HashMap<String, Purchase>();

  public Inventory() {
  }

  public SkuDetails getSkuDetails(String productId) {
    return skuDetails.get(productId);
  }

  public Purchase getPurchase(String key) {
    return purchases.get(key);
  }

  public boolean hasPurchase(String key) {
    return purchases.containsKey(key);
  }

  public boolean hasSkuDetails(String productId) {
    return skuDetails.containsKey(productId);
  }

  public void removePurchase(String key) {
    if (purchases.containsKey(key)) {
      purchases.remove(key);
    }
  }

  /**
   * Returns a new list, so the caller can change it without touching the map; order follows
   * HashMap iteration.
   */
  List<String> getPurchaseKeys() {
    return new ArrayList<String>(purchases.keySet());
  }

  /**
   * Gathers the tokens of purchases whose item type equals itemType; the list is empty when none
   * match.
   */
  List<String> getPurchaseTokens(String itemType) {
    ArrayList<String> result = new ArrayList<String>();
    for (Purchase purchase : purchases.values()) {
      if (purchase.getItemType().equals(itemType)) {
        result.add(purchase.getToken());
      }
    }
    return result;
  }

  List<Purchase> getPurchases() {
    return new ArrayList<Purchase>(purchases.values());
  }

  void putSkuDetails(SkuDetails details) {
    skuDetails.put(details.getProductId(), details);
  }

  public void putPurchase(Purchase purchase) {
    purchases.put(purchase.getSku(), purchase);
  }
}

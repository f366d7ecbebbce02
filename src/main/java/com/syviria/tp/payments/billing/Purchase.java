/*
 * One purchase as the Play billing service reports it: item type, SKU, purchase token and state.
 * All are set once in the constructor and only read back.
 */
package com.syviria.tp.payments.billing;

/**
 * One purchase held by the Play billing service. purchaseState: 0 purchased, 1 canceled,
 * 2 refunded, 3 expired.
 */
public class Purchase {
  private final String itemType;
  private final String sku;
  private final String token;
  /**
   * Stored as given, with no check that it falls within the listed codes.
   */
  private final int purchaseState;

  public Purchase(String itemType, String sku, String token, int purchaseState) {
    this.itemType = itemType;
    this.sku = sku;
    this.token = token;
    this.purchaseState = purchaseState;
  }

  public String getItemType() {
    return itemType;
  }

  public String getSku() {
    return sku;
  }

  public String getToken() {
    return token;
  }

  public int getPurchaseState() {
    return purchaseState;
  }
}

/*
 * Parses a product-details JSON string into string fields. It keeps the raw text for toString and
 * stores the item type given by the caller.
 */
package com.syviria.tp.payments.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  String itemType;
  String json;
  String productId;
  String productType;
  String price;
  String title;
  String description;

  /**
   * Uses "inapp" as the item type when the caller gives none.
   */
  public SkuDetails(String json)
    throws JSONException {
    this("inapp", json);
  }

  public SkuDetails(String itemType, String json)
    throws JSONException {
    this.itemType = itemType;
    this.json = json;
    // Throws JSONException when the text is not a JSON object; optString returns a default for
    // missing keys instead of throwing, so absent fields don't abort parsing.
    JSONObject object = new JSONObject(this.json);
    this.productId = object.optString("productId");
    this.productType = object.optString("type");
    this.price = object.optString("price");
    this.title = object.optString("title");
    this.description = object.optString("description");
  }

  public String getProductId() {
    return productId;
  }

  public String getProductType() {
    return productType;
  }

  public String getPrice() {
    return price;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return "SkuDetails:" + json;
  }
}

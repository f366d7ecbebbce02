package com.syviria.tp.payments.billing;

import android.util.Log;

/**
 * Result of a call to the Play billing service: its response code (0 is success) and a message.
 */
public class BillingError {
  private final int errorCode;
  private final String message;

  public BillingError(int errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getMessage() {
    return message;
  }

  public boolean isSuccess() {
    return errorCode == 0;
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  public void logError() {
    Log.w("BillingError", "Billing response " + errorCode + ": " + message);
  }
}

/*
 * Checked exception that wraps a BillingError: the error's message becomes the exception message,
 * a cause can be chained, and getError hands the wrapped error back to the caller.
 */
package com.syviria.tp.payments.billing;

public class BillingResponseException
  extends Exception {
  BillingError error;

  public BillingResponseException(BillingError error) {
    this(error, null);
  }

  /**
   * The code and message are first wrapped in a new BillingError, so both constructor forms leave
   * getError returning a non-empty object.
   */
  public BillingResponseException(int code, String message) {
    this(new BillingError(code, message));
  }

  public BillingResponseException(BillingError error, Exception cause) {
    super(error.getMessage(), cause);
    this.error = error;
  }

  public BillingResponseException(int code, String message, Exception cause) {
    this(new BillingError(code, message), cause);
  }

  public BillingError getError() {
    return this.error;
  }
}

/*
 * Checked exception for billing failures that carries an optional message and no cause.
 */
package com.syviria.tp.payments.billing;

public class BillingException
  extends Exception {
  private static final long serialVersionUID = 1L;

  public BillingException() {
  }

  public BillingException(String message) {
    super(message);
  }
}

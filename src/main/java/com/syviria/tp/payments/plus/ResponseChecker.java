/*
 * Contract for sorting an SMS reply body into purchase or resignation outcomes and for checking
 * that a sender number is accepted; each method answers one yes-or-no question.
 */
package com.syviria.tp.payments.plus;

public interface ResponseChecker {
  public boolean isPurchased(String text);

  public boolean isAlreadyPurchased(String text);

  public boolean isTestPeriod(String text);

  public boolean isResigned(String text);

  public boolean isResignInProgress(String text);

  public boolean isSenderAllowed(String sender);
}

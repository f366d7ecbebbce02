/*
 * Combines the operator-specific checkers into one ResponseChecker. Each question is put to every
 * checker in list order and the answer is true as soon as any checker says yes. A body therefore
 * matches a category if any operator's fragments appear in it, and a sender is accepted if any
 * operator lists it.
 */
package com.syviria.tp.payments.plus;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

// Matches against all known operator response checkers
public class ResponseMatcher
  implements ResponseChecker {
  /**
   * The capacity of 1 is only a starting size; the constructor adds four checkers and the list
   * grows.
   */
  private ArrayList<ResponseChecker> checkers = new ArrayList<ResponseChecker>(1);

  /**
   * All checkers are built here from the same Context; their order only sets which is asked first,
   * since the answers are OR-ed together.
   */
  public ResponseMatcher(Context context) {
    this.checkers.add(new MtResponseChecker(context));
    this.checkers.add(new PlayGsmResponseChecker(context));
    this.checkers.add(new PurchaseResponseMatcher(context));
    this.checkers.add(new OrangeGsmResponseChecker(context));
  }

  @Override
  public boolean isPurchased(String text) {
    for (ResponseChecker checker : this.checkers) {
      if (checker.isPurchased(text)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isAlreadyPurchased(String text) {
    for (ResponseChecker checker : this.checkers) {
      if (checker.isAlreadyPurchased(text)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isTestPeriod(String text) {
    for (ResponseChecker checker : this.checkers) {
      if (checker.isTestPeriod(text)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isResigned(String text) {
    for (ResponseChecker checker : this.checkers) {
      if (checker.isResigned(text)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isResignInProgress(String text) {
    for (ResponseChecker checker : this.checkers) {
      if (checker.isResignInProgress(text)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isSenderAllowed(String sender) {
    // Iterator form of the same any-match loop: it returns false once the iterator is exhausted
    // and true as soon as one checker accepts, so "6000" is accepted through the Play checker.
    if ((sender != null) && (sender.length() > 0)) {
      Iterator<ResponseChecker> iterator = this.checkers.iterator();
      do {
        if (!iterator.hasNext())
          return false;
      }
      while (!
        ((ResponseChecker) iterator.next()).isSenderAllowed(sender));
      return true;
    }
    return false;
  }
}

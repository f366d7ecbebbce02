/*
 * Classifies SMS replies from this operator's senders by whether the body contains fragments
 * loaded from string resources. The constructor resolves every resource id through the Context,
 * and each category check then returns true on the first cached fragment found in the text. No
 * resign-in-progress texts are defined, so that check always answers false. isSenderAllowed
 * accepts two sender values, ignoring case.
 */
package com.syviria.tp.payments.plus;

import android.content.Context;

import com.syviria.tp.R;

import java.util.ArrayList;

public class OrangeGsmResponseChecker
  implements ResponseChecker {
  /**
   * Two phrasings count as purchased; a body containing either one matches.
   */
  private static final int[] purchasedIds = {R.string.subscripions_orange_gsm_purchase_response_purchased_1, R.string.subscripions_orange_gsm_purchase_response_purchased_2};

  private static final int[] alreadyPurchasedIds = {R.string.subscripions_orange_gsm_purchase_response_already_purchased_1};
  private static final int[] testPeriodIds = {R.string.subscripions_orange_gsm_purchase_response_test_period_1};
  private static final int[] resignedIds = {R.string.subscripions_orange_gsm_purchase_response_resigned_1};

  /**
   * An empty array, so resignErrorTexts stays empty and isResignInProgress returns false for every
   * text.
   */
  private static final int[] resignErrorIds = new int[0];
  /**
   * Compared whole and ignoring case, so "info60103" is accepted but "60103x" is not.
   */
  private static final String[] senderNumbers = {"60103", "INFO60103"};

  private ArrayList<String> purchasedTexts = new ArrayList<String>(purchasedIds.length);
  private ArrayList<String> alreadyPurchasedTexts = new ArrayList<String>(alreadyPurchasedIds.length);
  private ArrayList<String> testPeriodTexts = new ArrayList<String>(testPeriodIds.length);
  private ArrayList<String> resignedTexts = new ArrayList<String>(resignedIds.length);
  private ArrayList<String> resignErrorTexts = new ArrayList<String>(resignErrorIds.length);

  public OrangeGsmResponseChecker(Context context) {
    loadTexts(context);
  }

  private void loadTexts(Context context) {
    for (int id : purchasedIds) {
      this.purchasedTexts.add(context.getString(id));
    }
    for (int id : alreadyPurchasedIds) {
      this.alreadyPurchasedTexts.add(context.getString(id));
    }
    for (int id : testPeriodIds) {
      this.testPeriodTexts.add(context.getString(id));
    }
    for (int id : resignedIds) {
      this.resignedTexts.add(context.getString(id));
    }
    // With an empty id array the loop returns at once, without calling getString.
    int[] ids = resignErrorIds;
    int i = ids.length;
    for (int j = 0; ; j++) {
      if (j >= i) {
        return;
      }
      int k = ids[j];
      this.resignErrorTexts.add(context.getString(k));
    }
  }

  @Override
  public boolean isPurchased(String text) {
    // The first fragment contained in the text decides the result; the order of fragments does not
    // change the answer.
    for (String fragment : this.purchasedTexts) {
      if (text.contains(fragment)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isAlreadyPurchased(String text) {
    for (String fragment : this.alreadyPurchasedTexts) {
      if (text.contains(fragment))
        return true;
    }
    return false;
  }

  @Override
  public boolean isTestPeriod(String text) {
    for (String fragment : this.testPeriodTexts) {
      if (text.contains(fragment)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isResigned(String text) {
    for (String fragment : this.resignedTexts) {
      if (text.contains(fragment)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isResignInProgress(String text) {
    for (String fragment : this.resignErrorTexts) {
      if (text.contains(fragment)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isSenderAllowed(String sender) {
    // A null or empty sender returns false without scanning the list.
    if ((sender != null) && (sender.length() > 0)) {
      for (String number : senderNumbers) {
        if (number.equalsIgnoreCase(sender)) {
          return true;
        }
      }
    }
    return false;
  }
}

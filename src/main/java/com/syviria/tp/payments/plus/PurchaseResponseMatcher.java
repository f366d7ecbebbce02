/*
 * Classifies incoming message replies in the subscription purchase flow by checking whether a
 * message body contains any of several resource-defined texts, and whether a sender matches a
 * fixed list of short codes. The constructor resolves every resource ID once through the given
 * Context, so later checks use only the cached strings and need no Context. The checks are
 * independent of each other: one body may satisfy several of them, and the caller chooses which to
 * test and in what order.
 */
package com.syviria.tp.payments.plus;

import android.content.Context;

import com.syviria.tp.R;

import java.util.ArrayList;

public class PurchaseResponseMatcher implements ResponseChecker {

	private static final int[] PURCHASED_RES_IDS = {
		R.string.subscripions_tmobile_gsm_purchase_response_purchased_1,
		R.string.subscripions_tmobile_gsm_purchase_response_purchased_2};
	
	private static final int[] ALREADY_PURCHASED_RES_IDS = {
		R.string.subscripions_tmobile_gsm_purchase_response_already_purchased_1};
	
	private static final int[] TEST_PERIOD_RES_IDS = {
		R.string.subscripions_tmobile_gsm_purchase_response_test_period_1};
	
	private static final int[] RESIGNED_RES_IDS = {
		R.string.subscripions_tmobile_gsm_purchase_response_resigned_1};

	private static final int[] RESIGN_IN_PROGRESS_RES_IDS = {
		R.string.subscripions_tmobile_gsm_resign_in_progress_error_sms_response};
	
	/**
	 * Sender identifiers accepted by isSenderAllowed, compared ignoring case, so a sender of "stp"
	 * matches the last entry.
	 */
	private static final String[] SHORT_CODES = {"60103", "6678", "STP"};
	
	/**
	 * Each list is pre-sized to its ID array and filled in the same order by loadMessages; nothing
	 * changes the lists after construction.
	 */
	private ArrayList<String> purchasedMessages = new ArrayList<String>(PURCHASED_RES_IDS.length);
	private ArrayList<String> alreadyPurchasedMessages = new ArrayList<String>(ALREADY_PURCHASED_RES_IDS.length);
	private ArrayList<String> testPeriodMessages = new ArrayList<String>(TEST_PERIOD_RES_IDS.length);
	private ArrayList<String> resignedMessages = new ArrayList<String>(RESIGNED_RES_IDS.length);
	private ArrayList<String> resignInProgressMessages = new ArrayList<String>(RESIGN_IN_PROGRESS_RES_IDS.length);
	
	public PurchaseResponseMatcher(Context context) {
		loadMessages(context);
	}
	
	/**
	 * Strings are resolved once, with the Context's resources at construction time, so a later
	 * configuration change is not reflected in matching.
	 */
	private void loadMessages(Context context) {
		for (int redId:PURCHASED_RES_IDS) {
			purchasedMessages.add(context.getString(redId)); 
		}
		
		for (int redId:ALREADY_PURCHASED_RES_IDS) {
			alreadyPurchasedMessages.add(context.getString(redId)); 
		}
		
		for (int redId:TEST_PERIOD_RES_IDS) {
			testPeriodMessages.add(context.getString(redId)); 
		}
		
		for (int redId:RESIGNED_RES_IDS) {
			resignedMessages.add(context.getString(redId)); 
		}
		
		for (int redId:RESIGN_IN_PROGRESS_RES_IDS) {
			resignInProgressMessages.add(context.getString(redId)); 
		}
	}
	
	/**
	 * Returns true at the first cached text found anywhere inside the body (case-sensitive
	 * substring match); msgBody must be non-null because contains is called on it. The other body
	 * checks follow the same pattern with their own lists.
	 */
	@Override
	public boolean isPurchased(String msgBody) {
		for (String msg: purchasedMessages) {
			if (msgBody.contains(msg)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isAlreadyPurchased(String msgBody) {
		for (String msg: alreadyPurchasedMessages) {
			if (msgBody.contains(msg)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isTestPeriod(String msgBody) {
		for (String msg: testPeriodMessages) {
			if (msgBody.contains(msg)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isResigned(String msgBody) {
		for (String msg: resignedMessages) {
			if (msgBody.contains(msg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the body checks, the whole sender must equal one short code, ignoring case; null or
	 * empty input returns false before the loop.
	 */
	@Override
	public boolean isSenderAllowed(String sender) {
		if (sender == null || sender.length()<=0) {
			return false;
		}
		for (String code: SHORT_CODES) {
			if (code.equalsIgnoreCase(sender)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses its own text list, so a body can match this check and isResigned independently.
	 */
	@Override
	public boolean isResignInProgress(String msgBody) {
		for (String msg: resignInProgressMessages) {
			if (msgBody.contains(msg)) {
				return true;
			}
		}
		return false;
	}
}

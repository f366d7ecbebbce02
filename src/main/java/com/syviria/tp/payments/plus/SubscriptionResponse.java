/*
 * Holds one subscription status record, as filled by SubscriptionParser, and persists it in a
 * private SharedPreferences file. Fields start at default values (-1 for the times, UNKWNOWN
 * status, empty operator, false test period), and load uses the same defaults for absent keys, so
 * a record that was never saved reads back as invalid. save and saveResponse write the same set of
 * keys, one from this object and one from a given response; load builds a new object from those
 * keys.
 */
package com.syviria.tp.payments.plus;

import android.content.Context;
import android.content.SharedPreferences;

import com.syviria.tp.PogodaProcess;

public class SubscriptionResponse {
	
	/**
	 * Status is stored by ordinal, so reordering or inserting constants changes what previously
	 * saved integers mean when load reads them.
	 */
	public static enum SubscriptionStatus {
		ACTIVE, INACTIVE, CANCELED, UNKWNOWN
	};
	
	private static final String PREFS_NAME = "PlusMtSubscriptionResponse";
	private static final String KEY_NAME = "NAME_KEY";
	private static final String KEY_STATUS = "STATUS_KEY";
	private static final String KEY_PURCHASE_DATE = "PURCHASE_DATE_KEY";
	private static final String KEY_EXPIRE_DATE = "EXPIRE_DATE_KEY";
	private static final String KEY_NEXT_PAYMENT_DATE = "NEXT_PAYMENT_DATE_KEY";
	private static final String KEY_TIMESTAMP = "TIMESTAMP_KEY";
	private static final String KEY_OPERATOR = "OPERATOR_KEY";
	private static final String KEY_TEST_PERIOD = "TEST_PERIOD_KEY";
	
	public String name;
	public SubscriptionStatus status = SubscriptionStatus.UNKWNOWN;
	public long purchaseDate = -1;
	public long expireDate = -1;
	public long nextPaymentDate = -1;
	public long timestamp = -1;
	public String operator = "";
	public boolean testPeriod = false;
	
	/**
	 * Example: a parsed response with status ACTIVE and a name returns true; a loaded record with
	 * no saved name ("") or with the default status returns false.
	 */
	public boolean isValid() {
		if ("".equalsIgnoreCase(name) || status == null || SubscriptionStatus.UNKWNOWN.equals(status) ) {
			return false;
		} else {
			return true;
		}
	}
	
	public void save() {
		Context context = PogodaProcess.getInstance().getApplicationContext();
		// Mode 0 is Context.MODE_PRIVATE; commit below writes synchronously on the calling thread.
		SharedPreferences settings = context.getSharedPreferences (PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_NAME, name);
		// status must be non-null here, since its ordinal is what gets stored.
		editor.putInt(KEY_STATUS, status.ordinal());
		editor.putLong(KEY_PURCHASE_DATE, purchaseDate);
		editor.putLong(KEY_EXPIRE_DATE, expireDate);
		editor.putLong(KEY_NEXT_PAYMENT_DATE, nextPaymentDate);
		editor.putLong(KEY_TIMESTAMP, timestamp);
		editor.putString(KEY_OPERATOR, operator);
		editor.putBoolean(KEY_TEST_PERIOD, testPeriod);
		editor.commit();
    }
	
	public static void saveResponse(SubscriptionResponse response) {
		Context context = PogodaProcess.getInstance().getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences (PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_NAME, response.name);
		editor.putInt(KEY_STATUS, response.status.ordinal());
		editor.putLong(KEY_PURCHASE_DATE, response.purchaseDate);
		editor.putLong(KEY_EXPIRE_DATE, response.expireDate);
		editor.putLong(KEY_NEXT_PAYMENT_DATE, response.nextPaymentDate);
		editor.putLong(KEY_TIMESTAMP, response.timestamp);
		editor.putString(KEY_OPERATOR, response.operator);
		editor.putBoolean(KEY_TEST_PERIOD, response.testPeriod);
		editor.commit();
    }
	
	public static SubscriptionResponse load() {
		SubscriptionResponse response = new SubscriptionResponse();
		Context context = PogodaProcess.getInstance().getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		response.name = settings.getString(KEY_NAME, "");
		// Indexes values() with the stored ordinal, defaulting to UNKWNOWN's ordinal (3) when
		// nothing was saved.
		response.status = SubscriptionStatus.values()[settings.getInt(KEY_STATUS, SubscriptionStatus.UNKWNOWN.ordinal())];
		response.purchaseDate = settings.getLong(KEY_PURCHASE_DATE, -1);
		response.expireDate = settings.getLong(KEY_EXPIRE_DATE, -1);
		response.nextPaymentDate = settings.getLong(KEY_NEXT_PAYMENT_DATE, -1);
		response.timestamp= settings.getLong(KEY_TIMESTAMP, -1);
		response.operator = settings.getString(KEY_OPERATOR, "");
		response.testPeriod = settings.getBoolean(KEY_TEST_PERIOD, false);
		return response;
    }
}

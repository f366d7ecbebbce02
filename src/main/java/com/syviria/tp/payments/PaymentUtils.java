/*
 * Static helpers for the payment code. Per store, they persist the last query time, the read count
 * and the pro state, each in its own preferences file named by a prefix plus Store.name(), and
 * they also keep one global auto-check timestamp. Freshness tests over those timestamps decide
 * whether cached state is trusted. The rest opens store pages, digests the signing certificate,
 * formats dates, and picks operator-dependent SMS labels and icons. Every preferences helper goes
 * through the PogodaProcess application instance and writes with synchronous commit().
 */
package com.syviria.tp.payments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.device.DurationUnit;
import com.syviria.tp.payments.PaymentManager.Store;

import java.security.MessageDigest;
import java.util.Calendar;

public class PaymentUtils {
	protected static final String TAG = "PaymentUtils";
	protected static final boolean DEBUG = false;
	
	private static final String LAST_QUERY_FILE_PREFIX = "LAST_TIME_QUERIED_FILE_";
	private static final String LAST_QUERY_KEY = "LAST_TIME_QUERIED_KEY";
	
	private static final String APP_STATE_READ_FILE_PREFIX = "APP_STATE_READED_FILE_";
	private static final String  APP_STATE_READ_KEY = "APP_STATE_READED_KEY";
	
	private static final String APP_STATE_FILE_PREFIX = "APP_STATE_FILE_";
	private static final String APP_STATE_KEY = "APP_STATE_KEY";
	
	private static final String AUTOCHECK_FILE = "LAST_TIME_AUTOCHECK_FILE";
	private static final String AUTOCHECK_KEY = "LAST_TIME_AUTOCHECK_KEY";
	
	/**
	 * A cached state stays trusted for up to 20 reads and 7 days; the auto-check stays recent for
	 * 24 hours.
	 */
	private static final int MAX_READ_COUNT = 20;
	private static final int QUERY_VALID_DAYS = 7; 
	private static final int AUTOCHECK_VALID_HOURS = 24; 
	
	/**
	 * XORs each char with the key truncated to 16 bits by the char cast; applying it twice with
	 * the same key returns the input.
	 */
	public static String xorWithKey(String input, int secretKey) {
	    StringBuilder output = new StringBuilder();
	    for (int i = 0; i < input.length(); i++) {
	        output.append((char)(input.charAt(i) ^ secretKey));
	    }
	    return output.toString();
	}
	
	/**
	 * If no activity can handle the intent, the exception is caught and printed rather than
	 * thrown.
	 */
	public static void openMarketPage(Context context){
		try{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
	    	marketIntent.setData(Uri.parse("market://details?id=com.syviria.tp"));
	    	context.startActivity(marketIntent);
		} catch (ActivityNotFoundException e){
			if (e != null){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same fallback as openMarketPage, for a web page instead.
	 */
	public static void openWebStorePage(Context context){
		try{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
	    	marketIntent.setData(Uri.parse("http://play.google.com/apps"));
	    	context.startActivity(marketIntent);
		} catch (ActivityNotFoundException e){
			if (e != null){
				e.printStackTrace();
			}
		}
	}
	
	public static void saveLastQueryTime(long queryTime, Store type){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(LAST_QUERY_FILE_PREFIX + type.name(), Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putLong(LAST_QUERY_KEY, queryTime);
		
		edit.commit();
	}
	
	/**
	 * Returns -999 when no time was ever saved; callers treat any negative value as absent.
	 */
	public static long getLastQueryTime(Store type){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(LAST_QUERY_FILE_PREFIX + type.name(), Context.MODE_PRIVATE);
		return prefs.getLong(LAST_QUERY_KEY, -999);
	}
	
	/**
	 * Example: a query 6 days ago gives a delta under 7 days, so the result is true, and exactly 7
	 * days still passes because of <=. A value that was never saved (-999) gives false.
	 */
	public static boolean isQueryRecent(Store type){
		long lastTime = getLastQueryTime(type);
	 
		long valTime = DurationUnit.MILLISECONDS.convert(QUERY_VALID_DAYS, DurationUnit.DAYS);
		if (lastTime < 0){
			return false;
		} 
		long now = System.currentTimeMillis();
		long delta = now - lastTime;
		return (delta <= valTime);
	}
	
	public static void saveReadCount(int count, Store type){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(APP_STATE_READ_FILE_PREFIX + type.name(), Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putInt(APP_STATE_READ_KEY, count);
		edit.commit();
	}
	
	public static int getReadCount(Store type){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(APP_STATE_READ_FILE_PREFIX + type.name(), Context.MODE_PRIVATE);
		return prefs.getInt(APP_STATE_READ_KEY, 0);
	}
	
	/**
	 * Inclusive: a count of 20 still passes, 21 fails.
	 */
	public static boolean isReadCountBelowLimit(Store type){
		return (getReadCount(type) <= MAX_READ_COUNT);
	}
	
	/**
	 * Stored as the enum ordinal, so reordering ProState's constants changes the meaning of saved
	 * values.
	 */
	public static void saveAppState(PaymentManager.ProState state, Store store){
		int ordinal = state.ordinal();
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(APP_STATE_FILE_PREFIX + store.name(), Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putInt(APP_STATE_KEY, ordinal);
		edit.commit();
	}
	
	/**
	 * Defaults to UNKNOWN when nothing is saved; an ordinal outside the enum's range throws.
	 */
	public static PaymentManager.ProState loadAppState(Store store){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(APP_STATE_FILE_PREFIX + store.name(), Context.MODE_PRIVATE);
		int ordinal = prefs.getInt(APP_STATE_KEY, PaymentManager.ProState.UNKNOWN.ordinal());
		return PaymentManager.ProState.values()[ordinal];
	}
	
	/**
	 * Hashes the signing certificate with SHA and returns it Base64-encoded and trimmed. Only the
	 * first signature is used, because the loop returns on its first pass. Any Throwable, or an
	 * empty signature array, falls through to the empty-string return.
	 */
	public static String getSigningHash(){
	    try {
	        PackageInfo info = PogodaProcess.getInstance().getPackageManager().getPackageInfo(
	                "com.syviria.tp", PackageManager.GET_SIGNATURES);
	        for (int i = 0; i < info.signatures.length;i++) {
	            Signature signature = info.signatures[i];
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            String signing = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
	            
	            return signing;
	        }
	    } catch (Throwable ex) {
	    	
	    }
	    return "";
	}
	
	/**
	 * Builds year-month-day with zero-padded month and day in the default time zone.
	 * Calendar.MONTH is zero-based, so the pad test is < 9 and one is added. Example: month index
	 * 2 and day 5 give -03-05.
	 */
	public static String formatDate(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		StringBuilder sb = new StringBuilder();
		sb.append(cal.get(Calendar.YEAR));
		sb.append("-");
		if (cal.get(Calendar.MONTH) < 9){
			sb.append("0");
		}
		sb.append(cal.get(Calendar.MONTH) + 1);
		sb.append("-");
		if (cal.get(Calendar.DAY_OF_MONTH) < 10){
			sb.append("0");
		}
		sb.append(cal.get(Calendar.DAY_OF_MONTH));
		return sb.toString();
	}
	
	public static void saveLastAutoCheckTime(long queryTime){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(AUTOCHECK_FILE, Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putLong(AUTOCHECK_KEY, queryTime);
		
		edit.commit();
	}
	
	public static long getLastAutoCheckTime(){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(AUTOCHECK_FILE, Context.MODE_PRIVATE);
		return prefs.getLong(AUTOCHECK_KEY, -999);
	}
	
	/**
	 * Same rule as isQueryRecent, with a 24-hour window over the single global timestamp.
	 */
	public static boolean isAutoCheckRecent(){
		long lastTime = getLastAutoCheckTime();
	 
		long valTime = DurationUnit.MILLISECONDS.convert(AUTOCHECK_VALID_HOURS, DurationUnit.HOURS);
		if (lastTime < 0){
			return false;
		} 
		long now = System.currentTimeMillis();
		long delta = now - lastTime;
		return (delta <= valTime);
	}
	
	/**
	 * Maps the operator from the billing helper to a display label, with a generic fallback for
	 * any other value; the helper exists only after PaymentManager.init().
	 */
	public static String getSmsLabel(){
		StringBuilder sb = new StringBuilder();
		switch (PogodaProcess.paymentManager.getBillingHelper().getOperator()){
		case ORANGE: sb.append("Orange SMS"); break;
		case PLAY: sb.append("Play SMS"); break;
		case PLUS: sb.append("Plus SMS"); break;
		case T_MOBILE: sb.append("T-Mobile SMS"); break;
		default: sb.append("sms"); break;
		}
		return sb.toString();
	}
	
	/**
	 * Same operator switch as getSmsLabel, but returns a drawable id; an unmatched operator keeps
	 * the unknown-operator icon.
	 */
	public static int getSmsIconResId(){
		int iconId = R.drawable.settings_logo_sms_unknown;;
		switch (PogodaProcess.paymentManager.getBillingHelper().getOperator()){
		case ORANGE: 
			iconId = R.drawable.settings_logo_orange; 
			break;
		case PLAY: 
			iconId = R.drawable.settings_logo_play_gsm; 
			break;
		case PLUS: 
			iconId = R.drawable.settings_logo_plus_sms; 
			break;
		case T_MOBILE: 
			iconId = R.drawable.settings_logo_t_mobile; 
			break;
		}
		return iconId;
	}
		
	
}

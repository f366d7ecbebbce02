/*
 * Decides when to show a one-time payment reminder. Each call counts up a persisted repeat counter
 * until it reaches 20. After that, a user without pro is shown the reminder once, tracked by a
 * separate shown counter in the app's main preferences.
 */
package com.syviria.tp.payments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.device.PreferenceNames;
import base.app.callbacks.ActivityCallbacks;

public class PaymentReminder {
	private static final String TAG ="PaymentReminder";
    private static final boolean DEBUG = false;
    
	private static final int MAX_REPEATS = 20;
	
	/**
	 * The counter defaults to 1, so calls 1 to 19 raise it to 20 and the 20th call is the first
	 * that can show the reminder. From then on the count stays put, and only WITHOUT_PRO triggers
	 * a display.
	 */
	public static void showReminder(ActivityCallbacks callbacks){
		int cnt = getRepeatCount();
		if (cnt >= MAX_REPEATS){
			if (callbacks != null){
				switch (PogodaProcess.paymentManager.getProState()){
					case PRO: break;
					case UNKNOWN: break;
					case WITHOUT_PRO: 
						showReminderOnce(callbacks);
						break;
				}
			}
		} else {
			cnt++;
			saveRepeatCount(cnt);
		}
	}
	
	private static void saveRepeatCount(int repeat){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences("reminder", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putInt("repeat", repeat);
		edit.commit();
	}
	
	private static int getRepeatCount(){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences("reminder", Context.MODE_PRIVATE);
		return prefs.getInt("repeat", 1);
	}
	
	private static void saveShownCount(int shown){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(PreferenceNames.getPreferencesName(PogodaProcess.getInstance().getApplicationContext()), Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putInt("shown", shown);
		edit.commit();
	}
	
	
	private static int getShownCount(){
		SharedPreferences prefs = PogodaProcess.getInstance().getSharedPreferences(PreferenceNames.getPreferencesName(PogodaProcess.getInstance().getApplicationContext()), Context.MODE_PRIVATE);
		return prefs.getInt("shown", 0);
	}
	
	/**
	 * Resets the repeat counter to 1 before showing; the shown counter, now 1, blocks every later
	 * display.
	 */
	private static void showReminderOnce(ActivityCallbacks callbacks){
		int cnt = getShownCount();
		if (cnt < 1){
			saveRepeatCount(1);
			
			cnt++;
			saveShownCount(cnt);
			
			callbacks.showPaymentReminder(null);
		}
	}
}

/*
 * Shows the update prompt and stores in shared preferences when an update result was last handled,
 * so callers can limit the prompt to once a day.
 */
package com.syviria.tp.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;

import com.syviria.tp.Dialogs;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;

public class UpdateDialogs {
	private static final long DAY_MILLIS = 86400000;

	/**
	 * The dialog cannot be dismissed with back or an outside touch, so the user must pick one of
	 * the two buttons, labelled from the PriceInfo texts.
	 */
	public static void showUpdateDialog(Context context, PriceInfo priceInfo, OnClickListener positiveListener, OnClickListener negativeListener) {
		AlertDialog.Builder builder = Dialogs.createDialogBuilder(context);
		builder
			.setMessage(priceInfo.text)
			.setTitle(R.string.app_name);

		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, priceInfo.button1Text, positiveListener);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, priceInfo.button2Text, negativeListener);
		alertDialog.show();
	}

	private static final String UPDATE_LAST_TIME_UPDATE_DIALOG_SHOWN_FILE = "UPDATE_LAST_TIME_UPDATE_DIALOG_SHOWN_FILE";
	private static final String UPDATE_LAST_TIME_UPDATE_DIALOG_SHOWN_KEY = "UPDATE_LAST_TIME_UPDATE_DIALOG_SHOWN_KEY";
	private static long getLastShownTime() {
		SharedPreferences sharedPreferences = PogodaProcess.getInstance().getSharedPreferences(UPDATE_LAST_TIME_UPDATE_DIALOG_SHOWN_FILE, Context.MODE_PRIVATE);
		// Returns -2 when nothing has been saved yet, so shouldShowUpdateDialog is true on the
		// first check.
		return sharedPreferences.getLong(UPDATE_LAST_TIME_UPDATE_DIALOG_SHOWN_KEY, -2);
	}
	public static void saveLastShownTime(long time) {
		SharedPreferences sharedPreferences = PogodaProcess.getInstance().getSharedPreferences(UPDATE_LAST_TIME_UPDATE_DIALOG_SHOWN_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putLong(UPDATE_LAST_TIME_UPDATE_DIALOG_SHOWN_KEY, time);
		// commit writes synchronously, so the time is persisted before the caller continues.
		edit.commit();
	}

	/**
	 * @return true if more than a day has passed since the last show time
	 */
	public static boolean shouldShowUpdateDialog() {
        // The comparison is strict: a show exactly 86,400,000 ms ago still gives false. Example:
        // last shown at t and now t+90,000,000 gives t+3,600,000 > t, so true.
        return (System.currentTimeMillis() - DAY_MILLIS) > getLastShownTime();
	}
}

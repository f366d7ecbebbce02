/*
 * Counts weather warnings for the user's selected provinces and shows them as a notification.
 * sendWarningsCount sums tag counts and passes the total to RefreshService through an intent.
 * showWarningNotification builds a custom-layout notification for pro users, and
 * cancelWarningNotification removes it. All of them use one fixed notification id, so a new
 * notification replaces the previous one.
 */
package com.syviria.tp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.City2;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.device.AppUtils;

import java.util.ArrayList;

public class WarningNotifier {

	private static final int NOTIFICATION_ID = 1;
	
	private static final String PREFS_NAME = "NOTIFICATION_SHARED_PREFERENCES";
	private static final String SHOW_KEY = "SHOW_NOTIFICATION_KEY";
	
	public static final String warningPrefixHtml = "<font color=#B0B0B0>Masz </font> <font color=#ffffff>";
	public static final String fontCloseTag = "</font>";
	
	/**
	 * Reads the first 16 list entries, with position i matching province id i. Only non-null
	 * cities in checked provinces that have tags add to the total. The service is started only
	 * when at least one city added to the total.
	 */
	public static void sendWarningsCount(int count, ArrayList<City2> warningCitiesList) {
		// count no more than 16
		boolean isAnyProvinceChecked = false;
	    int warningsCount = 0;
	    for (int i = 0; i < 16; i++) {
	    	City2 city = warningCitiesList.get(i);
	    	if (ProvinceSettings.isProvinceChecked(PogodaProcess.getInstance(), i)) {
		    	if (city != null && city.hasTags()) {
					warningsCount = warningsCount + city.getTagCount();
					isAnyProvinceChecked = true;
		    	}
	    	}
	    }
	    if (isAnyProvinceChecked) {
		    Intent intent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
			intent.setAction("pl.redefine.twojapogoda.acttion.warnings.notification");
			// The service receives the total under WARNINGS_COUNT together with this action.
			intent.putExtra("WARNINGS_COUNT", warningsCount);   
			PogodaProcess.getInstance().startService(intent);
	    }
	}
	
	/**
	 * Does nothing unless the payment state is PRO and the count is above zero.
	 */
	public static void showWarningNotification(Context context, int warningsCount) {
		if (PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO) && warningsCount > 0) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			// HTML for the first text view: a grey prefix, the number in white, then the grey
			// plural phrase.
			String warningText = warningPrefixHtml
					+ String.valueOf(warningsCount)
					+ fontCloseTag + "<font color=#B0B0B0>"
					+ warningsWord(warningsCount) + fontCloseTag;
			RemoteViews remoteView = new RemoteViews("com.syviria.tp",
					R.layout.phone_warning_notification);

			// The fields of the built notification are then set directly: icon, auto-cancel and
			// the custom view.
			Notification notification = mBuilder.build();
			notification.icon = R.drawable.icon;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.contentView = remoteView;
			
			// intent and pending intent to MainActivity
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.syviria.tp",
					"com.syviria.tp.MainActivity"));
			intent.setAction("android.intent.action.START_ACTIVITY_FROM_WARNING_NOTIFICATIONS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("WARNINGS_COUNT", warningsCount);

			// FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
			// newest count is delivered. FLAG_ONE_SHOT lets the intent fire only once.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;

			// The texts are set after the view is attached. This works because the notification
			// holds this same RemoteViews object and notify runs afterwards.
			remoteView.setTextViewText(R.id.Phone_Notification_Warning_Has_Warnings_TextView, Html.fromHtml(warningText));
			remoteView.setTextViewText(R.id.Phone_Notification_Warning_Warnings_Count_TextView, String.valueOf(warningsCount) + " ");
			remoteView.setTextViewText(R.id.Phone_Notification_Warning_Date_TextView, AppUtils.formatDayMonth(System.currentTimeMillis()));

			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	public static void cancelWarningNotification(Context context) {
		NotificationManager notificationManager;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Picks the Polish plural form for the count. 1 takes the singular, 2 to 4 take the few-form,
	 * and every other value, including 0 and 12, takes the many-form; for example, 3 gives " nowe
	 * ostrzeżenia!".
	 */
	private static String warningsWord(int count) {
		String word;
		if (count ==  1) {
			word = " nowe ostrze\u017cenie!";
		} else if (count > 1 && count < 5) {
			word = " nowe ostrze\u017cenia!";
		} else {
			word = " nowych ostrze\u017ce\u0144!";
		}
		return word;
	}
	
}

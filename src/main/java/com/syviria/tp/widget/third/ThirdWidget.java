/*
 * Draws a home-screen widget with a city header and a five-day row, picking one of four layouts
 * for each widget id. updateWidget picks the layout. The payment manager must exist and be
 * initialized, the state must be PRO, and hasSufficientData must find the stored location among
 * the saved ones before showMainLayout runs. Otherwise the no-permission, no-premium or no-data
 * layout is pushed. Data for each widget lives in WidgetPreferences: the location in slot -1 and
 * forecasts in slots 0 to 5, which updateWidgetLocation writes and clearWidgetData removes. Every
 * tap target is a broadcast PendingIntent to WidgetIntentReceiver that carries the widget id and
 * the THIRD type ordinal.
 */
package com.syviria.tp.widget.third;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastDay;
import com.syviria.tp.models.ForecastSet;
import com.syviria.tp.models.ForecastUtils;
import com.syviria.tp.models.Location;
import com.syviria.tp.payments.PaymentManager.ProState;
import com.syviria.tp.widget.WidgetConstants.WidgetType;
import com.syviria.tp.widget.WidgetPreferences;

import java.util.ArrayList;
import java.util.Collections;

public class ThirdWidget{
	private static final String TAG = "WidgetThirdTypeUtils";
	private static final boolean DEBUG = false;

	/**
	 * Opaque ARGB colour (alpha 0xFF), used only for the day value in the five bottom items; all
	 * other rendered text is white 0xFFFFFFFF.
	 */
	private static final int TEMPERATURE_COLOR = 0xFF134A68;

	/**
	 * The checks run in a fixed order. A payment manager that is not initialized shows the
	 * no-permission layout even when data exists, and a non-PRO state never reaches the data
	 * check.
	 */
	public static void updateWidget(Context context, int id) {
		if (PogodaProcess.paymentManager != null && PogodaProcess.paymentManager.initialized) {
			if (PogodaProcess.paymentManager.resolveState().equals(ProState.PRO)) {
				if (hasSufficientData(context, id)) {
					showMainLayout(context, id);
				} else {
					showNoData(context, id);
				}
			} else {
				showNoPremium(context, id);
			}
		} else {
			showNoPermission(context, id);
		}
	}

	/**
	 * Tapping this layout sends the WIDGET_NO_DATA action, the same one the no-data layout sends,
	 * so the receiver cannot tell the two apart by action.
	 */
	private static void showNoPermission(Context context, int appWidgetId) {
		Log.d("No permission", "No permission");
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.widget_third_no_permissions);

		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
		intent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK	| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("WIDGET_TYPE_KEY", WidgetType.THIRD.ordinal());

		// The widget id is used as the request code, so each widget keeps its own PendingIntent.
		// With FLAG_UPDATE_CURRENT, a later call with an equal intent replaces the extras instead
		// of adding a new one.
		PendingIntent pending = PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		rv.setOnClickPendingIntent(R.id.Widget_Third_NoData_TextView, pending);

		appWidgetManager.updateAppWidget(appWidgetId, rv);

	}

	/**
	 * Sets the header from the location and slot 0, then five bottom items from slots 1 to 5, then
	 * the tap targets, then visibility. The RemoteViews is pushed only if the whole try block
	 * completes.
	 */
	private static void showMainLayout(Context context, int id) {

		RemoteViews updateViews = null;

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_third_type_main);

		// Slot -1 holds the widget's location and slot 0 the forecast for the header.
		final Location location = WidgetPreferences.loadLocation(context, id, -1);
		String cityName = location.getName();
		Forecast forecast = WidgetPreferences.loadForecast(context, id, 0);

		// A throw at any step leaves the later views unset, so the no-data layout is shown instead
		// of the partial views.
		try {

			// A null or empty name leaves the header name image as the layout defines it.
			if (cityName != null && !"".equals(cityName)) {
				updateViews.setImageViewBitmap(
						R.id.Widget_Third_Type_Header_City_Name_ImageView,
						WidgetPreferences.renderText(context, cityName,
								0xFFFFFFFF, 16.0f, true));
			}

			// The header date is drawn only when slot 0 exists and its getSunrise value is not
			// empty; otherwise the layout's default stays.
			if (forecast != null && !"".equals(forecast.getSunrise())) {
				updateViews
						.setImageViewBitmap(
								R.id.Widget_Third_Type_Header_Date_Text_ImageView,
								WidgetPreferences.renderText(context,
										forecast.getDayDetailed(), 0xFFFFFFFF,
										16.0f, true));
			}
			// Unlike slot 0, these are used without null checks. If any load returns null, its
			// first getter call throws NullPointerException, and the catch below shows the no-data
			// layout.
			Forecast bottomForecast1 = WidgetPreferences.loadForecast(context, id, 1);
			Forecast bottomForecast2 = WidgetPreferences.loadForecast(context, id, 2);
			Forecast bottomForecast3 = WidgetPreferences.loadForecast(context, id, 3);
			Forecast bottomForecast4 = WidgetPreferences.loadForecast(context, id, 4);
			Forecast bottomForecast5 = WidgetPreferences.loadForecast(context, id, 5);
			// Each of the five items repeats the same four steps: short day name, day value in
			// TEMPERATURE_COLOR, night value in white, then an icon.
			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_1_Day_Name_ImageView,
					WidgetPreferences.renderText(context, bottomForecast1.getDayShort(),
							0xFFFFFFFF, 14.0f, true));
			// The getSunrise and getSunset values get a ºC suffix, so "12" is rendered as "12ºC".
			updateViews
					.setImageViewBitmap(
							R.id.Widget_Third_Type_Bottom_Item_1_Temp_Day_ImageView,
							WidgetPreferences.renderText(context, bottomForecast1
									.getSunrise() + "\u00BAC", TEMPERATURE_COLOR, 14.0f, true));
			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_1_Temp_Night_ImageView,
					WidgetPreferences.renderText(context, bottomForecast1.getSunset()
							+ "\u00BAC", 0xFFFFFFFF, 14.0f, true));

			// The icon is looked up by name. A getMoonPhase of "x" resolves
			// com.syviria.tp:drawable/x_small, and getIdentifier returns 0 when no such drawable
			// exists.
			int resID = context.getApplicationContext().getResources()
					.getIdentifier(
							"com.syviria.tp:drawable/"
									+ bottomForecast1.getMoonPhase() + "_small", null, null);

			updateViews.setImageViewResource(
					R.id.Widget_Third_Type_Bottom_Item_1_ImageView_Middle, resID);

			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_2_Day_Name_ImageView,
					WidgetPreferences.renderText(context, bottomForecast2.getDayShort(),
							0xFFFFFFFF, 14.0f, true));
			updateViews
					.setImageViewBitmap(
							R.id.Widget_Third_Type_Bottom_Item_2_Temp_Day_ImageView,
							WidgetPreferences.renderText(context, bottomForecast2
									.getSunrise() + "\u00BAC", TEMPERATURE_COLOR, 14.0f, true));
			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_2_Temp_Night_ImageView,
					WidgetPreferences.renderText(context, bottomForecast2.getSunset()
							+ "\u00BAC", 0xFFFFFFFF, 14.0f, true));

			int resID2 = context.getApplicationContext().getResources()
					.getIdentifier(
							"com.syviria.tp:drawable/"
									+ bottomForecast2.getMoonPhase() + "_small", null, null);

			updateViews.setImageViewResource(
					R.id.Widget_Third_Type_Bottom_Item_2_ImageView_Middle, resID2);

			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_3_Day_Name_ImageView,
					WidgetPreferences.renderText(context, bottomForecast3.getDayShort(),
							0xFFFFFFFF, 14.0f, true));
			updateViews
					.setImageViewBitmap(
							R.id.Widget_Third_Type_Bottom_Item_3_Temp_Day_ImageView,
							WidgetPreferences.renderText(context, bottomForecast3
									.getSunrise() + "\u00BAC", TEMPERATURE_COLOR, 14.0f, true));
			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_3_Temp_Night_ImageView,
					WidgetPreferences.renderText(context, bottomForecast3.getSunset()
							+ "\u00BAC", 0xFFFFFFFF, 14.0f, true));

			int resID3 = context.getApplicationContext().getResources()
					.getIdentifier(
							"com.syviria.tp:drawable/"
									+ bottomForecast3.getMoonPhase() + "_small", null, null);

			updateViews.setImageViewResource(
					R.id.Widget_Third_Type_Bottom_Item_3_ImageView_Middle, resID3);

			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_4_Day_Name_ImageView,
					WidgetPreferences.renderText(context, bottomForecast4.getDayShort(),
							0xFFFFFFFF, 14.0f, true));
			updateViews
					.setImageViewBitmap(
							R.id.Widget_Third_Type_Bottom_Item_4_Temp_Day_ImageView,
							WidgetPreferences.renderText(context, bottomForecast4
									.getSunrise() + "\u00BAC", TEMPERATURE_COLOR, 14.0f, true));
			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_4_Temp_Night_ImageView,
					WidgetPreferences.renderText(context, bottomForecast4.getSunset()
							+ "\u00BAC", 0xFFFFFFFF, 14.0f, true));

			int resID4 = context.getApplicationContext().getResources()
					.getIdentifier(
							"com.syviria.tp:drawable/"
									+ bottomForecast4.getMoonPhase() + "_small", null, null);

			updateViews.setImageViewResource(
					R.id.Widget_Third_Type_Bottom_Item_4_ImageView_Middle, resID4);

			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_5_Day_Name_ImageView,
					WidgetPreferences.renderText(context, bottomForecast5.getDayShort(),
							0xFFFFFFFF, 14.0f, true));
			updateViews
					.setImageViewBitmap(
							R.id.Widget_Third_Type_Bottom_Item_5_Temp_Day_ImageView,
							WidgetPreferences.renderText(context, bottomForecast5
									.getSunrise() + "\u00BAC", TEMPERATURE_COLOR, 14.0f, true));
			updateViews.setImageViewBitmap(
					R.id.Widget_Third_Type_Bottom_Item_5_Temp_Night_ImageView,
					WidgetPreferences.renderText(context, bottomForecast5.getSunset()
							+ "\u00BAC", 0xFFFFFFFF, 14.0f, true));

			int resID5 = context.getApplicationContext().getResources()
					.getIdentifier(
							"com.syviria.tp:drawable/"
									+ bottomForecast5.getMoonPhase() + "_small", null, null);

			updateViews.setImageViewResource(
					R.id.Widget_Third_Type_Bottom_Item_5_ImageView_Middle, resID5);

			// A tap on the bottom row asks for the hourly view, with forecast number 1.
			Intent intentForecast = new Intent();
			intentForecast.setComponent(new ComponentName("com.syviria.tp",
					"com.syviria.tp.widget.WidgetIntentReceiver"));
			intentForecast.setAction("com.syviria.tp.widget.intent.action.GO_TO_WEATHER_FOR_HOURS");
			intentForecast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			intentForecast.putExtra(
					"INTENT_FROM_WIDGET_FORECAST_NUMBER_KEY",
					1);
			intentForecast.putExtra("WIDGET_TYPE_KEY",
					WidgetType.THIRD.ordinal());

			// This and the refresh PendingIntent share request code id but have different actions.
			// Intent.filterEquals therefore treats them as distinct, and neither overwrites the
			// other's extras.
			PendingIntent forecastPending = PendingIntent.getBroadcast(context, id,
					intentForecast, PendingIntent.FLAG_UPDATE_CURRENT);

			updateViews.setOnClickPendingIntent(
					R.id.Widget_Third_Type_Bottom_LinearLayout, forecastPending);

			// Set refresh button

			updateViews.setViewVisibility(R.id.Widget_Third_Type_Refresh_Button_Mask, 0);

			Intent intentB = new Intent();
			intentB.setComponent(new ComponentName("com.syviria.tp",
					"com.syviria.tp.widget.WidgetIntentReceiver"));
			intentB.setAction("com.syviria.tp.widget.intent.action.REFRESH_BUTTON");
			intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

			intentB.putExtra("WIDGET_TYPE_KEY", WidgetType.THIRD.ordinal());

			PendingIntent refreshPending = PendingIntent.getBroadcast(context, id, intentB,
					PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.Widget_Third_Type_Refresh_Button_Mask,
					refreshPending);

			// These run last: they hide the loading overlay and show the title and bottom rows.
			setMainProgressVisible(context, updateViews, false);

			// The stored widget state picks which progress bar shows. The configuration activity
			// stores false, so a newly configured widget shows the Stop bar.
			boolean phoneButtonBoolean = WidgetPreferences.getWidgetState(context, id);
			setProgressVisible(context, updateViews, phoneButtonBoolean);
			setContentVisibility(updateViews, View.VISIBLE);

		}

		catch (Throwable t) {
			// on a rendering error the no-data layout replaces the partially set views
			Log.d(TAG, "showMainLayout", t);
			// showNoData pushes its own RemoteViews, and the return skips pushing the half-built
			// one.
			showNoData(context, id);
			return;
		}
		// Reached only when every step in the try block succeeded.
		appWidgetManager.updateAppWidget(id, updateViews);
	}

	/**
	 * Pushes the no-data layout. Tapping its root sends WIDGET_NO_DATA with the widget id and the
	 * THIRD type, using the same request code as the other intents of this widget.
	 */
	private static void showNoData(Context context, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews updateViews = updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_third_type_no_data);

		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.syviria.tp",
				"com.syviria.tp.widget.WidgetIntentReceiver"));
		intent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		intent.putExtra("WIDGET_TYPE_KEY", WidgetType.THIRD.ordinal());

		PendingIntent pending = PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		updateViews.setOnClickPendingIntent(R.id.Widget_NoData_LinearLayout, pending);

		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}

	/**
	 * Works like showNoData, but sends WIDGET_NO_PREMIUM and sets no activity flags on the intent.
	 */
	private static void showNoPremium(Context context, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews updateViews = updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_third_type_no_premium);

		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.syviria.tp",
				"com.syviria.tp.widget.WidgetIntentReceiver"));
		intent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_PREMIUM");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		intent.putExtra("WIDGET_TYPE_KEY", WidgetType.THIRD.ordinal());

		PendingIntent pending = PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		updateViews.setOnClickPendingIntent(R.id.Widget_NoData_LinearLayout, pending);

		appWidgetManager.updateAppWidget(appWidgetId, updateViews);

	}

	/**
	 * Acts only on API level 9 and above (SDK_INT > 8); below that both bars keep their layout
	 * visibility. On those levels exactly one of Start and Stop is visible after a call.
	 */
	@SuppressLint("NewApi")
	private static void setProgressVisible(Context context, RemoteViews rv, boolean visible) {

		if (Build.VERSION.SDK_INT > 8) {

			if (visible) {
				rv.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Start,
						View.VISIBLE);
				rv.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Stop, View.GONE);
			} else {
				rv.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Start,
						View.GONE);
				rv.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Stop,
						View.VISIBLE);

			}

		}
	}

	/**
	 * Shows or hides the loading overlay; showMainLayout hides it only after every view has been
	 * set.
	 */
	private static void setMainProgressVisible(Context context, RemoteViews rv, boolean visible) {
		if (visible) {
			rv.setViewVisibility(
					R.id.Widget_Third_Type_Main_Progress_Bar_RelativeLayout,
					View.VISIBLE);
		} else {
			rv.setViewVisibility(
					R.id.Widget_Third_Type_Main_Progress_Bar_RelativeLayout, View.GONE);
		}

	}

	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
	 * title row and the bottom row together.
	 */
	private static void setContentVisibility(RemoteViews rv, int visible) {
		rv.setViewVisibility(R.id.Widget_Third_Type_Title_LinearLayout, visible);
		rv.setViewVisibility(R.id.Widget_Third_Type_Bottom_LinearLayout, visible);
	}

	/**
	 * Removes the location in slot -1 and every forecast slot; the provider calls this for each
	 * widget the host deletes.
	 */
	public static void clearWidgetData(Context context, int appWidgetId) {
		WidgetPreferences.clearLocation(context, appWidgetId, -1);
		clearForecasts(context, appWidgetId);
	}

	/**
	 * This clears slots 0 to 5 inclusive, the six slots updateWidgetLocation writes.
	 */
	private static void clearForecasts(Context context, int appWidgetId) {
		for (int i = 0; i <= 5; i++) {
			WidgetPreferences.clearForecast(context, appWidgetId, i);
		}
	}

	/**
	 * An empty array clears nothing.
	 */
	public static void deleteWidgets(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {

			clearWidgetData(context, appWidgetId);
		}
	}

	/**
	 * Returns true only when the widget's file holds the location id key, the data manager has at
	 * least one location, and the stored location matches a saved one. A match is a
	 * case-insensitive name, as "Warsaw" with "warsaw". A pinned stored location also matches a
	 * saved location with the same id, compared as int values.
	 */
	public static boolean hasSufficientData(Context context, int appWidgetId) {
		// Double check if widget has location preferences at all
		if (hasLocationPrefs(context, appWidgetId)) {
			// Check if list of locations is available
			if (PogodaProcess.dataManager.getLocationCount() > 0) {
				final Location location = WidgetPreferences.loadLocation(context, appWidgetId,
						-1);
				if (location != null) {
					ArrayList<Location> locations = PogodaProcess.dataManager.getSortedLocations();
					// Any exception while comparing, such as a null name, is logged and counted as
					// no match, so the method falls through to false.
					try {
						for (Location loc : locations) {
							if (loc.getName().equalsIgnoreCase(location.getName())) {
								return true;
							} else if (location.getPinned()
									&& loc.getId().intValue() == location.getId().intValue()) {
								return true;
							}
						}
					} catch (Exception e) {
						Log.d(TAG, "hasSufficientData sprawdzanie lokacji", e);
					}

				}
			}
		}
		return false;
	}

	/**
	 * Depends only on the global location count, not on any widget.
	 */
	public static boolean hasSavedLocations() {
		if (PogodaProcess.dataManager.getLocationCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each widget has its own preferences file, named by adding its id, so widget 42 reads
	 * widgetdemo_prefs_file42. Only the key's presence is checked, not its value.
	 */
	public static boolean hasLocationPrefs(Context context, int appWidgetId) {
		SharedPreferences p = context.getSharedPreferences("widgetdemo_prefs_file"
				+ appWidgetId, Context.MODE_PRIVATE);

		if (p.contains("PREFS_LOCATION_ID_KEY")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Slot 0 gets the first slot of the location's calendar set, and slots 1 to 5 get the first
	 * five warning entries. If either source is null nothing is written and the old slots stay.
	 * With fewer than five entries, entries.get throws IndexOutOfBoundsException after the earlier
	 * slots are already saved.
	 */
	public static void updateWidgetLocation(Context context, int mAppWidgetId, final int locId) {
		// day
		final ForecastSet forecastSet = PogodaProcess.dataManager.getCalendar(locId);
		final ForecastDay forecastDay = PogodaProcess.dataManager.getWarning(locId);

		if (forecastSet != null && forecastDay != null) {
			// day
			Forecast firstForecast = forecastSet.getFirstSlot();
			WidgetPreferences.saveForecast(firstForecast, context, mAppWidgetId, 0);
			// bottom
			ArrayList<Forecast> entries = forecastDay.getEntries();
			// Sorting first makes slots 1 to 5 follow the order byEndTime defines, not the order
			// the entries arrived in.
			Collections.sort(entries, ForecastUtils.byEndTime);

			WidgetPreferences.saveForecast(entries.get(0), context, mAppWidgetId, 1);

			WidgetPreferences.saveForecast(entries.get(1), context, mAppWidgetId, 2);

			WidgetPreferences.saveForecast(entries.get(2), context, mAppWidgetId, 3);

			WidgetPreferences.saveForecast(entries.get(3), context, mAppWidgetId, 4);

			WidgetPreferences.saveForecast(entries.get(4), context, mAppWidgetId, 5);
		}
	}

}

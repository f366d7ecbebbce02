/*
 * Builds and pushes the RemoteViews for each instance of the second widget type, and keeps that
 * widget's saved location and forecast. updateWidget is the entry point and picks one of four
 * screens in order: no-permission when the payment manager is null or not initialized, no-premium
 * when the resolved state is not PRO, no-data when hasSufficientData fails, and otherwise the
 * weather screen. Each screen builds fresh RemoteViews, attaches broadcast PendingIntents aimed at
 * WidgetIntentReceiver that carry the widget id and the SECOND type ordinal, and hands the views
 * to AppWidgetManager. updateWidgetLocation writes the saved data and refreshWidget clears it,
 * both through WidgetPreferences; showWeather and hasSufficientData read it back.
 */
package com.syviria.tp.widget.second;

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
import com.syviria.tp.models.Location;
import com.syviria.tp.models.ForecastSet;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.widget.WidgetConstants;
import com.syviria.tp.widget.WidgetPreferences;

import java.util.ArrayList;

public class SecondWidgetUtils {
	
	private static final String TAG = "WidgetSecondTypeUtils";
	private static final boolean DEBUG = false;
	
	/**
	 * An ARGB int with alpha 0xFF, so fully opaque. It is passed to every renderText call in
	 * showWeather except the city name, which passes -1.
	 */
	private static final int TEXT_COLOR = 0xFF134A68;
	/**
	 * Główna metoda odświeżająca widżet
	 */
	public static void updateWidget(Context context, int appWidgetId) {
		//Najpierw sprawdzamy uprawnienia.
		//Jesli uprawnień nie ma to wyswietlamy informacje o ich braku.
		if(PogodaProcess.paymentManager == null || !PogodaProcess.paymentManager.initialized) {
			// The null and initialized checks come first so that the PRO branch below never calls
			// resolveState on a missing manager.
			showNoPermission(context, appWidgetId);
			return;
		}
		//Jesli jesteśmy pro
		if(PogodaProcess.paymentManager.resolveState().equals(PaymentManager.ProState.PRO)) {
			//Jesli dla widżetu są dane
			if(hasSufficientData(context, appWidgetId)) {
				showWeather(context, appWidgetId);
			} else {//Dane dla tego widgetu nie są załadowane
				//Wyswietlamy no data
				showNoData(context, appWidgetId);
			}
		} else {//Jesli nie jesteśmy PRO
			//Nie jesteśmy PRO wyswietlamy informacje o wymaganiu PRO
			showNoPremium(context, appWidgetId);
		}
	}
	
	/**
	 * Metoda pokazuje informacje o braku uprawnień
	 */
	private static void showNoPermission(Context context, int appWidgetId) {
		Log.d("No permission","No permission");
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews mainView = new RemoteViews(context.getPackageName(), R.layout.widget_second_no_permissions);
		
		Intent intentClick = new Intent();
		// The explicit component sends the broadcast straight to WidgetIntentReceiver in this
		// package instead of relying on intent-filter resolution.
		intentClick.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
		intentClick.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA");
		intentClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentClick.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.SECOND.ordinal());
		
		// The widget id is the request code. Android matches PendingIntents by action, component
		// and request code but not by extras, so without it FLAG_UPDATE_CURRENT would overwrite
		// one widget's extras with another widget's.
		PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, appWidgetId, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mainView.setOnClickPendingIntent(R.id.Widget_Second_NoData_TextView, pendingIntentClick);
		appWidgetManager.updateAppWidget(appWidgetId, mainView);
	}
	
	/**
	 * Metoda wyswietla pogodę z ostatnio wybranej lokacji
	 * na początek pobierając nazwe miasta i datę.
	 */
	private static void showWeather(Context context, int appWidgetId) {
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews mainView = new RemoteViews(context.getPackageName(), R.layout.widget_second_type_main);

		// Index -1 is the slot this widget's location is read from. The forecast below comes from
		// slot 0, which updateWidgetLocation writes and loadWidgetData clears.
		Location location = WidgetPreferences.loadLocation(context, appWidgetId, -1); //Odczytaj lokalizację widżetu
		CharSequence n = location.getName();
		Forecast preview = WidgetPreferences.loadForecast(context, appWidgetId, 0);
		
		// Everything that renders bitmaps or resolves resources sits inside this try. Any failure
		// returns before updateAppWidget, so the host keeps showing whatever views were pushed
		// last.
		try {
			if(n!=null && !"".equals(n)) 
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Header_City_Name_ImageView, WidgetPreferences.renderText(context, n.toString(), -1, 16.0f, true));
			
			
			if(preview != null) {
				// This compares against the empty string only, so a null temperature still draws
				// the date row.
				if(! "".equals(preview.getTemperature())) 
					mainView.setImageViewBitmap(R.id.Widget_Second_Type_Date_ImageView, WidgetPreferences.renderText(context, preview.getDayDetailed(), TEXT_COLOR, 16.0f, true));
				// The drawable is looked up by name, "com.syviria.tp:drawable/" plus
				// preview.getMoonPhase() plus "_big". Resources.getIdentifier returns 0 when no
				// drawable has that name.
				mainView.setImageViewResource(R.id.Widget_Second_Type_Now_Weather_Icon_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/"+ preview.getMoonPhase()+"_big", null, null));
				
				// setTemperatureStatus draws the large digit images, taking its value from the
				// first non-null of three forecast fields.
				setTemperatureStatus(context, mainView, preview);
				
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getPressure(), TEXT_COLOR, 16.0f, true));
				
				// Each row pairs a fixed Polish label, rendered with the last flag false, with a
				// forecast value rendered with the flag true. The value text is the getter's
				// string followed by a literal unit suffix such as "ºC" or " km/h".
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_1_Left_Text_ImageView, WidgetPreferences.renderText(context, "Temp. odczuwalna", TEXT_COLOR, 16.0f, false));
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_1_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getFeelsLike()+"ºC", TEXT_COLOR, 16.0f, true));
				
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_2_Left_Text_ImageView, WidgetPreferences.renderText(context, "Wiatr", TEXT_COLOR, 16.0f, false));
				// The arrow drawable is resolved by name as "wind_" plus preview.getHumidity(),
				// the same way as the weather icon above.
				mainView.setImageViewResource(R.id.Widget_Second_Type_Right_Row_2_Wind_Arrow_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/wind_"+ preview.getHumidity(), null, null));
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_2_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getCloudCover()+" km/h", TEXT_COLOR, 16.0f, true));
				
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_3_Left_Text_ImageView, WidgetPreferences.renderText(context, "Porywy", TEXT_COLOR, 16.0f, false));
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_3_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getDewPoint()+" km/h", TEXT_COLOR, 16.0f, true));
				
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_4_Left_Text_ImageView, WidgetPreferences.renderText(context, "Chmury", TEXT_COLOR, 16.0f, false));
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_4_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getSummary()+" nieba", TEXT_COLOR, 16.0f, true));
				
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_5_Left_Text_ImageView, WidgetPreferences.renderText(context, "Opady", TEXT_COLOR, 16.0f, false));
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_5_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getPrecipitation()+" mm / 12h", TEXT_COLOR, 16.0f, true));
				
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_6_Left_Text_ImageView, WidgetPreferences.renderText(context, "Wilgotność", TEXT_COLOR, 16.0f, false));
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_6_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getUvIndex()+"%", TEXT_COLOR, 16.0f, true));
				
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_7_Left_Text_ImageView, WidgetPreferences.renderText(context, "Ciśnienie", TEXT_COLOR, 16.0f, false));
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_7_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getVisibility()+" hPa", TEXT_COLOR, 16.0f, true));
				
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_8_Left_Text_ImageView, WidgetPreferences.renderText(context, "Termika", TEXT_COLOR, 16.0f, false));
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_8_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getWindDirection(), TEXT_COLOR, 16.0f, true));
				
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_9_Left_Text_ImageView, WidgetPreferences.renderText(context, "Biomet", TEXT_COLOR, 16.0f, false));
				mainView.setImageViewBitmap(R.id.Widget_Second_Type_Right_Row_9_Right_Text_ImageView, WidgetPreferences.renderText(context, preview.getWindSpeed(), TEXT_COLOR, 16.0f, true));
			
			}
			
			Intent intentClick = new Intent();
			intentClick.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
			intentClick.setAction("com.syviria.tp.widget.intent.action.GO_TO_WEATHER_FOR_NOW");
			intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intentClick.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.SECOND.ordinal());
			// This uses the same request code as the refresh intent below, but the actions differ,
			// so the two PendingIntents stay separate and neither replaces the other.
			PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, appWidgetId, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
			// A tap anywhere on the main content layout sends GO_TO_WEATHER_FOR_NOW for this
			// widget.
			mainView.setOnClickPendingIntent(R.id.Widget_Second_Type_Main_Content_LinearLayout, pendingIntentClick);
			
			// The refresh mask is made visible explicitly, which makes sure it can receive the
			// refresh click set below.
			mainView.setViewVisibility(R.id.Widget_Second_Type_Refresh_Button_Mask, View.VISIBLE);
			
			Intent intentClickRefresh = new Intent();
			intentClickRefresh.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
			intentClickRefresh.setAction("com.syviria.tp.widget.intent.action.REFRESH_BUTTON");
			intentClickRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intentClickRefresh.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.SECOND.ordinal());
			
			PendingIntent pendingIntentClickRefresh = PendingIntent.getBroadcast(context, appWidgetId, intentClickRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
			
			mainView.setOnClickPendingIntent(R.id.Widget_Second_Type_Refresh_Button_Mask, pendingIntentClickRefresh);
			
			// The loading overlay is always hidden once weather views are built.
			setLoadingVisibility(context, mainView, false);
			// The stored widget state decides which of the two progress-bar views shows, through
			// setProgressVisibility.
			setProgressVisibility(context, mainView, WidgetPreferences.getWidgetState(context,appWidgetId));
		
			setHeaderVisibility(mainView, View.VISIBLE);
		}catch(Throwable e) {
			Log.e(TAG, "showWeather", e);
			return;
		}		
		appWidgetManager.updateAppWidget(appWidgetId, mainView);
	}
	
	private static void showNoData(Context context, int appWidgetId) {
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// The no-data and no-premium screens inflate the first-type layouts and bind their click
		// to the shared Widget_NoData_LinearLayout id.
		RemoteViews mainView = new RemoteViews(context.getPackageName(), R.layout.widget_first_type_no_data);
			
		Intent intentClick = new Intent();
		intentClick.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
		// This is the same action and request code as showNoPermission, so both screens resolve to
		// one PendingIntent per widget.
		intentClick.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA");
		intentClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentClick.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.SECOND.ordinal());
		
		PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, appWidgetId, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mainView.setOnClickPendingIntent(R.id.Widget_NoData_LinearLayout, pendingIntentClick);

		appWidgetManager.updateAppWidget(appWidgetId, mainView);
	}
	
	private static void showNoPremium(Context context, int appWidgetId) {
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews mainView = new RemoteViews(context.getPackageName(), R.layout.widget_first_type_no_premium);
			
		Intent intentClick = new Intent();
		intentClick.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
		// The distinct WIDGET_NO_PREMIUM action lets the receiver tell this tap apart from the
		// no-data tap, even though both land on the same view id.
		intentClick.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_PREMIUM");
		intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentClick.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.SECOND.ordinal());
		
		PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, appWidgetId, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mainView.setOnClickPendingIntent(R.id.Widget_NoData_LinearLayout, pendingIntentClick);

		appWidgetManager.updateAppWidget(appWidgetId, mainView);
	}
	
	/**
	 * Draws the whole-number part of a temperature as up to three images: a minus sign, then the
	 * digit views C1 and C2. A single digit goes into C2 and C1 is hidden, so it sits where the
	 * units digit of a two-digit value sits.
	 */
	private static void setTemperatureStatus(Context context, RemoteViews mainView, Forecast preview) {
		String temperature = null;
		
		// The fallback order is temperature, then feels-like, then sunrise. The first non-null
		// string wins even if it is empty.
		if(preview.getTemperature() != null)
			temperature = preview.getTemperature();
		else if(preview.getFeelsLike() != null)
			temperature = preview.getFeelsLike();
		else if(preview.getSunrise() != null)
			temperature = preview.getSunrise();
		
		// C1 is set visible by default here, and every branch below then decides its final
		// visibility.
		mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempC1_ImageView, View.VISIBLE);
		if(temperature !=null) { 
			//Wszystko do pierwszej kropki
			int iterator = 0;
			int dotPosition = -1;
			
			dotPosition = temperature.indexOf('.');
			// Everything from the first dot on is cut away. For example, "-12.5" has its dot at
			// index 3 and becomes "-12", while "7" has no dot and stays whole.
			temperature = temperature.substring(0, (int)(dotPosition!=-1 ? dotPosition : temperature.length()));
			// An empty string or a bare "-" has no digit to draw, as with input ".5" or "-.5", so
			// all three images are hidden and the method returns before charAt could run out of
			// range.
			if(temperature.length() == 0 || "-".equals(temperature)) {
				mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempMinus_ImageView, View.GONE);
				mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempC1_ImageView, View.GONE);
				mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempC2_ImageView, View.GONE);
				return;
			}
			
			// A leading minus shows the minus image and moves the read position past it to the
			// first digit.
			if(temperature.charAt(iterator) == '-') {
				mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempMinus_ImageView, View.VISIBLE);
				iterator++;
			} else mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempMinus_ImageView, View.GONE);
			
			final char c1 = temperature.charAt(iterator);
			// A single digit, "7" or "-7", leaves C1 hidden and shows "c7" in C2. For "-12" the
			// read position is 1 and the length is 3, so the else branch draws "c1" then "c2".
			if((iterator == 1 && temperature.length() == 2) || (iterator == 0 && temperature.length() == 1)) {
				mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempC1_ImageView, View.GONE);
				mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempC2_ImageView, View.VISIBLE);
				mainView.setImageViewResource(R.id.Widget_Second_Type_Right_TempStatus_TempC2_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/c" + c1, null, null));
			} else {
				mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempC1_ImageView, View.VISIBLE);
				mainView.setImageViewResource(R.id.Widget_Second_Type_Right_TempStatus_TempC1_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/c" + c1, null, null));
				
				// Only the two characters after the sign are read. With "123" this draws "c1" and
				// "c2", and the "3" is not shown.
				final char c2 = temperature.charAt(iterator + 1);
				mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempC2_ImageView, View.VISIBLE);
				mainView.setImageViewResource(R.id.Widget_Second_Type_Right_TempStatus_TempC2_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/c" + c2, null, null));
			}
		} else {
			// When all three sources are null, nothing of the temperature is shown.
			mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempMinus_ImageView, View.GONE);
			mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempC1_ImageView, View.GONE);
			mainView.setViewVisibility(R.id.Widget_Second_Type_Right_TempStatus_TempC2_ImageView, View.GONE);

		}
	}
	
	private static void setProgressVisibility(Context context, RemoteViews mainView, boolean b) {
		// On API level 8 and below neither progress view is touched, so both keep whatever the
		// layout declares.
		if(Build.VERSION.SDK_INT > 8) {
			// true shows the Start view and hides Stop; false does the reverse. Exactly one of the
			// two is visible after the call.
			if(b) {
				mainView.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Start, View.VISIBLE);
				mainView.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Stop, View.GONE);
			} else {
				mainView.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Start, View.GONE);
				mainView.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Stop, View.VISIBLE);
			}
		}
	}
	
	private static void setLoadingVisibility(Context context, RemoteViews mainView, boolean isLoadingVisible) { //Odpowiada za widocznosc loadingu.
		if(isLoadingVisible) {
			mainView.setViewVisibility(R.id.Widget_Second_Type_Main_Progress_Bar_RelativeLayout, View.VISIBLE);
		} else {
			mainView.setViewVisibility(R.id.Widget_Second_Type_Main_Progress_Bar_RelativeLayout, View.GONE);
		}
	}
	
	/**
	 * Ustawia widoczność nagłówka i głównej zawartości widżetu
	 */
	public static void setHeaderVisibility(RemoteViews views, int visibility) {
		// The title and the main content always share one visibility value, so hiding one hides
		// both.
		views.setViewVisibility(R.id.Widget_Second_Type_Title_LinearLayout, visibility);
		views.setViewVisibility(R.id.Widget_Second_Type_Main_Content_LinearLayout, visibility);
	}
	
	/**
	 * Metoda odświeżająca widget 
	 */
	public static void refreshWidget(Context context, int appWidgetId){
		//Czyścimy lokację z preferencji
		WidgetPreferences.clearLocation(context, appWidgetId, -1);
		//Czyścimy prognozę widżetu
		loadWidgetData(context, appWidgetId);
	}
	/**
	 * Metoda czyszcząca zapisaną prognozę widżetu
	 */
	private static void loadWidgetData(Context context, int appWidgetId) {
		// Clears forecast slot 0, the same slot showWeather reads and updateWidgetLocation writes.
		WidgetPreferences.clearForecast(context, appWidgetId, 0);
	}
	
	
	/**
	 * Calls refreshWidget once per id, in array order. An empty array does nothing, and a null
	 * array throws NullPointerException from the enhanced for loop.
	 */
	public static void refreshWidgets(Context context, int[] widgetIDs) { 
		for(int widgetID : widgetIDs)
			refreshWidget(context, widgetID);
	}
	
	/**
	 * Metoda sprawdzająca czy dla tego widżetu są dane
	 * Zwraca TRUE w wypadku ich znalezienia.
	 * 
	 * @param context Konteks aplikacji
	 * @param appWidgetId ID widżetu
	 * @return True jesli dla widżetu są dane, w innym wypadku false.
	 */
	public static boolean hasSufficientData(Context context, int appWidgetId) {
		// Without the saved-location key in this widget's preferences file, no lookup is attempted
		// and the result is false.
		if(hasSavedLocation(context,appWidgetId)) { 
			// With no stored locations at all, no saved location can match, so this returns early.
			if(PogodaProcess.dataManager.getLocationCount() <= 0)
				return false;
			
			// Reads the same -1 slot that showWeather reads, so a true result here means
			// showWeather has a location to load.
			Location location = WidgetPreferences.loadLocation(context,appWidgetId,-1);
			if(location != null) {
				// A match is any stored location whose name equals the saved name ignoring case. A
				// pinned saved location also matches on an equal id, so a renamed pinned location
				// still counts.
				ArrayList<Location> locations = PogodaProcess.dataManager.getSortedLocations();
				try {
					for(Location storedLocation : locations) {
						// Names are compared by String.equalsIgnoreCase, so "Warszawa" and
						// "WARSZAWA" match.
						if(storedLocation.getName().equalsIgnoreCase(location.getName()))
							return true;
						else if(location.getPinned() && storedLocation.getId().intValue() == location.getId().intValue())
							return true;
					}
				} catch(Exception e) {
					// An exception in the loop, for example a null name or id, is logged at debug
					// level and the method falls through to false.
					Log.d(TAG,  "hasSufficientData sprawdzanie lokacji", e);
				}
			}
		}
		// Reached when there is no saved key, no saved location object, or no stored location that
		// matched.
		return false;
	}
	
	/**
	 * Counts the data manager's stored locations only; no particular widget is involved.
	 */
	public static boolean hasLocations() {
		return PogodaProcess.dataManager.getLocationCount() > 0;
	}
	
	/**
	 * Metoda sprawdzająca czy w preferencjach jest zapisane miasto dla tego widżetu
	 * Zwraca TRUE jesli tak.
	 * 
	 * 
	 * @param context Kontekst aplikacji
	 * @param appWidgetId ID widżetu
	 * @return True jesli widżet ma miasto w swoich preferencjach
	 */
	public static boolean hasSavedLocation(Context context, int appWidgetId) {
		// Each widget id has its own preferences file, named "widgetdemo_prefs_file" with the id
		// appended. For id 42 that is "widgetdemo_prefs_file42".
		SharedPreferences savedLocationPrefs = context.getSharedPreferences("widgetdemo_prefs_file" + appWidgetId, Context.MODE_PRIVATE);
		// Only the key's presence is checked, so a stored value of any kind counts as a saved
		// location.
		return savedLocationPrefs.contains("PREFS_LOCATION_ID_KEY");
	}

	public static void updateWidgetLocation(Context context, int appWidgetId, int locationId) {
		// An unknown location id gives no forecast set, and the widget's saved location and
		// forecast are left unchanged.
		ForecastSet foreset = PogodaProcess.dataManager.getCalendar(locationId);
		// Both saves below run only when the data manager returns a forecast set.
		if(foreset != null) {
			Location l = foreset.getLocation();
			// The location goes into slot 0, and its first forecast slot is stored as the widget's
			// single preview forecast.
			WidgetPreferences.saveLocation(l,context,appWidgetId, 0);
			WidgetPreferences.saveForecast(foreset.getFirstSlot(), context, appWidgetId, 0);
		}
	}
}

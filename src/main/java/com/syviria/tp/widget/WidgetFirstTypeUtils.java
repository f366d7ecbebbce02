/*
 * Draws the first widget type and keeps a per-widget cache of one location and six forecasts.
 * updateWidget picks one of four RemoteViews layouts: a placeholder while the payment manager is
 * missing or not initialized, a premium prompt unless the resolved state is PRO, a no-data layout
 * when hasSufficientData fails, or the main layout filled from the cache. cacheForecast writes
 * slot 0 from the first slot of a ForecastSet and slots 1 to 5 from sorted ForecastDay entries,
 * while refreshWidget and updateWidgets clear the location slot and those same six slots. Every
 * layout routes its clicks as broadcasts to WidgetIntentReceiver, tagged with the widget id and
 * the FIRST type ordinal.
 */
package com.syviria.tp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.widget.WidgetConstants.WidgetType;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds no state of its own; widget data is read from and written to WidgetPreferences, and
 * location and purchase data come from the static managers on PogodaProcess.
 */
public class WidgetFirstTypeUtils {
    
    /**
     * Log tag used by hasSufficientData when the location comparison throws.
     */
    private static final String TAG = "WidgetFirstTypeUtils";
    private static final boolean DEBUG = false;
    /**
     * Opaque ARGB colour for the dark text; day names, the city name and the second temperature in
     * each cell use Color.WHITE instead.
     */
    private static final int DARK_TEXT_COLOR = 0xff134a68;
    
    /**
     * Redraws one widget; each branch builds a whole layout and pushes it, so exactly one of the
     * four show methods runs per call. The checks run in order: purchase state first, then data,
     * so a user who is not PRO never reaches the cache. Example: an initialized manager resolving
     * to any state other than PRO shows the premium prompt even when cached data exists.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        
        // first case - purchase state is not known yet
        if (PogodaProcess.paymentManager==null || !PogodaProcess.paymentManager.initialized)
        {
            // Covers both a null manager and one whose initialized flag is still false.
            showNoPermission(context, appWidgetId);
        }
        else if (!PogodaProcess.paymentManager.resolveState().equals(PaymentManager.ProState.PRO))
        {
            // Reached when the manager is ready but resolveState() is not the PRO enum value.
            showNoPremium(context, appWidgetId);
        }
        else
        {
            // Data is only checked once PRO is confirmed; false covers a missing location key in
            // prefs, no locations in the app, or a stored location that matches none of them.
            if (hasSufficientData(context, appWidgetId)) {
                
                showMainWidget(context, appWidgetId);
            } else {
                
                showNoData(context, appWidgetId);
            }
        }
    }
    
    /**
     * Shows the placeholder layout; tapping its text view sends a broadcast with the same action,
     * flags and extras as the one from showNoData, so the receiver handles both the same way.
     */
    private static void showNoPermission(Context context, int appWidgetId) {
        
        Log.d("No permission", "No permission");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_first_no_permissions);
        
        // react on text CLICK
        Intent actionNoDataIntent = new Intent();
        // Explicit component, so the broadcast is delivered to WidgetIntentReceiver in this
        // package.
        actionNoDataIntent.setComponent(new ComponentName("com.syviria.tp",
                "com.syviria.tp.widget.WidgetIntentReceiver"));
        actionNoDataIntent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA");
        actionNoDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        actionNoDataIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        actionNoDataIntent.putExtra(WidgetConstants.WIDGET_TYPE_EXTRA_KEY, WidgetType.FIRST.ordinal());
        // The request code is the widget id, so each widget gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching one rather than keeping
        // old ones.
        PendingIntent actionNoDataActionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                actionNoDataIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.Widget_First_NoData_TextView, actionNoDataActionPendingIntent);
        // update widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    /**
     * Fills the main layout from the cache written by cacheForecast: location slot -1, the
     * forecast for now in slot 0 and five day forecasts in slots 1 to 5. It expects
     * hasSufficientData to have passed, since a stored location is needed: getName() is called on
     * it before the try block.
     */
    private static void showMainWidget(Context context, int appWidgetId) {
        
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_first_type_main);
        // Index -1 is the location slot, the same one refreshWidget clears.
        Location location = WidgetPreferences.loadLocation(context, appWidgetId, -1);
        CharSequence cityNameCharsequence = location.getName();
        // Slot 0 holds the forecast saved from ForecastSet.getFirstSlot() in cacheForecast.
        Forecast forecastNow = WidgetPreferences.loadForecast(context, appWidgetId, 0);
        // Any Throwable below ends the filling early, but the views set up to that point are still
        // pushed by the updateAppWidget call after the catch.
        try {
            
            // CITY NAME
            if (cityNameCharsequence!=null) {
                
                // The city name is drawn into an image view as a bitmap rather than set as text;
                // when this check fails the header image is left as the layout has it.
                if (!"".equals(cityNameCharsequence)) {
                    
                    String header_city_name = cityNameCharsequence.toString();
                    Bitmap header_city_name_bitmap = WidgetPreferences.renderText(context, header_city_name, Color.WHITE, (float)16, true);
                    views.setImageViewBitmap(R.id.Widget_First_Type_Header_City_Name_ImageView, header_city_name_bitmap);
                }
            }
            
            // FORECAST NOW (for today)
            if (forecastNow!=null) {
                
                // detailed day name
                if (!"".equals(forecastNow.getSunrise())) {
                    // The date line is drawn only when getSunrise() is not an empty string; a null
                    // value still passes this check.
                    String day = forecastNow.getDayDetailed();
                    Bitmap day_bitmap = WidgetPreferences.renderText(context, day, DARK_TEXT_COLOR, (float)16, true);
                    views.setImageViewBitmap(R.id.Widget_First_Type_Top_Date_ImageView, day_bitmap);
                }
                
                // weather icon
                String weather_description = forecastNow.getMoonPhase();
                // The icon is looked up by name: a getMoonPhase() value v resolves to drawable
                // v_big in this package, and getIdentifier returns 0 when no such drawable exists.
                views.setImageViewResource(R.id.Widget_First_Type_Top_Now_Weather_Icon_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/" + weather_description + "_big", null, null));

                // temperature -> digits
                setTemperatureIcons(context, views, forecastNow);
                
                // pressure
                String pressure = forecastNow.getPressure();
                // The pressure string is rendered as it is, with no unit appended, unlike the day
                // cells below which add ºC.
                Bitmap pressure_bitmap = WidgetPreferences.renderText(context, pressure, DARK_TEXT_COLOR, (float)16, true);
                views.setImageViewBitmap(R.id.Widget_First_Type_Top_Right_Text_ImageView, pressure_bitmap);
            }
            
            // bottom part
            // get 5 days forecast
            Forecast day1 = WidgetPreferences.loadForecast(context, appWidgetId, 1);
            Forecast day2 = WidgetPreferences.loadForecast(context, appWidgetId, 2);
            Forecast day3 = WidgetPreferences.loadForecast(context, appWidgetId, 3);
            Forecast day4 = WidgetPreferences.loadForecast(context, appWidgetId, 4);
            Forecast day5 = WidgetPreferences.loadForecast(context, appWidgetId, 5);
            
            // FIRST BOTTOM CELL
            // first number day name
            String day1name = day1.getDayShort();
            // First cell; all five cells share one pattern: short day name in white, getSunrise()
            // plus ºC in dark text, getSunset() plus ºC in white, and an icon named from
            // getMoonPhase() with the _small suffix.
            Bitmap day1name_bitmap = WidgetPreferences.renderText(context, day1name, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_1_Day_Name_ImageView, day1name_bitmap);
            
            // day temp
            String day1temp1_charsequence = day1.getSunrise() + "\u00baC";
            // String concatenation turns a value of 12 into 12ºC; a null value becomes the text
            // nullºC rather than throwing.
            Bitmap day1temp1_charsequence_bitmap = WidgetPreferences.renderText(context, day1temp1_charsequence, DARK_TEXT_COLOR, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_1_Temp_Day_ImageView, day1temp1_charsequence_bitmap);
            
            // night temp
            String day1temp2_charsequence = day1.getSunset() + "\u00baC";
            Bitmap day1temp2_charsequence_bitmap = WidgetPreferences.renderText(context, day1temp2_charsequence, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_1_Temp_Night_ImageView, day1temp2_charsequence_bitmap);
            
            // day weather icon
            String day1_weather_description = day1.getMoonPhase();
            // Same name lookup as the top icon, with the _small suffix.
            views.setImageViewResource(R.id.Widget_First_Type_Bottom_Item_1_ImageView_Middle, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/" + day1_weather_description + "_small", null, null));
            
            // SECOND BOTTOM CELL
            // second number day name
            String day2name = day2.getDayShort();
            // Second cell, same pattern, reading the forecast from slot 2.
            Bitmap day2name_bitmap = WidgetPreferences.renderText(context, day2name, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_2_Day_Name_ImageView, day2name_bitmap);
            
            // day temp
            String day2temp1_charsequence = day2.getSunrise() + "\u00baC";
            Bitmap day2temp1_charsequence_bitmap = WidgetPreferences.renderText(context, day2temp1_charsequence, DARK_TEXT_COLOR, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_2_Temp_Day_ImageView, day2temp1_charsequence_bitmap);
            
            // night temp
            String day2temp2_charsequence = day2.getSunset() + "\u00baC";
            Bitmap day2temp2_charsequence_bitmap = WidgetPreferences.renderText(context, day2temp2_charsequence, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_2_Temp_Night_ImageView, day2temp2_charsequence_bitmap);
            
            // day weather icon
            String day2_weather_description = day2.getMoonPhase();
            views.setImageViewResource(R.id.Widget_First_Type_Bottom_Item_2_ImageView_Middle, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/" + day2_weather_description + "_small", null, null));
            
            
            // THIRD BOTTOM CELL
            // third number day name
            String day3name = day3.getDayShort();
            // Third cell, reading slot 3.
            Bitmap day3name_bitmap = WidgetPreferences.renderText(context, day3name, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_3_Day_Name_ImageView, day3name_bitmap);
            
            // day temp
            String day3temp1_charsequence = day3.getSunrise() + "\u00baC";
            Bitmap day3temp1_charsequence_bitmap = WidgetPreferences.renderText(context, day3temp1_charsequence, DARK_TEXT_COLOR, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_3_Temp_Day_ImageView, day3temp1_charsequence_bitmap);
            
            // night temp
            String day3temp2_charsequence = day3.getSunset() + "\u00baC";
            Bitmap day3temp2_charsequence_bitmap = WidgetPreferences.renderText(context, day3temp2_charsequence, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_3_Temp_Night_ImageView, day3temp2_charsequence_bitmap);
            
            // day weather icon
            String day3_weather_description = day3.getMoonPhase();
            views.setImageViewResource(R.id.Widget_First_Type_Bottom_Item_3_ImageView_Middle, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/" + day3_weather_description + "_small", null, null));
            
            
            // FOURTH BOTTOM CELL
            // fourth number day name
            String day4name = day4.getDayShort();
            // Fourth cell, reading slot 4.
            Bitmap day4name_bitmap = WidgetPreferences.renderText(context, day4name, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_4_Day_Name_ImageView, day4name_bitmap);
            
            // day temp
            String day4temp1_charsequence = day4.getSunrise() + "\u00baC";
            Bitmap day4temp1_charsequence_bitmap = WidgetPreferences.renderText(context, day4temp1_charsequence, DARK_TEXT_COLOR, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_4_Temp_Day_ImageView, day4temp1_charsequence_bitmap);
            
            // night temp
            String day4temp2_charsequence = day4.getSunset() + "\u00baC";
            Bitmap day4temp2_charsequence_bitmap = WidgetPreferences.renderText(context, day4temp2_charsequence, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_4_Temp_Night_ImageView, day4temp2_charsequence_bitmap);
            
            // day weather icon
            String day4_weather_description = day4.getMoonPhase();
            views.setImageViewResource(R.id.Widget_First_Type_Bottom_Item_4_ImageView_Middle, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/" + day4_weather_description + "_small", null, null));
            
            
            // FIFTH BOTTOM CELL
            // fifth number day name
            String day5name = day5.getDayShort();
            // Fifth cell, reading slot 5; it is the last step that can fail on missing data before
            // the sections are shown.
            Bitmap day5name_bitmap = WidgetPreferences.renderText(context, day5name, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_5_Day_Name_ImageView, day5name_bitmap);
            
            // day temp
            String day5temp1_charsequence = day5.getSunrise() + "\u00baC";
            Bitmap day5temp1_charsequence_bitmap = WidgetPreferences.renderText(context, day5temp1_charsequence, DARK_TEXT_COLOR, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_5_Temp_Day_ImageView, day5temp1_charsequence_bitmap);
            
            // night temp
            String day5temp2_charsequence = day5.getSunset() + "\u00baC";
            Bitmap day5temp2_charsequence_bitmap = WidgetPreferences.renderText(context, day5temp2_charsequence, Color.WHITE, (float)14, true);
            views.setImageViewBitmap(R.id.Widget_First_Type_Bottom_Item_5_Temp_Night_ImageView, day5temp2_charsequence_bitmap);
            // day weather icon
            String day5_weather_description = day5.getMoonPhase();
            views.setImageViewResource(R.id.Widget_First_Type_Bottom_Item_5_ImageView_Middle, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/" + day5_weather_description + "_small", null, null));
            
            
            
            // set view visible
            views.setViewVisibility(R.id.Widget_First_Type_Title_LinearLayout, View.VISIBLE);
            // Together with the title line above, these sections are made visible only after every
            // cell was filled, so a failure earlier leaves them as the layout declares them.
            views.setViewVisibility(R.id.Widget_First_Type_Top_LinearLayout, View.VISIBLE);
            views.setViewVisibility(R.id.Widget_First_Type_Bottom_LinearLayout, View.VISIBLE);
            
            
            // CLICK on TOP part
            // to go to current weather
            Intent actionIntentTop = new Intent();
            // Top section click: action GO_TO_WEATHER_FOR_NOW, carrying only the widget id and
            // type.
            actionIntentTop.setComponent(new ComponentName("com.syviria.tp",
                    "com.syviria.tp.widget.WidgetIntentReceiver"));
            actionIntentTop.setAction("com.syviria.tp.widget.intent.action.GO_TO_WEATHER_FOR_NOW");
            actionIntentTop.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            actionIntentTop.putExtra(WidgetConstants.WIDGET_TYPE_EXTRA_KEY, WidgetType.FIRST.ordinal());
            // All three main-layout PendingIntents share request code appWidgetId; they stay
            // separate because their actions differ, and Intent matching ignores extras.
            PendingIntent actionPendingIntentTop = PendingIntent.getBroadcast(context, appWidgetId, actionIntentTop,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.Widget_First_Type_Top_LinearLayout, actionPendingIntentTop);
            
            
            
            // CLICK on BOTTOM part
            // to go to hourly weather
            Intent actionIntentBottom = new Intent();
            actionIntentBottom.setComponent(new ComponentName("com.syviria.tp",
                    "com.syviria.tp.widget.WidgetIntentReceiver"));
            // The bottom click also carries forecast number 1 under
            // INTENT_FROM_WIDGET_FORECAST_NUMBER_KEY, in addition to the id and type.
            actionIntentBottom.setAction("com.syviria.tp.widget.intent.action.GO_TO_WEATHER_FOR_HOURS");
            actionIntentBottom.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            actionIntentBottom.putExtra("INTENT_FROM_WIDGET_FORECAST_NUMBER_KEY", 1);
            actionIntentBottom.putExtra(WidgetConstants.WIDGET_TYPE_EXTRA_KEY, WidgetType.FIRST.ordinal());
            PendingIntent actionPendingIntentBottom = PendingIntent.getBroadcast(context, appWidgetId, actionIntentBottom,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.Widget_First_Type_Bottom_LinearLayout, actionPendingIntentBottom);
            
            // END CLICKS
            
            
            // refresh button
            views.setViewVisibility(R.id.Widget_First_Type_Refresh_Button_Mask, View.VISIBLE);
            
            // CLICK on MASK REFRESH BUTTON
            // to refresh now shown Location
            Intent actionRefreshIntent = new Intent();
            // The refresh mask is made visible just above before its click is bound; it sends
            // REFRESH_BUTTON for this widget id.
            actionRefreshIntent.setComponent(new ComponentName("com.syviria.tp",
                    "com.syviria.tp.widget.WidgetIntentReceiver"));
            actionRefreshIntent.setAction("com.syviria.tp.widget.intent.action.REFRESH_BUTTON");
            actionRefreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            actionRefreshIntent.putExtra(WidgetConstants.WIDGET_TYPE_EXTRA_KEY, WidgetType.FIRST.ordinal());
            PendingIntent actionRefreshActionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    actionRefreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.Widget_First_Type_Refresh_Button_Mask, actionRefreshActionPendingIntent);
            
            
            // make progress hidden
            setMainProgress(context, views, false);
            
            // show refresh progress state
            setProgressState(context, views, WidgetPreferences.getWidgetState(context, appWidgetId));
        }
        catch (Throwable e) {
            // widget is updated with the views set so far
        }
        // update widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    
    /**
     * Shows the no-data layout with its whole container clickable; the broadcast carries the same
     * action, flags and extras as the placeholder in showNoPermission.
     */
    private static void showNoData(Context context, int appWidgetId) {
        
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // pick the no data layout
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_first_type_no_data);
        
        // react on layout CLICK
        Intent actionNoDataIntent = new Intent();
        actionNoDataIntent.setComponent(new ComponentName("com.syviria.tp",
                "com.syviria.tp.widget.WidgetIntentReceiver"));
        actionNoDataIntent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA");
        actionNoDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        actionNoDataIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        actionNoDataIntent.putExtra(WidgetConstants.WIDGET_TYPE_EXTRA_KEY, WidgetType.FIRST.ordinal());
        PendingIntent actionNoDataActionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, actionNoDataIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.Widget_NoData_LinearLayout, actionNoDataActionPendingIntent);
        // update widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    /**
     * Shows the premium prompt, binding the same container id as the no-data layout but with its
     * own action, WIDGET_NO_PREMIUM, and without the intent flags the other two prompts set.
     */
    private static void showNoPremium(Context context, int appWidgetId) {
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // pick the no premium layout
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_first_type_no_premium);
        
        // react on layout CLICK
        Intent actionNoDataIntent = new Intent();
        actionNoDataIntent.setComponent(new ComponentName("com.syviria.tp",
                "com.syviria.tp.widget.WidgetIntentReceiver"));
        actionNoDataIntent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_PREMIUM");
        actionNoDataIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        actionNoDataIntent.putExtra(WidgetConstants.WIDGET_TYPE_EXTRA_KEY, WidgetType.FIRST.ordinal());
        PendingIntent actionNoDataActionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, actionNoDataIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.Widget_NoData_LinearLayout, actionNoDataActionPendingIntent);
        // update widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    
    /**
     * Draws the temperature as up to two digit images plus an optional minus sign. The value is
     * the first non-null of getSunrise(), getFeelsLike() and getTemperature(), cut at the first
     * dot. Each digit d maps to drawable cd. Example: "-5.7" becomes "-5", so the minus is shown,
     * C1 is hidden and C2 shows c5; "23" shows c2 in C1 and c3 in C2.
     */
    private static void setTemperatureIcons(Context context, RemoteViews views, Forecast forecast) {
        
        String temperatureValue;
        if (forecast.getSunrise()!=null) {
            
            temperatureValue = forecast.getSunrise();
        } else if (forecast.getFeelsLike()!=null) {
            
            temperatureValue = forecast.getFeelsLike();
        } else {
            
            temperatureValue = forecast.getTemperature();
        }
        // always show C1
        views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempC1_ImageView, View.VISIBLE);
        // When all three getters return null, the minus and both digit slots are hidden.
        if (temperatureValue!=null) {
            
            int dotIndex = temperatureValue.indexOf('.');
            if (dotIndex!=-1) {
                
                temperatureValue = temperatureValue.substring(0, dotIndex);
            }
            int firstValueShift = 0;
            // Expects at least one character here; the first one is read as the sign, and a minus
            // shifts the digit reads by one.
            if (temperatureValue.charAt(0)=='-') {
                
                // there is a minus
                firstValueShift = 1;
                views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempMinus_ImageView, View.VISIBLE);
            } else {
                
                // positive temperature
                views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempMinus_ImageView, View.GONE);
            }
            // get first number for sure
            char tempNumber1 = temperatureValue.charAt(0 + firstValueShift);
            // try to get the second number
            if ( (firstValueShift==1 && temperatureValue.length()==2) || (firstValueShift==0 && temperatureValue.length()==1) ) {
                
                // no second number
                views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempC1_ImageView, View.GONE);
                // A single digit goes into C2 with C1 hidden; C1 is used only when there is a tens
                // digit.
                views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempC2_ImageView, View.VISIBLE);
                views.setImageViewResource(R.id.Widget_First_Type_Top_Right_TempStatus_TempC2_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/c" + tempNumber1, null, null));
            } else {
                
                // there is a second number
                views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempC1_ImageView, View.VISIBLE);
                views.setImageViewResource(R.id.Widget_First_Type_Top_Right_TempStatus_TempC1_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/c" + tempNumber1, null, null));
                
                // Only the first two digits are drawn: "123" shows c1 and c2, and "-12" shows the
                // minus, c1 and c2.
                char tempNumber2 = temperatureValue.charAt(1 + firstValueShift);
                views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempC2_ImageView, View.VISIBLE);
                views.setImageViewResource(R.id.Widget_First_Type_Top_Right_TempStatus_TempC2_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/c" + tempNumber2, null, null));
            }
        } else {
            
            // values are missing
            views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempMinus_ImageView, View.GONE);
            views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempC1_ImageView, View.GONE);
            views.setViewVisibility(R.id.Widget_First_Type_Top_Right_TempStatus_TempC2_ImageView, View.GONE);
        }
    }
    
    /**
     * Switches between the start and stop progress views; on SDK 8 and below nothing is changed,
     * leaving both as the layout defines them. showMainWidget passes the flag from
     * WidgetPreferences.getWidgetState.
     */
    private static void setProgressState(Context context, RemoteViews views, boolean inProgress) {
        
        if (Build.VERSION.SDK_INT > 8) {
            
            if (inProgress) {
                
                views.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Start, View.VISIBLE);
                views.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Stop, View.GONE);
            } else {
                
                views.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Start, View.GONE);
                views.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Stop, View.VISIBLE);
            }
        }
    }
    
    /**
     * Shows or hides the full-layout progress overlay; showMainWidget always passes false once its
     * content is filled.
     */
    private static void setMainProgress(Context context, RemoteViews views, boolean inProgress) {
        
        if (inProgress) {
            
            views.setViewVisibility(R.id.Widget_First_Type_Main_Progress_Bar_RelativeLayout, View.VISIBLE);
        } else {
            
            views.setViewVisibility(R.id.Widget_First_Type_Main_Progress_Bar_RelativeLayout, View.GONE);
        }
    }
    
    
    // clear cached data of the widget
    public static void refreshWidget(Context context, int appWidgetId) {
        
        // clear cached Location
        WidgetPreferences.clearLocation(context, appWidgetId, -1);
        // clear up the forecast items
        fillForecastItems(context, appWidgetId);
    }
    
    /**
     * Clears forecast slots 0 through 5 inclusive, six in all, the same slots cacheForecast
     * writes; nothing is filled here.
     */
    private static void fillForecastItems(Context context, int appWidgetId) {
        
        for (int i=0; i<=5; i++) {
            
            WidgetPreferences.clearForecast(context, appWidgetId, i);
        }
    }

    /**
     * Clears each widget's cached location and forecasts in turn; no layout is pushed here, so the
     * visible widget changes only when updateWidget runs. An empty array does nothing.
     */
    public static void updateWidgets(Context context, int[] appWidgetIds) {
        
        // clear cached data of each of the widgets
        for (int i = 0; i < appWidgetIds.length; ++i) {

            refreshWidget(context, appWidgetIds[i]);
        }
    }
    
    
    // check if there is sufficient data for current Location
    public static boolean hasSufficientData(Context context, int appWidgetId)
    {
        // check if app knows that there are Location prefs
        if (hasLocationPrefs(context, appWidgetId)) {
            
            Log.d("Locations count", String.valueOf(PogodaProcess.dataManager.getLocationCount()));
            // Even with the widget's prefs present, no locations in the data manager means there
            // is nothing to match the stored location against.
            if (PogodaProcess.dataManager.getLocationCount().intValue()<=0) {
                
                return false;
            }
        } else {
            
            // There is no location id key in this widget's prefs file.
            return false;
        }
        // if the Location stored for the widget still exists
        // then all data in widget are valid
        Location location = WidgetPreferences.loadLocation(context, appWidgetId, -1);
        // A stored location counts as valid if some app location has the same name ignoring case,
        // or, when the stored one is pinned, the same id. Example: stored "Paris" matches an app
        // location named "PARIS"; a pinned stored location with id 7 also matches an app location
        // with id 7 under another name.
        if (location!=null) {
            
            // are the same cities?
            ArrayList<Location> locations = PogodaProcess.dataManager.getSortedLocations();
            // An exception while comparing, such as a null name on a listed location, is logged
            // and the method falls through to return false.
            try {
                
                for (Location loc : locations) {

                    if (loc.getName().equalsIgnoreCase(location.getName())) {

                        // there is valid Location in prefs
                        return true;
                    } else {
                        
                        // check if the stored Location is pinned
                        // and if they have the same IDs
                        if (location.getPinned()) {
                            
                            // Ids are compared as int values, so two distinct boxed objects
                            // holding the same number still match.
                            if (loc.getId().intValue() == location.getId().intValue()) {

                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {

                Log.d(TAG, "hasSufficientData sprawdzanie lokacji", e);
            }
        } else {
            
            return false;
        }
        // Reached when the loop finds no match or throws.
        return false;
    }

    /**
     * True when the data manager holds at least one location; unlike hasSufficientData it ignores
     * the widget's prefs.
     */
    public static boolean hasLocations() {

        return PogodaProcess.dataManager.getLocationCount()>0;
    }

    /**
     * Each widget has its own prefs file named by appending the widget id, so widget 42 reads
     * widgetdemo_prefs_file42; only the presence of the location id key is checked, not its value.
     */
    public static boolean hasLocationPrefs(Context context, int appWidgetId) {
        
        SharedPreferences locationPrefs = context.getSharedPreferences(
                "widgetdemo_prefs_file" + appWidgetId,
                android.content.Context.MODE_PRIVATE);
        // a stored Location ID means there are Location prefs
        return locationPrefs.contains("PREFS_LOCATION_ID_KEY");
    }

    // save forecasts of the chosen Location TO cache
    public static void cacheForecast(Context context, int widgetId, int locationIndex) {
        
        // Both sources are read for the same location index from the data manager.
        ForecastSet fs = PogodaProcess.dataManager.getCalendar(locationIndex);
        ForecastDay fd = PogodaProcess.dataManager.getWarning(locationIndex);
        // If either source is null, it returns before writing anything, so the slots keep whatever
        // they held before.
        if ( fs == null || fd == null) {
            
            // no data for daily or hourly
            return;
        }
        // The first slot of the set becomes slot 0, the one drawn at the top of the main layout.
        Forecast fn = fs.getFirstSlot();
        // for now & today
        WidgetPreferences.saveForecast(fn, context, widgetId, 0);
        
        // save forecasts for the 5 next days
        ArrayList<Forecast> dayListings = fd.getEntries();
        // Sorts the list that getEntries() returns with ForecastUtils.byEndTime, then saves
        // entries 1 to 5; entry 0 is skipped, so at least six entries are needed. Example: with
        // entries e0 to e5 ordered by end time, e1 lands in slot 1 and e5 in slot 5.
        Collections.sort(dayListings, ForecastUtils.byEndTime);
        
        // 1st day
        WidgetPreferences.saveForecast(dayListings.get(1), context, widgetId, 1);
        // 2nd day
        WidgetPreferences.saveForecast(dayListings.get(2), context, widgetId, 2);
        // 3rd day
        WidgetPreferences.saveForecast(dayListings.get(3), context, widgetId, 3);
        // 4th day
        WidgetPreferences.saveForecast(dayListings.get(4), context, widgetId, 4);
        // 5th day
        WidgetPreferences.saveForecast(dayListings.get(5), context, widgetId, 5);
    }
}

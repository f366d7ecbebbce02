/*
 * Builds and pushes the RemoteViews for the fourth widget type, and update() picks one of four
 * layouts: the main weather view, or a no-data, no-premium or no-permission screen. update()
 * checks the payment manager first, then hasSufficientData(), which needs the location saved for
 * the widget through WidgetPreferences to still match a location held by
 * PogodaProcess.dataManager. showMainWidget() reads that saved location and the forecast in slot
 * 0, draws the city, date, icon and digit images, and sets tap targets that broadcast to
 * WidgetIntentReceiver. setWidgetLocation() fills slot 0 from the data manager, while refresh()
 * clears both the saved location and slot 0.
 */
package com.syviria.tp.widget.fourth;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.models.ForecastSet;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.Location;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.widget.WidgetConstants;
import com.syviria.tp.widget.WidgetPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public class WidgetFourthTypeUtils
{
  /**
   * Colour value passed to WidgetPreferences.renderText for the date line; the city name is
   * rendered with -1 instead.
   */
  private static final int DATE_COLOR = -15512984;
  private static final boolean DEBUG = false;
  private static final String TAG = "WidgetFourthTypeUtils";

  // Shows the temperature as up to two digit images with an optional minus sign.
  private static void applyTemperature(Context context, RemoteViews views, Forecast forecast)
  {
    // Takes the first non-null of getTemperature(), getSunrise() and getSunset(); if all three are
    // null, the minus and both digit images are hidden (visibility 8 is View.GONE and 0 is
    // View.VISIBLE).
    String temperature;
    if (forecast.getTemperature() != null)
      temperature = forecast.getTemperature();
    else if (forecast.getSunrise() != null)
      temperature = forecast.getSunrise();
    else
      temperature = forecast.getSunset();
    views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempC1_ImageView, 0);
    if (temperature != null)
    {
      // Drops any fractional part, so "-5.3" becomes "-5" and "12.0" becomes "12" before any digit
      // is drawn.
      int dotIndex = temperature.indexOf('.');
      if (dotIndex != -1)
        temperature = temperature.substring(0, dotIndex);
      // digitIndex skips a leading minus, so firstDigit is the first numeric character whether or
      // not the value is negative.
      int digitIndex;
      if (temperature.charAt(0) == '-')
      {
        digitIndex = 1;
        views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempMinus_ImageView, 0);
      }
      else
      {
        views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempMinus_ImageView, 8);
        digitIndex = 0;
      }
      char firstDigit = temperature.charAt(digitIndex);
      // A single digit, such as "-5" (index 1, length 2) or "7" (index 0, length 1), is drawn in
      // the C2 slot alone with C1 hidden, so it keeps the right-hand position.
      if (((digitIndex == 1) && (temperature.length() == 2)) || ((digitIndex == 0) && (temperature.length() == 1)))
      {
        views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempC1_ImageView, 8);
        views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempC2_ImageView, 0);
        // Each digit image is looked up by name as the drawable "c" followed by the digit
        // character; getIdentifier returns 0 when no such drawable exists.
        views.setImageViewResource(R.id.Widget_Fourth_Type_Right_TempStatus_TempC2_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/c" + firstDigit, null, null));
      }
      else
      {
        // Two digits fill both slots, for example "12" puts drawable c1 in C1 and c2 in C2.
        views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempC1_ImageView, 0);
        views.setImageViewResource(R.id.Widget_Fourth_Type_Right_TempStatus_TempC1_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/c" + firstDigit, null, null));
        char secondDigit = temperature.charAt(digitIndex + 1);
        views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempC2_ImageView, 0);
        views.setImageViewResource(R.id.Widget_Fourth_Type_Right_TempStatus_TempC2_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/c" + secondDigit, null, null));
      }
    }
    else
    {
      views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempMinus_ImageView, 8);
      views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempC1_ImageView, 8);
      views.setViewVisibility(R.id.Widget_Fourth_Type_Right_TempStatus_TempC2_ImageView, 8);
    }
  }

  /**
   * Shows or hides the date, title and bottom blocks together; showMainWidget turns them on only
   * after the rest of the view has been filled.
   */
  private static void setContentVisibility(RemoteViews views, int visibility)
  {
    views.setViewVisibility(R.id.Widget_Fourth_Type_Date_RelativeLayout, visibility);
    views.setViewVisibility(R.id.Widget_Fourth_Type_Title_LinearLayout, visibility);
    views.setViewVisibility(R.id.Widget_Fourth_Type_Bottom_LinearLayout, visibility);
  }

  private static void setMainProgressVisible(Context context, RemoteViews views, boolean visible)
  {
    if (visible)
      views.setViewVisibility(R.id.Widget_Fourth_Type_Main_Progress_Bar_RelativeLayout, 0);
    else
      views.setViewVisibility(R.id.Widget_Fourth_Type_Main_Progress_Bar_RelativeLayout, 8);
  }

  private static void setProgressVisible(Context context, RemoteViews views, boolean visible)
  {
    // Only on API levels above 8 does this swap the Start and Stop progress views so that exactly
    // one of them is visible; on lower levels both stay as the layout defines them.
    if (Build.VERSION.SDK_INT > 8)
    {
      if (visible)
      {
        views.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Start, 0);
        views.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Stop, 8);
      }
      else
      {
        views.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Start, 8);
        views.setViewVisibility(R.id.Phone_Progress_Layout_ProgressBar_Stop, 0);
      }
    }
  }

  private static void showMainWidget(Context context, int appWidgetId)
  {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_fourth_type_main);
    // Location key -1 and forecast slot 0 are the same keys that refresh(), hasSufficientData()
    // and setWidgetLocation() use, so these reads see what those calls wrote or cleared.
    String cityName = WidgetPreferences.loadLocation(context, appWidgetId, -1).getName();
    Forecast forecast = WidgetPreferences.loadForecast(context, appWidgetId, 0);
    // Any Throwable raised while filling the views is swallowed, and the partly built views are
    // still pushed by updateAppWidget below.
    try
    {
      if ((cityName != null) && (!"".equals(cityName)))
        views.setImageViewBitmap(R.id.Widget_Fourth_Type_Header_City_Name_ImageView, WidgetPreferences.renderText(context, cityName.toString(), -1, 16.0F, true));
      if (forecast != null)
      {
        // The date is drawn unless the temperature is exactly the empty string; a null temperature
        // still passes this check.
        if (!"".equals(forecast.getTemperature()))
          views.setImageViewBitmap(R.id.Widget_Fourth_Type_Date_ImageView, WidgetPreferences.renderText(context, forecast.getDayDetailed(), DATE_COLOR, 16.0F, true));
        // The large weather icon is the drawable named by getMoonPhase() followed by "_big".
        views.setImageViewResource(R.id.Widget_Fourth_Type_Now_Weather_Icon_ImageView, context.getApplicationContext().getResources().getIdentifier("com.syviria.tp:drawable/" + forecast.getMoonPhase() + "_big", null, null));
        applyTemperature(context, views, forecast);
      }
      Intent weatherIntent = new Intent();
      weatherIntent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
      weatherIntent.setAction("com.syviria.tp.widget.intent.action.GO_TO_WEATHER_FOR_NOW");
      weatherIntent.putExtra("appWidgetId", appWidgetId);
      weatherIntent.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.FOURTH.ordinal());
      // Both tap intents use appWidgetId as the request code; their different actions keep them as
      // separate PendingIntents, and FLAG_UPDATE_CURRENT replaces the extras of an existing one
      // with the same action and id.
      views.setOnClickPendingIntent(R.id.Widget_Fourth_Type_Bottom_LinearLayout, PendingIntent.getBroadcast(context, appWidgetId, weatherIntent, PendingIntent.FLAG_UPDATE_CURRENT));
      views.setViewVisibility(R.id.Widget_Fourth_Type_Refresh_Button_Mask, 0);
      Intent refreshIntent = new Intent();
      refreshIntent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
      refreshIntent.setAction("com.syviria.tp.widget.intent.action.REFRESH_BUTTON");
      refreshIntent.putExtra("appWidgetId", appWidgetId);
      refreshIntent.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.FOURTH.ordinal());
      views.setOnClickPendingIntent(R.id.Widget_Fourth_Type_Refresh_Button_Mask, PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
      setMainProgressVisible(context, views, false);
      // The Start/Stop progress pair follows the per-widget state stored through
      // WidgetPreferences.setWidgetState, which the configuration screen sets to false.
      setProgressVisible(context, views, WidgetPreferences.getWidgetState(context, appWidgetId));
      setContentVisibility(views, 0);
    }
    catch (Throwable throwable)
    {
    }
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Layout used when the widget is entitled but hasSufficientData() fails; a tap broadcasts
   * WIDGET_NO_DATA with the widget id and the FOURTH type ordinal.
   */
  private static void showNoData(Context context, int appWidgetId)
  {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_fourth_type_no_data);
    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
    intent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("appWidgetId", appWidgetId);
    intent.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.FOURTH.ordinal());
    views.setOnClickPendingIntent(R.id.Widget_NoData_LinearLayout, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Layout used by update() when the payment manager is null or not yet initialized; its tap sends
   * the same action and extras as showNoData, attached to a different view.
   */
  private static void showNoPermission(Context context, int appWidgetId)
  {
    Log.d("No permission", "No permission");
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_fourth_no_permissions);
    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
    intent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("appWidgetId", appWidgetId);
    intent.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.FOURTH.ordinal());
    views.setOnClickPendingIntent(R.id.Widget_Fourth_NoData_TextView, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Layout used when the resolved payment state is anything other than PRO; a tap broadcasts
   * WIDGET_NO_PREMIUM.
   */
  private static void showNoPremium(Context context, int appWidgetId)
  {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_fourth_type_no_premium);
    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
    intent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_PREMIUM");
    intent.putExtra("appWidgetId", appWidgetId);
    intent.putExtra("WIDGET_TYPE_KEY", WidgetConstants.WidgetType.FOURTH.ordinal());
    views.setOnClickPendingIntent(R.id.Widget_NoData_LinearLayout, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Clears the saved location (key -1) and the slot-0 forecast for one widget; nothing is redrawn
   * here, so a later update() call is needed to show the change.
   */
  public static void refresh(Context context, int appWidgetId)
  {
    WidgetPreferences.clearLocation(context, appWidgetId, -1);
    resetWidgetData(context, appWidgetId);
  }

  public static void refreshAll(Context context, int[] appWidgetIds)
  {
    for (int appWidgetId : appWidgetIds)
      refresh(context, appWidgetId);
  }

  private static void resetWidgetData(Context context, int appWidgetId)
  {
    WidgetPreferences.clearForecast(context, appWidgetId, 0);
  }

  /**
   * Copies the first slot of the data manager's forecast set for locationId into the widget's slot
   * 0; if there is no set for that id, nothing is written and the old forecast stays.
   */
  public static void setWidgetLocation(Context context, int appWidgetId, int locationId)
  {
    ForecastSet forecastSet = PogodaProcess.dataManager.getCalendar(locationId);
    if (forecastSet != null)
      WidgetPreferences.saveForecast(forecastSet.getFirstSlot(), context, appWidgetId, 0);
  }

  /**
   * The checks run in order: a missing or uninitialized payment manager gives the no-permission
   * layout, a state other than PRO gives no-premium, and only PRO widgets reach the data check.
   */
  public static void update(Context context, int appWidgetId)
  {
    if ((PogodaProcess.paymentManager != null) && (PogodaProcess.paymentManager.initialized))
    {
      if (PogodaProcess.paymentManager.resolveState().equals(PaymentManager.ProState.PRO))
      {
        if (hasSufficientData(context, appWidgetId))
          showMainWidget(context, appWidgetId);
        else
          showNoData(context, appWidgetId);
      }
      else
        showNoPremium(context, appWidgetId);
    }
    else
      showNoPermission(context, appWidgetId);
  }

  /**
   * True only when the widget is configured, the data manager holds at least one location, a
   * location is saved for the widget, and that location still appears in the sorted location list.
   */
  public static boolean hasSufficientData(Context context, int appWidgetId)
  {
    if (isConfigured(context, appWidgetId))
    {
      if (PogodaProcess.dataManager.getLocationCount().intValue() <= 0)
        return false;
      Location widgetLocation = WidgetPreferences.loadLocation(context, appWidgetId, -1);
      if (widgetLocation != null)
      {
        ArrayList<Location> locations = PogodaProcess.dataManager.getSortedLocations();
        try
        {
          Iterator<Location> iterator = locations.iterator();
          while (iterator.hasNext())
          {
            Location savedLocation = iterator.next();
            // A saved location matches by name, ignoring case; a pinned widget location also
            // matches by id, so a pinned location with id 3 matches a stored location with id 3
            // even if the names differ.
            if (savedLocation.getName().equalsIgnoreCase(widgetLocation.getName()))
              return true;
            if ((widgetLocation.getPinned()) && (savedLocation.getId().intValue() == widgetLocation.getId().intValue()))
              return true;
          }
          return false;
        }
        catch (Exception exception)
        {
          // Any exception while walking the list is logged, and the result counts as no match.
          Log.d(TAG, "hasSufficientData sprawdzanie lokacji", exception);
        }
        return false;
      }
    }
    return false;
  }

  public static boolean hasAnyLocation()
  {
    return PogodaProcess.dataManager.getLocationCount().intValue() > 0;
  }

  public static boolean isConfigured(Context context, int appWidgetId)
  {
    // The widget counts as configured once its preferences file, named with the widget id
    // appended, contains PREFS_LOCATION_ID_KEY; mode 0 is Context.MODE_PRIVATE.
    return context.getSharedPreferences("widgetdemo_prefs_file" + appWidgetId, 0).contains("PREFS_LOCATION_ID_KEY");
  }
}

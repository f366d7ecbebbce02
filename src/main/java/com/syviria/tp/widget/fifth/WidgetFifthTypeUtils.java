/*
 * Renders this widget type and manages its per-widget saved data. updateWidget picks one of four
 * RemoteViews layouts: no permission when the payment manager is missing or uninitialized, no
 * premium when the state is not PRO, and no data when hasSufficientData fails. Otherwise it shows
 * the main view. The main view reads the location saved under index -1 and the forecast saved
 * under slot 0. updateWidgetForLocation fills that slot and refreshWidget clears it. Clicks on the
 * widget are sent as broadcasts to WidgetIntentReceiver, carrying the widget id and the FIFTH
 * ordinal.
 */
package com.syviria.tp.widget.fifth;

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
import com.syviria.tp.models.Location;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.widget.WidgetConstants;
import com.syviria.tp.widget.WidgetPreferences;

import java.util.ArrayList;

public class WidgetFifthTypeUtils {

    private static final boolean DEBUG = false;
    private static final String TAG = WidgetFifthTypeUtils.class.getSimpleName();

    private static final int BACKGROUND_COLOR = 0xFF134A68;

    /**
     * The checks run in order, so an uninitialized payment manager shows the no-permission layout
     * even for a PRO user. The PRO check only runs after initialization is confirmed.
     */
    public static void updateWidget(final Context context, final int appWidgetId) {
        if (PogodaProcess.paymentManager != null && PogodaProcess.paymentManager.initialized) {
            if (PogodaProcess.paymentManager.resolveState().equals(PaymentManager.ProState.PRO)
            		) {
                if (hasSufficientData(context, appWidgetId)) {
                    showMainView(context, appWidgetId);
                } else {
                    showNoDataView(context, appWidgetId);
                }
            } else {
                showNoPremiumView(context, appWidgetId);
            }
        } else {
            showNoPermissionView(context, appWidgetId);
        }
    }

    private static void showNoPermissionView(final Context context, final int appWidgetId) {
        Log.d("No permission", "No permission");
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_fifth_no_permissions);
        final Intent intent = new Intent();
        // The explicit component sends the broadcast straight to WidgetIntentReceiver in this
        // package rather than to any receiver that matches the action.
        intent.setComponent(new ComponentName("com.syviria.tp",
                "com.syviria.tp.widget.WidgetIntentReceiver"));
        intent.setAction("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("WIDGET_TYPE_KEY",
        		WidgetConstants.WidgetType.FIFTH.ordinal());
        // Using appWidgetId as the request code gives each widget its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id and intent.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.Widget_Fifth_NoData_TextView,
                pendingIntent);
        widgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    private static void showMainView(final Context context, final int appWidgetId) {

        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = null;
        
        // The host type picks the layout: the homescreen gets its own layout, while keyguard and
        // unknown hosts share widget_fifth_type_main.
        switch (WidgetPreferences.getWidgetHostType(context, appWidgetId)) {
		case HOMESCREEN:
			remoteViews = new RemoteViews(context.getPackageName(), 
					R.layout.widget_fifth_type_main_homescreen);
			break;
		case KEYGUARD:
		case UNKNOWN:
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_fifth_type_main);
			break;
		default:
			break;
		}
        
        // Index -1 matches the index the configuration activity uses in saveLocation.
        final CharSequence name = WidgetPreferences
                .loadLocation(context, appWidgetId, -1).getName();

        // Slot 0 is the slot that updateWidgetForLocation writes and clearWidgetState removes.
        final Forecast forecast = WidgetPreferences.loadForecast(context, appWidgetId, 0);

        try {

            // A null or empty name leaves the city header image as the layout defines it.
            if (name != null && !"".equals(name)) {
                remoteViews.setImageViewBitmap(
                        R.id.Widget_Fifth_Type_Header_City_Name_ImageView, 
                        WidgetPreferences.renderText(context, 
                        		name.toString(), 
                        		0xFFCCCCCC, 26.0f, true));
            }

            if (forecast != null) {

                // This is a negative equals against the empty string, so a null getSunrise still
                // renders the detailed day; only an empty string skips it.
                if (!"".equals(forecast.getSunrise())) {
                    remoteViews.setImageViewBitmap(
                            R.id.Widget_Fifth_Type_Top_Date_ImageView, 
                            WidgetPreferences.renderText(context, 
                            		forecast.getDayDetailed(), 0xFFCCCCCC, 26.0f, false));
                }

                remoteViews.setViewVisibility(
                        R.id.Widget_Fifth_Type_Top_Now_Weather_Icon_ImageView,
                        View.VISIBLE);
                
                // The icon is resolved by name in the app package. For example, a value x resolves
                // com.syviria.tp:drawable/x_big. getIdentifier returns 0 when no such
                // drawable exists.
                remoteViews.setImageViewResource(
                        R.id.Widget_Fifth_Type_Top_Now_Weather_Icon_ImageView,
                                context
                                        .getApplicationContext()
                                        .getResources()
                                        .getIdentifier(
                                                "com.syviria.tp:drawable/"
                                                        + forecast.getMoonPhase() + "_big",
                                                null, null));

                // The first non-null value wins: getSunrise, then getFeelsLike, then
                // getTemperature. For example, a null sunrise and a feels-like of "5" render as
                // "5º". If all three are null, the text reads "nullº".
                final String temp = (forecast.getSunrise() != null ? forecast
                        .getSunrise() : (forecast
                        .getFeelsLike() != null ? forecast.getFeelsLike()
                        : forecast.getTemperature()));

                remoteViews.setImageViewBitmap(
                        R.id.Widget_Fifth_Type_Temp_ImageView, 
                        WidgetPreferences.renderText(context, temp
                                + "\u00ba", 0xFFCCCCCC, 66.0f, true));

                
                remoteViews.setImageViewBitmap(
                        R.id.Widget_Fifth_Type_Bottom_Line_ImageView,
                        WidgetPreferences.renderText(context,
                                forecast.getPressure(),
                                0xFFCCCCCC, 26.0f, true));

                // The saved widget state decides whether the progress bar or the main layout is
                // visible. The configuration activity stores false, which shows the main layout.
                setProgressVisible(context, remoteViews,
                		WidgetPreferences.getWidgetState(context, appWidgetId));

                final Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.syviria.tp",
                        "com.syviria.tp.widget.WidgetIntentReceiver"));
                // The whole main layout becomes the refresh button. This PendingIntent shares its
                // request code with the no-permission one, so with FLAG_UPDATE_CURRENT the newer
                // extras apply.
                intent.setAction("com.syviria.tp.widget.intent.action.REFRESH_BUTTON");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.putExtra("WIDGET_TYPE_KEY",
                		WidgetConstants.WidgetType.FIFTH.ordinal());
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(R.id.Widget_Fifth_Type_Main_LinearLayout,
                        pendingIntent);

            }

        } catch (Throwable t) {
        }

        // The widget is pushed even when the forecast is null; in that case only the header from
        // the layout and the name are set.
        widgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    private static void showNoDataView(final Context context, final int appWidgetId) {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_fifth_type_no_data);
        widgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    private static void showNoPremiumView(final Context context, final int appWidgetId) {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_fifth_type_no_premium);
        widgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * On API level 8 (FROYO) and below, nothing is toggled and the layout's default visibility
     * stays. On newer levels, the progress bar and the main layout are always set to opposite
     * states.
     */
    private static void setProgressVisible(final Context context, final RemoteViews remoteViews,
                                           final boolean visible) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            if (visible) {
                remoteViews.setViewVisibility(R.id.Widget_Fifth_Type_ProgressBar, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.Widget_Fifth_Type_Main_LinearLayout, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.Widget_Fifth_Type_ProgressBar, View.GONE);
                remoteViews.setViewVisibility(R.id.Widget_Fifth_Type_Main_LinearLayout,
                        View.VISIBLE);
            }
        }
    }
    
    /**
     * This removes the location under index -1 and the forecast under slot 0. It is called for
     * each deleted widget by resetWidgets.
     */
    public static void refreshWidget(final Context context, final int appWidgetId) {
        WidgetPreferences.clearLocation(context, appWidgetId, -1);
        clearWidgetState(context, appWidgetId);
    }

    private static void clearWidgetState(final Context context, final int widgetId) {
        WidgetPreferences.clearForecast(context, widgetId, 0);
    }

    public static void resetWidgets(final Context context, final int[] widgetIds) {
        for (final int widgetId : widgetIds) {
            refreshWidget(context, widgetId);
        }
    }

    /**
     * Returns true only when four things hold: the widget's prefs file has a location id, the data
     * manager has at least one location, the saved location loads, and it matches one of the
     * sorted locations. Any other outcome returns false.
     */
    public static boolean hasSufficientData(final Context context, final int appWidgetId) {
        if (hasSavedLocation(context, appWidgetId)) {
            if (PogodaProcess.dataManager.getLocationCount() <= 0) {
                return false;
            }

            final Location widgetLocation = WidgetPreferences.loadLocation(context, appWidgetId,
                    -1);
            if (widgetLocation != null) {
                final ArrayList<Location> providerLocations = PogodaProcess.dataManager.getSortedLocations();
                try {
                    // The saved location must still be known: matched by name, or by id when pinned.
                    for (Location l : providerLocations) {
                        // Names are compared case-insensitively, so "Paris" and "PARIS" match. A
                        // pinned location can also match by id when its name has changed.
                        if (l.getName().equalsIgnoreCase(widgetLocation.getName())) {
                            return true;
                        } else if (widgetLocation.getPinned()
                                && (l.getId().intValue() == widgetLocation.getId().intValue())) {
                            return true;
                        }
                    }

                } catch (Exception e) {
                    // Any exception during matching, such as a null name or id, is logged and
                    // treated as insufficient data instead of propagating.
                    Log.d(TAG, "hasSufficientData sprawdzanie lokacji", e);
                    return false;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Only the global location count is consulted, not any widget's saved location.
     */
    public static boolean hasLocations() {
    	return PogodaProcess.dataManager.getLocationCount() > 0;
    }

    /**
     * Each widget has its own preferences file named after its id; widget 7 reads
     * "widgetdemo_prefs_file7". Only the key's presence is checked, not its value.
     */
    public static boolean hasSavedLocation(final Context context, final int appWidgetId) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "widgetdemo_prefs_file" + appWidgetId, Context.MODE_PRIVATE);
        final boolean exists = prefs.contains("PREFS_LOCATION_ID_KEY");
        return exists;
    }

    /**
     * The forecast is written only when both the calendar and the warning for the id are non-null;
     * otherwise the earlier forecast in slot 0 is left unchanged.
     */
    public static void updateWidgetForLocation(final Context context, final int appWidgetId,
            final int locationId) {

        final ForecastSet fs = PogodaProcess.dataManager.getCalendar(locationId);
        final ForecastDay fd = PogodaProcess.dataManager.getWarning(locationId);

        if (fs != null && fd != null) {
        	// Only the first slot of the forecast set is kept, stored as slot 0 for this widget.
        	WidgetPreferences.saveForecast(fs.getFirstSlot(), context,
                    appWidgetId, 0);
        }
    }
}

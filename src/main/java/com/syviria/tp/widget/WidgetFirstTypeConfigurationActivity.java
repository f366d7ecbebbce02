/*
 * Finishes configuration for the first widget type when the user taps a location. It returns
 * RESULT_OK with the widget id and records a tracking event. It then stores the chosen location
 * for that widget, caches its forecast, draws the widget and closes.
 */
package com.syviria.tp.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.Location;

public class WidgetFirstTypeConfigurationActivity extends WidgetConfigurationActivity {

    protected static final boolean DEBUG2 = false;
    protected static final String TAG2 = "WidgetFirstTypeConfigurationActivity";

    /**
     * The argument is the row position from WidgetLocationAdapter, used as an index into
     * locations. The OK result carrying the widget id tells the host to keep the widget. finish()
     * runs only after the widget has been drawn.
     */
    @Override
    public void selectLocation(int location) {
        int appWidgetId = getAppWidgetId();

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        WidgetPreferences.setWidgetState(this, appWidgetId, false);

        setResult(RESULT_OK, resultValue);
        Location selectedLocation = this.locations.get(location);

        PogodaProcess.statisticsManager.dispatch(
            TrackingEvent.actionEvent(
                    "Widżet",
                    "Dodano widżet",
                    "Duży (4x2)",
                    1L
            )
        );

        WidgetPreferences.saveLocation(selectedLocation, this, appWidgetId, -1);
        WidgetFirstTypeUtils.cacheForecast(getApplicationContext(), appWidgetId, selectedLocation.getId().intValue());
        WidgetFirstTypeUtils.updateWidget(this, appWidgetId);
        finish();
    }
}

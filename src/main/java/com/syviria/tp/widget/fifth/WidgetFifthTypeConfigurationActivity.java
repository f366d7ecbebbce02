/*
 * Completes widget setup when the user picks an entry from the inherited locations list. The
 * widget's state flag is set to false and RESULT_OK is returned with the widget id. A tracking
 * event is sent, and the location is saved under index -1. The first forecast slot for the
 * location's id is stored, the widget is rendered, and the activity closes.
 */
package com.syviria.tp.widget.fifth;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.Location;
import com.syviria.tp.widget.WidgetConfigurationActivity;
import com.syviria.tp.widget.WidgetPreferences;

public class WidgetFifthTypeConfigurationActivity extends WidgetConfigurationActivity {

    protected static final boolean DEBUG3 = false;
    protected static final String TAG3 = WidgetFifthTypeConfigurationActivity.class.getSimpleName();

    @Override
    public void selectLocation(final int position) {
        final int widgetID = getAppWidgetId();

        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

        // State false is later read by showMainView through getWidgetState and passed to
        // setProgressVisible, so the widget first draws with the progress bar hidden and the main
        // layout shown.
        WidgetPreferences.setWidgetState(this, widgetID, false);

        setResult(RESULT_OK, resultValue);

        // position indexes the inherited locations list, so it must be a valid index into that
        // list.
        final Location selectedLocation = locations.get(position);
        
        PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Widżet", "Dodano widżet", "Blokady (wer.1)", 1L));

        WidgetPreferences.saveLocation(selectedLocation, this, widgetID, -1);
        // Runs before updateWidget so that the forecast saved under slot 0 is already there when
        // the main view is rendered.
        WidgetFifthTypeUtils.updateWidgetForLocation(
        		getApplicationContext(), 
        		widgetID, 
        		selectedLocation.getId());
        WidgetFifthTypeUtils.updateWidget(this, widgetID);
        
        finish();
    }
}

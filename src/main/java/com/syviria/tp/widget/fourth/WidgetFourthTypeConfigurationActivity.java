/*
 * Completes widget setup when the user picks an entry from the inherited locations list. The
 * widget's state flag is set to false and RESULT_OK is returned with the widget id. A "(2x1)"
 * tracking event is sent, and the location is saved under index -1.
 * WidgetFourthTypeUtils.setWidgetLocation receives the location id, then update renders the widget
 * and the activity closes.
 */
package com.syviria.tp.widget.fourth;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.Location;
import com.syviria.tp.widget.WidgetConfigurationActivity;
import com.syviria.tp.widget.WidgetPreferences;

public class WidgetFourthTypeConfigurationActivity extends WidgetConfigurationActivity {

    protected static final boolean DEBUG4 = false;
    protected static final String TAG4 = WidgetFourthTypeConfigurationActivity.class
            .getSimpleName();

    @Override
    public void selectLocation(final int position) {
        final int widgetID = getAppWidgetId();

        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

        // Stores the initial state before the widget is drawn, so the first render reads false
        // rather than an earlier value.
        WidgetPreferences.setWidgetState(this, widgetID, false);

        setResult(RESULT_OK, resultValue);

        // position must be a valid index into the inherited locations list.
        final Location selectedLocation = locations.get(position);
        
        PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Widżet", "Dodano widżet", "(2x1)", 1L));

        WidgetPreferences.saveLocation(selectedLocation, this, widgetID, -1);
        // Runs before update so that the render sees data tied to this location's id.
        WidgetFourthTypeUtils.setWidgetLocation(
        		getApplicationContext(), 
        		widgetID, 
        		selectedLocation.getId());
        WidgetFourthTypeUtils.update(this, widgetID);
        
        finish();
    }
}

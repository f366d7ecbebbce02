/*
 * Handles the location pick while the second widget type is being configured: it stores the chosen
 * location for the widget, loads that location's forecast, draws the widget and returns RESULT_OK
 * to the widget host.
 */
package com.syviria.tp.widget.second;

import android.content.Intent;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.Location;
import com.syviria.tp.widget.WidgetConfigurationActivity;
import com.syviria.tp.widget.WidgetPreferences;

public class WidgetSecondTypeConfigurationActivity extends WidgetConfigurationActivity
{
  protected static final boolean DEBUG5 = false;
  protected static final String TAG5 = "WidgetSecondTypeConfigurationActivity";

  @Override
  public void selectLocation(int position)
  {
    int appWidgetId = getAppWidgetId();
    Intent resultIntent = new Intent();
    resultIntent.putExtra("appWidgetId", appWidgetId);
    // The widget state is stored as false before updateWidget runs below, so the first draw reads
    // false.
    WidgetPreferences.setWidgetState(this, appWidgetId, false);
    // -1 is Activity.RESULT_OK; together with the appWidgetId extra it tells the host to keep the
    // newly added widget.
    setResult(-1, resultIntent);
    Location location = this.locations.get(position);
    PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Widżet", "Dodano widżet", "Szczegółowy (4x2)", 1L));
    WidgetPreferences.saveLocation(location, this, appWidgetId, -1);
    SecondWidgetUtils.updateWidgetLocation(getApplicationContext(), appWidgetId, location.getId().intValue());
    SecondWidgetUtils.updateWidget(this, appWidgetId);
    finish();
  }
}

/*
 * Handles the location the user picks when a widget of this kind is added. It stores the choice,
 * fills the widget's forecast slots and draws the widget before closing.
 */
package com.syviria.tp.widget.third;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.Location;
import com.syviria.tp.widget.WidgetConfigurationActivity;
import com.syviria.tp.widget.WidgetPreferences;

public class WidgetThirdTypeConfigurationActivity extends WidgetConfigurationActivity {

	protected static final String TAG6 = "WidgetThirdTypeConfigurationActivity";
	protected static final boolean DEBUG6 = false;
	
	@Override
	public void selectLocation(int position) {
		// appwidget params
		final int mAppWidgetId = getAppWidgetId();

		// return intent to result
		Intent resultIntent = new Intent();
		// RESULT_OK with the widget id tells the host to keep the widget, and the false state
		// makes it show the Stop progress bar.
		resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		WidgetPreferences.setWidgetState(this, mAppWidgetId, false);
		setResult(RESULT_OK, resultIntent);

		Location location = locations.get(position);
		PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Widżet", "Dodano widżet", "(4x1)", (long) 1));
		
		
		// Saved to slot -1 before the two ThirdWidget calls, since updateWidget reads the location
		// back from that slot.
		WidgetPreferences.saveLocation(location, WidgetThirdTypeConfigurationActivity.this,
				mAppWidgetId, -1);
		
		ThirdWidget.updateWidgetLocation(getApplicationContext(), mAppWidgetId, location.getId());
		ThirdWidget.updateWidget(WidgetThirdTypeConfigurationActivity.this, mAppWidgetId);
		WidgetThirdTypeConfigurationActivity.this.finish();
	}
}

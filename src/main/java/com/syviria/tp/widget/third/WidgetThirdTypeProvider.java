/*
 * Takes the system's lifecycle callbacks for this widget kind and passes them to ThirdWidget or
 * WidgetIntentReceiver.
 */
package com.syviria.tp.widget.third;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.widget.WidgetConstants.WidgetType;
import com.syviria.tp.widget.WidgetIntentReceiver;
import com.syviria.tp.widget.fifth.WidgetFifthTypeProvider;

public class WidgetThirdTypeProvider extends AppWidgetProvider {

	private static final String TAG = "WidgetThirdTypeProvider";
	private static final boolean DEBUG = false;

	/**
	 * Does not draw anything; it asks WidgetIntentReceiver to sync each widget with the THIRD type
	 * ordinal. An uninitialized payment manager is initialized first, and a failure there is
	 * logged with no sync. A null payment manager makes the call do nothing.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (PogodaProcess.paymentManager != null && PogodaProcess.paymentManager.initialized) {
			updateWidgets(context, appWidgetIds);
		} else if (PogodaProcess.paymentManager != null && !PogodaProcess.paymentManager.initialized) {
			try{
				PogodaProcess.paymentManager.init();
				updateWidgets(context, appWidgetIds);
			}catch(Throwable t){
				Log.e(WidgetFifthTypeProvider.class.getSimpleName(),"Error",t);
			}
		}
	}

	/**
	 * A resize redraws at once from stored data, without a sync.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, Bundle newOptions) {
		ThirdWidget.updateWidget(context, appWidgetId);
	}

	/**
	 * Clears each deleted widget's stored location and forecasts.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		ThirdWidget.deleteWidgets(context, appWidgetIds);
	}

	private void updateWidgets(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			WidgetIntentReceiver.requestSync(context, appWidgetId,
					WidgetType.THIRD.ordinal());
		}
	}
}

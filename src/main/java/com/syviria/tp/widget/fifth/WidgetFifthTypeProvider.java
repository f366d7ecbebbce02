/*
 * Widget provider that turns system broadcasts into work for this widget type. On update it asks
 * WidgetIntentReceiver to sync each widget id, tagged with the FIFTH ordinal, but only when
 * PogodaProcess.paymentManager exists. If the payment manager is not yet initialized, init runs
 * first and the sync requests follow in the same try. A size or options change re-renders the one
 * widget directly through WidgetFifthTypeUtils.updateWidget. Deletion clears each widget's saved
 * location and forecast.
 */
package com.syviria.tp.widget.fifth;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.widget.WidgetConstants;
import com.syviria.tp.widget.WidgetIntentReceiver;

public class WidgetFifthTypeProvider extends AppWidgetProvider {

    private static final boolean DEBUG = false;
    private static final String TAG = WidgetFifthTypeProvider.class.getSimpleName();

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) {
        // A null paymentManager matches neither branch, so the update is skipped and nothing is
        // drawn or synced.
        if (PogodaProcess.paymentManager != null && PogodaProcess.paymentManager.initialized) {
            updateWidgets(context, appWidgetIds);
        } else if (PogodaProcess.paymentManager != null && !PogodaProcess.paymentManager.initialized) {
            try {
                // If init throws, the throwable is logged and no widget in this batch is synced;
                // the next onUpdate tries again.
                PogodaProcess.paymentManager.init();
                updateWidgets(context, appWidgetIds);
            } catch (Throwable t) {
                Log.e(WidgetFifthTypeProvider.class.getSimpleName(), "Error", t);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context,
            final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) {
        WidgetFifthTypeUtils.updateWidget(context, appWidgetId);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        WidgetFifthTypeUtils.resetWidgets(context, appWidgetIds);
    }

    private void updateWidgets(final Context context, final int[] appWidgetIds) {
        for (final int appWidgetId : appWidgetIds) {
            // The widget type travels as an int ordinal, so the receiver must map it back with the
            // same WidgetType enum order.
            WidgetIntentReceiver.requestSync(context, appWidgetId,
            		WidgetConstants.WidgetType.FIFTH.ordinal());
        }
    }
}

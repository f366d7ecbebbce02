/*
 * Widget provider for the first widget type. On update it makes sure the shared payment manager is
 * initialized, then asks WidgetIntentReceiver to sync each widget id. When the payment manager is
 * null, nothing happens. A change of options redraws that one widget, and a deletion hands the
 * removed ids to WidgetFirstTypeUtils.updateWidgets.
 */
package com.syviria.tp.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.widget.fifth.WidgetFifthTypeProvider;

public class WidgetFirstTypeProvider extends AppWidgetProvider {

    private static final String TAG = "WidgetFirstTypeProvider";
    private static final boolean DEBUG = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if ((PogodaProcess.paymentManager != null) && (PogodaProcess.paymentManager.initialized)) {
            updateWidgets(context, appWidgetIds);
        } else {
            if ((PogodaProcess.paymentManager != null) && (!PogodaProcess.paymentManager.initialized)) {
                try {
                    // If init throws, the error is logged and no sync is requested for any of the
                    // ids.
                    PogodaProcess.paymentManager.init();
                    updateWidgets(context, appWidgetIds);
                } catch (Throwable e) {
                    Log.e(WidgetFifthTypeProvider.class.getSimpleName(), "Error", e);
                }
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetFirstTypeUtils.updateWidget(context, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetFirstTypeUtils.updateWidgets(context, appWidgetIds);
    }

    private void updateWidgets(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // The type is sent as the ordinal of FIRST, so reordering WidgetType changes the value
            // the receiver gets.
            WidgetIntentReceiver.requestSync(
                context,
                appWidgetId, WidgetConstants.WidgetType.FIRST.ordinal()
            );
        }
    }

}

/*
 * Widget provider for the fourth widget type. On update it asks WidgetIntentReceiver to sync each
 * widget id, tagged with the FOURTH ordinal, but only when PogodaProcess.paymentManager exists. If
 * the payment manager is not yet initialized, init runs first and the sync requests follow in the
 * same try. Init errors are logged under the fifth-type provider's simple name. A size or options
 * change re-renders the widget directly through WidgetFourthTypeUtils.update, and deletion passes
 * the removed ids to refreshAll.
 */
package com.syviria.tp.widget.fourth;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.widget.WidgetConstants;
import com.syviria.tp.widget.WidgetIntentReceiver;
import com.syviria.tp.widget.fifth.WidgetFifthTypeProvider;

public class WidgetFourthTypeProvider extends AppWidgetProvider {

    private static final boolean DEBUG = false;
    private static final String TAG = WidgetFourthTypeProvider.class.getSimpleName();

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) {
        // A null paymentManager matches neither branch, so the whole update is skipped.
        if (PogodaProcess.paymentManager != null && PogodaProcess.paymentManager.initialized) {
            updateWidgets(context, appWidgetIds);
        } else if (PogodaProcess.paymentManager != null && !PogodaProcess.paymentManager.initialized) {
            try {
                // If init throws, the throwable is logged and none of the ids in this call are
                // synced.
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
        WidgetFourthTypeUtils.update(context, appWidgetId);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        // Called with only the deleted ids, so the data of other instances is left untouched.
        WidgetFourthTypeUtils.refreshAll(context, appWidgetIds);
    }

    private void updateWidgets(final Context context, final int[] appWidgetIds) {
        for (final int appWidgetId : appWidgetIds) {
            // The FOURTH ordinal lets the shared receiver route the sync back to this widget type.
            WidgetIntentReceiver.requestSync(context, appWidgetId,
            		WidgetConstants.WidgetType.FOURTH.ordinal());
        }
    }
}

/*
 * Receives the system callbacks for the second widget type. A size change redraws one widget,
 * deletion hands the ids to SecondWidgetUtils.refreshWidgets, and periodic updates request a sync
 * for each widget through WidgetIntentReceiver once the payment manager is initialized.
 */
package com.syviria.tp.widget.second;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.widget.WidgetConstants;
import com.syviria.tp.widget.WidgetIntentReceiver;
import com.syviria.tp.widget.fifth.WidgetFifthTypeProvider;

public class WidgetSecondTypeProvider extends AppWidgetProvider
{
  private static final boolean DEBUG = false;
  private static final String TAG = "WidgetSecondTypeProvider";

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
  {
    SecondWidgetUtils.updateWidget(context, appWidgetId);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds)
  {
    SecondWidgetUtils.refreshWidgets(context, appWidgetIds);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    // If paymentManager is null, neither branch runs and no sync is requested.
    if ((PogodaProcess.paymentManager != null) && (PogodaProcess.paymentManager.initialized))
    {
      sendSecondTypeIntents(context, appWidgetIds);
    }
    else if ((PogodaProcess.paymentManager != null) && (!PogodaProcess.paymentManager.initialized))
    {
      // An uninitialized manager is initialized here first; if init() or a sync request throws,
      // the error is logged and any widgets after it get no request.
      try
      {
        PogodaProcess.paymentManager.init();
        sendSecondTypeIntents(context, appWidgetIds);
      }
      catch (Throwable throwable)
      {
        Log.e(WidgetFifthTypeProvider.class.getSimpleName(), "Error", throwable);
      }
    }
  }

  private void sendSecondTypeIntents(Context context, int[] appWidgetIds)
  {
    // Each request is tagged with the SECOND type ordinal along with its widget id.
    for (int appWidgetId : appWidgetIds)
      WidgetIntentReceiver.requestSync(context, appWidgetId, WidgetConstants.WidgetType.SECOND.ordinal());
  }
}

/*
 * Handles widget broadcasts for the app's widget kinds. Each intent carries a widget id and a
 * widget type index, and onReceive picks an action by its string: it opens the main activity,
 * starts a refresh or sync, or redraws the widget. Background work goes to RefreshService as a
 * started service below API 26, and to RefreshJobService as a JobScheduler job from API 26 on,
 * with the action stored in the job extras under EXTRA_ACTION. A per-widget refreshing flag in
 * WidgetPreferences is set before a refresh is scheduled. It is cleared when a REFRESH_COMPLETED
 * or SYNC_COMPLETED broadcast arrives, which also saves the returned location. hasWidgetData and
 * updateWidget map the type index onto each widget kind's own helper class.
 */
package com.syviria.tp.widget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.Location;
import com.syviria.tp.services.RefreshJobService;
import com.syviria.tp.services.RefreshService;
import com.syviria.tp.widget.fifth.WidgetFifthTypeUtils;
import com.syviria.tp.widget.fourth.WidgetFourthTypeUtils;
import com.syviria.tp.widget.second.SecondWidgetUtils;
import com.syviria.tp.widget.third.ThirdWidget;

/**
 * A broadcast receiver, that processes configurable widget intents.
 */
public class WidgetIntentReceiver extends BroadcastReceiver {

    /**
     * Key under which the job extras carry the requested action, because a JobInfo has no intent
     * action of its own.
     */
    public static final String EXTRA_ACTION = "com.syviria.tp.widget.intent.action.ACTION";

    /**
     * Broadcast from the widget's refresh button; it goes through refreshWidget, so a press while
     * a refresh is pending only redraws.
     */
    public static final String ACTION_REFRESH_BUTTON = "com.syviria.tp.widget.intent.action.REFRESH_BUTTON";

    /**
     * These two go to RefreshService as the intent action, or to RefreshJobService under
     * EXTRA_ACTION; onReceive has no branch for them.
     */
    public static final String ACTION_REQUEST_REFRESH = "com.syviria.tp.widget.intent.action.REQUEST_REFRESH";
    public static final String ACTION_REQUEST_SYNC = "com.syviria.tp.widget.intent.action.REQUEST_SYNC";
    /**
     * Completion broadcasts handled in onReceive; both clear the refreshing flag and store the
     * location extra.
     */
    public static final String ACTION_REFRESH_COMPLETED = "com.syviria.tp.widget.intent.action.REFRESH_COMPLETED";
    public static final String ACTION_SYNC_COMPLETED = "com.syviria.tp.widget.intent.action.SYNC_COMPLETED";

    public static final String ACTION_GO_TO_WEATHER_FOR_NOW = "com.syviria.tp.widget.intent.action.GO_TO_WEATHER_FOR_NOW";
    public static final String ACTION_GO_TO_WEATHER_FOR_HOURS = "com.syviria.tp.widget.intent.action.GO_TO_WEATHER_FOR_HOURS";

    /**
     * WIDGET_NO_DATA is received here, and handleNoData passes the work on under
     * WIDGET_NO_DATA_TO_SERVICE.
     */
    public static final String ACTION_WIDGET_NO_DATA = "com.syviria.tp.widget.intent.action.WIDGET_NO_DATA";
    public static final String ACTION_WIDGET_NO_DATA_TO_SERVICE = "com.syviria.tp.widget.intent.action.WIDGET_NO_DATA_TO_SERVICE";
    public static final String ACTION_WIDGET_NO_PREMIUM = "com.syviria.tp.widget.intent.action.WIDGET_NO_PREMIUM";

    public static final int REQUEST_CODE_OFFSET = 1000;

    private static final boolean DEBUG = false;
    private static final String TAG = WidgetIntentReceiver.class.getSimpleName();

    /**
     * Set only after scheduleRefreshJob has scheduled a job through this receiver instance;
     * requestSync and handleNoData look up their own scheduler.
     */
    private JobScheduler jobScheduler = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        int widgetType;
        // Stays -1 when the intent has no extras, and the type then falls to -1 as well.
        int widgetId = -1;

        if (!(intent == null || intent.getExtras() == null)) {
            // "appWidgetId" is the same key as AppWidgetManager.EXTRA_APPWIDGET_ID.
            widgetId = intent.getExtras().getInt("appWidgetId", -1);
            widgetType = intent.getExtras().getInt("WIDGET_TYPE_KEY", -1);
            if (widgetType > -1 && widgetType < WidgetConstants.WidgetType.values().length) {
                WidgetConstants.WidgetType.values()[widgetType].name();
            }
        } else {
            widgetType = -1;
        }

        // Payments are initialised before any action, boot included; on failure the flag is reset,
        // so the next broadcast tries init again.
        if (!PogodaProcess.paymentManager.initialized) {
            try {
                PogodaProcess.paymentManager.init();
            } catch (Throwable th) {
                Log.e(WidgetIntentReceiver.class.getSimpleName(), "Error", th);
                PogodaProcess.paymentManager.initialized = false;
            }
        }

        // A boot broadcast stops here, so its only effect is the payment init above.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            return;
        }

        if ("com.syviria.tp.widget.intent.action.REFRESH_BUTTON".equals(intent.getAction())) {
            refreshWidget(context, widgetId, widgetType);
        } else if ("com.syviria.tp.widget.intent.action.REFRESH_COMPLETED".equals(intent.getAction())) {
            onRefreshCompleted(context, intent, widgetId);
        } else if ("com.syviria.tp.widget.intent.action.SYNC_COMPLETED".equals(intent.getAction())) {
            // The sync result is saved and the flag cleared first, then refreshWidget sets the
            // flag again and schedules a refresh.
            onSyncCompleted(context, intent, widgetId);
            refreshWidget(context, widgetId, widgetType);
        } else if ("com.syviria.tp.widget.intent.action.GO_TO_WEATHER_FOR_NOW".equals(intent.getAction())) {
            openWeatherForNow(context, intent, widgetId, widgetType);
            // The activity is started before the sync is requested; if the widget has no data,
            // both calls only redraw it.
            requestSync(context, widgetId, widgetType);
        } else if ("com.syviria.tp.widget.intent.action.GO_TO_WEATHER_FOR_HOURS".equals(intent.getAction())) {
            openWeatherForHours(context, intent, widgetId, widgetType);
        } else if ("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA".equals(intent.getAction())) {
            handleNoData(context, widgetId, widgetType);
        } else if ("com.syviria.tp.widget.intent.action.WIDGET_NO_PREMIUM".equals(intent.getAction())) {
            openPremiumScreen(context, widgetId, widgetType);
        }
    }

    /**
     * Opens a TP activity
     *
     * @param context shared context from the receiver.
     */
    public static void openWeatherForNow(Context context, Intent intent, int widgetId, int widgetType) {
        // With saved widget data the main activity opens; without it the widget is only redrawn.
        if (hasWidgetData(context, widgetId, widgetType)) {
            Intent launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.MainActivity"));
            launchIntent.setAction("android.intent.action.START_ACTIVITY_FROM_WIDGET_GO_TO_WEATHER_FOR_NOW");
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver context
            // rather than an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("appWidgetId", widgetId);
            launchIntent.putExtra("WIDGET_TYPE_KEY", widgetType);
            context.startActivity(launchIntent);
            return;
        }
        updateWidget(context, widgetId, widgetType);
    }

    /**
     * Opens a TP activity
     *
     * @param context shared context from the receiver.
     */
    public static void openWeatherForHours(Context context, Intent intent, int widgetId, int widgetType) {
        if (hasWidgetData(context, widgetId, widgetType)) {
            // The forecast number is passed on unchanged, and is -1 when the widget did not send
            // one.
            int intExtra = intent.getIntExtra("INTENT_FROM_WIDGET_FORECAST_NUMBER_KEY", -1);
            Intent launchIntent = new Intent();
            ComponentName componentName = new ComponentName("com.syviria.tp", "com.syviria.tp.MainActivity");
            launchIntent.setComponent(componentName);
            launchIntent.setAction("android.intent.action.START_ACTIVITY_FROM_WIDGET_GO_TO_WEATHER_FOR_HOURS");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("appWidgetId", widgetId);
            launchIntent.putExtra("WIDGET_TYPE_KEY", widgetType);
            launchIntent.putExtra("INTENT_FROM_WIDGET_FORECAST_NUMBER_KEY", intExtra);
            context.startActivity(launchIntent);
            return;
        }
        updateWidget(context, widgetId, widgetType);
    }

    private void refreshWidget(Context context, int widgetId, int widgetType) {
        boolean wasRefreshing = false;
        // True means a refresh was already started and no completion broadcast has cleared it yet.
        if (WidgetPreferences.getWidgetState(context, widgetId)) {
            wasRefreshing = true;
        }
        // The flag is written before updateWidget, so the redraw happens with the refreshing state
        // already stored.
        WidgetPreferences.setWidgetState(context, widgetId, true);
        updateWidget(context, widgetId, widgetType);
        // Only start a new refresh when none was already running
        if (!wasRefreshing) {
            scheduleRefreshJob(context, widgetId, widgetType);
        }
    }

    private void scheduleRefreshJob(Context context, int widgetId, int widgetType) {
        // Without widget data nothing is scheduled or started here.
        if (hasWidgetData(context, widgetId, widgetType)) {
            // From API 26 background service starts are restricted, so the work is sent through
            // JobScheduler instead.
            if (Build.VERSION.SDK_INT < 26) {
                Intent intent = new Intent(context.getApplicationContext(), RefreshService.class);
                intent.setAction("com.syviria.tp.widget.intent.action.REQUEST_REFRESH");
                intent.putExtra("appWidgetId", widgetId);
                intent.putExtra("WIDGET_TYPE_KEY", widgetType);
                context.getApplicationContext().startService(intent);
                return;
            }
            // If this instance already has a pending job with this id, it is cancelled before the
            // new one is built.
            if (!(jobScheduler == null || jobScheduler.getPendingJob(widgetId) == null)) {
                jobScheduler.cancel(widgetId);
                jobScheduler = null;
            }
            ComponentName componentName = new ComponentName(context, RefreshJobService.class);
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString(EXTRA_ACTION, ACTION_REQUEST_REFRESH);
            persistableBundle.putInt("appWidgetId", widgetId);
            persistableBundle.putInt("WIDGET_TYPE_KEY", widgetType);
            // The job id is the widget id and the period is 86400000 ms, which is 24 hours. The
            // sync and no-data jobs use the same id, so scheduling any of them replaces the
            // existing job for that widget.
            JobInfo jobInfo = new JobInfo.Builder(widgetId, componentName).
                    setPeriodic(86400000L).setExtras(persistableBundle).build();
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // schedule returns JobScheduler.RESULT_SUCCESS (1) or RESULT_FAILURE (0), and that
            // value is logged.
            Log.d("Response Code", String.valueOf(jobScheduler.schedule(jobInfo)));
        }
    }

    /**
     * Works like scheduleRefreshJob but with ACTION_REQUEST_SYNC; it does not cancel a pending job
     * or use the field. With no widget data it only redraws the widget.
     */
    public static void requestSync(Context context, int widgetId, int widgetType) {
        if (hasWidgetData(context, widgetId, widgetType)) {
            if (Build.VERSION.SDK_INT < 26) {
                Intent intent = new Intent(context.getApplicationContext(), RefreshService.class);
                intent.setAction(ACTION_REQUEST_SYNC);
                intent.putExtra("appWidgetId", widgetId);
                intent.putExtra("WIDGET_TYPE_KEY", widgetType);
                context.getApplicationContext().startService(intent);
                return;
            }
            ComponentName componentName = new ComponentName(context, RefreshJobService.class);
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString(EXTRA_ACTION, ACTION_REQUEST_SYNC);
            persistableBundle.putInt("appWidgetId", widgetId);
            persistableBundle.putInt("WIDGET_TYPE_KEY", widgetType);
            JobInfo.Builder builder = new JobInfo.Builder(widgetId, componentName);
            JobInfo jobInfo = builder.setPeriodic(86400000L).setExtras(persistableBundle).build();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(jobInfo);
            return;
        }
        updateWidget(context, widgetId, widgetType);
    }

    /**
     * There is no hasWidgetData check here; the no-data case is always handed to the service or
     * job.
     */
    private void handleNoData(Context context, int widgetId, int widgetType) {
        if(Build.VERSION.SDK_INT < 26) {
            Intent intent = new Intent(context.getApplicationContext(), RefreshService.class);
            intent.setAction(ACTION_WIDGET_NO_DATA_TO_SERVICE);
            intent.putExtra("appWidgetId", widgetId);
            intent.putExtra("WIDGET_TYPE_KEY", widgetType);
            context.getApplicationContext().startService(intent);
            return;
        }
        ComponentName componentName = new ComponentName(context, RefreshJobService.class);
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString(EXTRA_ACTION, ACTION_WIDGET_NO_DATA_TO_SERVICE);
        persistableBundle.putInt("appWidgetId", widgetId);
        persistableBundle.putInt("WIDGET_TYPE_KEY", widgetType);
        JobInfo.Builder builder = new JobInfo.Builder(widgetId, componentName);
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.setPeriodic(86400000L).setExtras(persistableBundle).build());
    }

    /**
     * Opens MainActivity by explicit component with a custom action, passing the widget id and
     * type along.
     */
    private void openPremiumScreen(Context context, int widgetId, int widgetType) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.MainActivity"));
        intent.setAction("android.intent.action.START_ACTIVITY_FROM_WIDGET_NO_PREMIUM");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("WIDGET_TYPE_KEY", widgetType);
        context.startActivity(intent);
    }

    /**
     * Clearing the flag lets the next refresh press schedule again. The widget type is read from
     * this intent, and if it is missing the -1 makes updateWidget do nothing.
     */
    private void onRefreshCompleted(Context context, Intent intent, int widgetId) {
        WidgetPreferences.setWidgetState(context, widgetId, false);
        WidgetPreferences.saveLocation((Location) intent.getParcelableExtra("INTENT_LOCATION_KEY"), context, widgetId, -1);
        updateWidget(context, widgetId, intent.getIntExtra("WIDGET_TYPE_KEY", -1));
    }

    /**
     * Takes the same steps as onRefreshCompleted, for a finished sync.
     */
    private void onSyncCompleted(Context context, Intent intent, int widgetId) {
        WidgetPreferences.setWidgetState(context, widgetId, false);
        WidgetPreferences.saveLocation((Location) intent.getParcelableExtra("INTENT_LOCATION_KEY"), context, widgetId, -1);
        updateWidget(context, widgetId, intent.getIntExtra("WIDGET_TYPE_KEY", -1));
    }

    /**
     * Decides whether launches and scheduled work go ahead. The range check comes before
     * values()[widgetType], so a bad index returns false instead of throwing
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean hasWidgetData(Context context, int widgetId, int widgetType) {
        // A missing widget type extra arrives as -1
        if (widgetType < 0 || widgetType >= WidgetConstants.WidgetType.values().length) {
            return false;
        }
        boolean d;
        switch (WidgetConstants.WidgetType.values()[widgetType]) {
            case FIRST:
                d = WidgetFirstTypeUtils.hasLocationPrefs(context, widgetId);
                break;
            case SECOND:
                d = SecondWidgetUtils.hasSavedLocation(context, widgetId);
                break;
            case THIRD:
                d = ThirdWidget.hasLocationPrefs(context, widgetId);
                break;
            case FOURTH:
                // The fourth kind checks whether it is configured rather than whether a location
                // is saved.
                d = WidgetFourthTypeUtils.isConfigured(context, widgetId);
                break;
            case FIFTH:
                d = WidgetFifthTypeUtils.hasSavedLocation(context, widgetId);
                break;
            default:
                d = false;
                break;
        }

        return d;
    }

    /**
     * Redraws through the widget kind's helper; a type that is out of range, including -1, leaves
     * the widget untouched.
     */
    private static void updateWidget(Context context, int widgetId, int widgetType) {
        // A missing widget type extra arrives as -1
        if (widgetType < 0 || widgetType >= WidgetConstants.WidgetType.values().length) {
            return;
        }
        switch (WidgetConstants.WidgetType.values()[widgetType]) {
            case FIRST:
                WidgetFirstTypeUtils.updateWidget(context, widgetId);
                return;
            case SECOND:
                SecondWidgetUtils.updateWidget(context, widgetId);
                return;
            case THIRD:
                ThirdWidget.updateWidget(context, widgetId);
                return;
            case FOURTH:
                WidgetFourthTypeUtils.update(context, widgetId);
                return;
            case FIFTH:
                WidgetFifthTypeUtils.updateWidget(context, widgetId);
                return;
            default:
                return;
        }
    }
}

/*
 * Base for analytics back ends: it keeps a name and a numeric id, maps lifecycle values to
 * per-event hooks, and leaves event handling, the enabled state and start/stop to subclasses.
 * dispatchLifecycle calls exactly one hook for each value it lists. All hooks are empty here, so a
 * subclass overrides only those it needs.
 */
package com.syviria.framework.tracking;

import android.app.Activity;
import android.content.Context;

public abstract class Tracker
{
    protected String name;
    /**
     * Fixed at construction; name is not final but has no setter here.
     */
    protected final int id;

    protected Tracker(Context context, int id, String name)
    {
        this.name = name;
        this.id = id;
    }

    protected abstract void onTrackingStart();

    protected abstract void onTrackingStop();

    public String getName()
    {
        return name;
    }

    public int getId()
    {
        return id;
    }

    public abstract boolean isEnabled();

    protected boolean isSupported(int events[])
    {
        return false;
    }

    /**
     * Each listed lifecycle value calls its one hook with the given activity; the service hooks
     * receive that same Activity parameter.
     */
    protected void dispatchLifecycle(StatisticsManager.LifecycleEvent event, Activity activity)
    {
        switch (event)
        {
            case ACTIVITY_ON_CREATE:
                onActivityCreated(activity);
                break;
            case ACTIVITY_ON_START:
                onActivityStarted(activity);
                break;
            case ACTIVITY_ON_STOP:
                onActivityStopped(activity);
                break;
            case ACTIVITY_ON_PAUSE:
                onActivityPaused(activity);
                break;
            case ACTIVITY_ON_RESUME:
                onActivityResumed(activity);
                break;
            case ACTIVITY_ON_DESTROY:
                onActivityDestroyed(activity);
                break;
            case SERVICE_ON_CREATE:
                onServiceCreated(activity);
                break;
            case SERVICE_ON_DESTROY:
                onServiceDestroyed(activity);
                break;
        }
    }

    protected void onActivityStarted(Activity activity)
    {
    }

    protected void onActivityStopped(Activity activity)
    {
    }

    protected void onActivityCreated(Activity activity)
    {
    }

    protected void onActivityPaused(Activity activity)
    {
    }

    protected void onActivityResumed(Activity activity)
    {
    }

    protected void onActivityDestroyed(Activity activity)
    {
    }

    protected void onServiceCreated(Activity activity)
    {
    }

    protected void onServiceDestroyed(Activity activity)
    {
    }

    /**
     * Subclasses route the event by its type; the shown ones throttle screen events and send hits
     * through their SDKs.
     */
    protected abstract void dispatchEvent(TrackingEvent event);
}

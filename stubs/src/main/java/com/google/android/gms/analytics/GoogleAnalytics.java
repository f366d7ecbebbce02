// Stand-in for Google Analytics v4's GoogleAnalytics (the SDK is not rebuilt here); it sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics
{
    private static GoogleAnalytics instance;

    /** What it was sent, for tests. */
    public final List<Activity> startedActivities = Collections.synchronizedList(new ArrayList<Activity>());
    public final List<Activity> stoppedActivities = Collections.synchronizedList(new ArrayList<Activity>());
    public volatile int dispatchCount;

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void reportActivityStart(Activity activity)
    {
        startedActivities.add(activity);
    }

    public void reportActivityStop(Activity activity)
    {
        stoppedActivities.add(activity);
    }

    /**
     * Unlike Google Analytics, which sends the hits it has queued, this stub only counts the
     * calls.
     */
    public void dispatchLocalHits()
    {
        dispatchCount++;
    }

    public Tracker newTracker(int configResId)
    {
        return new Tracker(configResId);
    }
}

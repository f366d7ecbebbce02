/*
 * Turns tracking events into Google Analytics hits, all sent through one app tracker built from
 * the R.xml.analytics configuration. dispatchEvent routes by type: screen events pass a 250 ms
 * same-screen throttle and become screen views, actions become event hits, social events become
 * social hits, and data events become custom dimensions or metrics by their data kind. getTracker
 * creates trackers lazily and caches them per type; the constructor creates the app tracker while
 * the application context is still held. Activity start and stop are reported to GoogleAnalytics,
 * and onTrackingStart dispatches locally queued hits.
 */
package com.syviria.framework.tracking;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.syviria.tp.R;

import java.util.HashMap;

public class GoogleAnalyticsTracker extends Tracker
{
    public static final String GA_NAME = "GoogleAnalyticsImpl";
    protected static final long MIN_INTERVAL_MS = 250;


    private static final boolean DEBUG = false;

    public enum TrackerType
    {
        APP_TRACKER,

        GLOBAL_TRACKER
    }

    protected Context context = null;
    protected boolean enabled = false;
    protected TrackingEvent lastEvent = null;
    /**
     * Cache of created trackers keyed by type; getTracker fills it on first request.
     */
    protected HashMap<TrackerType, com.google.android.gms.analytics.Tracker> trackers =
            new HashMap<>();

    public GoogleAnalyticsTracker(Context context,
                                  int id)
    {

        super(context.getApplicationContext(), id, GA_NAME);
        this.context = context.getApplicationContext();

        // Creating the app tracker here, while context is set, lets later getTracker calls use the
        // cache, since onTrackingStop clears context.
        getTracker(TrackerType.APP_TRACKER);
        enabled = true;
    }

    @Override
    protected void dispatchEvent(TrackingEvent event)
    {
        switch (event.getEventType())
        {
            case SCREEN:
                // With "Home" last sent at 1000, "home" at 1200 is dropped (1200 - 250 < 1000) and
                // at 1250 is sent. Unlike GemiusTracker, DATA events with a screen name are not
                // turned into screen views here.
                if (lastEvent == null)
                {
                    sendPageView(event);
                }
                else if (lastEvent.getScreenName().equalsIgnoreCase(event.getScreenName()))
                {
                    if (event.getTimestamp() - MIN_INTERVAL_MS >= lastEvent.getTimestamp())
                    {
                        sendPageView(event);
                    }
                }
                else
                {
                    sendPageView(event);
                }

                break;
            case ACTION:
                sendAction(event);
                break;
            case DATA:
                sendData(event);
                break;
            case SOCIAL:
                sendSocial(event);
                break;
        }
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    protected void sendPageView(TrackingEvent event)
    {
        // lastEvent records only sent screen views; the screen name set on the tracker stays on it
        // and goes with later hits, actions included, until another name is set.
        lastEvent = event;

        com.google.android.gms.analytics.Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        tracker.setScreenName(event.getScreenName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    protected void sendAction(TrackingEvent event)
    {
        com.google.android.gms.analytics.Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(event.getCategory())
                .setAction(event.getAction())
                .setLabel(event.getLabel())
                .setValue(event.getValue())
                .build());

    }

    protected void sendData(TrackingEvent event)
    {
        // dataValueEvent(3, 1.5f, "Home") has kind TYPE_DIMENSION and reaches sendMetric(3, 1.5f,
        // "Home"); dimensionEvent and metricEvent have kind TYPE_EVENT and reach sendDimension.
        // Any other kind sends nothing.
        switch (event.getDataKind())
        {
            case TrackingEvent.TYPE_EVENT:
                sendDimension(event);
                break;
            case TrackingEvent.TYPE_DIMENSION:
                sendMetric(event.getDataValue(), event.getPayload(), event.getScreenName());
                break;
        }
    }

    protected void sendDimension(TrackingEvent event)
    {
        // The payload must be a String. dimensionEvent(2, "pro", "Home") gives a Home screen view
        // with custom dimension 2 set to "pro"; metricEvent has no screen name and gives an event
        // hit carrying the dimension plus category, action, label and value. Neither updates
        // lastEvent.
        if (event.getScreenName() != null && event.getScreenName().length() > 0)
        {
            // is a screen dimension
            com.google.android.gms.analytics.Tracker tracker = getTracker(TrackerType.APP_TRACKER);
            tracker.setScreenName(event.getScreenName());

            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(event.getMetricIndex(), (String) event.getPayload())
                    .build());
        }
        else
        {
            // is a custom dimension by event
            com.google.android.gms.analytics.Tracker tracker = getTracker(TrackerType.APP_TRACKER);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCustomDimension(event.getMetricIndex(), (String) event.getPayload())
                    .setCategory(event.getCategory())
                    .setAction(event.getAction())
                    .setLabel(event.getLabel())
                    .setValue(event.getValue())
                    .build());
        }
    }

    /**
     * The value must be a Float or the cast throws; the category becomes the tracker's screen name
     * and stays set for later hits.
     */
    protected void sendMetric(int index, Object value, String category)
    {
        // screen custom metric
        final com.google.android.gms.analytics.Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        tracker.setScreenName(category);
        tracker.send(new HitBuilders.ScreenViewBuilder().
                setCustomMetric(index, (Float) value).
                build());
    }

    protected void sendSocial(TrackingEvent event)
    {
        com.google.android.gms.analytics.Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.SocialBuilder()
                .setNetwork(event.getSocialNetwork())
                .setAction(event.getSocialAction())
                .setTarget(event.getSocialTarget())
                .build());
    }

    @Override
    protected void onActivityCreated(Activity activity)
    {
        // not used
    }

    @Override
    protected void onActivityStarted(Activity activity)
    {
        // Start and stop are reported to the GoogleAnalytics instance for the activity's own
        // context.
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    @Override
    protected void onActivityStopped(Activity activity)
    {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    @Override
    protected void onTrackingStart()
    {
        // Flushes locally queued hits; it uses context, so it must run before onTrackingStop
        // clears it.
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    @Override
    protected void onTrackingStop()
    {
        context = null;
    }

    protected com.google.android.gms.analytics.Tracker getTracker(TrackerType trackerId)
    {
        // The first request for a type gets a tracker from GoogleAnalytics.getInstance(context)
        // and caches it; later requests return the cached one.
        if (!trackers.containsKey(trackerId))
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            com.google.android.gms.analytics.Tracker tracker = null;
            switch (trackerId)
            {
                case APP_TRACKER:
                    tracker = analytics.newTracker(R.xml.analytics);
                    break;
            }

            trackers.put(trackerId, tracker);
        }

        return trackers.get(trackerId);
    }
}

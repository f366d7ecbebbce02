/*
 * Sends Gemius Audience page views for screen events and ignores action, dimension, metric and
 * social data. The constructor configures the SDK's shared AudienceConfig with a hit collector
 * host and script identifier, then marks the tracker enabled. dispatchEvent throttles repeats of
 * the same screen. sendPageView makes the first view after construction or stop a full page view
 * and later ones partial, and adds an is_paid parameter to each. lastEvent is the state shared by
 * these steps; onTrackingStop clears it.
 */
package com.syviria.framework.tracking;

import android.app.Activity;
import android.content.Context;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.payments.PaymentManager;

public class GemiusTracker extends Tracker
{
    public static final String GEMIUS_NAME = "GemiusAudience";
    private static final String HIT_COLLECTOR_HOST = "http://gapl.hit.gemius.pl";
    private static final String SCRIPT_IDENTIFIER = "YOUR_GEMIUS_SCRIPT_IDENTIFIER";
    protected static final long MIN_INTERVAL_MS = 250;

    private static final boolean DEBUG = false;

    protected Context context = null;
    protected boolean enabled = false;
    protected TrackingEvent lastEvent = null;

    public GemiusTracker(Context context,
                         int id)
    {

        // Only the application context is kept, so the tracker holds no Activity reference.
        super(context.getApplicationContext(), id, GEMIUS_NAME);
        this.context = context.getApplicationContext();

        // SDK configuration happens before enabled is set, so isEnabled turns true only once the
        // config is in place.
        Config.enableCookies();

        AudienceConfig.getSingleton().setHitCollectorHost(HIT_COLLECTOR_HOST);
        AudienceConfig.getSingleton().setScriptIdentifier(SCRIPT_IDENTIFIER);

        enabled = true;
    }

    @Override
    protected void dispatchEvent(TrackingEvent event)
    {
        switch (event.getEventType())
        {
            case SCREEN:
                // A repeat of the same screen name, compared ignoring case, is sent only 250 ms or
                // more after the last sent one: with the last at 1000, repeats at 1100 and 1200
                // are dropped and one at 1250 is sent, since 1250 - 250 >= 1000. Dropped events do
                // not update lastEvent.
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
                // A DATA event with a screen name recurses once through the SCREEN branch, and
                // then gets its DATA type back for the trackers that come after this one.
                if (event.getScreenName() != null && event.getScreenName().length() > 0)
                {
                    // send as a screen event instead
                    event.setEventType(TrackingEvent.EventType.SCREEN);
                    dispatchEvent(event);
                    event.setEventType(TrackingEvent.EventType.DATA);
                    break;
                }

                // Reached only by DATA events without a screen name; both sendData targets send
                // nothing here.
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
        // Nothing is sent, and lastEvent is left unchanged, while the SDK has no hit collector
        // host.
        if (AudienceConfig.getSingleton().getHitCollectorHost() != null)
        {
            final AudienceEvent pageViewEvent = new AudienceEvent(context);

            // Chosen before lastEvent is updated: the first view after construction or
            // onTrackingStop is full, and later ones are partial.
            if (lastEvent == null)
            {
                pageViewEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
            }
            else
            {
                pageViewEvent.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            }
            // A screen with this name is sent but not kept as lastEvent, so it neither throttles
            // the next view nor becomes the name that view is compared with.
            if (!"HIT_LAST_SCREEN_FROM_REFRESH".equalsIgnoreCase(event.getScreenName()))
            {
                lastEvent = event;
            }
            pageViewEvent.addExtraParameter("is_paid", String.valueOf(isPaidUser()));

            pageViewEvent.sendEvent();
        }
    }

    protected void sendAction(TrackingEvent event)
    {
        // Gemius Audience doesn't track an ACTION
    }

    protected void sendData(TrackingEvent event)
    {
        // TYPE_EVENT goes to sendDimension and TYPE_DIMENSION to sendMetric with dataValue as the
        // index; any other kind, such as the Integer.MIN_VALUE default, is skipped.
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
        // Gemius Audience doesn't track a DIMENSION
    }

    protected void sendMetric(int index, Object value, String category)
    {
        // Gemius Audience doesn't track a METRIC
    }

    protected void sendSocial(TrackingEvent event)
    {
        // Gemius Audience doesn't track SOCIAL
    }

    @Override
    protected void onActivityCreated(Activity activity)
    {
        // not used
    }

    @Override
    protected void onActivityStarted(Activity activity)
    {
        // not used
    }

    @Override
    protected void onActivityStopped(Activity activity)
    {
        // not used
    }

    @Override
    protected void onTrackingStart()
    {
        // not used
    }

    @Override
    protected void onTrackingStop()
    {
        // Clearing lastEvent makes the next page view a full one and resets the throttle.
        lastEvent = null;
        context = null;
    }

    private final String paidParamName = "is_paid";

    public static boolean isPaidUser()
    {

        // Reads the static PogodaProcess.paymentManager, so it must be set before any page view is
        // sent; only the PRO state counts as paid.
        return PaymentManager.ProState.PRO.equals(PogodaProcess.paymentManager.getProState());
    }

}

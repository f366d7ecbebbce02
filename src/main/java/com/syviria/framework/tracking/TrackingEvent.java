/*
 * Mutable carrier for one analytics event: an event type plus fields for screen views, actions,
 * data values and social actions. Static factories fill in the fields for each type, and a tracker
 * reads the type first and then only the fields that type uses. For DATA events, dataKind and
 * whether a screen name is present decide how a tracker sends them. toFlag and toFlags turn event
 * types into bit masks keyed by enum order.
 */
package com.syviria.framework.tracking;

public class TrackingEvent
{
    public static int UNSET = -1;
    public static int NONE = 0;

    public enum EventType
    {SCREEN, ACTION, DATA, SOCIAL}

    ;

    /**
     * Set by each factory; trackers switch on it, and GemiusTracker changes it for a moment while
     * re-dispatching a DATA event.
     */
    protected EventType eventType;

    public EventType getEventType()
    {
        return eventType;
    }

    public void setEventType(EventType eventType)
    {
        this.eventType = eventType;
    }

    /**
     * The Integer.MIN_VALUE default matches neither TYPE_EVENT nor TYPE_DIMENSION, so both
     * trackers' sendData skip a plain dataEvent.
     */
    protected int dataKind = Integer.MIN_VALUE;

    public int getDataKind()
    {
        return dataKind;
    }

    public void setDataKind(int dataKind)
    {
        this.dataKind = dataKind;
    }

    public static final int TYPE_EVENT = 1;
    public static final int TYPE_DIMENSION = 2;

    /**
     * No factory sets this; dimensionEvent stores its index in metricIndex.
     */
    protected int dimensionIndex = UNSET;

    public int getDimensionIndex()
    {
        return dimensionIndex;
    }

    public void setDimensionIndex(int index)
    {
        this.dimensionIndex = index;
    }

    private int screenId;

    public int getScreenId()
    {
        return screenId;
    }

    public void setScreenId(int screenId)
    {
        this.screenId = screenId;
    }

    /**
     * No factory sets it; trackers compare it with the last sent screen event's timestamp for the
     * 250 ms throttle.
     */
    private long timestamp;

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Besides naming screens, a non-empty value decides how both trackers route a DATA event.
     */
    private String screenName;

    public String getScreenName()
    {
        return screenName;
    }

    public void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }

    private String category;

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    private String action;

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    private String label;

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    private long value;

    public void setValue(long value)
    {
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }

    private int metricIndex;

    public int getMetricIndex()
    {
        return metricIndex;
    }

    public void setMetricIndex(int index)
    {
        metricIndex = index;
    }

    /**
     * Read by GoogleAnalyticsTracker as the custom metric index for TYPE_DIMENSION events.
     */
    private int dataValue;

    public int getDataValue()
    {
        return dataValue;
    }

    public void setDataValue(int dataValue)
    {
        this.dataValue = dataValue;
    }

    /**
     * GoogleAnalyticsTracker casts it to String for dimensions and to Float for metrics.
     */
    private Object payload;

    public Object getPayload()
    {
        return payload;
    }

    public void setPayload(Object payload)
    {
        this.payload = payload;
    }

    private String socialNetwork;

    public String getSocialNetwork()
    {
        return socialNetwork;
    }

    public void setSocialNetwork(String socialNetwork)
    {
        this.socialNetwork = socialNetwork;
    }

    private String socialAction;

    public String getSocialAction()
    {
        return socialAction;
    }

    public void setSocialAction(String socialAction)
    {
        this.socialAction = socialAction;
    }

    private String socialTarget;

    public String getSocialTarget()
    {
        return socialTarget;
    }

    public void setSocialTarget(String socialTarget)
    {
        this.socialTarget = socialTarget;
    }

    public static TrackingEvent screenEvent(String screenName)
    {
        TrackingEvent event = new TrackingEvent();
        event.eventType = EventType.SCREEN;
        event.screenName = screenName;
        return event;
    }

    public static TrackingEvent actionEvent(String category, String action, String label, long value)
    {
        TrackingEvent event = new TrackingEvent();
        event.eventType = EventType.ACTION;
        event.category = category;
        event.action = action;
        event.label = label;
        event.value = value;
        return event;

    }

    public static TrackingEvent dataEvent(Object payload)
    {

        TrackingEvent event = new TrackingEvent();
        event.eventType = EventType.DATA;
        event.payload = payload;
        return event;
    }

    /**
     * GoogleAnalyticsTracker sends this TYPE_DIMENSION event as custom metric number dataValue on
     * a view of the given screen.
     */
    public static TrackingEvent dataValueEvent(int dataValue, Object payload, String screenName)
    {

        TrackingEvent event = dataEvent(payload);
        event.setDataKind(TYPE_DIMENSION);
        event.setDataValue(dataValue);
        event.setScreenName(screenName);
        return event;
    }

    /**
     * The index goes into metricIndex; GoogleAnalyticsTracker sends this kind as a custom
     * dimension, on a screen view when screenName is non-empty.
     */
    public static TrackingEvent dimensionEvent(int dimensionIdx, Object payload, String screenName)
    {

        TrackingEvent event = dataEvent(payload);
        event.setDataKind(TYPE_EVENT);
        event.setMetricIndex(dimensionIdx);
        event.setScreenName(screenName);
        return event;
    }

    /**
     * Same kind and index field as dimensionEvent but with no screen name, so
     * GoogleAnalyticsTracker sends an event hit carrying the dimension and the category, action,
     * label and value.
     */
    public static TrackingEvent metricEvent(int metrixIdx, Object value, String category, String action, String label, long customValue)
    {
        TrackingEvent event = dataEvent(value);
        event.setDataKind(TYPE_EVENT);
        event.setMetricIndex(metrixIdx);
        event.category = category;
        event.action = action;
        event.label = label;
        event.value = customValue;
        return event;
    }

    public static TrackingEvent socialEvent(String network, String socialAction, String socialTarget)
    {
        TrackingEvent event = new TrackingEvent();
        event.eventType = EventType.SOCIAL;
        event.socialNetwork = network;
        event.socialAction = socialAction;
        event.socialTarget = socialTarget;
        return event;
    }

    /**
     * Sets the bit at the enum ordinal, giving SCREEN 1, ACTION 2, DATA 4 and SOCIAL 8; reordering
     * the constants changes every flag.
     */
    public static int toFlag(EventType type)
    {
        return 1 << type.ordinal();
    }

    /**
     * ORs the flags together: toFlags(SCREEN, DATA) is 5, no arguments give 0, and repeated types
     * change nothing.
     */
    public static int toFlags(EventType... types)
    {
        int flags = 0;
        for (EventType type : types)
        {
            flags |= toFlag(type);
        }

        return flags;
    }
}

// Stand-in for the Gemius Audience SDK's BaseEvent (the SDK is not rebuilt here): keeps the type and extra parameters.
package com.gemius.sdk.audience;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseEvent
{
    public enum EventType
    {
        FULL_PAGEVIEW,
        PARTIAL_PAGEVIEW
    }

    private EventType eventType;
    private final Map<String, String> extraParameters = new LinkedHashMap<>();

    public void setEventType(EventType eventType)
    {
        this.eventType = eventType;
    }

    public EventType getEventType()
    {
        return eventType;
    }

    public void addExtraParameter(String key, String value)
    {
        extraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters()
    {
        return extraParameters;
    }
}

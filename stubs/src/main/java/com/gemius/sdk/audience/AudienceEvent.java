// Stand-in for the Gemius Audience SDK's AudienceEvent (the SDK is not rebuilt here): sendEvent() keeps the event, sends nothing.
package com.gemius.sdk.audience;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudienceEvent extends BaseEvent
{
    /** Every event sent, for tests to read and clear. */
    public static final List<AudienceEvent> sentEvents = Collections.synchronizedList(new ArrayList<AudienceEvent>());

    public AudienceEvent(Context context)
    {
    }

    public void sendEvent()
    {
        sentEvents.add(this);
    }
}

// Stand-in for Google Analytics v4's Tracker (the SDK is not rebuilt here): keeps the hits, sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
    /** Every hit sent by any tracker, with the screen name set at the time under "&cd"; tests read and clear it. */
    public static final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public final int configResId;
    private String screenName;

    Tracker(int configResId)
    {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params)
    {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null && !hit.containsKey("&cd"))
        {
            hit.put("&cd", screenName);
        }
        sentHits.add(hit);
    }
}

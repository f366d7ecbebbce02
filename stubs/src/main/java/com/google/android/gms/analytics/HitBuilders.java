// Stand-in for Google Analytics v4's HitBuilders (the SDK is not rebuilt here), with the parameter keys of its hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
    public static class HitBuilder<T extends HitBuilder>
    {
        private final Map<String, String> params = new HashMap<>();

        HitBuilder(String hitType)
        {
            params.put("&t", hitType);
        }

        /**
         * This method is package-private in this stub, while Google Analytics makes set public, so
         * code outside this package can set only the keys that these builders' own setters name.
         */
        @SuppressWarnings("unchecked")
        T set(String key, String value)
        {
            params.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension)
        {
            return set("&cd" + index, dimension);
        }

        public T setCustomMetric(int index, float metric)
        {
            return set("&cm" + index, Float.toString(metric));
        }

        public Map<String, String> build()
        {
            return new HashMap<>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
    {
        public ScreenViewBuilder()
        {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder>
    {
        public EventBuilder()
        {
            super("event");
        }

        public EventBuilder setCategory(String category)
        {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action)
        {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label)
        {
            return set("&el", label);
        }

        public EventBuilder setValue(long value)
        {
            return set("&ev", Long.toString(value));
        }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder>
    {
        public SocialBuilder()
        {
            super("social");
        }

        public SocialBuilder setNetwork(String network)
        {
            return set("&sn", network);
        }

        public SocialBuilder setAction(String action)
        {
            return set("&sa", action);
        }

        public SocialBuilder setTarget(String target)
        {
            return set("&st", target);
        }
    }
}

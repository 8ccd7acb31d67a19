package com.aldevex.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * A named analytics event with its parameters.
 */
public class AnalyticsEvent {

    final String name;
    final Map<String, String> params;

    AnalyticsEvent (String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    public static AnalyticsEvent create (String name, Map<String, String> params) {
        return new AnalyticsEvent(name, new HashMap<>(params));
    }

    public static AnalyticsEvent create (String name) {
        return new AnalyticsEvent(name, new HashMap<>());
    }

    public static AnalyticsEvent createWithFlag (String name, String key, boolean value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, String.valueOf(value));
        return new AnalyticsEvent(name, params);
    }

    @Override
    public String toString () {
        return name + " " + params;
    }
}

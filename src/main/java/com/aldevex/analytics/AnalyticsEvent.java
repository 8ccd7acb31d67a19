package com.aldevex.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** One analytics event: a name and its properties. */
public class AnalyticsEvent {
    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    private AnalyticsEvent(String name) {
        this.name = name;
    }

    public static AnalyticsEvent create(String name) {
        return new AnalyticsEvent(name);
    }

    public static AnalyticsEvent createWithFlag(String name, String key, boolean value) {
        AnalyticsEvent event = new AnalyticsEvent(name);
        event.properties.put(key, value);
        return event;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name + " " + properties;
    }
}

package com.aldevex.analytics;

import android.app.Activity;

import com.aldevex.search.HomeAnnotation;

import logging.Logger;

/**
 * Stand-in for the analytics service: events are written to the log.
 */
public class HsAnalytics {

    public static void trackEvent (String category, String action, String label) {
        Logger.d("analytics: " + category + " / " + action + " / " + label);
    }

    public static void trackEvent (String category, String action, String label, String label2, Long value, HomeAnnotation annotation) {
        Logger.d("analytics: " + category + " / " + action + " / " + label + " / " + label2 + " / " + value
                + (annotation != null ? " / " + annotation.getMlsNumber() : ""));
    }

    public static void trackEvent (String category, String action) {
        trackEvent(category, action, null);
    }

    public static void trackScreen (Activity activity, String screen) {
        Logger.d("analytics screen: " + screen);
    }

    public static void sendEvent (AnalyticsEvent event) {
        Logger.d("analytics: " + event);
    }
}

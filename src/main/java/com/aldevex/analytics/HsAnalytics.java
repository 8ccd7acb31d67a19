package com.aldevex.analytics;

import android.app.Activity;

import logging.Logger;

/** Stand-in for the analytics service: every screen, event and action is logged. */
public final class HsAnalytics {
    private HsAnalytics() {
    }

    public static void trackScreen(Activity activity, String screen) {
        Logger.d("analytics screen: " + screen);
    }

    public static void sendEvent(AnalyticsEvent event) {
        Logger.d("analytics event: " + event);
    }

    public static void trackEvent(String category, String action, String label) {
        Logger.d("analytics action: " + category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action) {
        trackEvent(category, action, null);
    }
}

/*
 * Routes all analytics calls to the debug log, each line tagged with the current session id.
 * startSession creates that id, and every track and send method formats its arguments into one
 * line through log. No data is kept between calls other than the session id.
 */
package com.aldevex.analytics

import android.app.Activity
import com.aldevex.search.HomeAnnotation
import logging.Logger
import java.util.UUID

/**
 * The app's analytics. No analytics service is linked into this build: the events are written to
 * the log, tagged with the session started at app start.
 */
object HsAnalytics {

    /** The current analytics session, set by startSession. */
    @JvmStatic
    var sessionId: String? = null
        private set

    @JvmStatic
    fun startSession() {
        // Each call replaces the id, so events logged after a second start carry the new session.
        sessionId = UUID.randomUUID().toString()
        Logger.i("Analytics session $sessionId started")
    }

    @JvmStatic
    @JvmOverloads
    fun trackEvent(category: String, action: String, label: String? = null) {
        log("event", "$category / $action / $label")
    }

    @JvmStatic
    fun trackEvent(category: String, action: String, label: String?, label2: String?, value: Long?, annotation: HomeAnnotation?) {
        log("event", "$category / $action / $label / $label2 / $value / ${annotation?.listingId}")
    }

    @JvmStatic
    fun trackListingEvent(category: String, action: String, label: String?, label2: String?, value: Long?, annotation: HomeAnnotation?) {
        // The call is passed to the general trackEvent as is, so listing events log in the same
        // form as any other event.
        trackEvent(category, action, label, label2, value, annotation)
    }

    @JvmStatic
    fun trackAction(category: String, action: String, label: String?) {
        log("action", "$category / $action / $label")
    }

    @JvmStatic
    fun trackScreen(activity: Activity?, screenName: String) {
        log("screen", "$screenName in ${activity?.javaClass?.simpleName}")
    }

    @JvmStatic
    fun sendEvent(event: AnalyticsEvent) {
        log("send", event.toString())
    }

    private fun log(kind: String, text: String) {
        // Before startSession runs, the id prints as null in the tag; the output goes to the debug
        // level, so it shows only where that level is logged.
        Logger.d("Analytics [$sessionId] $kind: $text")
    }
}

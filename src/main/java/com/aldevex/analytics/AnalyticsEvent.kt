/*
 * Describes an analytics event as a name with string properties. The factories cover a bare event,
 * a property map, a single pair, listing fields taken from a HomeAnnotation, and a boolean flag.
 * toString gives the form that HsAnalytics logs.
 */
package com.aldevex.analytics

import com.aldevex.search.HomeAnnotation

/** A named analytics event with its properties, sent with HsAnalytics.sendEvent. */
class AnalyticsEvent private constructor(val name: String, val properties: Map<String, String>) {

    override fun toString(): String = "$name $properties"

    companion object {
        @JvmStatic
        fun create(name: String): AnalyticsEvent = AnalyticsEvent(name, emptyMap())

        @JvmStatic
        fun create(name: String, properties: Map<String, String>): AnalyticsEvent = AnalyticsEvent(name, HashMap(properties))

        @JvmStatic
        fun create(name: String, key: String, value: String): AnalyticsEvent = AnalyticsEvent(name, mapOf(key to value))

        /** An event about a listing; [key] and [value] add one more property when both are given. */
        @JvmStatic
        fun create(name: String, annotation: HomeAnnotation?, key: String?, value: String?): AnalyticsEvent {
            val properties = HashMap<String, String>()
            annotation?.listingId?.let { properties["listing_id"] = it }
            annotation?.mlsNumber?.let { properties["mls_number"] = it }
            // A key equal to "listing_id" or "mls_number" overwrites the value taken from the
            // annotation; a null annotation leaves only this pair.
            if (key != null && value != null) properties[key] = value
            return AnalyticsEvent(name, properties)
        }

        /**
         * The flag is stored as the text "true" or "false".
         */
        @JvmStatic
        fun createWithFlag(name: String, key: String, flag: Boolean): AnalyticsEvent =
            AnalyticsEvent(name, mapOf(key to flag.toString()))
    }
}

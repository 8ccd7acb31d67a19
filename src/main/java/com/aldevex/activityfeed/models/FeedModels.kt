/*
 * Holds the payloads that feed actions point at: contacts, saved searches, applications and
 * listings. All of them decode leniently, with null or false standing in for any absent field.
 */
package com.aldevex.activityfeed.models

import kotlinx.serialization.Serializable

/** A contact named by a feed event: by its id, or by the lead it came from. */
@Serializable
class FeedContact(
    val id: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val leadId: String? = null,
    val sourceType: String? = null
)

@Serializable
class FeedSavedSearch(val id: String? = null, val hasCriteria: Boolean = false, val name: String? = null)

@Serializable
class FeedApplication(val id: String? = null, val name: String? = null, val url: String? = null)

/**
 * mlsId is a nullable Int, so a missing number stays null instead of becoming 0.
 */
@Serializable
class FeedListing(val mlsNumber: String? = null, val mlsId: Int? = null)

@Serializable
class FeedListingsList(val title: String? = null, val listings: List<FeedListing>? = null)

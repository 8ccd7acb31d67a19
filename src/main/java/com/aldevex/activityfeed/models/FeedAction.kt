/*
 * Defines, as a closed set of kinds, what tapping a feed event does, decoded through
 * kotlinx.serialization's polymorphism. The Json in FeedPagingSourceFactory names the
 * discriminator key. Each kind carries one optional payload that decodes to null when absent. A
 * kind name not listed here makes the decoding of the whole page fail.
 */
package com.aldevex.activityfeed.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What tapping a feed event does; the JSON "type" field picks the kind. */
@Serializable
sealed class FeedAction {
    /**
     * A group carries its member events inline, so FeedEvents nest inside a FeedEvent's action; a
     * missing expanded flag decodes as collapsed.
     */
    @Serializable @SerialName("group")
    class Group(val expanded: Boolean = false, val events: List<FeedEvent>? = null) : FeedAction()

    @Serializable @SerialName("openApplication")
    class OpenApplication(val application: FeedApplication? = null) : FeedAction()

    @Serializable @SerialName("openContactDetail")
    class OpenContactDetail(val contact: FeedContact? = null) : FeedAction()

    @Serializable @SerialName("openSavedSearch")
    class OpenSavedSearch(val savedSearch: FeedSavedSearch? = null) : FeedAction()

    @Serializable @SerialName("openWeb")
    class OpenWeb(val url: String? = null) : FeedAction()

    @Serializable @SerialName("viewListing")
    class ViewListing(val listing: FeedListing? = null) : FeedAction()

    @Serializable @SerialName("viewListings")
    class ViewListings(val listings: FeedListingsList? = null) : FeedAction()
}

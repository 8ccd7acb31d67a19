/*
 * Holds one decoded feed entry as FeedPagingSourceFactory's Json builds it, with every field
 * optional so that missing keys become null. The timestamp goes through OffsetDateTimeSerializer,
 * a plain-string round trip via the ThreeTen backport. A timestamp without a valid offset throws
 * while parsing, and the paging source reports that as a failed load.
 */
package com.aldevex.activityfeed.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.threeten.bp.OffsetDateTime

/** One entry of the activity feed; [type] is "tutorial", "button" or a plain event. */
@Serializable
class FeedEvent(
    val id: String? = null,
    val type: String? = null,
    val title: String? = null,
    val body: String? = null,
    val detail: String? = null,
    @Serializable(with = OffsetDateTimeSerializer::class)
    val createdAt: OffsetDateTime? = null,
    val action: FeedAction? = null,
    val button: FeedButton? = null,
    val listingPreview: FeedListingPreview? = null
)

@Serializable
class FeedButton(val text: String? = null)

@Serializable
class FeedListingPreview(val images: List<String>? = null)

/** ISO-8601 with offset, as the feed server writes it. */
object OffsetDateTimeSerializer : KSerializer<OffsetDateTime> {
    /**
     * Declared as a string primitive so the date is read and written as a plain JSON string, not
     * an object.
     */
    override val descriptor = PrimitiveSerialDescriptor("OffsetDateTime", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: OffsetDateTime) = encoder.encodeString(value.toString())
    /**
     * OffsetDateTime.parse needs the offset part; a local date-time alone throws here.
     */
    override fun deserialize(decoder: Decoder): OffsetDateTime = OffsetDateTime.parse(decoder.decodeString())
}

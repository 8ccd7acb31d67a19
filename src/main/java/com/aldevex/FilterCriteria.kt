/*
 * Holds the mutable criteria of a home search and makes them Parcelable by round-tripping through
 * FilterCriteriaConverter's JSON. The parcel holds that JSON string followed by the
 * restoreSavedSearch flag as an int, and CREATOR reads them back in the same order. For
 * kotlinx.serialization, query items go through MraKeyValueSerializer as {"id","value"} objects,
 * and the restore flag is skipped.
 */
package com.aldevex

import android.os.Parcel
import android.os.Parcelable
import com.aldevex.apis.MraKeyValue
import com.aldevex.apis.MraSearchItem
import com.aldevex.http.FilterCriteriaConverter
import com.aldevex.search.CoordinateRegion
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONObject

/**
 * The criteria of a home search. Converted to and from the server's JSON by
 * [FilterCriteriaConverter]; parcelled as that JSON.
 */
@Serializable
class FilterCriteria : Parcelable {
    var searchItem: MraSearchItem? = null
    var searchTitle: String? = null
    var geoJsonData: String? = null
    var mapPolygonRegions: MutableList<CoordinateRegion>? = null
    /**
     * The list is a val but mutable: items can be added and removed, but the list itself is never
     * replaced.
     */
    val queryItems: MutableList<@Serializable(with = MraKeyValueSerializer::class) MraKeyValue> = mutableListOf()

    /** Set when these criteria restore a saved search; not sent to the server. */
    @Transient
    private var restoreSavedSearch = false

    fun setRestoreSavedSearch(restore: Boolean) {
        restoreSavedSearch = restore
    }

    /**
     * 0: the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The converter's JSON is the whole parcelled state apart from the flag, so any field the
        // converter does not write is lost across a parcel.
        out.writeString(FilterCriteriaConverter.toJson(this).toString())
        // Written after the JSON; createFromParcel must read the two values in this same order.
        out.writeInt(if (restoreSavedSearch) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterCriteria> {
            override fun createFromParcel(source: Parcel): FilterCriteria {
                // If the converter returns null, this falls back to empty criteria, which still
                // receives the flag.
                val criteria = FilterCriteriaConverter.fromJson(JSONObject(source.readString()!!)) ?: FilterCriteria()
                // Any value other than 1 reads as false.
                criteria.restoreSavedSearch = source.readInt() == 1
                return criteria
            }

            override fun newArray(size: Int) = arrayOfNulls<FilterCriteria>(size)
        }
    }
}

/**
 * Both fields default to null, so a missing id or value decodes as null.
 */
@Serializable
private class KeyValueJson(val id: String? = null, val value: String? = null)

/** A query item as {"id","value"}. */
private object MraKeyValueSerializer : KSerializer<MraKeyValue> {
    override val descriptor = KeyValueJson.serializer().descriptor

    override fun serialize(encoder: Encoder, value: MraKeyValue) =
        encoder.encodeSerializableValue(KeyValueJson.serializer(), KeyValueJson(value.id, value.value))

    override fun deserialize(decoder: Decoder): MraKeyValue =
        decoder.decodeSerializableValue(KeyValueJson.serializer()).let { MraKeyValue(it.id, it.value) }
}

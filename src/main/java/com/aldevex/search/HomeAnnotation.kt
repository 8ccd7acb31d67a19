/*
 * The listing's fields are plain mutable properties that start empty, zero or false. The parcel
 * code writes them in a fixed order, and the private constructor reads them back in the same
 * order. The nullable location goes as a presence byte, the five booleans share one int of bit
 * flags, and open houses go as a count followed by start and end times in milliseconds.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable

/**
 * A listing as shown on the map, in lists and on the details screen: ids, address, price and
 * location. Parcelable, passed as the "com.aldevex.ANNOTATION" extra.
 */
class HomeAnnotation() : Parcelable {
    var listingId: String? = null
    var detailsId: String? = null
    var mlsId: Int = 0
    var mlsNumber: String? = null
    var addressLine: String? = null
    var priceLabel: String? = null
    var price: Double = 0.0
    var hoaFee: Int = 0
    var shareUrl: String? = null
    var location: Coordinate? = null
    var isActive: Boolean = false
    var isComingSoon: Boolean = false
    var hasOpenHouse: Boolean = false
    var isNew: Boolean = false
    var isPriceReduced: Boolean = false
    /** More than 0: a map cluster of that many listings rather than one listing. */
    var clusterCount: Int = 0
    var streetName: String? = null
    /** Photo URL templates; "{quality}" stands for the size asked of getPhotos. */
    var photoUrls: List<String> = emptyList()
    var openHouses: List<OpenHouse> = emptyList()

    /** The street part of the address, or null when it is not known. */
    fun getAddressInfo(): AddressInfo? = streetName?.let { AddressInfo(it) }

    /** The listing's photos at the given quality (e.g. "medium"), in display order. */
    fun getPhotos(quality: String): List<ListingPhoto> = photoUrls.map { ListingPhoto(it.replace("{quality}", quality)) }

    /** Directions need a location. */
    fun hasDirections(): Boolean = location != null

    /**
     * Each read must match writeToParcel in order and type; one read out of step shifts every
     * later field.
     */
    private constructor(parcel: Parcel) : this() {
        listingId = parcel.readString()
        detailsId = parcel.readString()
        mlsId = parcel.readInt()
        mlsNumber = parcel.readString()
        addressLine = parcel.readString()
        priceLabel = parcel.readString()
        price = parcel.readDouble()
        hoaFee = parcel.readInt()
        shareUrl = parcel.readString()
        // The two coordinates are read only when the presence byte is 1, as written.
        if (parcel.readByte() == 1.toByte()) location = Coordinate(parcel.readDouble(), parcel.readDouble())
        val flags = parcel.readInt()
        // For example, flags 9 (1 or 8) gives an active, new listing, with the other three false.
        isActive = flags and 1 != 0
        isComingSoon = flags and 2 != 0
        hasOpenHouse = flags and 4 != 0
        isNew = flags and 8 != 0
        isPriceReduced = flags and 16 != 0
        clusterCount = parcel.readInt()
        streetName = parcel.readString()
        // A null list read back becomes empty.
        photoUrls = parcel.createStringArrayList() ?: emptyList()
        // List builds its items in order, and within each item the start time is read before the
        // end, as written.
        openHouses = List(parcel.readInt()) { OpenHouse(java.util.Date(parcel.readLong()), java.util.Date(parcel.readLong())) }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(listingId)
        dest.writeString(detailsId)
        dest.writeInt(mlsId)
        dest.writeString(mlsNumber)
        dest.writeString(addressLine)
        dest.writeString(priceLabel)
        dest.writeDouble(price)
        dest.writeInt(hoaFee)
        dest.writeString(shareUrl)
        val where = location
        dest.writeByte(if (where != null) 1 else 0)
        if (where != null) {
            dest.writeDouble(where.latitude)
            dest.writeDouble(where.longitude)
        }
        // The bit values must stay in step with the reading constructor: 1 active, 2 coming soon,
        // 4 open house, 8 new, 16 price reduced.
        dest.writeInt((if (isActive) 1 else 0) or (if (isComingSoon) 2 else 0) or (if (hasOpenHouse) 4 else 0) or
                (if (isNew) 8 else 0) or (if (isPriceReduced) 16 else 0))
        dest.writeInt(clusterCount)
        dest.writeString(streetName)
        dest.writeStringList(photoUrls)
        dest.writeInt(openHouses.size)
        for (openHouse in openHouses) {
            dest.writeLong(openHouse.start.time)
            dest.writeLong(openHouse.end.time)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HomeAnnotation> {
            override fun createFromParcel(parcel: Parcel) = HomeAnnotation(parcel)
            override fun newArray(size: Int) = arrayOfNulls<HomeAnnotation>(size)
        }
    }
}

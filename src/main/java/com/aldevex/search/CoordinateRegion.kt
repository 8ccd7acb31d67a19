/*
 * Holds the map's search areas and how they cross JSON and Parcel boundaries. A region is either a
 * box or a polygon, and serializersModule registers both so kotlinx.serialization can read and
 * write a CoordinateRegion by its kind. Coordinate and the polygon also write themselves to a
 * Parcel, the polygon as a count followed by its coordinates.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * An area on the map. In JSON a region carries its kind as "type": "minmax" or "polygon".
 */
@Serializable
abstract class CoordinateRegion {
    companion object {
        fun serializersModule() = SerializersModule {
            polymorphic(CoordinateRegion::class) {
                subclass(CoordinateRegionMinMax::class)
                subclass(CoordinateRegionPolygon::class)
            }
        }
    }
}

@Serializable
data class Coordinate(val latitude: Double, val longitude: Double) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeDouble(latitude)
        out.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Coordinate> {
            // Kotlin evaluates arguments left to right, so the first double read is the latitude,
            // matching the write order.
            override fun createFromParcel(source: Parcel) = Coordinate(source.readDouble(), source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<Coordinate>(size)
        }
    }
}

/** A latitude/longitude box. */
@Serializable
@SerialName("minmax")
class CoordinateRegionMinMax(
    var minLatitude: Double,
    var minLongitude: Double,
    var maxLatitude: Double,
    var maxLongitude: Double
) : CoordinateRegion() {
    /**
     * For a box from latitude 10 to 20, the centre is 15 and the span is 10.
     */
    val centerLatitude get() = (minLatitude + maxLatitude) / 2
    val centerLongitude get() = (minLongitude + maxLongitude) / 2
    val latitudeSpan get() = maxLatitude - minLatitude
    val longitudeSpan get() = maxLongitude - minLongitude
}

/** A closed polygon of coordinates, in drawing order. */
@Serializable
@SerialName("polygon")
class CoordinateRegionPolygon(private val coordinates: MutableList<Coordinate> = mutableListOf()) :
    CoordinateRegion(), Parcelable {

    /**
     * Lets createFromParcel size the list for the count it has just read.
     */
    constructor(capacity: Int) : this(ArrayList<Coordinate>(capacity))

    fun addCoordinate(coordinate: Coordinate) {
        coordinates.add(coordinate)
    }

    fun size() = coordinates.size

    fun getCoordinate(index: Int) = coordinates[index]

    /**
     * Returns a new list of map points on each call; changes to it do not reach the polygon.
     */
    fun getPoints(): List<LatLng> = coordinates.map { LatLng(it.latitude, it.longitude) }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count goes first so createFromParcel knows how many coordinates follow. Each
        // coordinate is written by Coordinate.writeToParcel with no header of its own.
        out.writeInt(coordinates.size)
        coordinates.forEach { it.writeToParcel(out, flags) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CoordinateRegionPolygon> {
            override fun createFromParcel(source: Parcel): CoordinateRegionPolygon {
                val size = source.readInt()
                val polygon = CoordinateRegionPolygon(size)
                repeat(size) { polygon.addCoordinate(Coordinate.CREATOR.createFromParcel(source)) }
                return polygon
            }

            override fun newArray(size: Int) = arrayOfNulls<CoordinateRegionPolygon>(size)
        }
    }
}

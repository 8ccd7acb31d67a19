/*
 * Holds a nearby amenity's name, coordinates and numeric category, read from a JSON object plus
 * the key of the category it was listed under. parseCategory turns that key into an int. The four
 * values are parcelled as name, latitude, longitude and category, and read back in that order.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import json.JsonHelper;

public class AmenityData implements Parcelable {
    public static final Creator<AmenityData> CREATOR = new Creator<AmenityData>() {
        @Override
        public AmenityData createFromParcel (Parcel in) {
            return new AmenityData(in);
        }

        @Override
        public AmenityData[] newArray (int size) {
            return new AmenityData[size];
        }
    };

    protected AmenityData (Parcel in) {
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        category = in.readInt();
    }

    String name;
    double latitude;
    double longitude;
    int category;

    public AmenityData (JsonObject amenity, String categoryKey) {
        name = JsonHelper.getString(amenity, "name");
        latitude = JsonHelper.getDouble(amenity, "lat");
        longitude = JsonHelper.getDouble(amenity, "lon");

        category = parseCategory(categoryKey);
    }

    /**
     * Matching ignores case, so "food" and "Food" both give 1. A null or unknown key gives 0, the
     * same as COFFEE, so a caller cannot tell those cases apart from coffee.
     */
    public static int parseCategory (String key) {
        if ("COFFEE".equalsIgnoreCase(key))
            return 0;

        if ("FOOD".equalsIgnoreCase(key))
            return 1;

        if ("FUN".equalsIgnoreCase(key))
            return 2;

        if ("SCHOOLS".equalsIgnoreCase(key))
            return 3;

        if ("SHOPPING".equalsIgnoreCase(key))
            return 4;

        return 0;
    }

    public double getLatitude () {
        return latitude;
    }

    public double getLongitude () {
        return longitude;
    }

    public String getName () {
        return name;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    public int getCategory () {
        return category;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(category);
    }
}

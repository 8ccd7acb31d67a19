/*
 * One school, read from a JSON object through JsonHelper or restored from a parcel. Both the
 * parcel constructor and writeToParcel use the field order name, subtitle, description, rating.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import json.JsonHelper;

/**
 * One school of a SchoolInfoWidget. A rating of 0 or less means the school is not rated.
 */
public class SchoolInfo implements Parcelable {

    String name, subtitle, description;
    int rating;

    public SchoolInfo (JsonObject data) {
        name = JsonHelper.getString(data, "name");
        subtitle = JsonHelper.getString(data, "subtitle");
        description = JsonHelper.getString(data, "description");
        // A missing or JSON-null rating becomes 0, which counts as unrated. A value that Gson
        // cannot read as an int throws out of the constructor.
        JsonElement ratingValue = data.get("rating");
        rating = ratingValue != null && !ratingValue.isJsonNull() ? ratingValue.getAsInt() : 0;
    }

    protected SchoolInfo (Parcel in) {
        name = in.readString();
        subtitle = in.readString();
        description = in.readString();
        // A Parcel has no field names, so reads must follow writeToParcel exactly. Swapping two of
        // the string reads would silently swap their values.
        rating = in.readInt();
    }

    public static final Creator<SchoolInfo> CREATOR = new Creator<SchoolInfo>() {
        @Override
        public SchoolInfo createFromParcel (Parcel in) {
            return new SchoolInfo(in);
        }

        @Override
        public SchoolInfo[] newArray (int size) {
            return new SchoolInfo[size];
        }
    };

    public String getName () {
        return name;
    }

    public String getSubtitle () {
        return subtitle;
    }

    public String getDescription () {
        return description;
    }

    public int getRating () {
        return rating;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeInt(rating);
    }
}

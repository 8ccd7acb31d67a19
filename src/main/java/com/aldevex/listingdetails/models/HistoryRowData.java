/*
 * A row of listing history with a date, event, price, dot color string and DotType, read from JSON
 * or from a parcel. The parcel order is dot color, dot type, date, event, price, and the parcel
 * constructor reads them in that same order.
 */
package com.aldevex.listingdetails.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import json.JsonHelper;

public class HistoryRowData implements Parcelable {
    public enum DotType {
        Start, Both, End, Single;

        /**
         * Matches names ignoring case, so "both" gives Both. A null or unknown value gives null.
         */
        public static DotType findType (String value) {
            for (DotType type : values())
                if (type.name().equalsIgnoreCase(value))
                    return type;

            return null;
        }
    }

    String date, event, price, dotColor;
    DotType dotType;

    public static final Creator CREATOR = new Creator<HistoryRowData>() {
        @Override
        public HistoryRowData createFromParcel (Parcel in) {
            return new HistoryRowData(in);
        }

        @Override
        public HistoryRowData[] newArray (int size) {
            return new HistoryRowData[size];
        }
    };

    protected HistoryRowData (Parcel in) {
        dotColor = in.readString();
        dotType = DotType.findType(in.readString());
        date = in.readString();
        event = in.readString();
        price = in.readString();
    }

    public HistoryRowData (JsonObject data) {
        dotColor = JsonHelper.getString(data, "dot_color");
        dotType = DotType.findType(JsonHelper.getString(data, "dot_type"));
        date = JsonHelper.getString(data, "date");
        event = JsonHelper.getString(data, "event");
        price = JsonHelper.getString(data, "price");
    }

    public String getDate () {
        return date;
    }

    public int getDotColor () {
        // Parsed on every call with Color.parseColor, so "#FF0000" gives opaque red, and a string
        // it cannot read throws IllegalArgumentException.
        return Color.parseColor(dotColor);
    }

    public DotType getDotType () {
        return dotType;
    }

    public String getEvent () {
        return event;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    public String getPrice () {
        return price;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(dotColor);
        // A null dot type is written as the text "null", and findType maps that back to null, so
        // the value survives the round trip.
        dest.writeString(String.valueOf(dotType));
        dest.writeString(date);
        dest.writeString(event);
        dest.writeString(price);
    }
}

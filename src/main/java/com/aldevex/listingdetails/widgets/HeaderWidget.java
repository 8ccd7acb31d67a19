/*
 * Holds a listing header's price-drop text and a list of (value, label) pairs, parsed from JSON or
 * restored from a Parcel. createView returns null, so callers reach this data only through
 * getLabels and getPriceDrop. hasContent is always true.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class HeaderWidget extends ListingDetailsWidget {

    String priceDrop;
    List<Pair<String, String>> labels;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<HeaderWidget>() {
        @Override
        public HeaderWidget createFromParcel(Parcel source) {
            return new HeaderWidget(source);
        }

        @Override
        public HeaderWidget[] newArray(int size) {
            return new HeaderWidget[size];
        }
    };

    /**
     * Reads, after the base fields, in the order writeToParcel writes: the price drop, a label
     * count, then each pair's value followed by its label.
     */
    protected HeaderWidget(Parcel parcel) {
        super(parcel);
        priceDrop = parcel.readString();

        labels = new ArrayList<>();
        // A count of 0 gives an empty list, never null.
        int numLabels = parcel.readInt();
        for (int i = 0; i < numLabels; i++) {
            Pair<String, String> newPair = Pair.create(parcel.readString(), parcel.readString());
            labels.add(newPair);
        }
    }

    public HeaderWidget(JsonObject jsonObject, HomeAnnotation annotation) {
        super(jsonObject, annotation);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Header;
    }

    @Override
    public boolean hasContent() {
        return true;
    }

    @Override
    public void parseJson(JsonObject jsonObject, HomeAnnotation annotation) {
        // Runs from the base constructor, so the list is created here rather than in a field
        // initializer.
        labels = new ArrayList<>();
        priceDrop = readJsonString(jsonObject, "price_drop");

        if (jsonObject.has("labels")) {
            JsonArray labelsArray = jsonObject.getAsJsonArray("labels");
            for (int i =0; i < labelsArray.size(); i++) {
                JsonObject labelObject = labelsArray.get(i).getAsJsonObject();

                // Entries missing either key are dropped. For example,
                // {"value":"3","label":"Beds"} becomes Pair("3", "Beds"), with the value first.
                if (labelObject.has("value") && labelObject.has("label")) {
                    Pair<String, String> label = Pair.create(labelObject.get("value").getAsString(),
                            labelObject.get("label").getAsString());

                    labels.add(label);
                }
            }
        }
    }

    public List<Pair<String, String>> getLabels() {
        return labels;
    }

    public String getPriceDrop() {
        return priceDrop;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(priceDrop);

        // A null list is written as count 0, so it comes back from the Parcel as an empty list.
        int size =  labels != null ? labels.size() : 0;
        dest.writeInt(size);
        if (labels != null) {
            for (Pair<String, String> pair : labels) {
                dest.writeString(pair.first);
                dest.writeString(pair.second);
            }
        }
    }
}

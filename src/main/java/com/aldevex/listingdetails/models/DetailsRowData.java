/*
 * A title and description pair, held as Pair's first and second, with an optional Action built
 * from an action type string. The action is parcelled after the two strings.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class DetailsRowData extends Pair<String, String> implements Parcelable {
    Action action;

    public static final Creator CREATOR = new Creator() {
        @Override
        public DetailsRowData createFromParcel (Parcel in) {
            return new DetailsRowData(in);
        }

        @Override
        public DetailsRowData[] newArray (int size) {
            return new DetailsRowData[size];
        }
    };

    public DetailsRowData (String title, String desc, String actionType) {
        super(title, desc);

        // For "copy", the description becomes the Action's url, so performing it copies the text
        // shown. Any other type string serves as its own url, as with "tel:123".
        if ("copy".equalsIgnoreCase(actionType))
            action = new Action(actionType, desc);
        else
            action = new Action(actionType);

        // A null or unrecognised type leaves the row without an action, and isCopy then returns
        // false.
        if (action.getType() == Action.TYPE_INVALID)
            action = null;
    }

    protected DetailsRowData (Parcel in) {
        super(in.readString(), in.readString());
        action = in.readParcelable(Action.class.getClassLoader());
    }

    public boolean isCopy () {
        return action != null && action.getType() == Action.TYPE_COPY;
    }

    public Action getAction () {
        return action;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
        dest.writeParcelable(action, flags);
    }
}

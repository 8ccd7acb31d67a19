/*
 * Carries a save target and the listing to save between components as a Parcelable. type and
 * targetId are set after construction and default to 0 and null; the listing is fixed.
 * writeToParcel and the Parcel constructor must use the same field order: type, then targetId,
 * then the listing.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

/** A "save this listing to ..." choice: where to (type, e.g. 4 = a cart, and target id) and which listing. */
public class SaveToEvent implements Parcelable {
    private int type;
    private String targetId;
    private final HomeAnnotation homeAnnotation;

    public SaveToEvent(HomeAnnotation homeAnnotation) {
        this.homeAnnotation = homeAnnotation;
    }

    /**
     * The read order mirrors writeToParcel; reordering either side would put values into the wrong
     * fields.
     */
    protected SaveToEvent(Parcel in) {
        type = in.readInt();
        targetId = in.readString();
        // The listing is read with HomeAnnotation's class loader so its own Parcelable creator can
        // be found.
        homeAnnotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public HomeAnnotation getHomeAnnotation() {
        return homeAnnotation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(targetId);
        dest.writeParcelable(homeAnnotation, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild instances and arrays when unparcelling.
     */
    public static final Creator<SaveToEvent> CREATOR = new Creator<SaveToEvent>() {
        @Override
        public SaveToEvent createFromParcel(Parcel in) {
            return new SaveToEvent(in);
        }

        @Override
        public SaveToEvent[] newArray(int size) {
            return new SaveToEvent[size];
        }
    };
}

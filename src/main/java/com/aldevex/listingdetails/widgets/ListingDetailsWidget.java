/*
 * Base class for the listing-details widgets. The JSON constructor reads title, locked and
 * font_size_body, then calls the subclass's parseJson. The Parcel constructor restores only title
 * and locked, which writeToParcel writes first. Subclasses append their own fields after
 * super.writeToParcel and must read them in the same order after super(parcel). fontSizeBody is
 * not parcelled, so a widget restored from a Parcel has it false.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

import json.JsonHelper;

public abstract class ListingDetailsWidget implements Parcelable {
    protected String title;
    protected boolean locked;
    protected boolean fontSizeBody;

    protected ListingDetailsWidget(Parcel parcel) {
        title = parcel.readString();
        locked = parcel.readByte() == 1;
    }

    /**
     * parseJson runs inside this constructor, before the subclass constructor body. Assignments a
     * subclass makes after super() therefore overwrite anything parseJson set.
     */
    public ListingDetailsWidget(JsonObject jsonObject, HomeAnnotation annotation) {
        if (jsonObject != null) {
            // A missing title becomes "". A null jsonObject skips all parsing, including
            // parseJson.
            title = jsonObject.has("title") ? jsonObject.get("title").getAsString() : "";
            locked = jsonObject.has("locked") && jsonObject.get("locked").getAsBoolean();
            fontSizeBody = jsonObject.has("font_size_body") && jsonObject.get("font_size_body").getAsBoolean();
            parseJson(jsonObject, annotation);
        }
    }

    public abstract View createView(LayoutInflater inflater);

    protected String readJsonString(JsonObject jsonElement, String key) {
        return JsonHelper.getString(jsonElement, key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public abstract WidgetType getWidgetType();

    /**
     * Hides the title view when the title is null or empty. For unlocked widgets it clears the
     * compound drawables the layout sets.
     */
    protected void applyTitle(TextView view) {
        if (!TextUtils.isEmpty(title)) {
            view.setText(title);
        } else {
            view.setVisibility(View.GONE);
        }

        if (!locked) {
            view.setCompoundDrawables(null, null, null, null);
        }
    }

    public abstract boolean hasContent();
    public abstract void parseJson(JsonObject jsonObject, HomeAnnotation annotation);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // Stored as 1 or 0; the Parcel constructor treats only 1 as true.
        dest.writeByte(locked ? (byte)1 : (byte)0);
    }
}

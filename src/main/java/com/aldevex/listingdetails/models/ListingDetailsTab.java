/*
 * A Parcelable pager tab that holds a title and a list that mixes ListingDetailsWidget subclasses.
 * writeToParcel writes the title, then the widget count, then each widget with writeParcelable,
 * and the parcel constructor reads them back in that same order.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * One pager tab of the listing details: a title and its widgets, in display order.
 */
public class ListingDetailsTab implements Parcelable {

    String title;
    List<ListingDetailsWidget> widgets;

    public ListingDetailsTab (String title, List<ListingDetailsWidget> widgets) {
        this.title = title;
        this.widgets = widgets;
    }

    /**
     * Each widget was written with writeParcelable, so its own subclass CREATOR reads it back.
     */
    protected ListingDetailsTab (Parcel in) {
        title = in.readString();
        widgets = new ArrayList<>();
        // The count written first sets how many readParcelable calls follow. For example, a stored
        // 3 reads exactly three widgets.
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            widgets.add(in.readParcelable(ListingDetailsWidget.class.getClassLoader()));
    }

    public static final Creator<ListingDetailsTab> CREATOR = new Creator<ListingDetailsTab>() {
        @Override
        public ListingDetailsTab createFromParcel (Parcel in) {
            return new ListingDetailsTab(in);
        }

        @Override
        public ListingDetailsTab[] newArray (int size) {
            return new ListingDetailsTab[size];
        }
    };

    public String getTitle () {
        return title;
    }

    public List<ListingDetailsWidget> getWidgets () {
        return widgets;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(title);
        // The size is written before the widgets so the reader knows where the list ends. This
        // also means the widget list must be non-null when the tab is parceled.
        dest.writeInt(widgets.size());
        for (ListingDetailsWidget widget : widgets)
            dest.writeParcelable(widget, flags);
    }
}

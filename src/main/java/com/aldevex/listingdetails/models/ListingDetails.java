/*
 * A Parcelable holder for a listing's header widget and its pager tabs. The parcel constructor
 * must read in the order writeToParcel writes: first the header as a single parcelable, then the
 * tabs as a typed list.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.widgets.HeaderWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed listing details: the header (never null) and the pager tabs.
 */
public class ListingDetails implements Parcelable {

    HeaderWidget header;
    List<ListingDetailsTab> tabs;

    public ListingDetails (HeaderWidget header, List<ListingDetailsTab> tabs) {
        this.header = header;
        this.tabs = tabs;
    }

    protected ListingDetails (Parcel in) {
        // Matches writeParcelable in writeToParcel. The parcel records the concrete class name, so
        // that class's CREATOR rebuilds the header.
        header = in.readParcelable(HeaderWidget.class.getClassLoader());
        tabs = new ArrayList<>();
        // The tabs were written with writeTypedList, which stores no class names, so they must be
        // read back with ListingDetailsTab.CREATOR.
        in.readTypedList(tabs, ListingDetailsTab.CREATOR);
    }

    public static final Creator<ListingDetails> CREATOR = new Creator<ListingDetails>() {
        @Override
        public ListingDetails createFromParcel (Parcel in) {
            return new ListingDetails(in);
        }

        @Override
        public ListingDetails[] newArray (int size) {
            return new ListingDetails[size];
        }
    };

    public HeaderWidget getHeader () {
        return header;
    }

    public List<ListingDetailsTab> getTabs () {
        return tabs;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeParcelable(header, flags);
        dest.writeTypedList(tabs);
    }
}

/*
 * Maps each kind of listing-detail widget to its JSON key, and finds a kind from a key by a linear
 * scan over the constants.
 */
package com.aldevex.listingdetails;

/**
 * The kinds of listing-detail widgets. The key is the widget's "type" in the details JSON. The
 * ordinal doubles as an activity request code, so keep the order stable.
 */
public enum WidgetType {
    Header("header"),
    MapDirections("map_directions"),
    MortgageCalc("mortgage_calc"),
    History("history"),
    SchoolInfo("school_info"),
    WalkScore("walkscore"),
    Actions("actions"),
    CommuteTime("commute_time"),
    Disclosure("disclosure");

    public final String key;

    WidgetType(String key) {
        this.key = key;
    }

    /**
     * Null for a null, empty or unknown key.
     */
    public static WidgetType determineType(String key) {
        // values() returns the constants in declaration order, and calling type.key.equals(key)
        // means a null key never throws and simply matches nothing.
        for (WidgetType type : values())
            if (type.key.equals(key))
                return type;

        return null;
    }
}

/*
 * Parcelable event that describes a widget action through a widget type, an Action, and a
 * HomeAnnotation that can be set after construction. Each constructor fills only some of the
 * fields and leaves the rest null. The event is parcelled as the type key string, then the action,
 * then the annotation, and the parcel constructor reads them back in that order.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;

public class WidgetActionEvent implements Parcelable {

    Action action;
    HomeAnnotation annotation;
    WidgetType widgetType;

    public WidgetActionEvent (Action action) {
        this.action = action;
    }

    public WidgetActionEvent (WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    public WidgetActionEvent (WidgetType widgetType, Action action) {
        this.widgetType = widgetType;
        this.action = action;
    }

    protected WidgetActionEvent (Parcel in) {
        this.widgetType = WidgetType.determineType(in.readString());
        this.action = in.readParcelable(Action.class.getClassLoader());
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public Action getAction () {
        return action;
    }

    /**
     * Needs an action: an event built from a widget type alone has a null action, so this call
     * throws NullPointerException.
     */
    public String getActionUrl () {
        return action.getUrl();
    }

    public HomeAnnotation getAnnotation () {
        return annotation;
    }

    public void setAnnotation (HomeAnnotation annotation) {
        this.annotation = annotation;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public WidgetActionEvent createFromParcel (Parcel in) {
            return new WidgetActionEvent(in);
        }

        @Override
        public WidgetActionEvent[] newArray (int size) {
            return new WidgetActionEvent[size];
        }
    };

    public WidgetType getWidgetType () {
        return widgetType;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // A null widget type is written as an empty string and is passed back through
        // WidgetType.determineType when read.
        dest.writeString(widgetType == null ? "" : widgetType.key);
        dest.writeParcelable(action, flags);
        dest.writeParcelable(annotation, flags);
    }
}

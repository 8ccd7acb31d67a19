/*
 * Holds one action row read from JSON: title, subtitle, action type string, url, icon name, icon
 * URL, user agent and a protected flag. toAction turns these into an Action that can be performed,
 * and getIconResId maps the icon name onto a bundled drawable. All fields are written to a parcel
 * and read back in the order they are declared.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.R;

import json.JsonHelper;

public class ActionItem implements Parcelable {
    String title, subTitle, action, url, icon, iconUrl, userAgent;
    boolean secured;

    public static final Creator CREATOR = new Creator() {
        @Override
        public ActionItem createFromParcel (Parcel in) {
            return new ActionItem(in);
        }

        @Override
        public ActionItem[] newArray (int size) {
            return new ActionItem[size];
        }
    };

    protected ActionItem (Parcel in) {
        title = in.readString();
        subTitle = in.readString();
        action = in.readString();
        url = in.readString();
        icon = in.readString();
        iconUrl = in.readString();
        userAgent = in.readString();
        secured = in.readByte() == 1;
    }

    public ActionItem (JsonObject data) {
        title = JsonHelper.getString(data, "title");
        subTitle = JsonHelper.getString(data, "sub_title");
        action = JsonHelper.getString(data, "action");
        url = JsonHelper.getString(data, "url");
        icon = JsonHelper.getString(data, "icon");
        iconUrl = JsonHelper.getString(data, "icon_url");
        userAgent = JsonHelper.getString(data, "user_agent");
        // True only when the is_protected key is present and holds true; a missing key means
        // false.
        secured = data.has("is_protected")
                && data.get("is_protected").getAsBoolean();
    }

    /**
     * The action string is what gets classified, and the url, title, user agent and flag are
     * copied across. Returns null when classification gives TYPE_INVALID, so callers must check
     * for null.
     */
    public Action toAction () {
        // this.action is the String field; the local variable with the same name is the Action
        // being built.
        Action action = new Action(this.action, url, title, userAgent, secured);

        return action.getType() != Action.TYPE_INVALID ? action : null;
    }

    /**
     * Each comparison starts from the literal, so a null icon falls through without error. A null
     * icon, like any unknown name, returns 0, which means no bundled drawable.
     */
    public int getIconResId () {
        if ("cloud".equals(icon))
            return R.drawable.icv_details_action_cloud;

        if ("desktop".equals(icon))
            return R.drawable.icv_details_action_desktop;

        if ("doc".equals(icon))
            return R.drawable.icv_details_action_doc;

        if ("edit-listing".equals(icon))
            return R.drawable.icv_details_action_edit;

        if ("edit-photos".equals(icon))
            return R.drawable.icv_details_action_photos;

        if ("funds".equals(icon))
            return R.drawable.icv_details_action_funds;

        if ("house".equals(icon))
            return R.drawable.icv_details_action_house;

        if ("pdf".equals(icon))
            return R.drawable.icv_details_action_pdf;

        if ("piggybank".equals(icon))
            return R.drawable.icv_details_action_piggybank;

        if ("spacio".equals(icon))
            return R.drawable.icv_details_action_spacio;

        if ("showing".equals(icon))
            return R.drawable.icv_details_action_showing;

        if ("showingtime".equals(icon))
            return R.drawable.icv_details_action_showingtime;

        if ("icon_virtual_tour".equals(icon))
            return R.drawable.ic_virtual_tour;

        return 0;
    }

    public String getIconUrl () {
        return iconUrl;
    }

    public String getSubTitle () {
        return subTitle;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    public String getTitle () {
        return title;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(action);
        dest.writeString(url);
        dest.writeString(icon);
        dest.writeString(iconUrl);
        dest.writeString(userAgent);
        dest.writeByte((byte) (secured ? 1 : 0));
    }
}

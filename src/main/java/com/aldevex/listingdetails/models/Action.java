/*
 * Models a tappable action whose kind is worked out from a type string, and carries it out. The
 * constructors classify the string into one of the TYPE_ constants, and perform dispatches on that
 * result. Calls, texts and email go to helper classes, and copying writes to the clipboard. The
 * photo, web, PDF and mortgage kinds are posted on the event bus as a WidgetActionEvent for
 * another component to handle. The classified int is what gets parcelled, not the original string.
 */
package com.aldevex.listingdetails.models;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.util.IntentHelper;
import com.aldevex.util.MailHelper;

import events.EventBus;

public class Action implements Parcelable {

    String title, url, userAgent;
    int type;
    boolean secured;

    /**
     * The values do not follow the group order: the mortgage form is 7 even though it sits with
     * edit photos. Each value is stored and parcelled as an int.
     */
    public static final int
        // clipboard
        TYPE_COPY = 0,
        // email
        TYPE_EMAIL = 1,
        // widget-related
        TYPE_ACTION_EDIT_PHOTOS = 2,
        TYPE_ACTION_MORTGAGE_REQUEST_FORM = 7,
        // web-related
        TYPE_ACTION_WEB_FORM = 3,
        TYPE_ACTION_PDF_FORM = 4,
        // text message
        TYPE_ACTION_SMS = 5,
        // call
        TYPE_ACTION_CALL = 6,

        TYPE_INVALID = -1;

    /**
     * The type string also serves as the url and the title, so new Action("tel:123") dials that
     * same string.
     */
    public Action (String type) {
        this(type, type, type);
    }

    /**
     * The url also serves as the title.
     */
    public Action (String type, String url) {
        this(type, url, url);
    }

    public Action (String type, String url, String title) {
        this(type, url, title, false);
    }

    public Action (String type, String url, String title,
                   String userAgent, boolean secured) {
        this.type = classify(type);
        this.url = url;
        this.title = title;
        this.userAgent = userAgent;
        this.secured = secured;
    }

    public Action (String type, String url, String title, boolean secured) {
        this(type, url, title, null, secured);
    }

    /**
     * The type is read back as the int that was already classified, so classify does not run
     * again.
     */
    protected Action (Parcel in) {
        type = in.readInt();
        url = in.readString();
        title = in.readString();
        userAgent = in.readString();
        secured = in.readByte() == 1;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Action createFromParcel (Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray (int size) {
            return new Action[size];
        }
    };

    private int classify (String type) {
        if (type != null) {
            if (type.contains("copy"))
                return TYPE_COPY;

            if (type.equals("edit-photos"))
                return TYPE_ACTION_EDIT_PHOTOS;

            if (type.contains("mailto:"))
                return TYPE_EMAIL;

            if (type.equals("edit-listing")
                    || type.equals("web-view")
                    || type.contains("http://")
                    || type.contains("https://"))
                return type.toLowerCase().endsWith(".pdf") ? TYPE_ACTION_PDF_FORM : TYPE_ACTION_WEB_FORM;

            if ("pdf-view".equals(type))
                return TYPE_ACTION_PDF_FORM;

            if (type.contains("sms:"))
                return TYPE_ACTION_SMS;

            if (type.contains("tel:"))
                return TYPE_ACTION_CALL;

            if (type.equals("mortgage-request-form"))
                return TYPE_ACTION_MORTGAGE_REQUEST_FORM;
        }

        return TYPE_INVALID;
    }

    public String getUrl () {
        return url;
    }

    public String getTitle () {
        return title;
    }

    public int getType () {
        return type;
    }

    public String getUserAgent () {
        return userAgent;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    public void perform (Context context) {
        if (getType() == TYPE_INVALID)
            return;

        // Types with no case here do nothing.
        switch (getType()) {
            case TYPE_ACTION_CALL:
                IntentHelper.callPhone(context, getUrl(), null);
                break;
            case TYPE_ACTION_SMS:
                IntentHelper.sendSms(context, getUrl());
                break;
            case TYPE_EMAIL:
                MailHelper.sendEmail(context, getUrl());
                break;
            case TYPE_COPY:
                ((ClipboardManager) BaseApplication.getService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(getUrl(), getUrl()));

                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                break;
            case TYPE_ACTION_EDIT_PHOTOS:
            case TYPE_ACTION_WEB_FORM:
            case TYPE_ACTION_PDF_FORM:
            case TYPE_ACTION_MORTGAGE_REQUEST_FORM:
                // These kinds are not handled here; the action itself is posted as a
                // WidgetActionEvent with WidgetType.Actions.
                EventBus.post(new WidgetActionEvent(WidgetType.Actions, this));
                break;
        }
    }

    public boolean isSecured () {
        return secured;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(userAgent);
        dest.writeByte((byte) (secured ? 1 : 0));
    }
}

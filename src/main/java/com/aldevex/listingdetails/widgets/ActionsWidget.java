/*
 * A listing-detail widget that holds a list of ActionItem rows and is built either from the
 * details JSON or from a parcel. parseJson fills the rows from the "actions" array. createView
 * inflates the widget layout, sets its title and adds one text row per item, with the item's icon
 * at the start. Tapping a row converts its item to an Action and performs it. The rows are
 * parceled after the base widget fields and read back with ActionItem.CREATOR.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a titled list of action rows (icon, title, subtitle); a tapped row runs its action.
 */
public class ActionsWidget extends ListingDetailsWidget {

    List<ActionItem> actionItems;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ActionsWidget>() {
        @Override
        public ActionsWidget createFromParcel(Parcel source) {
            return new ActionsWidget(source);
        }

        @Override
        public ActionsWidget[] newArray(int size) {
            return new ActionsWidget[size];
        }
    };

    /**
     * The read order must match writeToParcel: base fields, then the rows.
     */
    protected ActionsWidget(Parcel parcel) {
        super(parcel);
        actionItems = new ArrayList<>();
        parcel.readTypedList(actionItems, ActionItem.CREATOR);
    }

    public ActionsWidget(JsonObject jsonObject, HomeAnnotation annotation) {
        super(jsonObject, annotation);
    }

    private View createRow(Context context, ActionItem item) {
        // getDimension returns a float in pixels, which is cast down to whole pixels. The same
        // value also spaces the icon from the text.
        int padding = (int) context.getResources().getDimension(R.dimen.small_padding);
        TextView row = new TextView(context);
        row.setPadding(0, padding, 0, padding);
        row.setCompoundDrawablePadding(padding);
        // Relative placement puts the icon at the start edge, which is the left side in
        // left-to-right layouts and the right side in right-to-left ones. A 0 means no drawable on
        // the other sides.
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        // A null or empty subtitle leaves only the title; otherwise the subtitle goes on a second
        // line.
        row.setText(TextUtils.isEmpty(item.getSubTitle()) ? item.getTitle() : item.getTitle() + "\n" + item.getSubTitle());
        row.setOnClickListener(v -> {
            // An action the app does not know is null and does nothing.
            Action action = item.toAction();
            if (action != null) {
                action.perform(v.getContext());
            }
        });
        return row;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent, and the rows are added straight to the inflated root, so that
        // root must be a ViewGroup.
        ViewGroup actionsView = (ViewGroup) inflater.inflate(R.layout.view_detail_widget_actions, null, false);
        applyTitle(actionsView.findViewById(R.id.widget_title));
        for (ActionItem item : actionItems) {
            actionsView.addView(createRow(inflater.getContext(), item));
        }
        return actionsView;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Actions;
    }

    @Override
    public boolean hasContent() {
        // A list that is still null, or that is empty because "actions" was missing or empty, both
        // count as having no content.
        return actionItems != null && !actionItems.isEmpty();
    }

    @Override
    public void parseJson(JsonObject jsonObject, HomeAnnotation annotation) {
        // A fresh list on every parse, so parsing again replaces the rows instead of adding to
        // them.
        actionItems = new ArrayList<>();
        // A missing "actions" key leaves the list empty. Each element must be a JSON object for
        // getAsJsonObject to succeed.
        if (jsonObject.has("actions")) {
            JsonArray actions = jsonObject.getAsJsonArray("actions");
            for (int i = 0; i < actions.size(); i++) {
                actionItems.add(new ActionItem(actions.get(i).getAsJsonObject()));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeTypedList writes the item count and then each ActionItem without its class name,
        // which is why the reader needs ActionItem.CREATOR.
        dest.writeTypedList(actionItems);
    }
}

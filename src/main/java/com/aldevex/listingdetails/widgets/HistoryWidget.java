/*
 * Price and sale history section of the listing details. It reads a header, an optional price drop
 * and a list of HistoryRowData from JSON, or restores them from a Parcel in the same order they
 * are written. createView inflates the history layout, applies the shared title and fills the
 * header and price-drop views. It then appends one four-column TableRow per history row, built by
 * createRow. hasContent reports the section as empty unless a title, a header and at least one row
 * are present.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.HistoryRowData;
import com.aldevex.listingdetails.views.HistoryIconView;
import com.aldevex.search.HomeAnnotation;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.List;

public class HistoryWidget extends ListingDetailsWidget {

    String header;
    String priceDrop;
    List<HistoryRowData> historyRows;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<HistoryWidget>() {
        @Override
        public HistoryWidget createFromParcel(Parcel source) {
            return new HistoryWidget(source);
        }

        @Override
        public HistoryWidget[] newArray(int size) {
            return new HistoryWidget[size];
        }
    };

    /**
     * Read order matches writeToParcel: base fields, header, price drop, row count, then each row.
     */
    protected HistoryWidget(Parcel parcel) {
        super(parcel);
        header = parcel.readString();
        priceDrop = parcel.readString();
        historyRows = new ArrayList<>();

        int rowCount = parcel.readInt();
        for (int i = 0; i < rowCount; i++) {
            // Each row is read with HistoryRowData's class loader, mirroring the per-row
            // writeParcelable below.
            HistoryRowData row = parcel.readParcelable(HistoryRowData.class.getClassLoader());
            historyRows.add(row);
        }
    }

    public HistoryWidget(JsonObject jsonObject, HomeAnnotation annotation) {
        super(jsonObject, annotation);
    }

    /**
     * Builds one row with four cells: a dot icon of fixed width and full height, then date, event
     * and price text. The three text cells share a single vertically centred LayoutParams and use
     * the same pixel text size and font.
     */
    private View createRow(Context context, HistoryRowData row) {
        TableRow tableRow = new TableRow(context);
        // getDimension returns a float in pixels, so the cast truncates it; for example, 24.6
        // becomes 24.
        int iconViewWidth = (int) context.getResources().getDimension(R.dimen.details_widget_history_icon_width);
        int normalPadding = (int) context.getResources().getDimension(R.dimen.normal_padding);
        // The size is taken in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled a
        // second time.
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.details_widget_text_size);

        TableRow.LayoutParams iconViewParams = new TableRow.LayoutParams(iconViewWidth, TableRow.LayoutParams.MATCH_PARENT);
        HistoryIconView iconView = new HistoryIconView(context, row.getDotType(), row.getDotColor());
        iconView.setLayoutParams(iconViewParams);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        TextView date = new TextView(context);
        date.setLayoutParams(layoutParams);
        date.setPadding(0, normalPadding, 0, normalPadding);
        date.setText(row.getDate());
        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        date.setTypeface(ResourcesCompat.getFont(context, R.font.default_font));

        TextView event = new TextView(context);
        event.setLayoutParams(layoutParams);
        // Only the event cell has horizontal padding, which separates it from the date and price
        // cells on either side.
        event.setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
        event.setText(row.getEvent());
        event.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        event.setTypeface(ResourcesCompat.getFont(context, R.font.default_font));

        TextView price = new TextView(context);
        price.setLayoutParams(layoutParams);
        price.setPadding(0, normalPadding, 0, normalPadding);
        price.setText(row.getPrice());
        price.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        price.setTypeface(ResourcesCompat.getFont(context, R.font.default_font));

        tableRow.addView(iconView);
        tableRow.addView(date);
        tableRow.addView(event);
        tableRow.addView(price);

        return tableRow;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // The view is inflated without a parent; the caller is expected to add the returned view
        // to its container.
        View historyView = inflater.inflate(R.layout.view_detail_widget_history, null, false);
        applyTitle(historyView.findViewById(R.id.widget_title));

        TextView headerView = historyView.findViewById(R.id.widget_header);
        // A missing header hides its view instead of showing empty text.
        if (header != null) {
            headerView.setText(header);
        } else {
            headerView.setVisibility(View.GONE);
        }

        TextView priceDropView = historyView.findViewById(R.id.price_drop);
        // When the price drop is null, the view keeps whatever visibility the layout gives it;
        // otherwise it shows the text with a down-arrow drawable at its start.
        if (priceDrop != null) {
            priceDropView.setText(priceDrop);
            priceDropView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(inflater.getContext(), R.drawable.icv_arrow_down_white), null, null, null);
            priceDropView.setVisibility(View.VISIBLE);
        }

        ViewGroup rows = historyView.findViewById(R.id.row_data_container);
        // Rows are added in the order they appeared in the JSON "history" array.
        for (HistoryRowData row : historyRows) {
            rows.addView(createRow(inflater.getContext(), row));
        }

        return historyView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.History;
    }

    @Override
    public boolean hasContent() {
        // The price drop is optional. A title of "" counts as present, because the base class
        // stores "" for a missing title; applyTitle then hides it.
        return !(title == null || header == null || historyRows == null || historyRows.size() <= 0);
    }

    @Override
    public void parseJson(JsonObject jsonObject, HomeAnnotation annotation) {
        // The list is recreated on each parse, so a JSON object without "history" leaves an empty
        // list.
        historyRows = new ArrayList<>();
        header = readJsonString(jsonObject, "header");
        priceDrop = readJsonString(jsonObject, "price_drop");

        if (jsonObject.has("history")) {
            JsonArray history = jsonObject.get("history").getAsJsonArray();

            for (int i = 0; i < history.size(); i++) {
                // Each array element must be a JSON object; Gson's getAsJsonObject throws for any
                // other element type.
                JsonObject rowObj = history.get(i).getAsJsonObject();
                historyRows.add(new HistoryRowData(rowObj));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(header);
        dest.writeString(priceDrop);
        // Null rows are written as count 0 and read back as an empty list.
        int numRows = historyRows != null ? historyRows.size() : 0;
        dest.writeInt(numRows);

        if (historyRows != null) {
            for (HistoryRowData rowData : historyRows) {
                dest.writeParcelable(rowData, flags);
            }
        }
    }
}

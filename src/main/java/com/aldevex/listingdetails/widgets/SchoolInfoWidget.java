/*
 * Builds the listing-details card for nearby schools. parseJson fills a disclaimer and a list of
 * schools from JSON, the Parcel constructor and writeToParcel carry that same state across a
 * Parcel, and createView turns it into views. createView stacks one block per school, each built
 * by buildSchoolView and followed by a one-pixel divider, then ends with the disclaimer text. The
 * two fields are the only state shared between parsing, parceling and view building, and
 * hasContent reports whether the list holds at least one school.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.SchoolInfo;
import com.aldevex.listingdetails.views.SchoolRatingView;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class SchoolInfoWidget extends ListingDetailsWidget {

    /* package-protected */ String schoolDisclaimer;
    /* package-protected */ List<SchoolInfo> schools;

    public SchoolInfoWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: disclaimer, count, then that many
     * SchoolInfo entries. A null list is written as count 0, so an unparceled widget always has a
     * non-null list, possibly empty.
     */
    protected SchoolInfoWidget(Parcel in) {
        super(in);

        schoolDisclaimer = in.readString();

        schools = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            SchoolInfo info = in.readParcelable(SchoolInfo.class.getClassLoader());
            schools.add(info);
        }
    }

    /**
     * Lays out one school as a vertical column: name, optional subtitle, description, then either
     * the rating view or a no-rating message. The sizes come from getDimensionPixelSize, so
     * setTextSize is given COMPLEX_UNIT_PX to keep them from being scaled a second time.
     */
    private View buildSchoolView(Context context, SchoolInfo school) {
        int padding = (int) context.getResources().getDimension(R.dimen.x_small_padding);
        float smallTextSize = context.getResources().getDimensionPixelSize(R.dimen.small_text_size);
        float mediumTextSize = context.getResources().getDimensionPixelSize(R.dimen.details_widget_text_size);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(layoutParams);
        // Twice the small padding above and below separates neighbouring school blocks, while each
        // text line adds only one padding below itself.
        view.setPadding(0, padding*2, 0, padding*2);

        TextView titleText = new TextView(context);
        titleText.setLayoutParams(layoutParams);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setPadding(0, 0, 0, padding);
        titleText.setText(school.getName());
        titleText.setTextColor(ContextCompat.getColor(context, R.color.default_text_color));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        titleText.setTypeface(ResourcesCompat.getFont(context, R.font.default_font));
        view.addView(titleText);

        // A null or empty subtitle adds no line, so a block has three or four children.
        if (!TextUtils.isEmpty(school.getSubtitle())) {
            TextView subtitleText = new TextView(context);
            subtitleText.setLayoutParams(layoutParams);
            subtitleText.setPadding(0, 0, 0, padding);
            subtitleText.setText(school.getSubtitle());
            subtitleText.setTextColor(ContextCompat.getColor(context, R.color.default_text_light_color));
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
            subtitleText.setTypeface(ResourcesCompat.getFont(context, R.font.default_font));
            view.addView(subtitleText);
        }

        TextView descriptionText = new TextView(context);
        descriptionText.setLayoutParams(layoutParams);
        descriptionText.setPadding(0, 0, 0, padding);
        descriptionText.setText(school.getDescription());
        descriptionText.setTextColor(ContextCompat.getColor(context, R.color.default_text_light_color));
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        descriptionText.setTypeface(ResourcesCompat.getFont(context, R.font.default_font));
        view.addView(descriptionText);

        // Only a positive rating draws the rating view; zero or a negative value shows the
        // no-rating text in its own color instead.
        if (school.getRating() > 0) {
            SchoolRatingView ratingView = new SchoolRatingView(context, school.getRating());
            ratingView.setLayoutParams(layoutParams);
            view.addView(ratingView);
        } else {
            TextView ratingText = new TextView(context);
            ratingText.setLayoutParams(layoutParams);
            ratingText.setPadding(0, 0, 0, padding);
            ratingText.setText(R.string.details_school_no_rating_text);
            ratingText.setTextColor(ContextCompat.getColor(context, R.color.details_school_info_no_rating_color));
            ratingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
            ratingText.setTypeface(ResourcesCompat.getFont(context, R.font.default_font));
            view.addView(ratingText);
        }

        return view;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with no parent; the school blocks are appended after the layout's own children,
        // including the title.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.view_detail_widget_school_info, null, false);
        applyTitle(view.findViewById(R.id.widget_title));

        Context context = inflater.getContext();
        int smallPadding = (int)context.getResources().getDimension(R.dimen.small_padding);
        // A divider follows every school, the last one included, so two schools give block,
        // divider, block, divider before the disclaimer.
        for (SchoolInfo info : schools) {
            view.addView(buildSchoolView(context, info));

            // Height 1 here is in raw pixels, not density-independent units.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
            );
            View divider = new View(context);
            divider.setLayoutParams(params);
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.default_divider_color));
            view.addView(divider);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        TextView disclaimer = new TextView(inflater.getContext());
        disclaimer.setLayoutParams(layoutParams);
        // Twice the small padding above keeps the disclaimer apart from the last divider.
        disclaimer.setPadding(0, smallPadding*2, 0, smallPadding);
        disclaimer.setText(schoolDisclaimer);
        disclaimer.setTextColor(ContextCompat.getColor(context, R.color.default_text_light_color));
        disclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.x_small_text_size));
        disclaimer.setTypeface(ResourcesCompat.getFont(context, R.font.default_font));
        view.addView(disclaimer);

        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.SchoolInfo;
    }

    @Override
    public boolean hasContent() {
        // Also false after parsing when every school in the JSON lacked a name, since parseJson
        // then leaves an empty list.
        return schools != null && schools.size() > 0;
    }

    @Override
    public void parseJson(JsonObject json, HomeAnnotation annotation) {
        // If either key is missing, both fields stay as they were, so a widget built from such
        // JSON has no content.
        if (json.has("disclaimer") && json.has("schools")) {
            schools = new ArrayList<>();

            schoolDisclaimer = json.get("disclaimer").getAsString();
            JsonArray schoolsArray = json.get("schools").getAsJsonArray();
            for (int i=0; i< schoolsArray.size(); i++) {
                JsonObject schoolObject = schoolsArray.get(i).getAsJsonObject();
                SchoolInfo school = new SchoolInfo(schoolObject);

                // Entries with a null name are dropped; three entries with one nameless give a
                // list of two.
                if (school.getName() != null) {
                    schools.add(school);
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(schoolDisclaimer);
        // A null list is written as count 0 with no entries, which the Parcel constructor's loop
        // reads back as an empty list.
        dest.writeInt(schools != null ? schools.size() : 0);
        if (schools != null) {
            for (SchoolInfo info : schools) {
                dest.writeParcelable(info, flags);
            }
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<SchoolInfoWidget>() {
        @Override
        public SchoolInfoWidget createFromParcel(Parcel source) {
            return new SchoolInfoWidget(source);
        }

        @Override
        public SchoolInfoWidget[] newArray(int size) {
            return new SchoolInfoWidget[size];
        }
    };

}

/*
 * Shows a walk-score card whose data either arrives complete in the listing JSON or is fetched
 * from a URL after the view is built. parseJson stores the score fields and url and sets loaded
 * when there is no url. createView then either binds the fields at once or shows an empty
 * placeholder and starts LoadWalkScoreTask. That task reads and parses the URL off the main
 * thread, overwrites the score fields in onPostExecute and cross-fades them into the view through
 * bindViews. All six fields, loaded included, go through writeToParcel and the Parcel constructor
 * in the same order.
 */
package com.aldevex.listingdetails.widgets;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.aldevex.R;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.TextDrawable;

import java.io.IOException;
import java.io.InputStream;

public class WalkScoreWidget extends ListingDetailsWidget {

    /**
     * True once the score fields hold final values that can be bound directly; false while they
     * still have to be fetched from url.
     */
    boolean loaded;

    String score;
    String scoreColor;
    String scoreDescription;
    String scoreDetail;
    /**
     * Source of the score fields when the JSON does not hold them; a fetch leaves it unchanged and
     * overwrites only the four score fields.
     */
    String url;

    public WalkScoreWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    protected WalkScoreWidget(Parcel in) {
        super(in);

        // Reads in writeToParcel's order: the loaded byte, then the five strings.
        loaded = in.readByte() == 1;
        score = in.readString();
        scoreColor = in.readString();
        scoreDescription = in.readString();
        scoreDetail = in.readString();
        url = in.readString();
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.view_detail_widget_walkscore, null, false);

        int textSize = view.getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size);
        int loadingColor = ContextCompat.getColor(view.getContext(), R.color.details_widget_loading_color);
        // Each call made while loaded is false starts its own task, so building the view twice
        // before a fetch ends issues two requests.
        if (loaded) {
            bindViews(view, false);
        } else {
            WebImage scoreImageView = view.findViewById(R.id.icon);
            // The placeholder is a TextDrawable with empty text in the loading color, replaced by
            // the cross-fade once data arrives.
            scoreImageView.setImageDrawable(new TextDrawable("", textSize, loadingColor, Color.WHITE, true));

            new LoadWalkScoreTask(view).execute();
        }

        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.WalkScore;
    }

    @Override
    public boolean hasContent() {
        // A score value alone is enough for content, and so is a url with data still to fetch.
        return score != null || !TextUtils.isEmpty(url);
    }

    @Override
    public void parseJson(JsonObject json, HomeAnnotation annotation) {
        score = readJsonString(json, "score");
        scoreColor = readJsonString(json, "score_color");
        scoreDescription = readJsonString(json, "score_description");
        scoreDetail = readJsonString(json, "score_detail");
        url = readJsonString(json, "url");
        // No url means the JSON already holds the final values; a non-empty url leaves loaded
        // false so createView fetches them.
        loaded = TextUtils.isEmpty(url);
    }

    protected void crossFadeContent(final View view, final String text, final Drawable drawable) {
        // Fades from opaque to clear in 140 ms, then the single reversed repeat fades back in, 280
        // ms in all; onAnimationRepeat fires at the fully clear midpoint.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(140);
        anim.setRepeatMode(AlphaAnimation.REVERSE);
        anim.setRepeatCount(1);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {
                // Swap the content while the view is faded out
                if (view instanceof TextView && text != null) {
                    TextView textView = (TextView) view;
                    textView.setText(text);
                    // Text views lose their background color once real text is shown.
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                if (view instanceof ImageView && drawable != null) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageDrawable(drawable);
                }
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Fills the icon, brand, description and details views from the fields; with animate each view
     * cross-fades to its new content, otherwise it is set at once. scoreColor must be a string
     * Color.parseColor accepts, such as #RRGGBB.
     */
    protected void bindViews(View view, boolean animate) {
        int textSize = view.getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size);
        WebImage scoreImageView = view.findViewById(R.id.icon);
        Drawable scoreDrawable = new TextDrawable(score, textSize, Color.parseColor(scoreColor), Color.WHITE, true);
        if (animate) {
            crossFadeContent(scoreImageView, null, scoreDrawable);
        } else {
            scoreImageView.setImageDrawable(scoreDrawable);
        }

        TextView brandTextView = view.findViewById(R.id.walkscore_brand);
        String brand = view.getContext().getResources().getString(R.string.details_walk_score_registered_trademark);
        if (animate) {
            crossFadeContent(brandTextView, brand, null);
        } else {
            brandTextView.setText(brand);
            brandTextView.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView descriptionTextView = view.findViewById(R.id.description);
        if (animate) {
            crossFadeContent(descriptionTextView, scoreDescription, null);
        } else {
            descriptionTextView.setText(scoreDescription);
            descriptionTextView.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView detailsTextView = view.findViewById(R.id.details);
        if (animate) {
            crossFadeContent(detailsTextView, scoreDetail, null);
        } else {
            detailsTextView.setText(scoreDetail);
            detailsTextView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // loaded is stored as one byte, 1 or 0, and the Parcel constructor reads it back by
        // comparing with 1.
        dest.writeByte((byte) (loaded ? 1 : 0));
        dest.writeString(score);
        dest.writeString(scoreColor);
        dest.writeString(scoreDescription);
        dest.writeString(scoreDetail);
        dest.writeString(url);
    }

    /**
     * Being an inner class, it reads url and writes the widget's score fields directly; it keeps
     * the view built by createView so results can be bound into it.
     */
    class LoadWalkScoreTask extends AsyncTask<Void, Void, JsonElement> {

        View view;

        public LoadWalkScoreTask(View view) {
            this.view = view;
        }

        /**
         * Any network or read failure, or a body that is not JSON, yields null, which leaves the
         * placeholder in place and loaded false.
         */
        @Override
        protected JsonElement doInBackground(Void... voids) {
            try {
                InputStream in = BaseHttpService.getInstance().openStream(url);

                String data = HttpUtils.readStream(in);

                JsonParser parser = new JsonParser();
                return parser.parse(data);
            } catch (AldeVexException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (JsonParseException ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JsonElement result) {
            // Anything but a JSON object, including null from a failed fetch, is ignored and the
            // placeholder stays.
            if (result != null && result.isJsonObject()) {
                JsonObject json = result.getAsJsonObject();
                score = readJsonString(json, "score");
                scoreColor = readJsonString(json, "score_color");
                scoreDescription = readJsonString(json, "score_description");
                scoreDetail = readJsonString(json, "score_detail");

                // The fields are updated even without a view, but loaded becomes true only after
                // they are bound into one.
                if (view != null) {
                    bindViews(view, true);
                    loaded = true;
                }
            }
        }

    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<WalkScoreWidget>() {
        @Override
        public WalkScoreWidget createFromParcel(Parcel source) {
            return new WalkScoreWidget(source);
        }

        @Override
        public WalkScoreWidget[] newArray(int size) {
            return new WalkScoreWidget[size];
        }
    };

}

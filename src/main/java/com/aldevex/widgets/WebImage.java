/*
 * An image view that fetches and shows a URL through a Coil ImageLoader shared by every instance.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import coil.ImageLoader;
import coil.request.ImageRequest;

/**
 * An ImageView that loads its picture from a URL with Coil.
 */
public class WebImage extends AppCompatImageView {

    static ImageLoader imageLoader;

    public WebImage (Context context) {
        super(context);
    }

    public WebImage (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl (String url) {
        // The loader is built on the first setImageUrl call, from the application context, so the
        // shared loader does not hold on to a screen.
        if (imageLoader == null)
            imageLoader = new ImageLoader.Builder(getContext().getApplicationContext()).build();

        // enqueue returns at once; Coil sets the image on this view when it arrives.
        imageLoader.enqueue(new ImageRequest.Builder(getContext()).data(url).target(this).build());
    }
}

/*
 * Shows up to the first three of a list of image URLs as 40dp round images in a row. One Coil
 * ImageLoader, shared by every instance, loads them. Each call rebuilds the row from scratch, so
 * it shows only the latest list.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import coil.ImageLoader;
import coil.request.ImageRequest;

/**
 * A row of up to three round avatars, loaded with Coil; an empty list shows nothing.
 */
public class MultiAvatarView extends LinearLayout {

	private static final int MAX_AVATARS = 3;

	private static ImageLoader imageLoader;

	public MultiAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAvatarUrls(List<String> urls) {
		removeAllViews();
		// Converts 40dp to pixels: at density 2.0 the size is 80 px.
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		// Stops at the end of the list or at MAX_AVATARS, so five URLs show the first three.
		for (int i = 0; i < urls.size() && i < MAX_AVATARS; i++) {
			ImageView avatar = new ImageView(getContext());
			// Clipping to an oval outline the size of the view makes the square image round.
			avatar.setClipToOutline(true);
			avatar.setOutlineProvider(new android.view.ViewOutlineProvider() {
				@Override
				public void getOutline(android.view.View view, android.graphics.Outline outline) {
					outline.setOval(0, 0, view.getWidth(), view.getHeight());
				}
			});
			avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			avatar.setTag(urls.get(i));
			addView(avatar, new LayoutParams(size, size));
			loader(getContext()).enqueue(new ImageRequest.Builder(getContext()).data(urls.get(i)).target(avatar).build());
		}
	}

	/**
	 * Synchronized, so instances that load at the same time create only one loader, built on the
	 * application context.
	 */
	private static synchronized ImageLoader loader(Context context) {
		if (imageLoader == null) {
			imageLoader = new ImageLoader.Builder(context.getApplicationContext()).build();
		}
		return imageLoader;
	}
}

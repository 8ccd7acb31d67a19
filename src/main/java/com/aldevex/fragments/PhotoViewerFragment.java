/*
 * Reads a HomeAnnotation and a start index from the arguments and shows the annotation's "large"
 * photos in a ViewPager2. An inline adapter makes one WebImage page per photo and gives it the
 * photo's URL when bound. The pager then opens on the chosen index.
 */
package com.aldevex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ListingPhoto;
import com.aldevex.widgets.WebImage;

import java.util.List;

/**
 * The listing's photos full screen, one per page, starting at the given one.
 */
public class PhotoViewerFragment extends Fragment {

    /**
     * Class name, usable as the tag when the fragment is added.
     */
    public static final String TAG = PhotoViewerFragment.class.getSimpleName();

    public static PhotoViewerFragment newInstance(HomeAnnotation annotation, int index) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        // The same key is read back in onCreateView.
        args.putParcelable("com.aldevex.ANNOTATION", annotation);
        args.putInt("photoIndex", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeAnnotation annotation = requireArguments().getParcelable("com.aldevex.ANNOTATION");
        // The list is final because the adapter below reads it for every page.
        final List<ListingPhoto> photos = annotation.getPhotos("large");

        ViewPager2 pager = new ViewPager2(inflater.getContext());
        // Black behind the photos, which FIT_CENTER letterboxes.
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                WebImage image = new WebImage(parent.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // ViewPager2 requires its pages to fill the pager, hence MATCH_PARENT in both
                // directions.
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
                // image.
                return new RecyclerView.ViewHolder(image) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((WebImage) holder.itemView).setImageUrl(photos.get(position).getUrl());
            }

            @Override
            public int getItemCount() {
                // The photo count sets the number of pages.
                return photos.size();
            }
        });
        // Opens on the chosen photo without a scroll animation; called after the adapter is set,
        // so the pages exist.
        pager.setCurrentItem(requireArguments().getInt("photoIndex"), false);
        return pager;
    }
}

/*
 * Shows all photos of the listing from the intent in a PhotoViewerFragment, starting at index 0,
 * in the content view. The screen closes at once if the listing is missing.
 */
package com.aldevex.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.fragments.PhotoViewerFragment;
import com.aldevex.search.HomeAnnotation;

/**
 * All photos of the listing given as "com.aldevex.ANNOTATION", full screen from the first.
 */
public class ListingDetailsPhotosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeAnnotation annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        if (annotation == null) {
            finish();
            return;
        }
        // Only a first creation adds the fragment. After recreation, the fragment manager restores
        // the one already added, so it is never doubled. The TAG lets it be found later by tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, PhotoViewerFragment.newInstance(annotation, 0), PhotoViewerFragment.TAG)
                    .commit();
        }
    }
}

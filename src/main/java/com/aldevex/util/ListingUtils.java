/*
 * Builds intents for a listing without starting them: a plain-text share chooser and a geo map
 * intent, both read from the HomeAnnotation, which must not be null.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.aldevex.search.HomeAnnotation;

/**
 * Intents about a listing.
 */
public class ListingUtils {

    /**
     * A chooser for sending the listing's share URL, or null when it has none.
     */
    public static Intent createShareIntent (HomeAnnotation annotation) {
        // Null and empty share URLs both give null, so callers must check before starting the
        // result.
        if (TextUtils.isEmpty(annotation.getShareUrl()))
            return null;

        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, annotation.getAddressLine())
                .putExtra(Intent.EXTRA_TEXT, annotation.getShareUrl());
        return Intent.createChooser(send, "Share");
    }

    /**
     * A geo: intent for the listing's address, or its coordinates when it has no address line.
     */
    public static Intent getDirectionsIntent (Context context, HomeAnnotation annotation) {
        double latitude = annotation.getLocation().getLatitude();
        double longitude = annotation.getLocation().getLongitude();
        // Example: with no address line at 10.0, 20.0 the query is "10.0,20.0"; either form is
        // URI-encoded below.
        String query = TextUtils.isEmpty(annotation.getAddressLine()) ? latitude + "," + longitude : annotation.getAddressLine();

        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(query)));
    }
}

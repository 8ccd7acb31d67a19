/*
 * Receives the outcome of a ListingDetailsLoadTask for ListingDetailsActivity. On success it
 * parses the JSON into the activity's listingDetails and fills the screen with the app bar
 * expanded. On failure it shows a dialog whose Retry button reloads the same listing id through
 * RetryListener.
 */
package com.aldevex.activities;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;

import parsers.ListingDetailsParser;
import loaders.ListingDetailsLoadTask;

class DetailsLoadCallback implements ListingDetailsLoadTask.ListingDetailsLoadCallback {

    final ListingDetailsActivity activity;
    final String listingId;

    DetailsLoadCallback(ListingDetailsActivity activity, String listingId) {
        this.activity = activity;
        this.listingId = listingId;
    }

    @Override
    public void onLoadError(Exception ex) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Error")
                .setMessage("There was an issue trying to load the property data. Try again?")
                .setPositiveButton("Retry", new RetryListener(this))
                .setNegativeButton("Cancel", new CancelListener(this));

        AlertDialog dialog = alert.create();
        dialog.show();

    }

    @Override
    public void onLoadSuccess(JsonElement data) {
        activity.listingDetails = ListingDetailsParser.parse(data, activity.annotation);
        activity.populateDetails(activity.listingDetails, true);
        // Set only after populateDetails has run, because onStart starts another load for as long
        // as this flag is false.
        activity.detailsLoaded = true;
    }
}

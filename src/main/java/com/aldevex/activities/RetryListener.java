/*
 * Retry handler for the details load error dialog; it calls loadListingDetails again with the
 * callback's activity and listing id.
 */
package com.aldevex.activities;

import android.content.DialogInterface;

class RetryListener implements DialogInterface.OnClickListener {

    final DetailsLoadCallback callback;

    RetryListener(DetailsLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.activity.loadListingDetails(callback.listingId);
    }
}

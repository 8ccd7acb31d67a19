/*
 * Finishes the activity held by the given load callback whenever the dialog button it is set on is
 * pressed; it ignores both the dialog and which button was pressed.
 */
package com.aldevex.activities;

import android.content.DialogInterface;

/**
 * The counterpart of RetryListener: giving up on a failed load closes the screen.
 */
class CancelListener implements DialogInterface.OnClickListener {

    final DetailsLoadCallback callback;

    CancelListener(DetailsLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.activity.finish();
    }
}

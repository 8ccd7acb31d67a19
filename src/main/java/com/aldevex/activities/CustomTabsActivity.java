/*
 * Ties the screen's event bus registration to onStart and onStop, so events reach only a started
 * screen. It also gives subclasses an error dialog that can close the screen.
 */
package com.aldevex.activities;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import events.EventBus;

/**
 * Base of the screens that open web pages in custom tabs. It registers the screen on the event
 * bus while it is started, so the subclass's onEvent and onEventMainThread handlers run.
 */
public class CustomTabsActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop means no event is delivered once the screen starts
        // stopping.
        EventBus.unregister(this);
        super.onStop();
    }

    /**
     * Shows the message in a dialog. With finish set the screen closes when the dialog does.
     */
    public void showError(String message, final boolean finish) {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (finish) {
                        finish();
                    }
                })
                .show();
    }
}

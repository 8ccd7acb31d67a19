/*
 * ViewModelStore.clear calls onCleared on each stored view model and then empties the store.
 */
package com.aldevex.viewmodel;

import com.aldevex.BaseApplication;

/**
 * Helpers for the app-wide view models.
 */
public final class ViewModelUtils {

    private ViewModelUtils() { }

    /**
     * Drops the app-wide view models, so the next screen that asks for one gets it freshly loaded
     * (after a form has changed the listing data on the server).
     */
    public static void refresh() {
        BaseApplication.getInstance().getViewModelStore().clear();
    }
}

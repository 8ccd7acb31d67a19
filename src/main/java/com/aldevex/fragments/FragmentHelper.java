/*
 * Puts a fragment on screen in one of two ways, chosen by its type: shown as a dialog, or added
 * over the activity's content view.
 */
package com.aldevex.fragments;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public final class FragmentHelper {

    private FragmentHelper() { }

    /**
     * Shows a dialog fragment as a dialog; any other fragment goes over the screen's content, on
     * the back stack.
     */
    public static void showFragment(FragmentManager manager, Fragment fragment) {
        // The class name serves as both the tag and the back-stack name, so two fragments of one
        // class share a tag.
        String tag = fragment.getClass().getSimpleName();
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(manager, tag);
        } else {
            manager.beginTransaction()
                    .add(android.R.id.content, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }
}

package com.aldevex.util;

import android.view.View;

public final class ViewUtils2 {

    private ViewUtils2() { }

    /** Moves the view above its siblings and lays the parent out again. */
    public static void bringToFront(View view) {
        view.bringToFront();
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).requestLayout();
            ((View) view.getParent()).invalidate();
        }
    }
}

/*
 * Gates app bar dragging on a flag. The drag callback reads the current flag on every drag, so
 * setExpanded changes later drags without a new behavior.
 */
package com.aldevex.behaviors;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.AppBarLayout;

/**
 * The app bar's behavior on the listing screen: the header can be dragged open only while it is
 * expanded; once collapsed it reopens by scrolling the content.
 */
public class NestedScrollViewBehavior extends AppBarLayout.Behavior {

    private boolean expanded;

    public NestedScrollViewBehavior(boolean expanded) {
        this.expanded = expanded;
        setDragCallback(new DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                // This reads the outer field, not the constructor argument, which is why
                // setExpanded takes effect.
                return NestedScrollViewBehavior.this.expanded;
            }
        });
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}

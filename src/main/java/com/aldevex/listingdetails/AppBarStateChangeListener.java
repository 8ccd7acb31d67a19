/*
 * Turns app bar offset updates into three states and calls onStateChanged only when the state
 * changes. An offset of zero means expanded, an offset within collapseThreshold pixels of the full
 * scroll range means collapsed, and anything in between is idle.
 */
package com.aldevex.listingdetails;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {
    public enum State {
        EXPANDED, COLLAPSED, IDLE
    }

    private State state = State.IDLE;

    private int collapseThreshold;

    public AppBarStateChangeListener (int collapseThreshold) {
        this.collapseThreshold = collapseThreshold;
    }

    @Override
    public final void onOffsetChanged (AppBarLayout appBarLayout, int offset) {
        if (offset == 0) {
            if (state != State.EXPANDED)
                onStateChanged(appBarLayout, State.EXPANDED);

            state = State.EXPANDED;
        } else if ((Math.abs(offset) >= appBarLayout.getTotalScrollRange() - collapseThreshold)) {
            if (state != State.COLLAPSED)
                onStateChanged(appBarLayout, State.COLLAPSED);

            state = State.COLLAPSED;
        } else {
            if (state != State.IDLE)
                onStateChanged(appBarLayout, State.IDLE);

            state = State.IDLE;
        }
    }

    public abstract void onStateChanged (AppBarLayout appBarLayout, State state);
}

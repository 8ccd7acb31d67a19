/*
 * Registered by MapReadyCallback on the preview MapView. When that view is detached from its
 * window, it asks TaskUtils to cancel the boundary loader it was given. Attaching does nothing.
 */
package com.aldevex.listingdetails.widgets;

import android.view.View;

import boundaries.BoundaryLoaderTask;

import tasks.TaskUtils;

class DetachCancelListener implements View.OnAttachStateChangeListener {
    final MapReadyCallback callback;
    final BoundaryLoaderTask loader;

    DetachCancelListener(MapReadyCallback callback, BoundaryLoaderTask loader) {
        this.callback = callback;
        this.loader = loader;
    }
    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        TaskUtils.cancelTask(loader, true);
    }
}

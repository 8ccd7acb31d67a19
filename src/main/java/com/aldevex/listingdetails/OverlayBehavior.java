package com.aldevex.listingdetails;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * The behavior of an overlay panel laid over the listing screen: it stays where its gravity puts
 * it and takes no part in the app bar's scrolling.
 */
public class OverlayBehavior extends CoordinatorLayout.Behavior<View> {
}

/*
 * View helpers: a lookup that tolerates a null root, and a bring-to-front that forces the parent
 * to lay out and draw again.
 */
package com.aldevex.util;

import android.view.View;

public class ViewUtils {

	/** findViewById that accepts a null root. */
	public static View findView(View root, int id) {
		return root != null ? root.findViewById(id) : null;
	}

	/** Moves the view above its siblings and lays the parent out again. */
	public static void bringToFront(View view) {
		view.bringToFront();
		// A top-level view's parent is not a View, so this check skips it.
		if (view.getParent() instanceof View) {
			((View) view.getParent()).requestLayout();
			((View) view.getParent()).invalidate();
		}
	}
}

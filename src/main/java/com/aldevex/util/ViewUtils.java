package com.aldevex.util;

import android.view.View;

public class ViewUtils {

	/** findViewById that accepts a null root. */
	public static View findView(View root, int id) {
		return root != null ? root.findViewById(id) : null;
	}
}

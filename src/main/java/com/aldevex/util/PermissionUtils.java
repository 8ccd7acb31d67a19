/*
 * Two permission helpers. One turns a runtime permission the app lacks into
 * PermissionDeniedException. The other asks through a fragment, so the result reaches that
 * fragment's onRequestPermissionsResult.
 */
package com.aldevex.util;

import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.PermissionDeniedException;

public class PermissionUtils {

	/** Throws unless the app holds the permission. */
	public static void requirePermission(String permission) throws PermissionDeniedException {
		// Checks against the application object, so no activity is needed.
		if (ContextCompat.checkSelfPermission(BaseApplication.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
			throw new PermissionDeniedException(permission);
		}
	}

	/** Shows the rationale when Android asks for one, then asks; the result reaches the fragment. */
	public static void requestPermissions(Fragment fragment, String rationale, int requestCode, String... permissions) {
		// Only the first permission decides whether the toast shows; an empty array skips it.
		if (permissions.length > 0 && fragment.shouldShowRequestPermissionRationale(permissions[0])) {
			Toast.makeText(fragment.requireContext(), rationale, Toast.LENGTH_LONG).show();
		}
		// The request goes out at once and does not wait for the toast to close.
		fragment.requestPermissions(permissions, requestCode);
	}
}

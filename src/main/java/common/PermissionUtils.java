package common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the location permission, and reads the answer of a permission request.
 */
public final class PermissionUtils {

	private static final String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private PermissionUtils() {}

	/** True when fine or coarse location has been granted. */
	public static boolean hasLocationPermission(Context context) {
		for (String permission : LOCATION_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) return true;
		}
		return false;
	}

	/** Asks for fine and coarse location; the answer comes to the activity's onRequestPermissionsResult. */
	public static void requestLocationPermission(Activity activity, int requestCode) {
		ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, requestCode);
	}

	public static Results checkResults(String[] permissions, int[] grantResults) {
		return new Results(permissions, grantResults);
	}

	/** The answer to one permission request. */
	public static class Results {
		private final String[] permissions;
		private final int[] grantResults;

		Results(String[] permissions, int[] grantResults) {
			this.permissions = permissions;
			this.grantResults = grantResults;
		}

		/** True when every requested permission was granted. */
		public boolean allGranted() {
			for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) return false;
			}
			return grantResults.length > 0;
		}
	}
}

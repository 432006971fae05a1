/*
 * Throws with the given message only when the id asked about is the record-audio one and
 * RECORD_AUDIO isn't granted; any other id passes unchecked.
 */
package app.media;

import android.Manifest;
import android.content.pm.PackageManager;

import com.konylabs.android.KonyMain;

public final class PermissionChecker {
	// The runtime's resource id for recording audio
	static final int RECORD_AUDIO = 256;

	public static void checkPermission(int resourceId, String message) throws Exception {
		if (resourceId == RECORD_AUDIO && KonyMain.getAppContext().checkSelfPermission(
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			throw new Exception(message);
		}
	}
}

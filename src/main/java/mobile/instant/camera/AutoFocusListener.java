/*
 * Forwards the end of a camera autofocus to the main activity's shareImage, whether or not
 * focusing succeeded.
 */
package mobile.instant.camera;

import android.hardware.Camera;

final class AutoFocusListener implements Camera.AutoFocusCallback {

	final MainPageActivity activity;

	AutoFocusListener(MainPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAutoFocus(boolean success, Camera camera) {
		this.activity.shareImage();
	}

}

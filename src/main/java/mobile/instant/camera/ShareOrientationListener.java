/*
 * Rotates the share screen's save and share button images as the device turns. A reading within
 * about 25 degrees of 0, 90, 180 or 270 picks quadrant 0 to 3. Readings in the gaps, and -1 for a
 * device lying flat, leave the rotation unchanged.
 */
package mobile.instant.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class ShareOrientationListener extends OrientationEventListener {

	final ShareActivity activity;
	/**
	 * Holds the current quadrant so the buttons turn only on a change. Starting at 0 means nothing
	 * rotates until a reading falls in another band.
	 */
	int lastOrientation = 0;

	ShareOrientationListener(ShareActivity activity, Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		this.activity = activity;
		
	}

	@Override
	public final void onOrientationChanged(int orientation) {
		if ((orientation >= 0 && orientation < 25 || orientation > 335) && lastOrientation != 0) {
			this.activity.saveButton.rotateBitmap(0);
			this.activity.shareButton.rotateBitmap(0);
			lastOrientation = 0;
		}
		if (orientation < 115 && orientation > 65 && lastOrientation != 1) {
			this.activity.saveButton.rotateBitmap(90);
			this.activity.shareButton.rotateBitmap(90);
			lastOrientation = 1;
		}
		if (orientation < 205 && orientation > 155 && lastOrientation != 2) {
			this.activity.saveButton.rotateBitmap(180);
			this.activity.shareButton.rotateBitmap(180);
			lastOrientation = 2;
		}
		if (orientation < 295 && orientation > 245 && lastOrientation != 3) {
			this.activity.saveButton.rotateBitmap(270);
			this.activity.shareButton.rotateBitmap(270);
			lastOrientation = 3;
		}
	}

}

package mobile.instant.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Maps degree readings to quarter turns 0 to 3 in activity.rotation and rotates both buttons to
 * match.
 */
final class MainOrientationListener extends OrientationEventListener {

	final MainPageActivity activity;

	MainOrientationListener(MainPageActivity activity, Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		this.activity = activity;
	}

	@Override
	public final void onOrientationChanged(int orientation) {
		// The bands are 25 degrees either side of 0, 90, 180 and 270. A reading in a gap, such as
		// 40 or 130, keeps the current rotation, as does -1, the reading of a device laid flat. The
		// rotation check avoids re-rotating on every event.
		if ((orientation >= 0 && orientation < 25 || orientation > 335)
				&& this.activity.rotation != 0) {
			this.activity.cameraButton.rotateBitmap(0);
			this.activity.toggleButton.rotateBitmap(0);
			this.activity.rotation = 0;
		}
		if (orientation < 115 && orientation > 65
				&& this.activity.rotation != 1) {
			this.activity.cameraButton.rotateBitmap(90);
			this.activity.toggleButton.rotateBitmap(90);
			this.activity.rotation = 1;
		}
		if (orientation < 205 && orientation > 155
				&& this.activity.rotation != 2) {
			this.activity.cameraButton.rotateBitmap(180);
			this.activity.toggleButton.rotateBitmap(180);
			this.activity.rotation = 2;
		}
		if (orientation < 295 && orientation > 245
				&& this.activity.rotation != 3) {
			this.activity.cameraButton.rotateBitmap(270);
			this.activity.toggleButton.rotateBitmap(270);
			this.activity.rotation = 3;
		}
	}

}

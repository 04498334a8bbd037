/*
 * Turns flings and double taps on the camera preview into mode changes and camera switches on the
 * activity set through setActivity, which must be set before the first gesture.
 */
package mobile.instant.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import mobile.instant.camera.MainPageActivity;

/**
 * Gestures on the camera preview: a left or right swipe steps the paint mode, an up or down swipe
 * steps the edge mode, and a double tap switches the camera.
 */
public class MainPageGestureListener extends GestureDetector.SimpleOnGestureListener {

	private MainPageActivity activity;

	public final void setActivity(MainPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// The larger displacement picks the axis, and a tie counts as vertical. The paint mode
		// goes in as a zero-based index and the activity wraps it: from 1018 a left swipe passes
		// 18, which becomes 1001. The edge mode goes in as an absolute value.
		if (Math.abs(dx) > Math.abs(dy)) {
			// Left for the next paint mode, right for the previous one.
			activity.setPaintMode(activity.paintMode - 1001 + (dx < 0 ? 1 : -1));
		} else {
			// Up for the next edge mode, down for the previous one.
			activity.setEdgeMode(activity.edgeMode + (dy < 0 ? 1 : -1));
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		activity.switchCamera();
		return true;
	}
}

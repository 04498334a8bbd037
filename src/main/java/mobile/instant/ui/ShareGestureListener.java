/*
 * Shares the photo on any fling, whatever its direction or speed, through the ShareActivity given
 * by setActivity, which must be set first.
 */
package mobile.instant.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import mobile.instant.camera.ShareActivity;

/**
 * Gestures on the photo of the share screen: a swipe shares it.
 */
public class ShareGestureListener extends GestureDetector.SimpleOnGestureListener {

	private ShareActivity activity;

	public final void setActivity(ShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		activity.share();
		return true;
	}
}

package mobile.instant.camera;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes touches to a gesture detector and returns the inverse of its result. A touch the detector
 * consumes is left to the view's own handling, and one it ignores is consumed here.
 */
final class ShareTouchListener implements View.OnTouchListener {
	
	final ShareActivity activity;
	private final GestureDetector gestureDetector;
	
	ShareTouchListener(ShareActivity activity, GestureDetector gestureDetector) {
		this.activity = activity;
		this.gestureDetector = gestureDetector;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
        return !this.gestureDetector.onTouchEvent(event);
	}
}

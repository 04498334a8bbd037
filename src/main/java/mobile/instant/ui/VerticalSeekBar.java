/*
 * Turns a horizontal SeekBar upright by swapping width and height for measuring and sizing, and by
 * rotating the canvas a quarter turn before the base class draws. Touches are mapped to progress
 * directly from their y position instead of by the base class. The registered listener is then
 * called by hand, so dragging works the same as on an ordinary bar.
 */
package mobile.instant.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright, its minimum at the bottom. Touches along it are reported to the
 * listener as user changes.
 */
public class VerticalSeekBar extends SeekBar {

	/* Listener that hears the touches as user changes. */
	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base class lays out its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base measured the swapped specs, so its result is swapped back to fit the upright
		// view.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating by -90 and shifting by the height puts the base class's left end, its minimum,
		// at the bottom.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// A reference is kept so that onTouchEvent can call the listener directly.
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// Example with max 100 and height 200: a touch at y 50 gives 100 - 25 = 75, and y 200
		// gives 0.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// The bottom is 0 and the top is the maximum.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			// The thumb is placed again for the new progress.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			if (listener != null) {
				listener.onProgressChanged(this, getProgress(), true);
			}
			break;
		default:
			break;
		}
		// Every event on an enabled bar is consumed, so the later moves and the release still
		// reach it.
		return true;
	}
}

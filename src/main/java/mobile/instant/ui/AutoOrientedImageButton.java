/*
 * Keeps an image button's icon upright as the device turns: setup stores the drawable's bitmap
 * once, and every rotateBitmap call builds a fresh turned copy from that stored original, so turns
 * never pile up on an already turned icon. setup must run before rotateBitmap, and the button's
 * drawable must be a BitmapDrawable.
 */
package mobile.instant.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button whose icon stays upright when the device is turned.
 */
public class AutoOrientedImageButton extends ImageButton {

	/* The icon as the layout gave it, upright for the natural orientation. */
	private Bitmap icon;

	public AutoOrientedImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keep the icon the button was given, so that later turns start from it.
	 */
	public final void setup() {
		icon = ((BitmapDrawable) getDrawable()).getBitmap();
	}

	/**
	 * Show the icon turned against the device's turn, so that it stays upright.
	 *
	 * @param degrees Device orientation in {@link android.view.OrientationEventListener}'s sense:
	 *            0, 90, 180 or 270 degrees clockwise from the natural orientation.
	 */
	public final void rotateBitmap(int degrees) {
		Matrix matrix = new Matrix();
		// The icon turns against the device: at 270 degrees this is -270, the same as a quarter
		// turn clockwise on screen, which GestureTest checks pixel by pixel.
		matrix.postRotate(-degrees);
		setImageBitmap(Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true));
	}
}

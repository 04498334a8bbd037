/*
 * Draws a held bitmap onto a SurfaceView's surface each time that surface changes; creation and
 * destruction only log. The constructor registers this object as the holder's callback, so surface
 * events reach it. The bitmap comes in through setBitmap, and null means nothing is drawn.
 */
package mobile.instant.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

abstract class AbstractPreview implements SurfaceHolder.Callback {

	protected Bitmap bitmap;
	private SurfaceHolder holder;
	private final String tag = "PreviewAbstract";

	public AbstractPreview(SurfaceView view) {
		this.holder = view.getHolder();
		this.holder.addCallback(this);
		Log.i(this.tag, "Instantiated new " + this.getClass());
	}

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(this.tag, "surfaceChanged");
		if (this.bitmap != null) {
			// Locking on the bitmap itself makes any other code that synchronizes on the same
			// bitmap wait until it has been drawn and posted.
			synchronized (this.bitmap) {
				Canvas c = this.holder.lockCanvas();
				// lockCanvas can return null when the surface is not usable; then nothing is drawn
				// or posted.
				if (c != null) {
					c.drawBitmap(bitmap, 0, 0, null);
					this.holder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(this.tag, "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(this.tag, "surfaceDestroyed");
	}

}

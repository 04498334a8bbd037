/*
 * Concrete preview that starts without a bitmap and, on surface changes, uses only the inherited
 * drawing of whatever bitmap was set.
 */
package mobile.instant.camera;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class BitmapPreview extends AbstractPreview {

	public BitmapPreview(SurfaceView view) {
		super(view);
		this.bitmap = null;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		super.surfaceChanged(holder, format, width, height);
	}

}

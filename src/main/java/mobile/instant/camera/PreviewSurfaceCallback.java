/*
 * Restarts an ArtPreview's camera preview each time its surface changes and ignores creation and
 * destruction. If a camera is present, it stops the preview when ready is set and routes frames to
 * a fresh SurfaceTexture from SDK 14, or to the dummy holder before that. It then restarts the
 * preview, wakes a thread waiting on the callback buffer, starts frame processing and hides the
 * dummy view.
 */
package mobile.instant.camera;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;

final class PreviewSurfaceCallback implements SurfaceHolder.Callback {

	final ArtPreview preview;

	PreviewSurfaceCallback(ArtPreview preview) {
		this.preview = preview;
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
	}

	// Restarts the camera preview on the (re)configured surface.
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int w, int h) {
		if (preview.camera != null) {
			if (preview.ready) {
				preview.camera.stopPreview();
			}

			if (Build.VERSION.SDK_INT >= 14) {
				try {
					// The texture of an earlier change is released, as its camera is stopped or gone.
					if (preview.surfaceTexture != null)
						preview.surfaceTexture.release();
					preview.surfaceTexture = new SurfaceTexture( 1000 );
	                preview.camera.setPreviewTexture(preview.surfaceTexture);
				} catch (final IOException e) {
					Log.e("Preview",
							"mCamera.setPreviewDisplay fails: "
									+ e);
				}
			} else {
				try {
					preview.camera.setPreviewDisplay(preview.dummyHolder);
				} catch (final IOException e) {
					Log.e("Preview",
							"mCamera.setPreviewDisplay fails: "
									+ e);
				}
			}

			preview.camera.startPreview();
			// notify must be called while holding the buffer's monitor, hence the synchronized
			// block.
			if (preview.callbackBuffer != null) {
				synchronized (preview.callbackBuffer) {
					preview.callbackBuffer.notify();
				}
			}
			preview.startFrameProcessing();

			preview.dummyView.setVisibility(View.GONE);
		}
	}

}

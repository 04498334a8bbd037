/*
 * Plays the device around the activities. setUpDevice registers a back camera at id 0, a front
 * camera at id 1, an accelerometer and a media provider. start builds MainPageActivity and creates
 * its surfaces, and destroySurfaces tears them down again. feedFrame hands one NV21 frame to the
 * preview thread and blocks until it is processed. The calls must come in order: setUpDevice, then
 * start, then any feedFrame, then destroySurfaces, which stops the preview thread.
 */
package mobile.instant.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorBuilder;

import java.util.List;
import java.util.function.BooleanSupplier;

import host.MediaProvider;

/**
 * The host's part, which the device and its window play: a back and a front camera, an
 * accelerometer, the media provider, the surfaces and the camera frames.
 */
final class Host {

	/* Surface size of the default Robolectric screen. */
	static final int SURFACE_WIDTH = 320, SURFACE_HEIGHT = 470;

	static MediaProvider setUpDevice() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		sensors().addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build());
		// Registered under MediaStore.AUTHORITY, so the app's media inserts land in this
		// provider's rows.
		return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Sets parameters of a camera, as the device offers them, before the app opens it. */
	static void setCameraParameters(int id, String... keysAndValues) {
		Camera camera = Camera.open(id);
		Camera.Parameters p = camera.getParameters();
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.set(keysAndValues[i], keysAndValues[i + 1]);
		camera.setParameters(p);
		// Released at once, so the app can open the same id later.
		camera.release();
	}

	static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	/** Starts the launcher activity and creates its surfaces, as the window does. */
	static ActivityController<MainPageActivity> start() {
		ActivityController<MainPageActivity> controller = Robolectric.buildActivity(MainPageActivity.class).setup();
		createSurfaces(controller.get());
		return controller;
	}

	/** In the layout's order, so the camera starts before the preview thread waits for frames. */
	static void createSurfaces(MainPageActivity activity) {
		// The dummy preview surface is created before the preview surface.
		for (int id : new int[] {R.id.dummypreview, R.id.preview}) {
			SurfaceView view = (SurfaceView) activity.findViewById(id);
			SurfaceHolder holder = view.getHolder();
			for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
				// Each surface gets a fixed 320x470 size, which ArtPreviewTest compares captures
				// against.
				callback.surfaceChanged(holder, PixelFormat.RGBX_8888, SURFACE_WIDTH, SURFACE_HEIGHT);
			}
		}
	}

	/** Destroys the surfaces, as the window does when the activity goes away. */
	static void destroySurfaces(MainPageActivity activity) {
		// The surfaces are destroyed in reverse order, the preview first.
		for (int id : new int[] {R.id.preview, R.id.dummypreview}) {
			SurfaceView view = (SurfaceView) activity.findViewById(id);
			for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceDestroyed(view.getHolder());
			}
		}
	}

	static ArtPreview preview(MainPageActivity activity) {
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.preview);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			// The preview's ArtPreview is one of its surface callbacks, and null is returned if
			// none is registered.
			if (callback instanceof ArtPreview)
				return (ArtPreview) callback;
		}
		return null;
	}

	/**
	 * Plays one camera frame: once the preview thread has queued the preview's buffer, fills it,
	 * invokes the preview callback and waits until the thread has filtered it and queued it again.
	 */
	static void feedFrame(ArtPreview preview, byte[] nv21) throws InterruptedException {
		List<byte[]> queued = shadowOf(preview.camera).getAddedCallbackBuffers();
		// The preview's own buffer being the last one queued means the thread has finished any
		// earlier frame and is waiting.
		waitFor(() -> !queued.isEmpty() && queued.get(queued.size() - 1) == preview.callbackBuffer);
		int count = queued.size();
		System.arraycopy(nv21, 0, preview.callbackBuffer, 0, nv21.length);
		shadowOf(preview.camera).invokePreviewCallback(preview.callbackBuffer);
		// A new queue entry marks the frame as filtered, and the buffer is queued again for the
		// next frame.
		waitFor(() -> queued.size() > count);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polling every 5 ms for at most 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the preview thread took no frame");
			Thread.sleep(5);
		}
	}

	/** NV21 frame of ARGB pixels, with BT.601 integer formulas; chroma from each 2x2 block's top left. */
	static byte[] nv21(int[] argb, int width, int height) {
		// A Y plane of width*height bytes, then width*height/2 bytes of interleaved V,U pairs for
		// each 2x2 block.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = argb[y * width + x], r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
				// For white, (220*255 + 128) >> 8 = 219, plus 16 gives Y 235.
				frame[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (y % 2 == 0 && x % 2 == 0) {
					// Chroma row y/2 starts width bytes per row into the second plane, with V at
					// even x and U after it. For 640x480, pixel (2, 4) gives 307200 + 2*640 + 2 =
					// 308482.
					int vu = width * height + (y / 2) * width + x;
					frame[vu] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					frame[vu + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return frame;
	}
}

/*
 * Drives the camera and share screens with synthetic touches and sensor events, then checks what
 * changes: swipes step and save the paint and edge modes, and the modes wrap at both ends.
 * Dragging the gradient bar sets the edge threshold, a double tap opens the front camera, turning
 * the device turns the icons and the saved photo's orientation, and a swipe on the photo opens the
 * share chooser. touch and drag dispatch from the root view, so the events go through the normal
 * touch routing to the gesture listeners.
 */
package mobile.instant.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import host.MediaProvider;
import mobile.instant.ui.AutoOrientedImageButton;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

	/** A touch at a point of the view, dispatched from the window's root as a finger's is. */
	static void touch(View view, long down, long time, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Coordinates are taken relative to the view and moved into window coordinates, because
		// the root dispatches in window space.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, time, action, at[0] + x, at[1] + y, 0));
	}

	/** A finger moving in 20 ms steps through the given points, as a user's swipe or drag. */
	static void drag(View view, float... xy) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: (i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
			// i rises by 2 per point, so i * 10 puts each point 20 ms after the one before. The
			// first point is the down and the last is the up.
			touch(view, down, down + i * 10, action, xy[i], xy[i + 1]);
		}
	}

	static long savedMode(Context context, String key) {
		// A mode that was never saved reads as 0.
		return context.getSharedPreferences("mode", Context.MODE_PRIVATE).getLong(key, 0);
	}

	static Bitmap icon(AutoOrientedImageButton button) {
		return ((BitmapDrawable) button.getDrawable()).getBitmap();
	}

	/** Sends the accelerometer's reading with gravity along +X: the device turned to 270 degrees. */
	static void turnDevice() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// With gravity along +X the app reads the device as turned to 270 degrees.
		Host.sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] {9.8f, 0, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/** The icon's top-left corner, turned a quarter turn clockwise, is at the top right. */
	static void assertTurnedClockwise(Bitmap before, Bitmap after) {
		int n = before.getWidth();
		// A clockwise quarter turn moves (x, y) to (n-1-y, x). Every seventh pixel is sampled, and
		// the icon is assumed to be square.
		for (int y = 0; y < n; y += 7)
			for (int x = 0; x < n; x += 7)
				assertEquals(before.getPixel(x, y), after.getPixel(n - 1 - y, x));
	}

	@Test
	public void swipesChangeTheColourFilterAndTheEdgeTexture() {
		Host.setUpDevice();
		MainPageActivity activity = Host.start().get();
		View preview = activity.findViewById(R.id.preview);

		// The default 1018 stepped forward is index 18, which wraps to 1001; the rightward swipe
		// then steps back to 1018.
		drag(preview, 250, 200, 150, 200, 50, 200);
		assertEquals(1001, activity.paintMode);
		assertEquals(activity.getString(R.string.color_image), ShadowToast.getTextOfLatestToast());
		assertEquals(1001, savedMode(activity, "paint_mode"));
		drag(preview, 50, 200, 150, 200, 250, 200);
		assertEquals(1018, activity.paintMode);

		// Upward from the default 10001 gives 10002 (sketch), and downward gives 10001 again.
		drag(preview, 150, 300, 150, 200, 150, 100);
		assertEquals(10002, activity.edgeMode);
		assertEquals(activity.getString(R.string.sketch_texture), ShadowToast.getTextOfLatestToast());
		assertEquals(10002, savedMode(activity, "edge_mode"));
		drag(preview, 150, 100, 150, 200, 150, 300);
		assertEquals(10001, activity.edgeMode);
		Host.destroySurfaces(activity);
	}

	@Test
	public void modesWrapAtBothEnds() {
		Host.setUpDevice();
		MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// Indices are wrapped into 0..17, so 18 gives 1001 and -1 gives 1018. Edge modes are
		// wrapped into 10000..10003.
		activity.setPaintMode(18);
		assertEquals(1001, activity.paintMode);
		activity.setPaintMode(-1);
		assertEquals(1018, activity.paintMode);
		activity.setEdgeMode(10004);
		assertEquals(10000, activity.edgeMode);
		activity.setEdgeMode(9999);
		assertEquals(10003, activity.edgeMode);
	}

	@Test
	public void draggingTheGradientBarSetsTheThresholdOfTheNextFrame() throws Exception {
		Host.setUpDevice();
		MainPageActivity activity = Host.start().get();
		ArtPreview preview = Host.preview(activity);
		// Gray 60 beside gray 160: a gradient of about 100, no edge at the default threshold 100.
		byte[] frame = ArtPreviewTest.halves(Color.rgb(60, 60, 60), Color.rgb(160, 160, 160));
		int edge = 100 * ArtPreviewTest.WIDTH + ArtPreviewTest.WIDTH / 2;
		Host.feedFrame(preview, frame);
		ArtPreviewTest.assertColour(Color.rgb(160, 160, 160), preview.pixels[edge]);

		// Dragged to the bottom: threshold 0.
		View bar = activity.findViewById(R.id.gradientBar);
		// Dragging from mid-height to the bar's full height sets progress max - max = 0, and so
		// threshold 0.
		drag(bar, 10, bar.getHeight() / 2f, 10, bar.getHeight());
		Host.feedFrame(preview, frame);
		ArtPreviewTest.assertColour(Color.BLACK, preview.pixels[edge]);
		Host.destroySurfaces(activity);
	}

	@Test
	public void doubleTapOpensTheOtherCamera() {
		Host.setUpDevice();
		// The two cameras get different zoom ranges, so the zoom bar shows which camera is open.
		Host.setCameraParameters(0, "zoom-supported", "true", "max-zoom", "30");
		Host.setCameraParameters(1, "zoom-supported", "true", "max-zoom", "10");
		MainPageActivity activity = Host.start().get();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		View preview = activity.findViewById(R.id.preview);
		long t = SystemClock.uptimeMillis();
		touch(preview, t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(preview, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
		// The second down within the double-tap timeout triggers onDoubleTap, so no second up is
		// needed.
		touch(preview, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(shadowOf(Host.preview(activity).camera).isReleased());
		assertEquals(10, ((SeekBar) activity.findViewById(R.id.zoomBar)).getMax());
		Host.destroySurfaces(activity);
	}

	@Test
	public void turningTheDeviceTurnsTheIconsAndThePhoto() {
		MediaProvider provider = Host.setUpDevice();
		ActivityController<MainPageActivity> main = Host.start();
		MainPageActivity activity = main.get();
		Bitmap before = icon(activity.cameraButton);
		turnDevice();
		assertTurnedClockwise(before, icon(activity.cameraButton));
		// The rotation is stored in quarter turns: 270 / 90 = 3.
		assertEquals(3, activity.rotation);

		ActivityController<ShareActivity> sharing = ShareActivityTest.takePhoto(activity);
		ShareActivity share = sharing.get();
		before = icon(share.saveButton);
		turnDevice();
		assertTurnedClockwise(before, icon(share.saveButton));
		share.findViewById(R.id.button_save).performClick();
		// The saved photo's orientation row carries the device angle of 270.
		assertEquals(270, (int) provider.rows.get(0).getAsInteger("orientation"));
		Host.destroySurfaces(activity);

		// The sensor is listened to only while a screen is in front.
		main.pause();
		sharing.pause();
		// Both screens drop their sensor listeners on pause and register them again on resume.
		assertTrue(Host.sensors().getListeners().isEmpty());
		main.resume();
		sharing.resume();
		assertEquals(2, Host.sensors().getListeners().size());
	}

	@Test
	public void swipeOnThePhotoSharesIt() {
		Host.setUpDevice();
		ShareActivity share = ShareActivityTest.shareScreen();
		// A leftward fling; any fling direction shares.
		drag(share.findViewById(R.id.originview), 250, 200, 150, 200, 50, 200);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(share.getString(R.string.share_string),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}
}

/*
 * Robolectric tests that drive MainPageActivity through its lifecycle and check what it does with
 * the camera, the saved modes and the swipe hint toast. Most tests call Host.setUpDevice, start
 * through Host.start, and then read the camera field of the activity's ArtPreview and assert on
 * its Robolectric shadow. Most also end with Host.destroySurfaces. The private "mode" preferences
 * carry paint_mode, edge_mode and texture_threshold, and the threshold shows up as the gradient
 * bar's progress.
 */
package mobile.instant.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

	@Test
	public void startOpensTheCameraWithTheSavedModes() {
		Host.setUpDevice();
		// Stored before start, so the asserts below prove the activity reads them while starting;
		// the 42 comes back as the gradient bar's progress.
		RuntimeEnvironment.getApplication().getSharedPreferences("mode", Context.MODE_PRIVATE).edit()
				.putLong("paint_mode", 1007L).putLong("edge_mode", 10002L).putLong("texture_threshold", 42L).commit();
		MainPageActivity activity = Host.start().get();

		assertFalse(activity.isFinishing());
		ArtPreview preview = Host.preview(activity);
		assertTrue(shadowOf(preview.camera).isPreviewing());
		assertEquals(1007, activity.paintMode);
		assertEquals(10002, activity.edgeMode);
		assertEquals(42, ((SeekBar) activity.findViewById(R.id.gradientBar)).getProgress());
		assertEquals(activity.getString(R.string.swipe_hint), ShadowToast.getTextOfLatestToast());
		Host.destroySurfaces(activity);
	}

	@Test
	public void zoomBarSetsTheCameraZoom() {
		Host.setUpDevice();
		// The key/value pairs report zoom as supported with a maximum of 30, which the zoom bar
		// must take as its max.
		Host.setCameraParameters(0, "zoom-supported", "true", "max-zoom", "30");
		MainPageActivity activity = Host.start().get();
		SeekBar zoomBar = (SeekBar) activity.findViewById(R.id.zoomBar);
		assertEquals(30, zoomBar.getMax());

		// A drag to the bar's right end.
		long now = SystemClock.uptimeMillis();
		// All touches are at mid-height; dragging from x=1 to the full width puts the thumb at the
		// right end, so progress becomes the max, 30, and the listener must pass that on as the
		// camera zoom.
		float y = zoomBar.getHeight() / 2f;
		zoomBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
		zoomBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, zoomBar.getWidth(), y, 0));
		zoomBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, zoomBar.getWidth(), y, 0));

		assertEquals(30, Host.preview(activity).camera.getParameters().getZoom());
		Host.destroySurfaces(activity);
	}

	@Test
	public void pauseReleasesTheCameraAndSavesTheThresholdAndResumeReopensIt() {
		Host.setUpDevice();
		ActivityController<MainPageActivity> controller = Host.start();
		MainPageActivity activity = controller.get();
		ArtPreview preview = Host.preview(activity);
		// Kept in a local because pause sets preview.camera to null; only this old reference can
		// show the release.
		Camera camera = preview.camera;
		// Called directly with fromUser true, as a drag would, so 77 is the threshold that pause
		// must save.
		activity.onProgressChanged((SeekBar) activity.findViewById(R.id.gradientBar), 77, true);

		Host.destroySurfaces(activity);
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(preview.camera);
		assertEquals(77L, activity.getSharedPreferences("mode", Context.MODE_PRIVATE).getLong("texture_threshold", 0));

		controller.resume();
		// Resume opens a new camera into the same preview object.
		assertNotNull(preview.camera);
		assertFalse(shadowOf(preview.camera).isReleased());
	}

	@Test
	public void swipeHintShowsOnTheFirstTwoResumesOnly() {
		Host.setUpDevice();
		// setup counts as the first resume and pause().resume() as the second, so two toasts; a
		// third resume adds none.
		ActivityController<MainPageActivity> controller = Robolectric.buildActivity(MainPageActivity.class).setup();
		controller.pause().resume();
		assertEquals(2, ShadowToast.shownToastCount());
		controller.pause().resume();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void withoutAnOrientationSensorTheActivityCloses() {
		// Skips Host.setUpDevice, so no orientation sensor is present and the activity must finish
		// during setup.
		MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		assertTrue(activity.isFinishing());
	}
}

/*
 * Checks the camera preview's filtering through Robolectric, with frames built by Host. The first
 * test drives the real activity and its preview thread: it feeds frames, reads the filtered pixels
 * and the drawn surface, and watches the worker thread end when the surfaces are destroyed. The
 * other two tests filter a single frame on a standalone preview to pin down the colour modes and
 * the three edge modes. halves and assertColour are shared with GalleryTest and GestureTest.
 */
package mobile.instant.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ArtPreviewTest {

	/**
	 * The preview size the frames are built for.
	 */
	static final int WIDTH = 640, HEIGHT = 480;

	/** A frame whose left half has one colour and right half another. */
	static byte[] halves(int left, int right) {
		int[] argb = new int[WIDTH * HEIGHT];
		for (int i = 0; i < argb.length; i++)
			argb[i] = i % WIDTH < WIDTH / 2 ? left : right;
		return Host.nv21(argb, WIDTH, HEIGHT);
	}

	static void assertColour(int expected, int actual) {
		// Shifts 0, 8 and 16 compare blue, green and red, each within 8, to absorb NV21 rounding.
		// Alpha is not compared.
		for (int shift = 0; shift <= 16; shift += 8)
			assertTrue(String.format("expected %06x, was %06x", expected & 0xFFFFFF, actual & 0xFFFFFF),
					Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) <= 8);
	}

	/** The threads running the preview's frame loop. */
	static Set<Thread> workers() {
		Set<Thread> workers = new HashSet<>();
		// A thread counts as a worker while its stack holds ArtPreview.run.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().equals(ArtPreview.class.getName()) && frame.getMethodName().equals("run"))
					workers.add(thread.getKey());
		return workers;
	}

	/** Filters one frame through a preview on the Robolectric camera. */
	static int[] filter(byte[] frame, int paintMode, int edgeMode, int threshold) {
		// The frame is copied straight into the callback buffer, without going through the camera
		// callback, and filtered synchronously.
		ArtPreview preview = new ArtPreview(new SurfaceView(RuntimeEnvironment.getApplication()),
				new SurfaceView(RuntimeEnvironment.getApplication()));
		preview.setCamera(Camera.open(0));
		preview.setModes(paintMode, edgeMode);
		preview.setTextureThreshold(threshold);
		System.arraycopy(frame, 0, preview.callbackBuffer, 0, frame.length);
		return preview.getFilteredPixels();
	}

	@Test
	public void livePreviewFiltersEachCameraFrame() throws Exception {
		Host.setUpDevice();
		Set<Thread> earlier = workers();
		MainPageActivity activity = Host.start().get();
		ArtPreview preview = Host.preview(activity);

		// Saved defaults: original colours with cartoon edges at threshold 100.
		Host.feedFrame(preview, halves(Color.WHITE, Color.RED));
		// Row 100: column 10 lies in the left half, WIDTH-10 in the right half, and WIDTH/2 is the
		// first column of the right half, on the boundary.
		int row = 100 * WIDTH;
		assertColour(Color.WHITE, preview.pixels[row + 10]);
		assertColour(Color.RED, preview.pixels[row + WIDTH - 10]);
		assertColour(Color.BLACK, preview.pixels[row + WIDTH / 2]);

		// Drawn a quarter turn to fill the portrait surface: the frame's left is the top.
		Bitmap shot = preview.captureBitmap();
		// The capture has the surface's portrait size, not the frame's 640x480.
		assertEquals(Host.SURFACE_WIDTH, shot.getWidth());
		assertEquals(Host.SURFACE_HEIGHT, shot.getHeight());
		assertColour(Color.WHITE, shot.getPixel(Host.SURFACE_WIDTH / 2, 10));
		assertColour(Color.RED, shot.getPixel(Host.SURFACE_WIDTH / 2, Host.SURFACE_HEIGHT - 10));

		// The camera set again while the thread waits: the next frame still comes through.
		preview.setCamera(preview.camera);
		// A hang here would mean that setting the camera again lost the waiting thread.
		Host.feedFrame(preview, halves(Color.BLUE, Color.BLUE));
		assertColour(Color.BLUE, preview.pixels[row + 10]);

		// The camera dropped before the surfaces go: the thread still ends with them.
		Set<Thread> started = workers();
		// Threads left over from earlier tests are removed, leaving only this activity's worker.
		started.removeAll(earlier);
		assertEquals(1, started.size());
		preview.setCamera(null);
		Host.destroySurfaces(activity);
		Thread thread = started.iterator().next();
		// The join is capped at 10 s, so a thread that never ends fails the assertion instead of
		// hanging the run.
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void paintModesGiveKnownColours() {
		Host.setUpDevice();
		byte[] frame = halves(Color.rgb(200, 100, 50), Color.rgb(200, 100, 50));
		// 1018 is the original, 1007 gray, 1003 the negative, 1011 the orange tint.
		assertColour(Color.rgb(200, 100, 50), filter(frame, 1018, 10000, 100)[1000]);
		// Index 1000 is row 1, column 360, in the frame's uniform area.
		assertColour(Color.rgb(124, 124, 124), filter(frame, 1007, 10000, 100)[1000]);
		assertColour(Color.rgb(55, 155, 205), filter(frame, 1003, 10000, 100)[1000]);
		assertColour(Color.rgb(124, 73, 24), filter(frame, 1011, 10000, 100)[1000]);
		// Unknown modes give the original with no edges.
		assertColour(Color.rgb(200, 100, 50), filter(frame, 999, 12345, 0)[1000]);
	}

	@Test
	public void edgesAppearAtABoundaryAndVanishAboveItsGradient() {
		Host.setUpDevice();
		// The boundary between gray 60 and gray 160 has a gradient of about 100.
		byte[] frame = halves(Color.rgb(60, 60, 60), Color.rgb(160, 160, 160));
		// edge is row 100 at column 320, on the boundary; flat is row 100 at column 10, inside the
		// darker half.
		int edge = 100 * WIDTH + WIDTH / 2, flat = 100 * WIDTH + 10;
		// 10001 draws edges black over the original colours, 10002 draws black edges on white, and
		// 10003 draws white edges on black.
		int[] cartoon = filter(frame, 1018, 10001, 50);
		assertColour(Color.BLACK, cartoon[edge]);
		assertColour(Color.rgb(60, 60, 60), cartoon[flat]);
		int[] sketch = filter(frame, 1018, 10002, 50);
		assertColour(Color.BLACK, sketch[edge]);
		assertColour(Color.WHITE, sketch[flat]);
		int[] neon = filter(frame, 1018, 10003, 50);
		assertColour(Color.WHITE, neon[edge]);
		assertColour(Color.BLACK, neon[flat]);

		// At threshold 150, above the gradient of about 100, no edge is drawn, and each mode shows
		// its edge-free colour.
		assertColour(Color.rgb(160, 160, 160), filter(frame, 1018, 10001, 150)[edge]);
		assertColour(Color.WHITE, filter(frame, 1018, 10002, 150)[edge]);
		assertColour(Color.BLACK, filter(frame, 1018, 10003, 150)[edge]);
		// A flat frame has no edges even at threshold 0.
		assertColour(Color.WHITE, filter(halves(Color.GRAY, Color.GRAY), 1018, 10002, 0)[edge]);
	}
}

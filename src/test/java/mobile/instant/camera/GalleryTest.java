/*
 * Covers the gallery grid opened from the camera screen: what its 18 cells show, how tapping a
 * cell picks that paint mode and saves it, and how back returns to the saved modes. openGallery
 * runs before each test. It feeds one two-coloured frame with gray as the saved mode and no edges,
 * then presses the toggle button.
 */
package mobile.instant.camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/** Starts the camera in gray on a two-colour frame with no edges and opens the gallery. */
	static MainPageActivity openGallery() throws Exception {
		Host.setUpDevice();
		MainPageActivity activity = Host.start().get();
		// setPaintMode takes a zero-based index, so 6 selects 1007, the gray mode, and this is
		// saved.
		activity.setPaintMode(6);
		activity.setEdgeMode(10000);
		Host.feedFrame(Host.preview(activity), ArtPreviewTest.halves(Color.rgb(200, 100, 50), Color.rgb(30, 60, 220)));
		// The toggle builds the cells from the last fed frame.
		activity.findViewById(R.id.toggle_button).performClick();
		return activity;
	}

	@Test
	public void galleryShowsTheFrameInEveryPaintMode() throws Exception {
		MainPageActivity activity = openGallery();
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
		assertEquals(18, grid.getAdapter().getCount());

		// Cell 17 is the original, 6 gray and 2 its negative; the frame's left half is at the top.
		Bitmap origin = (Bitmap) grid.getAdapter().getItem(17);
		Bitmap gray = (Bitmap) grid.getAdapter().getItem(6);
		Bitmap invert = (Bitmap) grid.getAdapter().getItem(2);
		// The cells are sampled at the middle column, 5 pixels from the top and from the bottom,
		// one point in each half of the frame.
		for (int y : new int[] {5, origin.getHeight() - 5}) {
			int x = origin.getWidth() / 2, p = origin.getPixel(x, y), g = gray.getPixel(x, y);
			// Each channel of the negative is 255 minus the original's.
			ArtPreviewTest.assertColour(Color.rgb(255 - Color.red(p), 255 - Color.green(p), 255 - Color.blue(p)), invert.getPixel(x, y));
			// Gray has equal channels, checked against green.
			ArtPreviewTest.assertColour(Color.rgb(Color.green(g), Color.green(g), Color.green(g)), g);
		}
		// After the quarter turn, the frame's left half is at the top of the cell and its right
		// half at the bottom.
		ArtPreviewTest.assertColour(Color.rgb(200, 100, 50), origin.getPixel(origin.getWidth() / 2, 5));
		ArtPreviewTest.assertColour(Color.rgb(30, 60, 220), origin.getPixel(origin.getWidth() / 2, origin.getHeight() - 5));
		Host.destroySurfaces(activity);
	}

	@Test
	public void tappingACellSelectsItsPaintMode() throws Exception {
		MainPageActivity activity = openGallery();
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// Position 2 is paint mode 1001 + 2 = 1003.
		grid.performItemClick(null, 2, 2);

		assertEquals(1003, activity.paintMode);
		assertEquals(1003L, activity.getSharedPreferences("mode", Context.MODE_PRIVATE).getLong("paint_mode", 0));
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.preview).getVisibility());
		// The preview filters with the negative.
		ArtPreviewTest.assertColour(Color.rgb(55, 155, 205), Host.preview(activity).getFilteredPixels()[10]);
		Host.destroySurfaces(activity);
	}

	@Test
	public void backFromTheGalleryRestoresTheSavedModes() throws Exception {
		MainPageActivity activity = openGallery();
		// Back closes the gallery without picking a mode, so the saved gray still applies.
		activity.onBackPressed();

		assertEquals(View.GONE, activity.findViewById(R.id.gridview).getVisibility());
		// The preview filters in gray again, as saved.
		ArtPreviewTest.assertColour(Color.rgb(124, 124, 124), Host.preview(activity).getFilteredPixels()[10]);
		Host.destroySurfaces(activity);
	}
}

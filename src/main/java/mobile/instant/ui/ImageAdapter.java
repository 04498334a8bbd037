/*
 * Feeds the gallery grid one thumbnail per paint mode. processImage runs the native filter over a
 * frame once for each of the 18 modes, using the edge mode and threshold from setFilterParams. It
 * turns and scales each result for cells of the size from setCellSize, then tells the grid to
 * redraw. setCellSize and setFilterParams must come before processImage, because the scale and the
 * filter read their values at that point. getView then only places the stored bitmaps.
 */
package mobile.instant.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Adapter of the gallery grid: cell i shows the current frame in paint mode 1001 + i, with the
 * chosen edge mode and threshold, turned a quarter turn as the preview draws it.
 */
public class ImageAdapter extends BaseAdapter {

	/* One cell per paint mode, 1001..1018. */
	private final Bitmap[] thumbnails = new Bitmap[18];

	private final Context context;

	/* Size of a grid cell in pixels. */
	private int cellWidth, cellHeight;

	/* Edge filter mode and threshold for every cell. */
	private int edgeMode, threshold;

	/* The filter's native library, shared with the live preview. */
	static {
		System.loadLibrary("native_library");
	}

	public ImageAdapter(Context context) {
		this.context = context;
	}

	public final void setCellSize(int width, int height) {
		cellWidth = width;
		cellHeight = height;
	}

	public final void setFilterParams(int edgeMode, int threshold) {
		this.edgeMode = edgeMode;
		this.threshold = threshold;
	}

	/**
	 * Make the cells' pictures from a frame. With no frame the cells show no picture.
	 *
	 * @param pixels Frame as ARGB pixels, or null.
	 * @param width Width of the frame.
	 * @param height Height of the frame.
	 */
	public final void processImage(int[] pixels, int width, int height) {
		// One output array serves all 18 filter passes, and each pass writes it again.
		int[] out = new int[width * height];
		// A quarter turn, then scaled to cover the cell.
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// After the quarter turn the frame is height wide and width tall, so each cell side is
		// compared with the other frame side, and the larger factor makes the picture cover the
		// cell. Example: a 640x480 frame in a 200x300 cell gives max(200/480, 300/640) = 0.46875,
		// so the picture is 225x300 and CENTER_CROP trims its width.
		float scale = Math.max((float) cellWidth / height, (float) cellHeight / width);
		matrix.postScale(scale, scale);
		for (int i = 0; i < thumbnails.length; i++) {
			// Cleared first, so a null frame leaves every cell empty instead of showing the
			// previous frame.
			thumbnails[i] = null;
			if (pixels != null) {
				// Cell i is paint mode 1001 + i, so cell 0 is 1001 and cell 17 is 1018.
				ImageFilter(width, height, pixels, out, 1001 + i, edgeMode, threshold);
				Bitmap frame = Bitmap.createBitmap(out, width, height, Bitmap.Config.RGB_565);
				thumbnails[i] = Bitmap.createBitmap(frame, 0, 0, width, height, matrix, true);
				// Only the turned, scaled copy is kept, so the unturned intermediate is freed at
				// once.
				frame.recycle();
			}
		}
		// Without this the grid keeps drawing the old bitmaps.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return thumbnails.length;
	}

	@Override
	public Object getItem(int position) {
		return thumbnails[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is an ImageView, and its size and scale type are
		// set again every time.
		ImageView view = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(context);
		view.setLayoutParams(new GridView.LayoutParams(cellWidth, cellHeight));
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setImageBitmap(thumbnails[position]);
		return view;
	}

	/**
	 * Native image filter for ARGB pixels, the same filter as the live preview's.
	 *
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param pixels ARGB pixels of the image.
	 * @param outPixels Output pixel array for the filtered image.
	 * @param paintMode Image transform mode.
	 * @param edgeMode Edge filter mode.
	 * @param threshold Edge filter threshold.
	 */
	private native void ImageFilter(int width, int height, int[] pixels, int[] outPixels, int paintMode, int edgeMode, int threshold);
}

package mobile.instant.camera;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * Instant camera application class.
 */
public class InstantCameraApplication extends Application {
	
	/* Bitmap image to be processed */
	private Bitmap image;
	
	/* Rotation of the image in degrees */
	private int rotation;

	/**
	 * Getter for rotation.
	 * 
	 * @return The rotation of the last image.
	 */
	public final int getRotation() {
		return rotation;
	}

	/**
	 * Setter for rotation.
	 * 
	 * @param rotation Rotation of the image.
	 */
	public final void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * Getter for image.
	 * 
	 * @return The {@link android.graphics.Bitmap Bitmap} image member.
	 */
	public final Bitmap getImage() {
		return image;
	}

	/**
	 * Setter for image. Recycles the previous image.
	 * 
	 * @param image Bitmap image waiting to be processed.
	 */
	public final void setImage(Bitmap image) {
		// The old bitmap is recycled, so a bitmap taken from getImage is unusable once another is
		// set, and passing null just releases the current one.
		if (this.image != null) {
			synchronized (this.image) {
				this.image.recycle();
			}
		}
		this.image = image;
		System.gc();
	}

}

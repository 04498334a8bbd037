/*
 * Runs the whole photo path once on one still image. It plays a camera frame from the image file,
 * presses the camera button and completes the autofocus. Then it starts the share screen with the
 * intent that was launched and writes the application's held image as target/photo.png. Toasts and
 * the output path are printed along the way. A missing or undecodable file prints the usage line
 * and returns.
 */
package mobile.instant.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start: plays the host's part around MainPageActivity, the launcher. Run by
 * {@code mvn -q test -Dtest=Launch -Dphoto=<image file>}: the given image is the camera's one
 * frame, the camera button is pressed, and the photo that the share screen shows is written to a
 * PNG file.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		String path = System.getProperty("photo", "");
		// A missing path becomes empty bytes, which decode to null, so the usage branch covers it.
		byte[] bytes = new File(path).isFile() ? Files.readAllBytes(new File(path).toPath()) : new byte[0];
		Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (image == null) {
			System.out.println("usage: mvn -q test -Dtest=Launch -Dphoto=<image file>");
			return;
		}
		Host.setUpDevice();
		MainPageActivity activity = Host.start().get();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		// The camera's frame: the image at the preview size, as NV21.
		ArtPreview preview = Host.preview(activity);
		// The image is fitted to whatever preview size the camera set up, then converted to NV21.
		int width = preview.getPreviewWidth(), height = preview.getPreviewHeight();
		int[] argb = new int[width * height];
		Bitmap.createScaledBitmap(image, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
		Host.feedFrame(preview, Host.nv21(argb, width, height));

		activity.findViewById(R.id.camera_button).performClick();
		Camera camera = preview.camera;
		// A successful autofocus callback is what takes the photo after the press.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The share screen is built from the intent the camera screen launched.
		Robolectric.buildActivity(ShareActivity.class, intent).setup();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		File out = new File("target/photo.png").getAbsoluteFile();
		// The photo written out is the bitmap the application object holds.
		try (FileOutputStream stream = new FileOutputStream(out)) {
			((InstantCameraApplication) RuntimeEnvironment.getApplication()).getImage()
					.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("photo: " + out);
		Host.destroySurfaces(activity);
	}
}

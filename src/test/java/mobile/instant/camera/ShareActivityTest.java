/*
 * Robolectric tests of the path from the camera button to ShareActivity and of what the share
 * screen does on save and share. takePhoto reaches that screen through a real capture on
 * MainPageActivity and builds ShareActivity from the intent it started; shareScreen instead puts a
 * 40x30 red bitmap on InstantCameraApplication and builds ShareActivity directly. save presses the
 * save button and reports a newly shown dialog, and item and isPromotion read that dialog's list
 * so tests can tell the promotion from the rating dialog and press its buttons. Saved files are
 * checked in the InstCamera folder of external storage and in the MediaProvider stub's rows.
 */
package mobile.instant.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import host.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	/** Presses the camera button, answers the auto-focus and starts the share screen asked for. */
	static ActivityController<ShareActivity> takePhoto(MainPageActivity activity) {
		activity.findViewById(R.id.camera_button).performClick();
		Camera camera = Host.preview(activity).camera;
		// The click must ask for auto-focus; answering the callback with success is what lets the
		// capture go on and start the share screen.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call would
		// not see it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ShareActivity.class, intent).setup();
	}

	/** The share screen with a 40x30 red photo. */
	static ShareActivity shareScreen() {
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
		photo.eraseColor(Color.RED);
		((InstantCameraApplication) RuntimeEnvironment.getApplication()).setImage(photo);
		return Robolectric.buildActivity(ShareActivity.class).setup().get();
	}

	/** Presses save and returns the dialog that the save showed, or null. */
	static Dialog save(ShareActivity share) {
		// ShadowDialog keeps only the latest shown dialog, so an unchanged reference after the
		// click means the save showed none.
		Dialog before = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.button_save).performClick();
		Dialog after = ShadowDialog.getLatestDialog();
		return after == before ? null : after;
	}

	/** Child i of the dialog's list: 0 the text, then its buttons. */
	static TextView item(Dialog dialog, int i) {
		// Assumes the content view holds one ViewGroup whose children are all TextViews; any other
		// layout fails the casts.
		return (TextView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
	}

	static boolean isPromotion(Dialog dialog) {
		// The promotion is told apart by the text of item 0; any other dialog is taken as the
		// rating.
		return item(dialog, 0).getText().toString().equals(dialog.getContext().getString(R.string.promote));
	}

	@Test
	public void cameraButtonTakesTheFilteredFrameToTheShareScreen() throws Exception {
		Host.setUpDevice();
		MainPageActivity activity = Host.start().get();
		// White over blue halves: the asserts expect white near the top and blue near the bottom,
		// so the photo keeps the frame's orientation.
		Host.feedFrame(Host.preview(activity), ArtPreviewTest.halves(Color.WHITE, Color.BLUE));

		ShareActivity share = takePhoto(activity).get();
		assertFalse(share.isFinishing());
		Bitmap photo = share.preview.bitmap;
		// The photo has the preview surface's size.
		assertEquals(Host.SURFACE_WIDTH, photo.getWidth());
		assertEquals(Host.SURFACE_HEIGHT, photo.getHeight());
		ArtPreviewTest.assertColour(Color.WHITE, photo.getPixel(100, 10));
		ArtPreviewTest.assertColour(Color.BLUE, photo.getPixel(100, Host.SURFACE_HEIGHT - 10));
		assertEquals(share.getString(R.string.back_hint), ShadowToast.getTextOfLatestToast());
		Host.destroySurfaces(activity);
	}

	@Test
	public void withoutAutoFocusThePhotoIsTakenAtOnce() {
		Host.setUpDevice();
		// With only fixed focus listed, the click must skip auto-focus and start the share screen
		// at once.
		Host.setCameraParameters(0, "focus-mode-values", "fixed");
		MainPageActivity activity = Host.start().get();
		activity.findViewById(R.id.camera_button).performClick();
		assertFalse(shadowOf(Host.preview(activity).camera).hasRequestedAutoFocus());
		assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Host.destroySurfaces(activity);
	}

	@Test
	public void saveWritesAJpegAndInsertsItsRow() throws Exception {
		MediaProvider provider = Host.setUpDevice();
		ShareActivity share = shareScreen();
		// The first save shows no dialog; dialogs only begin with the second.
		assertNull(save(share));

		File[] files = new File(Environment.getExternalStorageDirectory(), "InstCamera").listFiles();
		assertEquals(1, files.length);
		// The name is InstCamera, then 14 digits, then .jpg.
		assertTrue(files[0].getName().matches("InstCamera\\d{14}\\.jpg"));
		byte[] head = new byte[2];
		try (FileInputStream in = new FileInputStream(files[0])) {
			in.read(head);
		}
		// 0xFF 0xD8 is the JPEG start-of-image marker, so this checks the encoding and not just
		// the extension.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
		ContentValues row = provider.rows.get(0);
		// The media row must point at the same file and give its byte length.
		assertEquals(files[0].getAbsolutePath(), row.getAsString("_data"));
		assertEquals(files[0].length(), (long) row.getAsLong("_size"));
		assertEquals(share.getString(R.string.save_string), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPhotoThatCannotBeWrittenIsNeitherSavedNorShared() throws Exception {
		MediaProvider provider = Host.setUpDevice();
		// A file where the folder goes, so the photo cannot be opened for writing.
		new File(Environment.getExternalStorageDirectory(), "InstCamera").createNewFile();
		ShareActivity share = shareScreen();
		// Share saves first; when the write fails, no chooser starts, no row is added and the last
		// toast is still the back hint from opening.
		share.findViewById(R.id.button_share).performClick();
		assertNull(shadowOf(share).getNextStartedActivity());
		assertTrue(provider.rows.isEmpty());
		assertEquals(share.getString(R.string.back_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheSavedJpeg() {
		Host.setUpDevice();
		ShareActivity share = shareScreen();
		share.findViewById(R.id.button_share).performClick();
		// The started intent is a chooser, which carries the send intent in EXTRA_INTENT.
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File[] files = new File(Environment.getExternalStorageDirectory(), "InstCamera").listFiles();
		// The stream is the file's own uri, not a content uri of the media row.
		assertEquals(Uri.fromFile(files[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/jpeg", send.getType());
		assertEquals(share.getString(R.string.share_string), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void promotionYesSharesTheApp() {
		Host.setUpDevice();
		ShareActivity share = shareScreen();
		save(share);
		Dialog promotion = save(share);
		assertTrue(isPromotion(promotion));
		// Item 1 is yes: it closes the dialog and starts a share of the app text.
		item(promotion, 1).performClick();
		assertFalse(promotion.isShowing());
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(share.getString(R.string.share_string), send.getStringExtra(Intent.EXTRA_TEXT));
		// After yes the promotion never returns: save three shows nothing and save four shows the
		// rating.
		assertNull(save(share));
		assertFalse(isPromotion(save(share)));
	}

	@Test
	public void ratingRateOpensTheMarketPage() {
		Host.setUpDevice();
		// With dontpromoteagain set, save two skips the promotion, so saves one to three show
		// nothing and save four shows the rating.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
				.putBoolean("dontpromoteagain", true).commit();
		ShareActivity share = shareScreen();
		for (int i = 1; i < 4; i++)
			assertNull(save(share));
		Dialog rating = save(share);
		// Item 1 opens the market page for the app's package; after that, at least eight more
		// saves show no dialog.
		item(rating, 1).performClick();
		assertEquals(Uri.parse("market://details?id=mobile.instant.camera"), shadowOf(share).getNextStartedActivity().getData());
		for (int i = 0; i < 8; i++)
			assertNull(save(share));
	}

	@Test
	public void saveCountDecidesTheDialog() {
		Host.setUpDevice();
		ShareActivity share = shareScreen();
		assertNull(save(share));
		// Promotion: later brings it back on the next save, never stops it.
		Dialog promotion = save(share);
		item(promotion, 2).performClick();
		promotion = save(share);
		assertTrue(isPromotion(promotion));
		item(promotion, 3).performClick();
		// Rating from the fourth save; later postpones it to the seventh save after.
		Dialog rating = save(share);
		assertFalse(isPromotion(rating));
		item(rating, 2).performClick();
		// Saves five to ten show nothing, and save eleven brings the rating back, seven after save
		// four.
		for (int i = 1; i < 7; i++)
			assertNull(save(share));
		assertFalse(isPromotion(save(share)));
	}

	@Test
	public void shareScreenClosesWithoutAPhotoAndHintsOnlyTwice() {
		Host.setUpDevice();
		// Three openings: the two toasts come from the one without a photo and the first with one,
		// the third adds none, and the stored back_hint count still reaches 3.
		assertTrue(Robolectric.buildActivity(ShareActivity.class).setup().get().isFinishing());
		shareScreen();
		assertEquals(2, ShadowToast.shownToastCount());
		shareScreen();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(3L, RuntimeEnvironment.getApplication().getSharedPreferences("hint", Context.MODE_PRIVATE).getLong("back_hint", 0));
	}
}

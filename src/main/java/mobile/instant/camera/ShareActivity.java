/*
 * Shows a photo held by InstantCameraApplication and lets the user save or share it. onCreate
 * takes the bitmap and rotation from the application and draws the bitmap through a BitmapPreview
 * on the origin view. It also wires gestures and the two buttons, and starts a listener that turns
 * the button images with the device. Saving writes a JPEG, registers it with MediaStore and the
 * media scanner, and advances a counter in the apprater preferences that decides when a promotion
 * or rating dialog appears. Sharing saves first, then sends the file through a chooser.
 */
package mobile.instant.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.GestureDetector;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobile.instant.ui.AutoOrientedImageButton;
import mobile.instant.ui.ShareGestureListener;

public class ShareActivity extends Activity implements View.OnClickListener {

	private Bitmap photo;

	/**
	 * Package visible so ShareOrientationListener can rotate their images.
	 */
	AutoOrientedImageButton saveButton, shareButton;
	BitmapPreview preview;
	private SurfaceView originView;
	private ShareGestureListener gestureListener;
	private OrientationEventListener orientationListener;
	/**
	 * Rotation value from the application, written as the ORIENTATION column of each saved image.
	 */
	private int orientation;

	public ShareActivity() {
		Log.i("SharePageActivity", "Instantiated new " + this.getClass());
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("SharePageActivity", "onCreate");
		super.onCreate(savedInstanceState);
		if (this.photo != null) {
			this.photo = null;
		}
		// The cast fails unless the application class is InstantCameraApplication.
		InstantCameraApplication appContext = (InstantCameraApplication) this
				.getApplicationContext();
		this.photo = appContext.getImage();
		this.orientation = appContext.getRotation();
		if (this.photo == null) {
			this.finish();
		}

		// Hide the status bar.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Keep screen on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Comes after requestWindowFeature, which must run before content is set.
		setContentView(R.layout.share);
		this.originView = findViewById(R.id.originview);
		// The preview hooks itself onto the origin view's holder and draws the photo when that
		// surface changes.
		this.preview = new BitmapPreview(this.originView);
		this.preview.setBitmap(photo);

		// The gesture listener is given this activity, and the touch listener feeds the origin
		// view's touches to the detector built on it.
		this.gestureListener = new ShareGestureListener();
		GestureDetector gestureDetector = new GestureDetector(
				this.gestureListener);
		gestureListener.setActivity(this);
		this.originView.setOnTouchListener(new ShareTouchListener(this,
				gestureDetector));

		this.saveButton = this.findViewById(R.id.button_save);
		this.saveButton.setOnClickListener(this);
		this.saveButton.setup();

		this.shareButton = this.findViewById(R.id.button_share);
		this.shareButton.setOnClickListener(this);
		this.shareButton.setup();

		// This activity is passed twice: as the owner of the buttons to turn and as the Context
		// for the sensor. Without orientation sensing, the activity finishes.
		this.orientationListener = new ShareOrientationListener(this, this);
		if (this.orientationListener.canDetectOrientation()) {
			this.orientationListener.enable();
		} else {
			this.finish();
		}

		// Show the toast.
		SharedPreferences settings = getSharedPreferences("hint", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// back_hint counts openings of this screen without a cap. The hint shows only while the
		// new count is under 3: stored 1 gives 2 and shows it, stored 2 gives 3 and does not.
		long launch_number = settings.getLong("back_hint", 0) + 1;
		if(launch_number < 3){
		Toast.makeText(this, R.string.back_hint, Toast.LENGTH_SHORT).show();
		}
		editor.putLong("back_hint", launch_number);
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Turns back on the sensor listener that onPause disabled.
		this.orientationListener.enable();
	}

	@Override
	protected void onPause() {
		this.orientationListener.disable();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Each button is unpressed and redrawn after its action, even when there is no photo.
		if (v.getId() == R.id.button_save) {
			if (this.photo != null) {
				this.saveImage();
			}
			this.saveButton.setPressed(false);
			this.saveButton.invalidate();
		} else if (v.getId() == R.id.button_share) {
			if (this.photo != null) {
				this.share();
			}
			this.shareButton.setPressed(false);
			this.shareButton.invalidate();
		} 
	}

	/**
	 * Writes the photo as JPEG at quality 50 to InstCamera under external storage, then registers
	 * it with MediaStore and the media scanner. Returns null when photo is null or the file cannot
	 * be written; a write failure is logged, and nothing is registered, counted or shown.
	 */
	private File saveImage() {
		File file = null;
		if (this.photo != null) {
			Date datenow = new Date();
			// Timestamp to the second, used in the file name and the MediaStore titles.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String timeSuffix = sdf.format(datenow);

			File mediafold = Environment.getExternalStorageDirectory();
			File mydir = new File(mediafold.getAbsolutePath() + "/InstCamera/");
			// If mkdir fails, opening the stream below throws, and the catch handles it.
			if (!mydir.exists()) {
				mydir.mkdir();
			}

			file = new File(Environment.getExternalStorageDirectory()
					+ "/InstCamera/", "InstCamera" + timeSuffix + ".jpg");
			file.setLastModified(datenow.getTime());
			try {
				FileOutputStream out = new FileOutputStream(file);
				this.photo.compress(Bitmap.CompressFormat.JPEG, 50, out);
				out.close();
				ContentValues image = new ContentValues();
				image.put(Images.Media.TITLE, "InstCamera" + timeSuffix);
				image.put(Images.Media.DISPLAY_NAME, "InstCamera" + timeSuffix);
				image.put(Images.Media.DESCRIPTION, "InstCamera" + timeSuffix);
				image.put(Images.Media.DATE_ADDED, datenow.getTime());
				image.put(Images.Media.DATE_TAKEN, datenow.getTime());
				image.put(Images.Media.DATE_MODIFIED, datenow.getTime());
				image.put(Images.Media.MIME_TYPE, "image/jpeg");
				image.put(Images.Media.ORIENTATION, this.orientation);
				// Bucket columns group the image by folder: the id is the hash of the lower-cased
				// parent path, and the name is the lower-cased folder name.
				File parent = file.getParentFile();
				String path = parent.toString().toLowerCase();
				String name = parent.getName().toLowerCase();
				image.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
				image.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
				image.put(Images.Media.SIZE, file.length());
				image.put("_data", file.getAbsolutePath());

				getContentResolver().insert(
						Images.Media.EXTERNAL_CONTENT_URI, image);
                // The client connects, scans and disconnects by itself; no reference is kept here.
                new MediaScanClient(this, file);

			} catch (IOException e) {
				// Returning here skips the toast, the counter and the dialogs, so share sends
				// nothing.
				e.printStackTrace();
				return null;
			}
			
			Toast.makeText(this, R.string.save_string, Toast.LENGTH_SHORT).show();
			
			// Update the preferences.
			SharedPreferences settings = getSharedPreferences("apprater", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The stored count is capped at 6, so saveCount here is at most 7.
			// RateLaterClickListener can set it negative.
			long saveCount = settings.getLong("launch_count", 0) + 1;
			if(saveCount <= 6){
				// Stop counting once the count passes 6.
				editor.putLong("launch_count", saveCount);
			}
			// Written once, at the first save, and kept afterwards.
			if(settings.getLong("date_firstlaunch", 0) == 0){
				editor.putLong("date_firstlaunch", System.currentTimeMillis());
			}
			
			// The promotion dialog takes precedence from count 2 until dontpromoteagain is set;
			// only then can the rating dialog appear, from count 4, until dontshowagain is set.
			// For example, with no flags set, stored 1 gives 2 and promotion. After promotion is
			// declined, stored 3 gives 4 and the rating dialog.
			if(saveCount >= 2 && !settings.getBoolean("dontpromoteagain", false)){
				// Built in code: a text line above stacked buttons, and each button's listener
				// dismisses the dialog.
				Dialog dialog = new Dialog(this);
				dialog.setTitle("Mobile Painter?");

				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);

				TextView tv = new TextView(this);
				tv.setText(R.string.promote);
				tv.setWidth(220);
				tv.setPadding(4, 0, 4, 10);
				ll.addView(tv);

				Button b1 = new Button(this);
				b1.setText(R.string.rate_yes);
				b1.setOnClickListener(new ShareAppClickListener(this, editor, dialog));
				ll.addView(b1);

				Button b2 = new Button(this);
				b2.setText(R.string.rate_later);
				// Later only dismisses, so at count 2 or more the dialog returns on the next save.
				b2.setOnClickListener(new DismissClickListener(dialog));
				ll.addView(b2);

				Button b3 = new Button(this);
				b3.setText(R.string.rate_no);
				b3.setOnClickListener(new NeverPromoteClickListener(editor, dialog));
				ll.addView(b3);

				dialog.setContentView(ll);
				dialog.show();
				
			}else if(saveCount >= 4 && !settings.getBoolean("dontshowagain", false)){
				Dialog dialog = new Dialog(this);
				dialog.setTitle(R.string.app_name);

				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);

				TextView tv = new TextView(this);
				tv.setText(R.string.rate_us);
				tv.setWidth(200);
				tv.setPadding(4, 0, 4, 10);
				ll.addView(tv);

				Button b1 = new Button(this);
				b1.setText(R.string.rate_yes);
				b1.setOnClickListener(new RateAppClickListener(this, editor, dialog));
				ll.addView(b1);

				Button b2 = new Button(this);
				b2.setText(R.string.rate_later);
				// Later sets launch_count to -3, postponing this dialog for several saves.
				b2.setOnClickListener(new RateLaterClickListener(editor, dialog));
				ll.addView(b2);

				dialog.setContentView(ll);
				dialog.show();
				
			}			
			// Commits the counter and first-save time now; the dialog listeners share this editor
			// and commit their own changes when clicked.
			editor.commit();
		}
		return file;
	}

	public final void share() {
		// Each share writes a new file, counts as a save and may show a dialog; a null result
		// shares nothing.
		File imageFile = saveImage();
		if (imageFile != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("image/jpeg");
			// The receiving app gets the JPEG as a file Uri built from the absolute path.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
					+ imageFile.getAbsolutePath()));
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					this.getString(R.string.share_string));

			startActivity(Intent.createChooser(shareIntent, "Share image"));
		}
	}

}

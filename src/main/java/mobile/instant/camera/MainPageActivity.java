package mobile.instant.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.List;

import mobile.instant.ui.AutoOrientedImageButton;
import mobile.instant.ui.ImageAdapter;
import mobile.instant.ui.MainPageGestureListener;
import mobile.instant.ui.VerticalSeekBar;

/**
 * Activity for the UI display, event response, and inter-component 
 * interaction drive.
 * 
 */
public class MainPageActivity 
	extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {
	
	/* Preview display component. */
	private ArtPreview preview;
	
	/* Camera instance for image display. */
	private Camera camera;
	
	/* Primary SurfaceView for image preview. */
	private SurfaceView previewSurface;
	
	/* Dummy SurfaceView used to establish the primary SurfaceView.  */
	private SurfaceView dummySurface;
	
	/* Used to display hint for user actions. */
	private Toast toast;
	
	/* GridView for artwork selection menu. */
	private GridView gridView;
	
	/* Adapter for the gridView. */
	private ImageAdapter imageAdapter;
	
	/* Button to call out camera or share activity. */
	AutoOrientedImageButton cameraButton;
	
	/* Button to toggle between artwork selection and camera displays. */
	AutoOrientedImageButton toggleButton;
	
	/* Zoom adjustment seek bar and current zoom level.*/
	private SeekBar zoomBar;
	private int zoom;
	
	/* Level of average gradient threshold for edge filter. */
	private VerticalSeekBar gradientBar;
	private int textureThreshold;
	
	/* Current transform mode and edge filter mode. */
	public int paintMode, edgeMode;
	
	/* Number of cameras supported by current device. */
	private int cameraCount;
	
	/* Current camera identifier and the last back-facing camera found. */
	private int cameraId, backCameraId;
	
	/* Current view state: 2001 for camera view, 2002 for gallery view. */
	int viewState;
	
	/* Listener for device orientation changes. */
	private OrientationEventListener orientationListener;
	
	/* Current screen rotation, in quarter turns. */
	int rotation = 0;
	
	/* Touch gesture listener for swipes on the preview. */
	private MainPageGestureListener gestureListener;
	
	/**
	 * Constructor. Logs the instantiation.
	 */
	public MainPageActivity(){
		Log.i("MainPageActivity", "Instantiated new " + getClass());
	}
	
	/**
	 * Respond to system's back key press. If in gallery mode, then 
	 * switches to camera mode. If in camera mode, then exits the appli-
	 * cation as usual.
	 */
	@Override
	public void onBackPressed() {
		// Gallery view replaced the preview modes with fixed values, so the saved paintMode and
		// edgeMode are reapplied before returning to the camera.
		if (viewState == 2002) {
	    	preview.setModes(paintMode, edgeMode);
        	viewState = 2001;
        	updateUi();
	    } else {
	    	super.onBackPressed();
	    }
	}
	
	/**
	 * Update the visibilities of sub-views following the program logic, 
	 * ensuring right UI corresponding to the current logic state. 
	 * Overall process:
	 * 
	 * 1. Examine the program state recorded by {@code int viewState}.
	 * 
	 * 2. Open the camera if it is not open yet.
	 * 
	 * 3. Restore camera and preview if necessary.
	 * 
	 * 4. Make correct UI objects visible, invisible, update states, and 
	 * 	trigger redraw.
	 */
	private void updateUi() {
		if (viewState == 2001) {
			// Show camera + preview.
			
			// Close gallery ui and show buttons.
			if (gridView.getVisibility() != View.GONE) {
				gridView.setVisibility(View.GONE);
			}
			gridView.invalidate();
			cameraButton.setVisibility(View.VISIBLE);
			toggleButton.setVisibility(View.VISIBLE);
			cameraButton.invalidate();
			toggleButton.invalidate();
			
			if (camera == null) {
				try {
					// Camera.open(int) exists only from API 9; older devices open the default
					// camera.
					if (Build.VERSION.SDK_INT >= 9)
						camera = Camera.open(cameraId);
					else
						camera = Camera.open();
				} catch (RuntimeException e) {
					// On failure camera stays null and the camera UI is still shown, with no
					// frames.
					Log.e("MainPageActivity", "open camera failed");
					e.printStackTrace();
				}
				if (camera != null) {
					// setCamera sizes its buffers from the preview size, which these parameters
					// leave unchanged.
					preview.setCamera(camera);
					Camera.Parameters p = camera.getParameters();
					List<String> wbmode = p.getSupportedWhiteBalance();
					if (wbmode != null && wbmode.contains(Camera.Parameters.WHITE_BALANCE_AUTO))
						p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
					p.setPreviewFrameRate(15);
					zoom = 0;
					// Zoom restarts at 0 on every open. Without zoom support the bar maximum is 1
					// and onProgressChanged never applies it.
					if (p.isZoomSupported())
						zoomBar.setMax(p.getMaxZoom());
					else 
						zoomBar.setMax(1);
					camera.setParameters(p);
				}
			}
			// Show dummy and preview and camera zoom seek bar.
			dummySurface.setVisibility(View.VISIBLE);
			dummySurface.invalidate();
			previewSurface.setVisibility(View.VISIBLE);
			previewSurface.invalidate();
			zoomBar.setVisibility(View.VISIBLE);
			zoomBar.setProgress(zoom);
			zoomBar.invalidate();
			gradientBar.setVisibility(View.VISIBLE);
			gradientBar.setProgress(textureThreshold);
			gradientBar.invalidate();
			preview.setTextureThreshold(textureThreshold);

		} else {	// gallery view
			// Show gallery.
			
			// Close preview components.
			preview.setModes(1018, 10000);
			imageAdapter.setFilterParams(edgeMode, textureThreshold);
			imageAdapter.processImage(preview.getFilteredPixels(), preview.getPreviewWidth(), preview.getPreviewHeight());
			if (dummySurface.getVisibility() != View.GONE) {
				dummySurface.setVisibility(View.GONE);
			}
			dummySurface.invalidate();
			if (previewSurface.getVisibility() != View.GONE) {
				previewSurface.setVisibility(View.GONE);
			}
			previewSurface.invalidate();
			if (gridView.getVisibility() != View.VISIBLE) {
				gridView.setVisibility(View.VISIBLE);
				// The adapter is attached only on the transition to visible.
				gridView.setAdapter(imageAdapter);
			}
			gridView.invalidate();
			cameraButton.setVisibility(View.GONE);
			toggleButton.setVisibility(View.GONE);
			cameraButton.invalidate();
			toggleButton.invalidate();
			zoomBar.setVisibility(View.GONE);
			zoomBar.invalidate();
			gradientBar.setVisibility(View.GONE);
			gradientBar.invalidate();
		}

	}
	
	/**
	 * Activity creation.
	 * 
	 * Major tasks:
	 * 
	 * a. Initialize UI, including {@code previewSurface},
	 *    {@code dummySurface}, {@code gridView}, 
	 *    {@code imageAdapter}, {@code cameraButton},
	 *    {@code toggleButton}, {@code gradientBar} and 
	 *    {@code zoomBar}.
	 * 
	 * b. Function: {@code preview}, {@code gestureListener}, 
	 *    {@code orientationListener}.
	 * 
	 * c. Read width and height of the screen, for properly setting 
	 * column width of {@code gridView}.
	 * 
	 * d. Read the shared preference, which records the last session's 
	 * configuration. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("MainPageActivity", "onCreate");
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		
		previewSurface = findViewById(R.id.preview);
		dummySurface = findViewById(R.id.dummypreview);
		preview = new ArtPreview(previewSurface, dummySurface);
		
		// Initialize grid view for artwork selection.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels; 
		int height = metrics.heightPixels;
		gridView = findViewById(R.id.gridview);
		// Three columns with 8 px taken from each, for example 720 px wide gives 232.
		gridView.setColumnWidth(width/3-8);
		imageAdapter = new ImageAdapter(this);
		imageAdapter.setCellSize(width/3-8, height/3-8);
		gridView.setOnItemClickListener(this);
        
		// Restore last working mode.
		SharedPreferences prefs = this.getSharedPreferences("mode", MODE_PRIVATE);
		// Stored as long, read back as int. Defaults are paint 1018, edge 10001, threshold 100.
		paintMode = (int)prefs.getLong("paint_mode", 1018L);
		edgeMode = (int)prefs.getLong("edge_mode", 10001L);
		textureThreshold = (int)prefs.getLong("texture_threshold", 100L);
		preview.setModes(paintMode, edgeMode);
        
		// Buttons for camera invocation and toggling views.
       	cameraButton = findViewById(R.id.camera_button);
       	cameraButton.setOnClickListener(this);
       	cameraButton.setup();
		toggleButton = findViewById(R.id.toggle_button);
		toggleButton.setOnClickListener(this);
		toggleButton.setup();

		// Zoom bar.
		zoom = 0;
		zoomBar = findViewById(R.id.zoomBar);
		zoomBar.setOnSeekBarChangeListener(this);
		
		// Gradient bar.
		gradientBar = findViewById(R.id.gradientBar);
		gradientBar.setOnSeekBarChangeListener(this);
		
		// Orientation sensor interface.
		orientationListener = new MainOrientationListener(this, this);
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		} else {
			// Without an orientation sensor the activity closes.
			this.finish();
		}
		
		// Touch gesture handling on the preview.
		gestureListener = new MainPageGestureListener();
		GestureDetector gestureDetector = new GestureDetector(gestureListener);
		gestureListener.setActivity(this);
		previewSurface.setOnTouchListener(new MainTouchListener(this, gestureDetector));
		
        // Count cameras and pick the back-facing one.
        if (Build.VERSION.SDK_INT >= 9) {
        	cameraCount = Camera.getNumberOfCameras();
        	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        	for (int i = 0; i < cameraCount; i++) {
        		Camera.getCameraInfo(i, cameraInfo);
        		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        			// Keeps the last back-facing index. With none found it stays 0.
        			backCameraId = i;
        		}
        	}
        	cameraId = backCameraId;
        } else {
        	// Before API 9 a single camera is assumed, so switchCamera does nothing.
        	cameraCount = 1;
        }
        
        // Load the advertisement view.
        AdView adView = findViewById(R.id.adView); 
        adView.loadAd(new AdRequest());
	}
	
	/**
	 * Activity resume.
	 * 
	 * Major tasks:
	 * 
	 * a. Trigger {@code updateUi()} method and listen to the orientation 
	 * sensor again.
	 * 
	 * b. Count visits in the shared preference and show the swipe hint 
	 * for the first visits.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		((InstantCameraApplication)getApplicationContext()).setImage(null);
		viewState = 2001;
		updateUi();
		orientationListener.enable();
		
		// Record visit count / check for the first visits.
		SharedPreferences prefs = this.getSharedPreferences("hint", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		long visitcount = prefs.getLong("swipe_hint", 0);
		visitcount++;
		// The hint shows on the first two resumes only (counts 1 and 2).
		if(visitcount < 3){
			showToast(R.string.swipe_hint);
		}
		editor.putLong("swipe_hint", visitcount);
		editor.commit();
	}
	
	/**
	 * Show toast message to display hints for user operation.
	 * 
	 * @param resourceId String resource ID of the toast content.
	 */
	private void showToast(int resourceId) {
		if (toast != null) {
			toast.setText(resourceId);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} else {
			toast = Toast.makeText(this, resourceId, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Activity pause.
	 * 
	 * Major tasks:
	 * 
	 * a. Hide the preview surfaces.
	 * 
	 * b. Release the camera, stop the orientation listener and cancel any 
	 * toast showing.
	 * 
	 * c. Write current texture threshold to shared preference.
	 */
	@Override
	protected void onPause() {
		// Close preview components and camera so other apps can use freely.
		if (dummySurface.getVisibility() != View.GONE) {
			// Hiding the surfaces destroys them, which stops the processing thread. Showing them
			// again starts a new one.
			dummySurface.setVisibility(View.GONE);
		}
		dummySurface.invalidate();
		if (previewSurface.getVisibility() != View.GONE) {
			previewSurface.setVisibility(View.GONE);
		}
		previewSurface.invalidate();
		if (camera != null) {
			camera.stopPreview();
			// Clears the callback set by setPreviewCallbackWithBuffer before release.
			// setCamera(null) then drops the buffers.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
			preview.setCamera(null);
		}
		orientationListener.disable();

		if (toast != null)
			toast.cancel();
		
		// Record last texture threshold.
		SharedPreferences prefs = this.getSharedPreferences("mode", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Only the threshold is saved here; modes are saved on every change.
		editor.putLong("texture_threshold", textureThreshold);
		editor.commit();
		
		super.onPause();
	}

	/**
	 * Activity destruction. Drops the preview component.
	 */
	@Override
	protected void onDestroy() {
		preview = null;
		super.onDestroy();
	}
	
	/**
	 * Handle button click event for primary camera button {@code 
	 * cameraButton} as well as the artwork/camera toggle button {@code 
	 * toggleButton}.
	 * 
	 * Major tasks:
	 * 
	 * a. Auto-focus the camera if supported.
	 * 
	 * b. Call out {@link ShareActivity} for displaying image.
	 * 
	 * c. Switch to the gallery view.
	 * 
	 * @param v Views, in this case, the two buttons.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.camera_button && camera != null) {
			Camera.Parameters p = camera.getParameters();
			List<String> focusMode = p.getSupportedFocusModes();
			if (focusMode != null && focusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
		    	camera.autoFocus(new AutoFocusListener(this));
			} else {
		        // Without auto focus support the image is shared right away.
		        shareImage();
			}
		} else if (v.getId() == R.id.toggle_button && camera != null) {
	    	// Gallery needs a frame, so it is reachable only with an open camera.
	    	viewState = 2002;
	    	updateUi();
		}
	}
	
	/**
	 * Choose a new filter, user is allowed to perform swipe left or swipe 
	 * right on the preview screen.
	 * 
	 * Major tasks:
	 * 
	 * a. Choose new {@code paintMode}, wrapping around at both ends.
	 * 
	 * b. Save {@code paintMode}, show toast messages about the selected 
	 * filter.
	 * 
	 * @param m The scroll filter index.
	 */
	public final void setPaintMode(int m) {
		// Choose new filter mode.
		if (m >= 18)
			m = 0;
		else if (m < 0)
			m = 17;
		// The index wraps to 0..17, giving modes 1001..1018. For example 18 becomes 1001 and -1
		// becomes 1018; gallery position 17 selects 1018.
		paintMode = m+1001;
		preview.setModes(paintMode, edgeMode);
		SharedPreferences prefs = this.getSharedPreferences("mode", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("paint_mode", paintMode);
		editor.commit();
		
		// Show toast.
		switch (paintMode) {
		case 1018:
			showToast(R.string.origin_image);
			break;
		case 1001:
			showToast(R.string.color_image);
			break;
		case 1002:
			showToast(R.string.white_image);
			break;
		case 1003:
			showToast(R.string.invert_image);
			break;
		case 1004:
			showToast(R.string.red_image);
			break;
		case 1005:
			showToast(R.string.green_image);
			break;
		case 1006:
			showToast(R.string.blue_image);
			break;
		case 1007:
			showToast(R.string.gray_image);
			break;
		case 1008:
			showToast(R.string.sepia_image);
			break;
		case 1009:
			showToast(R.string.vintage_image);
			break;
		case 1010:
			showToast(R.string.enhance_image);
			break;
		case 1011:
			showToast(R.string.tint_image);
			break;
		case 1012:
			showToast(R.string.tint1_image);
			break;
		case 1013:
			showToast(R.string.tint2_image);
			break;
		case 1014:
			showToast(R.string.tint3_image);
			break;
		case 1015:
			showToast(R.string.tint4_image);
			break;
		case 1016:
			showToast(R.string.tint5_image);
			break;
		case 1017:
			showToast(R.string.tint6_image);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Select a new edge mask, user is allowed to perform swipe up or 
	 * swipe down on the preview screen.
	 * 
	 * Major tasks:
	 * 
	 * a. Choose new {@code edgeMode}, wrapping around at both ends.
	 * 
	 * b. Save {@code edgeMode}, show toast messages about the 
	 * selected filter.
	 * 
	 * @param m the scroll filter mode.
	 */
	public final void setEdgeMode(int m) {
		// Choose new edge mode.
		if (m > 10003) 
			m = 10000;
		else if (m < 10000) 
			m = 10003;
		// Edge modes wrap within 10000..10003, for example 10004 becomes 10000.
		edgeMode = m;
		preview.setModes(paintMode, edgeMode);
		SharedPreferences prefs = this.getSharedPreferences("mode", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("edge_mode", edgeMode);
		editor.commit();
		
		// Show toast message.
		switch (edgeMode) {
		case 10000:
			showToast(R.string.no_texture);
			break;
		case 10001:
			showToast(R.string.cartoon_texture);
			break;
		case 10002:
			showToast(R.string.sketch_texture);
			break;
		case 10003:
			showToast(R.string.neon_texture);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Share and pass the image to {@link ShareActivity}.
	 */
	final void shareImage() {
		if (preview.callbackBuffer != null) {
			// The lock order is callbackBuffer then pixels (inside captureBitmap), the same as
			// run(). Keep it to avoid deadlock. The lock also keeps run() from being mid-frame
			// during capture.
			synchronized (preview.callbackBuffer) {
				InstantCameraApplication application =
						(InstantCameraApplication)getApplicationContext();
				application.setImage(preview.captureBitmap());
				// Quarter turns to degrees, for example 3 becomes 270.
				application.setRotation(rotation*90);
				Intent intent = new Intent(this, ShareActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Choose from auto-sampled artworks.
	 * 
	 * Major tasks:
	 * 
	 *      a) Choose new paint mode from {@code pos}.
	 * 
	 *      b) Switch back to the camera view.
	 * 
	 * @param parent
	 *            The AdapterView where the click happened.
	 * @param v
	 *            The view within the AdapterView that was clicked (this will be 
	 *            a view provided by the adapter)
	 * @param pos
	 *            The position of the view in the adapter.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		setPaintMode(pos);
		viewState = 2001;
		updateUi();
	}
	
	/**
	 * Handle the event when users change the progress position of the 
	 * SeekBar {@code zoomBar} and {@code gradientBar}. The zoom bar sets 
	 * the camera zoom, the gradient bar sets the texture threshold.
	 * 
	 * Class: {@link SeekBar.OnSeekBarChangeListener}.
	 * 
	 * @param seekBar
	 *            The {@link SeekBar} whose progress has changed.
	 * @param progress
	 *            {@link SeekBar} current position.
	 * @param fromUser
	 *            The progress change triggered by the user.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser) {
			if(seekBar.getId() == R.id.zoomBar) {
				zoom = progress;
				if (camera != null) {
					Camera.Parameters p = camera.getParameters();
					if (p.isZoomSupported()) {
						p.setZoom(zoom);
						camera.setParameters(p);
					}
				}
			}else if(seekBar.getId() == R.id.gradientBar) {
				// Only 0..239 is accepted; other positions leave the threshold unchanged.
				if(progress >= 0 && progress <= 239) {
					textureThreshold = progress;
					preview.setTextureThreshold(textureThreshold);
				}
			}
		}
	}

	/**
	 * Notification that the user has started a touch gesture. Not used.
	 * 
	 * @param seekBar
     *            The {@link SeekBar} in which the touch gesture began.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Notification that the user has finished a touch gesture. Not used.
	 * 
	 * @param seekBar
     *            The {@link SeekBar} in which the touch gesture began.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Switch to the next camera of the device.
	 * 
	 * Major tasks:
	 * 
	 * a. Stop preview and camera.
	 * 
	 * b. Update the {@code camera}. Open the new camera and connect with 
	 * the current preview.
	 * 
	 * c. Restart the preview.
	 */
	public final void switchCamera() {
		if (cameraCount > 1) {
			dummySurface.setVisibility(View.GONE);
			dummySurface.invalidate();
			previewSurface.setVisibility(View.GONE);
			previewSurface.invalidate();
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
				preview.setCamera(null);
			}
			// The next id wraps around, so with two cameras 1 goes to 0. updateUi opens it as on
			// resume: a failed open leaves camera null, and zoom restarts in the new camera's range.
			cameraId = (cameraId+1)%cameraCount;
			updateUi();
			dummySurface.setVisibility(View.VISIBLE);
			dummySurface.invalidate();
			previewSurface.setVisibility(View.VISIBLE);
			previewSurface.invalidate();
		}
	}
}

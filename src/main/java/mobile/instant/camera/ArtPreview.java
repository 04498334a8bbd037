package mobile.instant.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Component for displaying continuous real-time camera preview with the
 * filter effect, which is defined in the native code. It implements
 * {@code public void onPreviewFrame (byte[] data, Camera camera)} which is
 * the callback for the camera preview data.
 */
class ArtPreview implements Camera.PreviewCallback, SurfaceHolder.Callback, Runnable {
	
	/* Camera instance for preview display. */
	Camera camera;
	
	/* Temporal storage for the image stored in byte[]. */
	byte[] callbackBuffer;
	
	/* Temporal storage for filtered image pixel data. */
	protected int[] pixels;
	
	/* Primary SurfaceView for image preview. */
	private SurfaceView previewView;
	
	/* Dummy SurfaceView used to establish the primary SurfaceView. */
	SurfaceView dummyView;
	
	/* {@link SurfaceHolder} to manage the preview Surface. */
	private SurfaceHolder previewHolder;
	
	/* Dummy {@link SurfaceHolder}, for bootstrap purpose. */
	SurfaceHolder dummyHolder;
	
	/* Rectangle used for coordinate transformation between Camera pre-
	 * view window screen. The camera preview frames are drawn rotated 
	 * to portrait and filled to the whole surface. */
	private Rect drawRect;
	
	/* Texture for the dummy preview surface. */
	SurfaceTexture surfaceTexture;
	
	/* Width and height for preview and preview surface display. */
	private int surfaceWidth, surfaceHeight;
	private int previewWidth, previewHeight;
	
	/* Operating mode for image transform and edge filter. */
	private int paintMode, edgeMode;
	
	/* Edge filter threshold. */
	private int textureThreshold;
	
	/* Signifying status of the running frame processing thread. When false,
	 * should asks this thread to stop. */
	private volatile boolean running;
	
	/* Tag for the Logging facility. */
	private final String tag = "Preview";
	
	/* Load the native library. */
	static {
        // Loaded once when the class initialises, so ImageFilter can be bound before any instance
        // exists.
        System.loadLibrary("native_library");
    }
	
	/* Signifying the preview content is available for processing. */
	volatile boolean ready = false;
	
	/**
	 * Constructor.
	 *
	 * @param previewView Primary SurfaceView.
	 * @param dummyView Dummy SurfaceView for the primary one's creation.
	 */
	public ArtPreview(SurfaceView previewView, SurfaceView dummyView) {
		super();
		
		this.previewView = previewView;
		this.dummyView = dummyView;
		
		previewHolder = previewView.getHolder();
		previewHolder.addCallback(this);
		previewHolder.setKeepScreenOn(true);
		
		dummyHolder = dummyView.getHolder();
		dummyHolder.addCallback(new PreviewSurfaceCallback(this));
		// Push-buffer type is what older Android versions need for a surface that receives camera
		// preview output.
		dummyHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		dummyHolder.setKeepScreenOn(true);
		
		running = false;
		Log.i(tag, "Instantiated new " + getClass());
	}
	
	/**
	 * Set the transformation mode and edge filter mode parameters.
	 *
	 * @param paintMode Transformation mode.
	 * @param edgeMode Edge decoration mode.
	 */
	public final void setModes(int paintMode, int edgeMode) {
		this.paintMode = paintMode;
		this.edgeMode = edgeMode;
	}
	
	/**
	 * Set the texture threshold parameter.
	 *
	 * @param threshold Threshold level.
	 */
	public final void setTextureThreshold(int threshold) {
		textureThreshold = threshold;
	}
	
	/**
	 * Process a frame of camera preview. Apply necessary image transform 
	 * according to current modes. If the {@code pixels} buffer is not 
	 * null, the filtered frame is written into it. Otherwise, nothing 
	 * is done.
	 *
	 * @param data Byte array of the image frame waiting to be processed.
	 */
	private void processFrame(byte[] data) {
		
		if (pixels != null) {
			synchronized (pixels) {
				// One output int per preview pixel, for example 640x480 needs 307200.
				int size = previewWidth * previewHeight;
				if (pixels.length < size)
					throw new IllegalArgumentException("buffer out size "
							+ pixels.length + " < minimum " + size);
				if (data.length < size * 3 / 2)
			        throw new IllegalArgumentException("buffer fg size "
			        		+ data.length + " < minimum " + size * 3 / 2);
				
				// Holding the pixels lock keeps captureBitmap from reading a half-written frame.
				ImageFilter(previewWidth, previewHeight, data, pixels, paintMode, edgeMode, textureThreshold);
			}
		}
	}
	
	/**
	 * Mark the preview as running, so that the next surface change stops it before restarting.
	 */
	final void startFrameProcessing() {
		ready = true;
	}
	
	/**
	 * Getter for preview width.
	 *
	 * @return Width of camera preview in pixels.
	 */
	public final int getPreviewWidth() {
		return previewWidth;
	}
	
	/**
	 * Getter for preview height.
	 *
	 * @return Height of camera preview in pixels.
	 */
	public final int getPreviewHeight() {
		return previewHeight;
	}
	
	/**
	 * Associate a camera instance with the preview and allocate essential 
	 * resources for processing.
	 *
	 * @param camera
	 *            {@link android.hardware.Camera Camera} object for image 
	 *            preview display.
	 */
	public final void setCamera(Camera camera) {
		this.camera = camera;
		// A worker may wait on the old buffer. It is woken at the end to take up the new one.
		byte[] oldBuffer = callbackBuffer;
		// Buffers and ready are cleared first, so with a null camera both buffers stay null and
		// every method guarded by them does nothing.
		pixels = null;
        callbackBuffer = null;
        ready = false;
        
        System.gc();
		
		if (this.camera != null) {
			Camera.Size size = this.camera.getParameters().getPreviewSize();
	        if (size != null) {
	        	previewWidth = size.width;
	        	previewHeight = size.height;
	        } else {
	        	previewWidth = 0;
	        	previewHeight = 0;
	        }
	        
	        // A missing or zero preview size leaves pixels null.
	        int pixelsSize = previewWidth * previewHeight;
	        if (pixelsSize > 0)
	        	pixels = new int[pixelsSize];
	        // Bytes per frame from the format's bits per pixel. For a 12-bit format such as NV21,
	        // 640x480 gives 460800. A format with unknown bit depth gives no positive size, so no
	        // buffer is made.
	        int bufSize = (int)(pixelsSize * (ImageFormat.getBitsPerPixel(this.camera.getParameters().getPreviewFormat()) / 8.0));
	        if (bufSize > 0)
	        	callbackBuffer = new byte[bufSize];
		}
		if (oldBuffer != null) {
			synchronized (oldBuffer) {
				oldBuffer.notify();
			}
		}
	}

	/**
	 * Callback of the preview surface change. Rebuilds the destination 
	 * rectangle so that the preview frame fills the surface while 
	 * keeping its aspect ratio.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i(tag, "surfaceChanged");
		int rw, rh;
		// Normalised to landscape (rw >= rh), matching camera frames, which are drawn rotated a
		// quarter turn.
		if (w > h) {
			rw = w;
			rh = h;
		} else {
			rw = h;
			rh = w;
		}
		surfaceWidth = rw;
		surfaceHeight = rh;

		// The rect needs the preview size, so setCamera must run before this callback for it to be
		// non-null.
		drawRect = null;
		if (rh > 0 && previewHeight > 0 && previewWidth > 0 && rw > 0) {
			// After canvas.rotate(90), y in [-rh, 0] maps onto the portrait surface's width. A
			// surface narrower than the frame is filled by height and the sides are cropped.
			// Surface 640x480 with preview 800x480 gives Rect(-80, -480, 720, 0).
			if (((float) rw / rh) < ((float) previewWidth / previewHeight)) {
				int avw = rh * previewWidth / previewHeight;
				int left = -(avw - rw) / 2;
				int right = rw - left;
				drawRect = new Rect(left, -rh, right, 0);
			} else {
				// Otherwise the frame is filled by width and top and bottom are cropped. Surface
				// 800x480 with preview 640x480 gives avh 600, offset 60, Rect(0, -540, 800, 60).
				int avh = rw * previewHeight / previewWidth;
				int offset = (avh - rh) / 2;
				drawRect = new Rect(0, -rh - offset, rw, offset);
			}
		}
	}

	/** Callback when surface creation. */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(tag, "surfaceCreated");
		// A new processing thread starts on every surface creation. It ends only after
		// surfaceDestroyed clears running.
		Thread frameProcessThread = new Thread(this);
		frameProcessThread.start();
		if (camera != null) {
			// In buffer mode, frames arrive only in buffers queued with addCallbackBuffer, which
			// run() does once per pass.
			camera.setPreviewCallbackWithBuffer(this);
		}
	}

	/** Callback when surface destruction, ask processing thread to stop. */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(tag, "surfaceDestroyed");
		// Cleared also when no buffer is set, so that the thread ends.
		running = false;
		if (callbackBuffer != null) {
			synchronized (callbackBuffer) {
				// The notify wakes run() from wait so it can see running is false after finishing
				// this pass.
				callbackBuffer.notify();
			}
		}
	}
	
	/**
	 * Capture the filtered camera preview frame and return the captured 
	 * image as bitmap.
	 * 
	 * @return {@link Bitmap} object of the frame captured.
	 */
	public final Bitmap captureBitmap() {
		Bitmap bitmap = null;
		
		if (pixels != null) {
			synchronized (pixels) {
				// Width and height are swapped to give a portrait bitmap for the rotated rect.
				bitmap = Bitmap.createBitmap(surfaceHeight, surfaceWidth, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				canvas.rotate(90);
				Bitmap image = Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.RGB_565);
				canvas.drawBitmap(image, null, drawRect, null);
				image.recycle();
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Process a frame and return the filtered {@code pixels} array.
	 *
	 * @return {@code pixels} pixel array of the filtered frame.
	 */
	public final int[] getFilteredPixels() {
		int[] pixel = null;
		
		if (callbackBuffer != null) {
			synchronized (callbackBuffer) {
				// The filter reruns on the frame currently in callbackBuffer with the current
				// modes. The shared pixels array itself is returned, so later frames overwrite it.
				processFrame(callbackBuffer);
				pixel = pixels;
			}
		}
		
		return pixel;
	}
	
	/**
	 * Frame processing thread. Waits for each preview frame, filters it 
	 * and draws it on the preview surface until asked to stop.
	 * 
	 * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)
	 */
	@Override
	public void run() {
		running = true;
		Log.i(tag, "Starting preview frame processing thread");
		while (running) {
			if (callbackBuffer != null) {
				synchronized (callbackBuffer) {
					try {
						// wait() releases the lock so onPreviewFrame can take it and notify.
						// Processing then runs under the lock, excluding getFilteredPixels and
						// shareImage.
						if (camera != null) {
							// Ask camera to give us next camera frame.
							camera.addCallbackBuffer(callbackBuffer);
							// Wait for camera preview callback.
							callbackBuffer.wait();
							// The field is re-read after the wait because setCamera may have
							// replaced it meanwhile.
							if (callbackBuffer != null) {
								processFrame(callbackBuffer);
								Canvas canvas = previewHolder.lockCanvas();
								if (canvas != null) {
									canvas.rotate(90);
									if (pixels != null) {
										Bitmap image = Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.RGB_565);
										canvas.drawBitmap(image, null, drawRect, null);
										image.recycle();
									}
									previewHolder.unlockCanvasAndPost(canvas);
								}
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
     * Callback of the preview frame. Ask the image processing thread to 
     * carry on.
     */
	@Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    	if (callbackBuffer != null) {
			synchronized (callbackBuffer) {
				// data is not read here. run() reads the frame from callbackBuffer, the buffer it
				// queued.
				callbackBuffer.notify();
			}
		}
    }

	/**
	 * Native image filter function for camera preview display.
	 *
	 * @param width Width of the preview image.
	 * @param height Height of the preview image.
	 * @param NV21FrameData Preview frame data.
	 * @param outPixels Output pixel array for the filtered image.
	 * @param paintMode Image transform mode.
	 * @param edgeMode Edge filter mode.
	 * @param threshold Edge filter threshold.
	 */
	private native void ImageFilter(int width, int height, byte[] NV21FrameData, int[] outPixels, int paintMode, int edgeMode, int threshold);
}

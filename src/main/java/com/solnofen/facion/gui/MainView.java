/*
 * Runs the camera preview as a surface and turns each preview frame into vital-sign samples for a
 * background consumer thread. Surface callbacks open the camera, pick a preview size, allocate the
 * single preview buffer, build the preview matrices and restart the preview. start() then builds
 * the estimators, a bounded result queue and the consumer thread, and stopProcessing() tears them
 * down through latches, an interrupt and a join. processFrame tracks the face and builds
 * four-value samples: three colour channels and an accumulated motion value. It resamples them and
 * puts them on the queue, which the consumer reads; many package-private volatile flags are shared
 * with helper classes.
 */
package com.solnofen.facion.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.opencv.android.OpenCVLoader;

import com.solnofen.facion.gui.history.Reading;

/**
 * Holds camera, tracker and measurement state; most fields are package-private so the task,
 * observer and listener classes built here with this view can read and update them.
 */
public class MainView extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Null until createProcessor runs with a known preview size, and null again after
	 * surfaceDestroyed.
	 */
	com.solnofen.facion.algo.FaceTracker processor = null;
	/**
	 * Breathing search limits set by updateFaceRoi: roiHeight is the transformed face rectangle's
	 * bottom times 1.25, roiWidth its inverse-mapped width times 1.5.
	 */
	private int roiWidth, roiHeight;
	/**
	 * The one callback buffer handed to the camera, sized by allocateBuffers to a full frame at
	 * the current preview size and format.
	 */
	private byte[] previewBuffer;
	HealthIndicatorView heartRateIndicator;
	HealthIndicatorView breathRateIndicator;

	ViewFlipper flipper;

	FaceRectView faceRectView;

	ImageView humanImageView;

	/**
	 * previewMatrix comes from FacionUtils.createPreviewMatrix with the image rotation, the
	 * preview size and a 0.25 scale, and inverseMatrix is its inverse, used to map rectangles back
	 * for the tracker. Both are rebuilt whenever a preview size is chosen.
	 */
	private Matrix previewMatrix, inverseMatrix;
	private com.solnofen.facion.algo.Resampler signalMixer;
	FrameRateCounter stabilityTracker;

	// Algorithm
	com.solnofen.facion.algo.MeasurementTracker heartRateCameraEstimator;
	com.solnofen.facion.algo.PulseProcessor heartRateFingerEstimator;
	com.solnofen.facion.algo.SignalMonitor breathRateEstimator;
	/**
	 * Number of vital views whose charting start() paused; replaced on every start.
	 */
	AtomicInteger pendingObservers;
	Camera camera;

	/**
	 * While true, processFrame leaves the three colour channels at 0.0; start() clears it.
	 */
	volatile boolean signalReset = false;
	/**
	 * While true, processFrame skips the motion channel; start() clears it.
	 */
	volatile boolean fingerNotDetected = false;	
	private com.solnofen.facion.algo.Dispatcher chartModel = new com.solnofen.facion.algo.Dispatcher();

	/**
	 * Consumer thread reading resultQueue; non-null only between start() and stopProcessing().
	 */
	private Thread signalThread = null;
	volatile boolean running = false;
	volatile boolean processing = false;

	// Queue of samples consumed by the signal processing thread
	ArrayBlockingQueue resultQueue = null;

	// Throttles face processing to one frame in sixteen
	private int frameCounter = 15;

	volatile boolean suspended = false;
	/**
	 * Each latch is read under its lock by stopProcessing, which counts it down when set so a
	 * thread waiting on it can finish before the join.
	 */
	volatile CountDownLatch processingLatch = null;
	final Object processingLock = new Object();

	volatile CountDownLatch stopLatch = null;
	final Object stopLock = new Object();

	private int cameraPreviewFormat = ImageFormat.UNKNOWN;
	/**
	 * first is the display orientation passed to setDisplayOrientation; second is the image
	 * rotation used for the matrices, the quarter-size dimensions and the tracker's rotate flag.
	 * Both are set each time the camera is opened.
	 */
	private IntPair cameraRotation = null;

	/**
	 * Chosen preview size, -1 until configurePreviewSize runs; createProcessor and startPreview
	 * wait for it.
	 */
	int previewWidth = -1, previewHeight = -1;
	private int surfaceWidth = -1, surfaceHeight = -1;

	/**
	 * Height in view pixels used to map face and shoulder rectangles; 0 means none is set yet, so
	 * createProcessor does not reapply it.
	 */
	private int baseline = 0;

	VitalSignView heartRateView = null;
	VitalSignView breathRateView = null;

	/**
	 * Frames in a row without a face lock in heart-only mode; a toast appears at 120 and the count
	 * restarts.
	 */
	private int noFaceCount = 0;

	/**
	 * Frame counter for the face-too-large check in breath modes; the check runs when it is a
	 * multiple of 75.
	 */
	private int tickCount = 0;


	/**
	 * Compared in processFrame with FrameRateCounter.getFramesPerSecond(), not with a duration.
	 */
	private final double STABLE_SECONDS = 7.5;
	private boolean surfaceReady = false;
	
	volatile boolean fingerMode;
	volatile boolean stable = false;
	/**
	 * True while a measurement runs: start() sets it and only proceeds when it is false, and
	 * stopProcessing() clears it and only proceeds when it is true.
	 */
	volatile boolean stopped = false;
	/**
	 * Holds a CAMERA_FACING_* constant, not a camera index; cameraIds maps it to the index passed
	 * to Camera.open.
	 */
	private int cameraId;
	private final CameraMode cameraMode;
	private final Map cameraIds;
	EnumSet vitalTypes;

	private final int displayWidth;
	private final int displayHeight;
	final boolean isTablet;

	private SurfaceHolder surfaceHolder;
	CameraFrame screenshotWriter = null;	
	

	final Object stateLock = new Object();

	/**
	 * Values for sharing; -1 means none.
	 */
	int heartbeatForShare = -1;
	int breathRateForShare = -1;

	/**
	 * Single worker; start() interrupts it, waits for it and replaces it, so queued tasks of the
	 * previous measurement are dropped and running ones awaited.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1);

	
	final FacionAndroidActivity activity;

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (FacionAndroidActivity) getContext();
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Check the availability of cameras
		Map map = new HashMap();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();

		boolean hasFrontCamera = false;
		boolean hasBackCamera = false;
		// Records one camera index per facing, and the loop stops once both facings are seen, so
		// with several cameras of one facing the index kept is the last of them before that point.
		// Example: cameras front, front, back map front to 1 and back to 2.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				hasFrontCamera = true;
				map.put(Camera.CameraInfo.CAMERA_FACING_FRONT, i);
			} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				hasBackCamera = true;
				map.put(Camera.CameraInfo.CAMERA_FACING_BACK, i);
			}
			if (hasFrontCamera && hasBackCamera)
				break;
		}
		// NoCamera is assigned only so the final field is set before the constructor throws;
		// construction fails on a device with neither a front nor a back camera.
		if (hasFrontCamera && !hasBackCamera)
			cameraMode = CameraMode.FrontCameraOnly;
		else if (!hasFrontCamera && hasBackCamera)
			cameraMode = CameraMode.BackCameraOnly;
		else if (hasFrontCamera && hasBackCamera)
			cameraMode = CameraMode.FrontAndBackCameras;
		else {
			cameraMode = CameraMode.NoCamera;
			throw new RuntimeException(); // should never happen
		}
		cameraIds = Collections.unmodifiableMap(map);
		// Starts on the front camera whenever one exists; the default branch cannot be reached
		// after the throw above.
		switch (cameraMode) {
		case BackCameraOnly:
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			break;
		case FrontCameraOnly:
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			break;
		case FrontAndBackCameras:
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			break;
		default:
			throw new RuntimeException(); // Should never happen
		}

		// fingerMode is true for the front camera, and for the back camera unless the back-camera
		// finger preference is on; setVitalTypes recomputes it the same way.
		fingerMode = !isBackCamera() || !FacionUtils.isBackCameraFingerMode();

		vitalTypes = EnumSet.of(MeasureType.HeartRate);

		// Measurement always begins heart-rate only, and the stored preferences are overwritten to
		// match.
		FacionApplication.getInstance().getPreferences()
				.setBoolean("heartRateEnable", true);
		FacionApplication.getInstance().getPreferences()
				.setBoolean("breathRateEnable", false);
		
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
		displayWidth = wm.getDefaultDisplay().getWidth();
		displayHeight = wm.getDefaultDisplay().getHeight();
		isTablet = FacionUtils.hasExternalCacheDir(context);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// Older Android versions need push buffers for a camera preview surface; from Honeycomb
		// the type is set automatically.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// The tracker is also recreated on every startPreview, so frame-rate history starts fresh
		// with each preview.
		initStabilityTracker();
	}
	
	private void resetFlashAndExposure() {
		// Undoes enableTorch: the torch goes off where supported and exposure compensation returns
		// to 0. Compensation is left alone when either bound is 0, since both being 0 means the
		// camera has none.
		boolean supportsTorch = FacionUtils.supportsTorch(camera);
		final Camera.Parameters parameters = camera.getParameters();

		if (supportsTorch) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}

		int minExposure = parameters.getMinExposureCompensation();
		int maxExposure = parameters.getMaxExposureCompensation();
		if (minExposure != 0 && maxExposure != 0) {
			parameters.setExposureCompensation(0);
		}

		camera.setParameters(parameters);
	}

	/**
	 * Selects a suitable preview size for performance reasons.
	 * 
	 * @param sizes
	 *            All candidate preview sizes
	 * @param surfaceW
	 *            The width of application surface
	 * @param surfaceH
	 *            The height of application surface
	 * @return The most suitable size
	 */
	private Camera.Size chooseBestPreviewSize(List<Camera.Size> sizes, int surfaceW,
			int surfaceH) {

		// The size's width/height ratio is compared with the surface's height/width, and its
		// height with the surface width, so a landscape camera size is matched against a portrait
		// surface.
		double targetRatio = (double) surfaceH / surfaceW;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Find the closest size which 1) is not so wide 2) not so big

		if (sizes == null)
			return optimalSize;

		// First pass skips sizes with a side of 1100 or more, a width above 1.5 times the surface
		// height, or a ratio off by more than 0.1, and keeps the height closest to the surface
		// width. Example with a 720x1280 surface: 1280x720 is too big, and 640x480 has ratio 1.33
		// against 1.78. 960x540 passes with a height gap of 180.
		for (Camera.Size size : sizes) {
			if (size.width >= 1100 || size.height >= 1100)
				continue;

			double ratio = (double) size.width / size.height;
			if ((double) size.width / surfaceH > 1.5)
				continue; // If the ratio is way too large
			if (Math.abs(ratio - targetRatio) > 0.1)
				continue; // Difference of ratio is too large

			if (Math.abs(size.height - surfaceW) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - surfaceW);
			}
		}

		// Second pass, only if nothing matched: the size cap and the ratio test are dropped but
		// the width limit is kept.
		if (optimalSize == null) {

			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if ((double) size.width / surfaceH > 1.5)
					continue; // If the ratio is way too large

				if (Math.abs(size.height - surfaceW) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - surfaceW);
				}
			}
		}

		// Last pass takes the closest height of any size; null comes back only when sizes is null
		// or empty.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {

				if (Math.abs(size.height - surfaceW) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - surfaceW);
				}
			}
		}

		return optimalSize;
	}

	/**
	 * Computes the display orientation of the camera preview and the rotation
	 * of the preview image relative to the current screen.
	 */
	private IntPair computeCameraRotation(Activity context, int cameraId,
			Camera camera) {

		// Returns (display orientation, image rotation), and front cameras are mirrored, so their
		// display value is the complement of orientation plus screen degrees. Example: a front
		// value of 270 from CameraUtils.getDisplayOrientation at screen rotation 0 gives display
		// (360 - 270) % 360 = 90. Its image rotation is 270 when CameraUtils does not report it
		// back-facing. A back value of 90 at 90 screen degrees gives (90 - 90 + 360) % 360 = 0 for
		// both.
		Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int rotation = context.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		// ROTATION_0 and any other value stay at 0 degrees.
		switch (rotation) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int imageRotation, screenRotation;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			screenRotation = (360 - (CameraUtils.getDisplayOrientation(info)
					+ degrees) % 360) % 360;

			if (!CameraUtils.isBackFacing(info))
				imageRotation = (CameraUtils.getDisplayOrientation(info) + degrees) % 360;
			else
				imageRotation = screenRotation;
		} else {
			// back-facing
			screenRotation = (CameraUtils.getDisplayOrientation(info) - degrees + 360) % 360;
			imageRotation = screenRotation;
		}

		return IntPair.of(screenRotation, imageRotation);
	}

	/**
	 * Creates a runnable that processes a reading for the given vital types.
	 */
	Runnable createFrameTask(Reading rxReading, Size roi, EnumSet vitalTypes) {

		return new FrameProcessingTask(this, roi, vitalTypes, rxReading);

	}

	/**
	 * Creates a screenshotting runnable for the given frame.
	 * 
	 * @param frame
	 *            The writer that captures the last preview image
	 * @return The runnable
	 */
	Runnable createScreenshotTask(CameraFrame frame) {
		return new LatchAwaitTask(this, frame);
	}

	/**
	 * Chooses smaller preview size for better and faster computation.
	 */
	private void configurePreviewSize(int surfaceW, int surfaceH, Camera camera) {
		// Needs the surface size and an open camera. previewWidth and previewHeight briefly hold
		// the surface size, then take the chosen camera size; CameraUtils filters the candidate
		// sizes for this camera first.
		assert (surfaceW > 0 && surfaceH > 0);
		assert (camera != null);
		final Camera.Parameters params = camera.getParameters();
		final Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo((Integer) cameraIds.get(cameraId), info);

		List<Camera.Size> sizes = CameraUtils.filterPreviewSizes(params, info);
		previewWidth = surfaceW;
		previewHeight = surfaceH;
		Camera.Size optimalSize = chooseBestPreviewSize(sizes, surfaceW, surfaceH);

		previewWidth = optimalSize.width;
		previewHeight = optimalSize.height;
	}

	/**
	 * May be called from any thread; the display update is posted to the UI thread, since views
	 * may only be touched there.
	 */
	final void notifyVitalUpdate(final int value, final MeasureType vitalType) {
		((Activity) getContext()).runOnUiThread(new VitalDisplayUpdateTask(this, vitalType, value));
	}

	void processFrame(byte[] data) {

		// Read once into a local because stopProcessing can null the field from another thread; a
		// frame already in progress keeps the queue it started with, and nothing happens while no
		// measurement has a queue.
		final ArrayBlockingQueue copyOfResultQueue = resultQueue;
		if (copyOfResultQueue != null) {

			// In fingerMode the tracker first locks onto a face. Without a lock, detection runs on
			// one frame in sixteen; with a lock, tracking runs every frame for heart rate alone,
			// but one frame in sixteen when breath rate is on, and the accelerometer is registered
			// once.
			if (fingerMode) {
				if (processor.hasTemplate()) {
					if (isBreathRateEnabled()) {
						if (!sensorRegistered) {
							sensorManager.registerListener(sensorListener, accelerometer,
									SensorManager.SENSOR_DELAY_UI);
							sensorRegistered = true;
						}
						// frameCounter starts at 15, so the first frame is processed, then every
						// sixteenth: it counts 0 to 15 and processes at 15. Example: frames 1, 17
						// and 33 run.
						if (frameCounter != 15) {
							frameCounter += 1;
						} else {
							frameCounter = 0;
							processor.trackFrame(data);
						}
					} else {
						processor.trackFrame(data);
					}
				} else {
					// Losing the lock unregisters the accelerometer and restores its resting
					// values: x at 0, y and z at gravity.
					if (isBreathRateEnabled()) {
						sensorManager.unregisterListener(sensorListener);
						sensorRegistered = false;
						accelX = 0;
						accelY = SensorManager.GRAVITY_EARTH;
						accelZ = SensorManager.GRAVITY_EARTH;
					}
					if (frameCounter == 15) {
						frameCounter = 0;
						processor.processFrame(data);
					} else {
						frameCounter += 1;
					}
				}
			}
			final long timeStamp = System.currentTimeMillis();
			// Without a face lock the consumer gets EMPTY_SAMPLE instead of data; put blocks while
			// the queue is full.
			if (fingerMode && !processor.hasTemplate()) {
				faceRectView.setHighlight(false);
				try {
					copyOfResultQueue.put(EMPTY_SAMPLE);
				} catch (InterruptedException e) {
					Log.e("MainView", "", e);
				}

				// Heart-only mode shows the face-not-found toast after 120 frames in a row without
				// a lock.
				if (isHeartRateEnabled() && !isBreathRateEnabled()) {
					noFaceCount += 1;
					if (noFaceCount >= 2 * 60) {
						FacionUtils.showToastById(R.string.toast_face_not_found);
						noFaceCount = 0;
					}
				} else if (isBreathRateEnabled() && !isHeartRateEnabled()) {
					// Breath modes check the tracker state on the first lock-less frame and then
					// every 75 frames. State 2 shows the face-too-large toast, offset by -5% of
					// the display height from the vertical centre.
					if (tickCount % 75 == 0) {
						if (processor.getState() == 2) {
							Toast toast = Toast.makeText(this.getContext(), this
									.getResources().getString(
											R.string.toast_face_too_large),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0,
									(int) (-0.05 * displayHeight));
							toast.show();
						}
						tickCount = 0;
					}
					tickCount += 1;
				} else if (isBothRatesEnabled()) {
					if (tickCount % 75 == 0) {
						if (processor.getState() == 2) {
							Toast toast = Toast.makeText(this.getContext(), this
									.getResources().getString(
											R.string.toast_face_too_large),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0,
									(int) (-0.05 * displayHeight));
							toast.show();
						}
						tickCount = 0;
					}
					tickCount += 1;
				}

			} else {
				faceRectView.setHighlight(true);

				// stable becomes true once the frame-rate tracker has a sample ready and reports
				// fewer than 7.5 frames per second; only resetProcessors and start clear it.
				if (stabilityTracker.getFramesPerSecond() < STABLE_SECONDS
						&& stabilityTracker.isSampleReady()) {
					stable = true;
				}
				
				// Sample layout is red, green, blue, accumulated motion; channels of a disabled or
				// paused measurement stay 0.0.
				Double[] sample = new Double[] { 0.0, 0.0, 0.0, 0.0 };

				if (isHeartRateEnabled() && !signalReset) {
					final com.solnofen.facion.algo.ColorSample colorSample;
					// In fingerMode the tracker samples colour; otherwise measure(data, 25) gives
					// one value, copied into all three channels.
					if (fingerMode) {
						colorSample = processor.sampleColor(data);
					} else {
						double c = processor.measure(data, 25);
						colorSample = com.solnofen.facion.algo.ColorSample.of(c, c, c, 0.0);
					}
					sample[0] = colorSample.red;
					sample[1] = colorSample.green;
					sample[2] = colorSample.blue;
				}

				if (isBreathRateEnabled() && !fingerNotDetected) {
					final double y;
					// Each frame's motion estimate is added to breathAccumulator, so sample[3] and
					// the chart carry the running total, not the increment.
					y = processor.estimateMotion(data, 10, 5, 0.1, 5.0);
					breathAccumulator += y;
					sample[3] = breathAccumulator;

					chartModel.dispatch(MeasurementEvent.create(
							new Pair<>(0.0, breathAccumulator), MeasurementType.CHART));
				}

				// The resampler returns null while no output is due, or one or more rows, all
				// queued in order.
				Double[][] condensedSamples = signalMixer.resample(sample,
						timeStamp);

				if (condensedSamples != null) {

					try {
						for (Double[] _sample : condensedSamples) {
							copyOfResultQueue.put(_sample);
						}
					} catch (InterruptedException e) {
						Log.e("MainView", "", e);
					}

				}
				// A frame with data restarts both no-face counters.
				noFaceCount = 0;
				tickCount = 0;
			}
		}
	}

	private void allocateBuffers(int width, int height, Camera camera) {

		assert (width > 0 && height > 0);
		assert (camera != null);

		// The byte count is width x height x bits per pixel / 8. Example: NV21 at 12 bits and
		// 960x540 gives 777600 bytes. The array is replaced on every call, so the camera needs a
		// new addCallbackBuffer, which startPreview does.
		previewBuffer = null;
		final Camera.Parameters params = camera.getParameters();
		final int pixelFormat = params.getPreviewFormat();
		final int bytesPerPixel = ImageFormat.getBitsPerPixel(pixelFormat);
		final int bufferByteCount = (width * height * bytesPerPixel) / 8;
		previewBuffer = new byte[bufferByteCount];

		// create the screenshot writer once

		if (screenshotWriter == null) {
			// Built only while no writer exists, from the preview size, the display size, the
			// format, the current rotation and this camera's info. switchCamera and
			// shutdownExecutor release it and set it to null, so the next allocation builds a new
			// one.
			Size previewSize = Size.of(width, height);

			Size surfaceSize = Size.of(displayWidth, displayHeight);
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo((Integer) cameraIds.get(cameraId), camInfo);

			screenshotWriter = CameraFrame.create(previewSize, surfaceSize,
					pixelFormat, cameraRotation, camInfo);
		}
	}

	boolean includesHeartRate(EnumSet vitalTypes) {
		return vitalTypes.contains(MeasureType.HeartRate);
	}

	Runnable createGoogleFitTask(final int heartRate) {
		return new InsertHeartRateTask(this, heartRate);
	}

	boolean includesBreathRate(EnumSet vitalTypes) {
		return vitalTypes.contains(MeasureType.BreathRate);
	}

	private void updateFaceRoi(int surfaceH) {
		int rotatedPreviewWidth, rotatedPreviewHeight;

		// Quarter-scale preview dimensions, swapped when the image is rotated 90 or 270 degrees so
		// they follow the upright picture. Example: 960x540 rotated 90 gives 135 by 240.
		if (cameraRotation.second == 90 || cameraRotation.second == 270) {
			rotatedPreviewWidth = previewHeight / 4;
			rotatedPreviewHeight = previewWidth / 4;
		} else {
			rotatedPreviewWidth = previewWidth / 4;
			rotatedPreviewHeight = previewHeight / 4;
		}

		// Nothing is configured before the tracker exists.
		if (processor != null) {
			if (isBreathRateEnabled()) {
				faceRectView.setBreathMode(true);
				// Breath mode maps the face rectangle from display width by surfaceH into
				// quarter-preview space and takes the search height from its bottom. It then maps
				// the rectangle through inverseMatrix for the width; heart mode clears the limits
				// with setLimits(0, 0).
				android.graphics.Rect shoulderRect = FacionUtils
						.transformRect(faceRectView.getFaceRect(),
								displayWidth, surfaceH,
								rotatedPreviewWidth, rotatedPreviewHeight);

				roiHeight = (int) (shoulderRect.bottom * 1.25);

				RectF original = new RectF(shoulderRect.left, shoulderRect.top,
						shoulderRect.right, shoulderRect.bottom);

				// mapRect overwrites original in place with the mapped bounds.
				inverseMatrix.mapRect(original);

				roiWidth = (int) (original.width() * 1.5);
				processor.setLimits(roiWidth, roiHeight);
			} else {
				faceRectView.setBreathMode(false);
				processor.setLimits(0, 0);
			}
			faceRectView.setShowText(shouldShowText());
		}
	}

	private boolean includesBothRates(EnumSet vitalTypes) {
		return vitalTypes.contains(MeasureType.HeartRate)
				&& vitalTypes.contains(MeasureType.BreathRate);
	}

	private com.solnofen.facion.algo.Listener getBreathRateObserver() {
		return new BreathRateObserver(this);
	}

	private com.solnofen.facion.algo.Listener getHeartRateFingerObserver() {
		return new HeartRateObserver(this);
	}

	private com.solnofen.facion.algo.Listener getHeartbeatObserver() {

		com.solnofen.facion.algo.Listener result = null;
		if (heartRateView != null) {
			final FacionAndroidActivity facionActivity = (FacionAndroidActivity) getContext();
			result = new MainViewEventListener(this, facionActivity);
		}
		return result;
	}

	
	private Camera.PreviewCallback getPreviewCallback() {
		return new CameraPreviewCallback(this);
	}

	private SensorManager sensorManager = null;
	private Sensor accelerometer = null;
	private final SensorEventListener sensorListener = getSensorEventListener();
	private volatile boolean sensorRegistered = false;
	private double breathAccumulator = 0;
	float accelX = 0, accelY = SensorManager.GRAVITY_EARTH, accelZ = SensorManager.GRAVITY_EARTH;

	private SensorEventListener getSensorEventListener() {
		return new AccelerometerListener(this);
	}


	/**
	 * A consumer that fetches processed results and updates the view.
	 */
	private Thread getSignalProcessingThread() {
		return new Thread(new SignalQueueConsumer(this));
	}

	private long lastTapTime = 0;
	private boolean startAfterPreview = false;

	private void initStabilityTracker() {

		stabilityTracker = new FrameRateCounter();
	}

	final boolean shouldShowText() {

		// True only when results are hidden (flipper not visible) and breath rate is on.
		return ((flipper.getVisibility() != View.VISIBLE)
				&& isBreathRateEnabled() ? true : false);
	}

	private void hideResultViews() {

		// The flipper is stopped, hidden and emptied before the text flag is recomputed, because
		// shouldShowText reads its visibility.
		flipper.stopFlipping();
		flipper.setVisibility(View.INVISIBLE);
		flipper.removeAllViews();

		// Also hide the human graphics
		if (humanImageView != null) {
			humanImageView.setVisibility(View.INVISIBLE);
		}

		faceRectView.setShowText(shouldShowText());
	}

	private synchronized void startPreview() {
		// Opens the camera only if needed and always rebuilds the tracker; without an open camera
		// or a preview size the preview is not started.
		openCamera();
		createProcessor();

		if (camera != null && previewWidth > 0 && previewHeight > 0) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(previewWidth, previewHeight);
			// Only the one previewBuffer is queued, and it was sized for the same preview size set
			// on these parameters.
			camera.setPreviewCallbackWithBuffer(getPreviewCallback());
			camera.addCallbackBuffer(previewBuffer);
			camera.setParameters(parameters);

			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				Log.e("MainView",
						"mCamera.setPreviewDisplay fails: " + e);
			}

			initStabilityTracker();
			camera.startPreview();

			// if we were supposed to start after starting the camera
			// surface view, start
			if (startAfterPreview) {
				start(false);
				startAfterPreview = false;
			}
		}
	}

	/**
	 * Stops the preview and releases the camera.
	 */
	private synchronized void stopCamera() {
		if (camera != null) {
			// Frames are stopped before the callback is cleared and the camera released; the null
			// lets openCamera open it again.
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	/**
	 * Opens the camera if it is not already open and configures its
	 * orientation and, once the surface size is known, its preview size.
	 */
	private void openCamera() {
		if (camera == null) {

			// cameraIds always holds cameraId, since the constructor sets it to a facing that was
			// found and switchCamera flips it only when both facings exist.
			final int cameraIndex = (Integer) cameraIds.get(cameraId);

			try {
				// Camera.open throws when the camera is busy or unavailable; the error is logged
				// and camera stays null, which the callers check.
				camera = Camera.open(cameraIndex);
			} catch (RuntimeException e) {
				Log.e("MainView", "", e);
			}

			if (camera != null) {
				cameraRotation = computeCameraRotation((Activity) getContext(),
						cameraIndex, camera);
				camera.setDisplayOrientation(cameraRotation.first);

				cameraPreviewFormat = camera.getParameters().getPreviewFormat();

				// On the first open the surface size is still -1, so size, buffer and matrices
				// wait for surfaceChanged; on a reopen, as in switchCamera, the known surface size
				// is reused.
				if (surfaceWidth > 0 && surfaceHeight > 0) {
					configurePreviewSize(surfaceWidth, surfaceHeight, camera);
					allocateBuffers(previewWidth, previewHeight, camera);
					previewMatrix = FacionUtils.createPreviewMatrix(
							cameraRotation.second, previewWidth,
							previewHeight, 0.25f, false);
					inverseMatrix = new Matrix();
					previewMatrix.invert(inverseMatrix);
				}
			}
		}
	}

	private void createProcessor() {
		// Skipped until a preview size exists, and any previous tracker is released before it is
		// replaced.
		if (previewWidth <= 0 || previewHeight <= 0)
			return;
		if (processor != null) {
			processor.release();
			processor = null;
		}

		// The tracker rotates frames when the image rotation is 90 or 270. A baseline set earlier
		// is reapplied so the new tracker gets the same region and limits.
		boolean shouldRotate = (cameraRotation.second == 90 || cameraRotation.second == 270);

		processor = new com.solnofen.facion.algo.FaceTracker(previewMatrix,
				previewWidth, previewHeight, 4.0, 0.85, shouldRotate);
		if (baseline > 0) {
			applyBaseline(baseline); // reconfigure processor
			updateFaceRoi(baseline); // reconfigure FaceRectView
		}

	}

	/**
	 * Resets algorithm classes to their initial state.
	 */
	final void resetProcessors() {
		// Calls tick() on the MeasurementTracker in fingerMode and reset() on the PulseProcessor
		// otherwise, matching which one initEstimators built; then clears the resampler and the
		// stable flag.
		if (fingerMode) {
			heartRateCameraEstimator.tick();
		} else {
			heartRateFingerEstimator.reset();
		}
		signalMixer.reset();
		stable = false;
	}

	final void showHoldSteadyTip() {
		// Shows the tip on the first call or when at least 1000 ms passed since the previous call.
		// lastTapTime is updated every time, so taps every 500 ms show it only once.
		final long previousTapTime = lastTapTime;
		lastTapTime = System.currentTimeMillis();
		if (previousTapTime <= 0
				|| lastTapTime - previousTapTime >= 1000) {
			FacionUtils.showToastById(R.string.toast_hold_steadily_tip);
		}
	}

	final void showHeartRateSavedToast() {
		FacionUtils
				.showToastById(R.string.toast_heart_rate_history_saved);
	}

	final void showBreathRateSavedToast() {
		FacionUtils
				.showToastById(R.string.toast_breath_rate_history_saved);
	}

	private boolean canUseTorch() {
		// The torch is used only on the back camera with the back-camera finger preference on.
		return FacionUtils.isBackCameraFingerMode()
				&& cameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	private void enableTorch() {

		// With a torch, exposure compensation goes to its minimum; without one, to its maximum. It
		// changes only when both bounds are nonzero, and stopProcessing undoes all this through
		// resetFlashAndExposure.
		boolean supportsTorch = FacionUtils.supportsTorch(camera);
		final Camera.Parameters parameters = camera.getParameters();

		if (supportsTorch) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		}

		int minExposure = parameters.getMinExposureCompensation();
		int maxExposure = parameters.getMaxExposureCompensation();
		if (minExposure != 0 && maxExposure != 0) {
			if (supportsTorch) {
				parameters.setExposureCompensation(minExposure);
			} else {
				parameters.setExposureCompensation(maxExposure);
			}
		}

		camera.setParameters(parameters);
	}


	public void bindViews() {

		// Views are looked up from the root view, so this has to run once the containing layout is
		// attached and before the measuring and baseline methods that use them.
		heartRateIndicator = (HealthIndicatorView) getRootView().findViewById(
				R.id.heart_rate_health_indicator_view);
		breathRateIndicator = (HealthIndicatorView) getRootView()
				.findViewById(R.id.breath_rate_health_indicator_view);

		flipper = (ViewFlipper) getRootView().findViewById(R.id.flipper);

		breathRateIndicator.setMeasurementType(MeasureType.BreathRate);

		heartRateIndicator.reloadThresholds();
		heartRateIndicator.setMeasurementType(MeasureType.HeartRate);

		flipper.setInAnimation(AnimationUtils.loadAnimation(this.getContext(),
				R.anim.push_up_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(
				this.getContext(), R.anim.push_up_out));

		faceRectView = (FaceRectView) getRootView().findViewById(R.id.faceRectView);
		humanImageView = (ImageView) getRootView().findViewById(R.id.humanImageView);
		humanImageView.setOnClickListener(new HumanImageClickListener(this));

		heartRateIndicator
				.setOnClickListener(new HeartRateIndicatorClickListener(this));

		breathRateIndicator
				.setOnClickListener(new BreathRateIndicatorClickListener(this));
	}

	/**
	 * Sets the baseline for the face classifier.
	 */
	public void applyBaseline(int baseline) {
		// Needs bindViews, the camera rotation, a tracker and inverseMatrix. Maps the shoulder
		// rectangle from display width by baseline into quarter-preview coordinates, then through
		// inverseMatrix. The result goes to the tracker as an OpenCV x, y, width, height region,
		// with fractions truncated.
		faceRectView.setBaseline(baseline);
		faceRectView.setBreathMode(isBreathRateEnabled());
		faceRectView.setShowText(shouldShowText());

		int rotatedPreviewWidth, rotatedPreviewHeight;

		if (cameraRotation.second == 90 || cameraRotation.second == 270) {
			rotatedPreviewWidth = previewHeight / 4;
			rotatedPreviewHeight = previewWidth / 4;
		} else {
			rotatedPreviewWidth = previewWidth / 4;
			rotatedPreviewHeight = previewHeight / 4;
		}

		Rect shoulderRect = FacionUtils.transformRect(
				faceRectView.getShoulderRect(), displayWidth, baseline,
				rotatedPreviewWidth, rotatedPreviewHeight);

		RectF original = new RectF(shoulderRect.left, shoulderRect.top,
				shoulderRect.right, shoulderRect.bottom);
		inverseMatrix.mapRect(original);

		processor.setRegion(new org.opencv.core.Rect(
				(int) original.left, (int) original.top,
				(int) original.width(), (int) original.height()));
	}

	synchronized public void start(boolean stopView) {

		// Runs only when no measurement is running; a second call is ignored.
		if (stopped == false) {

			if (canUseTorch()) {
				enableTorch();
			}

			initEstimators();

			if (processor != null) {
				processor.reset(); // allow re-measure
			}
			tickCount = 0;
			noFaceCount = 0;
			stopped = true;
			if (stopView) {
				stopMeasurement(); // remove old results
			}

			// Old executor tasks are interrupted and awaited before a fresh single-thread executor
			// replaces it; the 100-day timeout amounts to waiting until they finish.
			executor.shutdownNow();
			try {
				executor.awaitTermination(100, TimeUnit.DAYS);
			} catch (InterruptedException e) {
				Log.e("MainView", "", e);
			}

			executor = Executors.newFixedThreadPool(1);

			signalReset = false;
			fingerNotDetected = false;

			// Counts the vital views whose charting is paused for this run.
			pendingObservers = new AtomicInteger(0);
			for (MeasureType vitalType : (Iterable<MeasureType>) vitalTypes) {
				if (vitalType == MeasureType.HeartRate && heartRateView != null) {
					heartRateView.stopCharting();
					pendingObservers.incrementAndGet();
				} else if (vitalType == MeasureType.BreathRate && breathRateView != null) {
					breathRateView.stopCharting();
					pendingObservers.incrementAndGet();
				}
			}
			assert (signalThread == null);
			// The queue holds up to 480 sample rows, and producers block on put when it is full.
			resultQueue = new ArrayBlockingQueue<Double[]>(480);
			processing = true;
			running = false;
			stable = false;
			signalThread = getSignalProcessingThread();

			signalThread.start();
			
		}
	}

	/**
	 * Changes measurement configurations. An ongoing measurement is stopped
	 * and restarted with the new vital types.
	 * 
	 * @param newVitalTypes
	 *            The types of vital signs to be measured
	 * @return Whether the vital type has changed
	 */
	public boolean setVitalTypes(EnumSet newVitalTypes) {

		boolean modeChanged = false;
		boolean originalFingerMode = fingerMode;

		// fingerMode is recomputed because the camera or the preference may have changed, and a
		// change in it alone also counts as a new configuration.
		fingerMode = !isBackCamera() || !FacionUtils.isBackCameraFingerMode();

		if (!vitalTypes.equals(newVitalTypes)
				|| originalFingerMode != fingerMode) {

			// Breath rate on the back camera is refused with a toast, leaving types and
			// measurement untouched and returning false.
			if (includesBreathRate(newVitalTypes) && cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
				FacionUtils
						.showToastById(R.string.toast_back_camera_breath_not_supported);
			} else {

				// Stops measuring before applying the vital type
				boolean oldMeasuring = stopped;
				// stopped was true if a measurement was running. It is stopped and the types
				// swapped before views and face region update, then estimators are rebuilt, and it
				// restarts with cleared results only if it was running.
				stopProcessing();
				vitalTypes = newVitalTypes;

				/*
				 * Toggle view visibility
				 */

				((FacionAndroidActivity) getContext()).updateVitalSignViews();

				faceRectView.setVisibility(fingerMode ? View.VISIBLE
						: View.INVISIBLE);
				updateFaceRoi(baseline);
				modeChanged = true;

				// Stops results
				stopMeasurement();

				// Reset signal data
				initEstimators();
				if (oldMeasuring) {
					start(true);
				}
			}
		}
		return modeChanged;
	}

	public void initEstimators() {
		// Rebuilds the resampler and the estimators for the enabled types and wires their
		// observers to the views. heartRateView must be set when heart rate is on, breathRateView
		// when breath rate is on.
		signalMixer = new com.solnofen.facion.algo.Resampler(16.0, 3);

		if (isHeartRateEnabled()) {
			// fingerMode uses MeasurementTracker with two raw resources; otherwise PulseProcessor.
			if (fingerMode) {
				heartRateCameraEstimator = new com.solnofen.facion.algo.MeasurementTracker(
						16, getContext(), R.raw.dt_20_157d, R.raw.dt_20_160d);
				heartRateCameraEstimator
						.addRateObserver(heartRateView.getVitalRateObserver());
				heartRateCameraEstimator.addRateObserver(getHeartbeatObserver());
				heartRateCameraEstimator
						.addConfidenceObserver(heartRateView.getVitalConfidenceObserver());
				heartRateCameraEstimator
						.addChartingObserver(heartRateView.getVitalChartingObserver());
			} else {
				heartRateFingerEstimator = new com.solnofen.facion.algo.PulseProcessor(16);
				heartRateFingerEstimator
						.addRateObserver(heartRateView.getVitalRateObserver());
				heartRateFingerEstimator.addPulseObserver(getHeartRateFingerObserver());
				heartRateFingerEstimator
						.addConfidenceObserver(heartRateView.getVitalConfidenceObserver());
				heartRateFingerEstimator
						.addChartingObserver(heartRateView.getVitalChartingObserver());
			}
			heartRateView.resetVitals();
		}
		if (isBreathRateEnabled()) {
			breathRateEstimator = new com.solnofen.facion.algo.SignalMonitor(16);
			breathRateEstimator.addRateObserver(breathRateView.getVitalRateObserver());
			breathRateEstimator.addBreathObserver(getBreathRateObserver());
			// Breath charting goes through chartModel, which processFrame feeds, not through the
			// estimator.
			chartModel.addListener(breathRateView.getVitalChartingObserver());
			breathRateEstimator
					.addConfidenceObserver(breathRateView.getVitalConfidenceObserver());
			breathRateView.resetVitals();
		}
	}

	public void setBaseline(int baseline) {

		// Stored so createProcessor can reapply it to a new tracker.
		this.baseline = baseline;

		applyBaseline(this.baseline); // configure {@link #processor}
		updateFaceRoi(this.baseline); // configure {@link #faceRectView}
	}

	/**
	 * Whether the camera used is the back camera.
	 * 
	 * @return true if using back camera; false if using front camera
	 */
	public boolean isBackCamera() {
		return cameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	public boolean isFingerMode() {
		return fingerMode;
	}

	/**
	 * Whether the heart rate measurement is enabled.
	 * 
	 * @return Whether the heart rate measurement is enabled
	 */
	public boolean isHeartRateEnabled() {
		return includesHeartRate(vitalTypes);
	}

	/**
	 * Whether the breath rate measurement is enabled.
	 * 
	 * @return Whether breath rate measurement is enabled
	 */
	public boolean isBreathRateEnabled() {
		return includesBreathRate(vitalTypes);
	}

	/**
	 * Whether both rates are enabled.
	 */
	public boolean isBothRatesEnabled() {
		return includesBothRates(vitalTypes);
	}

	public int getBreathRateForShare() {
		return breathRateForShare;
	}

	public int getCameraPreviewFormat() {
		return cameraPreviewFormat;
	}

	public int getHeartbeatForShare() {
		return heartbeatForShare;
	}

	public Human getHuman() {
		return heartRateIndicator.getHuman();
	}

	/**
	 * Screenshot image file.
	 */
	public File getScreenshotFile() {

		assert (screenshotWriter != null);
		return screenshotWriter.exportFrame(this.getContext());
	}

	/**
	 * @return the stopped flag
	 */
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Resets the vital views and hides the results.
	 */
	public void stopMeasurement() {

		// Resets vital views.
		if (heartRateView != null) {
			// Clears displayed values and result views; the consumer thread is stopped by
			// stopProcessing, not here.
			heartRateView.resetVitals();
		}

		if (breathRateView != null) {
			breathRateView.resetVitals();
		}

		((FacionAndroidActivity) getContext()).onMeasuringChanged(false);

		// Hide results
		hideResultViews();

		if (screenshotWriter != null) {
			screenshotWriter.clearOverlay();
		}
	}

	/**
	 * Stops signal processing.
	 */
	public synchronized void stopProcessing() {

		// Runs only while a measurement is running, and is synchronized with start.
		if (stopped) {
			// Torch and exposure are reset, the accelerometer released with resting values
			// restored, and the highlight cleared.
			resetFlashAndExposure();
			stopped = false;
			sensorManager.unregisterListener(sensorListener);
			sensorRegistered = false;
			accelX = 0;
			accelY = SensorManager.GRAVITY_EARTH;
			accelZ = SensorManager.GRAVITY_EARTH;
			faceRectView.setHighlight(false);

			// processing=false tells the consumer to end, and the interrupt wakes it from any
			// interruptible wait.
			processing = false;
			signalThread.interrupt();

			CountDownLatch _processingLatch, _stopLatch;
			// Each latch is read under its lock and counted down so a consumer waiting on it is
			// released before the join; stopLatch is counted down twice, releasing one created
			// with a count up to two.
			synchronized (processingLock) {
				_processingLatch = processingLatch;
			}
			if (_processingLatch != null) {
				_processingLatch.countDown();
			}

			synchronized (stopLock) {
				_stopLatch = stopLatch;
			}

			if (_stopLatch != null) {
				_stopLatch.countDown();
				_stopLatch.countDown();
			}

			try {
				// Waits for the consumer to end before the queue is dropped; processFrame holds
				// its own reference, so nulling the field does not affect a frame in progress.
				signalThread.join();
			} catch (InterruptedException e) {
				Log.e("MainView", "", e);
			}
			signalThread = null;

			resultQueue = null;

			// Charting restarts on the views whose types were paused in start().
			for (MeasureType vitalType : (Iterable<MeasureType>) vitalTypes) {
				if (vitalType == MeasureType.HeartRate && heartRateView != null) {
					heartRateView.startCharting();
				} else if (vitalType == MeasureType.BreathRate && breathRateView != null) {
					breathRateView.startCharting();
				}
			}

			// So tracking runs on the first frame of the next measurement.
			frameCounter = 15;

		}
	}

	/**
	 * Stops measurement, switches camera, restarts the preview and restarts
	 * measurement if it was running. Only works when there are two cameras on
	 * the device.
	 */
	public void switchCamera() {

		if (cameraMode == CameraMode.FrontAndBackCameras) {

			// stopped is read before stopProcessing clears it, to know whether to resume.
			boolean shouldResume = stopped;

			stopProcessing();

			// The camera is released before cameraId flips, so startPreview's openCamera opens the
			// other one.
			stopCamera();

			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			} else {
				cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}

			// Switching to the back camera forces heart rate only; the front camera keeps its
			// types, and setVitalTypes still reacts if fingerMode changed.
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
				// Back camera doesn't support breath rate
				setVitalTypes(EnumSet.of(MeasureType.HeartRate));
			} else {
				setVitalTypes(vitalTypes);
			}

			// The writer was built with the old camera's rotation and info. Nulling it lets
			// allocateBuffers, reached through startPreview and openCamera, build a new one.
			if (screenshotWriter != null) {
				screenshotWriter.release();
				screenshotWriter = null;
			}
			startPreview();

			if (shouldResume) {
				start(true);
			}

		}
	}

	public void shutdownExecutor() {
		// Waits without a practical limit for the executor to finish, then releases the screenshot
		// writer.
		executor.shutdownNow();
		try {
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			Log.e("MainView", "", e);
		}
		if (screenshotWriter != null) {
			screenshotWriter.release();
			screenshotWriter = null;
		}
	}

	public void setStartAfterStartCameraPreview(
			boolean startAfterAfterStartCamera) {
		// Used by the next startPreview that has a camera and a preview size, which calls
		// start(false) and clears the flag.
		this.startAfterPreview = startAfterAfterStartCamera;
	}

	public void setVitalSignBreathView(VitalSignView breathRateView) {
		this.breathRateView = breathRateView;
	}

	public void setVitalSignHeartView(VitalSignView heartRateView) {
		this.heartRateView = heartRateView;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// The surface size is stored even without a camera, so openCamera can configure the
		// preview later.
		surfaceWidth = width;
		surfaceHeight = height;

		if (camera != null) {
			// The preview is stopped and its queued buffers dropped before the size and buffer change.
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			configurePreviewSize(surfaceWidth, surfaceHeight, camera);
			allocateBuffers(previewWidth, previewHeight, camera);
			previewMatrix = FacionUtils.createPreviewMatrix(cameraRotation.second,
					previewWidth, previewHeight, 0.25f, false);
			inverseMatrix = new Matrix();
			previewMatrix.invert(inverseMatrix);

			// The first call resizes this view to the preview aspect. Later calls set the baseline
			// from the display height in landscape, or the view height in portrait, and reapply
			// region and limits.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				if (!surfaceReady) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
					// Layout weight = (previewHeight / view height) x (view width / previewWidth).
					params.weight = (float) previewHeight / getHeight()
							* ((float) getWidth() / previewWidth);
					setLayoutParams(params);
				} else {
					baseline = displayHeight;
					applyBaseline(baseline);
					updateFaceRoi(baseline);
				}
			} else {
				if (!surfaceReady) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
					// Height = previewWidth x view width / previewHeight. Example: a 960x540
					// preview in a 720-wide view gives 1280.
					params.height = (int) (previewWidth / ((float) previewHeight / getWidth()));
					setLayoutParams(params);
				} else {
					baseline = this.getHeight();
					applyBaseline(baseline);
					updateFaceRoi(baseline);
				}
			}
			
			surfaceReady = true;
			// Runs on every size change. openCamera does nothing when the camera is open, but
			// preview size and buffer are applied again and the preview restarted.
			startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The tracker is created here only when a preview size is known from an earlier surface;
		// otherwise the startPreview in surfaceChanged creates it.
		openCamera();
		createProcessor();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases the camera, buffer and tracker; surfaceCreated and surfaceChanged build them
		// again.
		stopCamera();

		previewBuffer = null;
		if (processor != null) {
			processor.release();
			processor = null;
		}
	}

	/**
	 * Marker row of -1 in all four slots, queued for frames without a face lock; the same shared
	 * array is queued every time.
	 */
	static final Double[] EMPTY_SAMPLE = new Double[] { -1.0, -1.0, -1.0, -1.0 };
	static {
		// Loads OpenCV's native library when the class loads, before any tracker or OpenCV Rect is
		// built.
		if (!OpenCVLoader.initDebug()) {
		}
	}
}

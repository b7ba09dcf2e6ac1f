package com.solnofen.facion.gui;

import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraUtils
{
	/**
	 * Returns the display orientation for the specified camera,
	 * taking into account flipped front cameras on some HTC devices.
	 *
	 * @param info	Camera information structure
	 * @return		Camera display orientation
	 */
	public static int getDisplayOrientation(Camera.CameraInfo info)
	{
		// On the listed HTC models, facing 1 always reports 270 and info.orientation is ignored.
		// Every other case returns info.orientation.
		return isHtcFlippedCamera() && info.facing == HTC_FRONT_FACING ? 270 : info.orientation;
	}

	/**
	 * Returns the supported preview sizes, adjusted for the front camera on some devices.
	 *
	 * @param params			Camera parameters
	 * @param cameraInfo		Camera information structure
	 * @return					List of supported preview sizes
	 */
	@SuppressWarnings("rawtypes")
	public static List filterPreviewSizes(Camera.Parameters params, Camera.CameraInfo cameraInfo)
	{
		List sizes = params.getSupportedPreviewSizes();

		// Only front cameras are filtered. Back cameras get the list exactly as reported.
		if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			if(isMotorolaDroid3())
			{
				// On DROID3 only 240x160 is dropped. All other sizes keep their order.
				List betterSizes = new ArrayList();
				Iterator size = sizes.iterator();

				do
				{
					if(!size.hasNext())
						break;

					Camera.Size sz = (Camera.Size)size.next();
					if(sz.width != 240 || sz.height != 160)
						betterSizes.add(sz);
				} while(true);

				sizes = betterSizes;
			}
			else
			if(isHtcLegacyModel())
			{
				// On PC36100 the list shrinks to the single 640x480 entry when one is offered.
				// Otherwise the full list comes back unchanged.
				Camera.Size selectedSize = null;
				Iterator iterator = sizes.iterator();

				do
				{
					if(!iterator.hasNext())
						break;

					Camera.Size sz = (Camera.Size)iterator.next();
					if(sz.width == 640 && sz.height == 480)
					{
						selectedSize = sz;
						break;
					}
				} while(true);

				if(selectedSize != null)
				{
					sizes = new ArrayList();
					sizes.add(selectedSize);
				}
			}

		return sizes;
	}

	private static boolean isHtcLegacyModel()
	{
		return Build.MANUFACTURER.equals("HTC") && Build.MODEL.equals("PC36100");
	}

	private static boolean isHtcFlippedCamera()
	{
		return Build.MANUFACTURER.equals("HTC") && (Build.MODEL.equals("PC36100") || Build.MODEL.equals("myTouch_4G") || Build.MODEL.equals("HTC Glacier") || Build.MODEL.equals("ADR6400L") || Build.MODEL.equals("HTC Incredible S S710e") || Build.MODEL.equals("A9191"));
	}

	/**
	 * Returns true if the camera described by the specified {@link Camera.CameraInfo}
	 * structure points backwards; the result is inverted on the HTC PC36100.
	 *
	 * @param cameraInfo	Camera info structure.
	 * @return				Whether the camera is back-facing.
	 */
	public static boolean isBackFacing(Camera.CameraInfo cameraInfo)
	{
		// XOR flips the result on PC36100, where a reported back camera yields false and any other
		// facing yields true.
		return isHtcLegacyModel() ^ cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	private static boolean isMotorolaDroid3()
	{
		return Build.MANUFACTURER.equals("motorola") && Build.MODEL.equals("DROID3");
	}

	/**
	 * Compared against CameraInfo.facing in getDisplayOrientation.
	 */
	private static final int HTC_FRONT_FACING = 1;
}

package com.solnofen.facion.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;

import java.io.File;

/**
 * Class to hold (a copy of) an active preview frame. This class keeps a copy of the
 * raw preview data, the frame orientation and the info of the camera that captured it.
 */
public class CameraFrame {

    /**
     * Stays false until setFrameData copies a buffer of exactly the expected length. The export
     * and overlay methods bail out while it is false.
     */
    private boolean hasFrame = false;                   // Flag that indicates whether a frame was
    // set or not

    /** Stores a copy of the raw preview buffer. */
    private final byte[] rawData;
    private final int[] pixels;

    /**
     * The size of the captured frame image (independent from the size of the surface where this image
     * will be shown).
     */
    private final Size frameSize;

    /**
     * The size of the output image.
     */
    private final Size targetSize;

    /**
     * Output frame image. Is recycled by each call of {@link #exportFrame(android.content.Context)}.
     */
    private final Bitmap canvasBitmap;

    /**
     * Overlay image, contains the graphical effects that need to be drawn on top of the frame
     * image. It is filled by {@link #drawOverlay(android.view.View)} and cleared by
     * {@link #clearOverlay()}.
     */
    private final Bitmap overlayBitmap;

    /**
     * Image bitmap used when creating the preview from the pixel buffer data.
     */
    private final Bitmap frameBitmap;

    /**
     * The frame orientation; its second element holds the rotation in degrees.
     */
    private final IntPair orientation;

    /**
     * The parameters of the camera that captured this frame.
     */
    private final Camera.CameraInfo cameraInfo;

    private CameraFrame(Size frameSize, Size targetSize, int imageFormat, IntPair orientation,
            Camera.CameraInfo cameraInfo) {
        // Will contain a copy of the raw camera buffer.
        int imageSize = frameSize.width * frameSize.height
                * ImageFormat.getBitsPerPixel(imageFormat) / Byte.SIZE;
        // Multiplying before dividing keeps 12-bit formats exact, e.g. 640x480 at 12 bits gives
        // 640*480*12/8 = 460,800 bytes. An unknown format reports -1 bits, so the size turns
        // negative and allocation throws.
        this.rawData = new byte[imageSize];

        // Sized in bytes, not pixels, so with 8 or more bits per pixel it holds at least
        // width*height ARGB ints, e.g. 460,800 ints for 307,200 pixels.
        this.pixels = new int[imageSize];

        // Will contain the captured frame (from rawData)
        this.frameBitmap = Bitmap.createBitmap(frameSize.width, frameSize.height, Bitmap.Config.ARGB_8888);

        // Recycled during the output building
        this.canvasBitmap = Bitmap.createBitmap(targetSize.width, targetSize.height, Bitmap.Config.ARGB_8888);

        // Holds the overlay drawn by drawOverlay
        this.overlayBitmap = Bitmap.createBitmap(targetSize.width, targetSize.height, Bitmap.Config.ARGB_8888);

        this.orientation = orientation;
        this.cameraInfo = cameraInfo;
        this.frameSize = frameSize;
        this.targetSize = targetSize;
        this.hasFrame = false;
    }

    /**
     * Factory method for creating an instance used to hold frames.
     *
     * @param frameSize   The size of the frames that this class will hold. This instance will allocate
     *                    memory for 3 {@link android.graphics.Bitmap.Config#ARGB_8888} bitmaps, one to
     *                    hold the converted frame data, and the other two will be used to draw the
     *                    overlay and the final output.
     * @param targetSize  The size of the surface where the frames will be drawn. Might be
     *                    different from the size of the frame.
     * @param imageFormat the raw format of the frames that will be received, used mainly to determine
     *                    the size needed to allocate for the raw frame data (e.g. 12bits per pixel in
     *                    the case of YUV).
     * @param orientation the frame orientation.
     * @param cameraInfo  the camera that will be used to capture a picture.
     * @return a new instance of this class.
     */
    public static CameraFrame create(Size frameSize, Size targetSize, int imageFormat, IntPair orientation,
            Camera.CameraInfo cameraInfo) {
        return new CameraFrame(frameSize, targetSize, imageFormat, orientation, cameraInfo);
    }

    /**
     * Exports the frame using the specified context to create drawables, and paintables and saves a
     * copy.
     *
     * @param context the context.
     * @return the file object for the saved file if success otherwise null.
     */
    public File exportFrame(Context context) {
        File result = null;

        if (!this.hasFrame) {
            return null;
        }

        Resources resources = context.getResources();

        // recycling canvasBitmap.
        this.canvasBitmap.eraseColor(Color.BLACK);
        // Erasing to black first keeps the previous export from showing through the reused bitmap.
        Canvas canvas = new Canvas(this.canvasBitmap);
        // save/restore limits the action-bar translate to the frame and overlay. The icon and
        // title drawn after restore use fixed top-left positions.
        canvas.save();

        int frameWidth = this.frameSize.width;
        int frameHeight = this.frameSize.height;

        int targetWidth = this.targetSize.width;
        int targetHeight = this.targetSize.height;

        float scale = 1.f;
        float transY;

        // The canvas should always be in portrait, on the other hand, the incoming frame might be
        // rotated; if this is the case, apply an offset and scale.
        switch (this.orientation.second) {
            // At 90 or 270 degrees the frame's height spans the target width, e.g. 480 rows into a
            // 720 wide target scales by 1.5. The frame sits below the action bar instead of being
            // bottom-aligned.
            case 270:
            case 90:
                scale = 1.f * targetWidth / frameHeight;
                transY = 0;
                // Move the canvas down by a small offset (the height of an action bar).
                canvas.translate(0, context.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height));
                break;
            // Width is fitted and the bottom edge aligned. For a 640x480 frame in 720x1280 this
            // gives scale 1.125, scaled height 540 and transY 740.
            case 180:
            case 0:
                scale = 1.f * targetWidth / frameWidth;
                transY = targetHeight - (frameHeight * scale);
                break;
            // Any other angle gets no scaling and no offset.
            default:
                transY = 0;
                break;
        }

        // Calculate the matrix
        Matrix matrix = FacionUtils.createPreviewMatrix(this.orientation.second, frameWidth,
                frameHeight, scale, !CameraUtils.isBackFacing(this.cameraInfo));
        // postTranslate applies the offset after the preview transform, so it is in target
        // coordinates.
        matrix.postTranslate(0, transY);

        // Reuse frameBitmap
        FacionUtils.convertYuvToArgb(this.pixels, this.rawData, frameWidth, frameHeight);
        // Stride equals frameWidth because the converted pixels are packed row by row with no
        // padding.
        this.frameBitmap.setPixels(this.pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);

        // Create a paint to set the rendering hints
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // Draw the preview frame back to the canvasBitmap
        canvas.drawBitmap(this.frameBitmap, matrix, paint);

        // Overlays
        canvas.drawBitmap(this.overlayBitmap, 0, 0, null);

        // The overlay is drawn unscaled at the origin because it is already target-sized.
        canvas.restore();

        // Icon
        canvas.drawBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_home), 5, 15, null);

        // ActionBar Title
        Paint actionBarPaint = new Paint();
        actionBarPaint.setColor(Color.WHITE);
        actionBarPaint.setAntiAlias(true);
        actionBarPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_textsize));

        String title = resources.getText(R.string.app_name).toString();
        canvas.drawText(title, 65, 35, actionBarPaint);

        result = FacionUtils.saveScreenshot(context, this.canvasBitmap);

        return result;
    }

    /**
     * Extracts and stores a the face-sized subset of the current frame taking into account the
     * appropriate scaling factor and the frame orientation.
     *
     * @param context  the context.
     * @param boundary the subset region
     * @param photoID  ID identifying the photo
     * @return the file object for the saved file if success otherwise null.
     */
    public File exportFace(Context context, RectF boundary, long photoID) {
        File result = null;

        if (!this.hasFrame) {
            return result;
        }

        // Capture the pixels for the given boundary.
        int startX = (int) boundary.left;
        int startY = (int) boundary.top;
        int width = (int) boundary.width();
        int height = (int) boundary.height();
        int[] facePixels = new int[width * height];
        FacionUtils.convertYuvRegionToArgb(facePixels, this.rawData, this.frameSize.width,
                this.frameSize.height, startX, startY, width, height);

        // Create a new bitmap
        Bitmap faceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        faceBitmap.setPixels(facePixels, 0, width, 0, 0, width, height);

        int frameWidth = this.frameSize.width;
        int frameHeight = this.frameSize.height;

        float scale = 1.f;
        float faceImageSHalf = context.getResources().getDimension(R.dimen.face_image_size);

        assert (width == height);

        // Faces up to twice the dimension stay unscaled, and larger ones shrink to it. With a
        // dimension of 100, a 150 wide face keeps scale 1 (min(1, 1.33)) and a 300 wide face gets
        // 0.667.
        if (width > faceImageSHalf) {
            scale = Math.min(1.f, 2 * (faceImageSHalf / width));
        }

        Matrix rotation = FacionUtils.createPreviewMatrix(this.orientation.second, frameWidth,
                frameHeight, scale, !CameraUtils.isBackFacing(this.cameraInfo));

        Bitmap output = Bitmap.createBitmap(faceBitmap, 0, 0, faceBitmap.getWidth(),
                faceBitmap.getHeight(), rotation, false);

        result = FacionUtils.saveBitmap(context, output, photoID);

        return result;
    }

    public void release() {
        // Recycled bitmaps cannot be drawn, so the frame must not be exported or overlaid after
        // this.
        this.frameBitmap.recycle();
        this.canvasBitmap.recycle();
        this.overlayBitmap.recycle();
    }

    /**
     * Updates the data in this image frame. This method will then flag this CameraFrame instance as
     * containing valid data.
     *
     * @param frameData the image frame data.
     */
    public void setFrameData(byte[] frameData) {
        // Copy the incoming frameData to the local buffer
        assert (this.rawData.length == frameData.length);
        // A size mismatch clears hasFrame instead of throwing, so later exports return null. The
        // assert fires only when assertions are enabled.
        if (this.rawData.length == frameData.length) {
            System.arraycopy(frameData, 0, this.rawData, 0, frameData.length);
            this.hasFrame = true;
        } else {
            this.hasFrame = false;
        }
    }

    /**
     * Draws widgets to the local overlay bitmap.
     *
     * @param source View from where to get the Widgets from.
     * @return true if a frame is set, false otherwise.
     */
    public boolean drawOverlay(View source) {
        if (!this.hasFrame) {
            return false;
        }

        View root = source.getRootView();
        Canvas overlay = new Canvas(this.overlayBitmap);

        // Overlay the face and tracking information
        View widgets = root.findViewById(R.id.widgets);
        // Without a widgets view the overlay is left untouched, but true is still returned.
        // Content accumulates across calls until clearOverlay.
        if (widgets != null) {
            // The cache exists only for this copy and is destroyed right after, so it does not
            // keep holding memory.
            widgets.buildDrawingCache();
            overlay.drawBitmap(widgets.getDrawingCache(), 0, 0, null);
            widgets.destroyDrawingCache();
        }

        return true;
    }

    /**
     * Resets the overlay bitmap, erasing all previous (if any) content.
     */
    public void clearOverlay() {
        // Transparent rather than black, so exportFrame shows the camera frame wherever no widget
        // was drawn.
        this.overlayBitmap.eraseColor(Color.TRANSPARENT);
    }

}

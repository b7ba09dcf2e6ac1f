package com.solnofen.facion.algo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.solnofen.facion.gui.FacionUtils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.video.Video;

/**
 * Finds a face with an OpenCV cascade or the Android FaceDetector, depending on useCascade. It
 * then follows a patch below the face by template matching and measures motion by optical flow.
 */
public class FaceTracker {
    // 0 when a face is locked, 1 while looking for a face, 2 when the face is too close
    private int state;
    private Matrix transform;
    private Matrix inverseTransform;
    private Mat prevFrame;
    private Rect roi;
    private List trackedPoints;
    private List flowStatus;
    private List flowError;

    private Mat grayFrame;
    private Mat detectGray;
    private Mat scaledGray;
    private Rect faceBox;
    private Rect patchRect;
    private Rect searchRect;
    private Mat template;
    private Mat matchResult;
    private CascadeClassifier cascade;
    private FaceDetector faceDetector;
    private FaceDetector.Face[] faces;
    private double scale;
    private double matchThreshold;
    private boolean rotated;
    private boolean useCascade = false;
    private int width;
    private int height;
    private int procWidth;
    private int procHeight;
    private int maxFaceWidth = 0;
    private int maxBottom = 0;
    private int[] pixels;
    private int faceCount;

    private Bitmap frameBitmap;
    private Bitmap smallBitmap;
    private Canvas canvas;
    
    /**
     * configure must run first, because the bitmap and detector sizes use procWidth and
     * procHeight. transform maps the raw frame into smallBitmap; its inverse maps detections back.
     */
    public FaceTracker(Matrix transform, int width, int height, double scale, double matchThreshold, boolean rotated) {
        configure(width, height, scale, matchThreshold, rotated);

        this.frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // For example, a 640x480 rotated frame with scale 2 gives a 240x320 detection bitmap.
        this.smallBitmap = Bitmap.createBitmap((int) (procWidth / scale), (int) (procHeight / scale), Bitmap.Config.RGB_565);
        this.canvas = new Canvas(smallBitmap);
        // Holds at most one face, the only one detectWithAndroid uses.
        this.faceDetector = new FaceDetector((int) (procWidth / scale), (int) (procHeight / scale), 1);
        this.faces = new FaceDetector.Face[1];
        this.transform = transform;
        this.inverseTransform = new Matrix();
        transform.invert(inverseTransform);
    }

    /**
     * Configures the class.
     *
     * @param width     Width of the upcoming frame on which to operate.
     * @param height    Height of the upcoming frame on which to operate.
     * @param scale     The factor by which the image should be scaled before cascade detection is started.
     * @param threshold The threshold for the template matching when determining if the patch can still be tracked.
     * @param rotated   Whether width and height are swapped for processing.
     */
    private void configure(int width, int height, double scale, double threshold, boolean rotated) {
        this.width = width;
        this.height = height;
        this.rotated = rotated;
        this.scale = scale;
        this.matchThreshold = threshold;
        // width and height keep the raw frame size; only the processing dimensions are swapped.
        if (rotated) {
            this.procWidth = height;
            this.procHeight = width;
        } else {
            this.procWidth = width;
            this.procHeight = height;
        }

        this.grayFrame = new Mat();
        this.grayFrame.create(new Size(width, height), CvType.CV_8UC1);
        this.scaledGray = new Mat();
        this.detectGray = new Mat();
        this.prevFrame = null;
        // -1 in every field marks a rectangle as unset. hasTemplate and hasRegion test the width
        // and height for this.
        this.faceBox = new Rect(-1, -1, -1, -1);
        this.patchRect = new Rect(-1, -1, -1, -1);
        this.template = null;
        this.searchRect = new Rect(-1, -1, -1, -1);
        this.matchResult = null;
        this.roi = new Rect(-1, -1, -1, -1);
        this.trackedPoints = null;
        this.state = 1;
        // Holds as many values as width*height, whichever way round the frame is.
        this.pixels = new int[procWidth * procHeight];
    }

    /**
     * Resets the face box, the template patch and the previous frame.
     */
    private void resetRects() {
        this.faceBox.x = -1;
        this.faceBox.y = -1;
        this.faceBox.width = -1;
        this.faceBox.height = -1;
        this.patchRect.x = -1;
        this.patchRect.y = -1;
        this.patchRect.width = -1;
        this.patchRect.height = -1;
        this.template = null;
        this.prevFrame = null;
    }

    /**
     * Detect the face and ultimately create the tracking template from a given
     * image frame. This function requires that the image has previously been
     * retrieved and loaded it into the detectGray Mat object.
     *
     * @return The updated patch rectangle.
     */
    private Rect detectWithCascade() {
        Rect r;
        MatOfRect faces = new MatOfRect();
        this.state = 1;
        // The minimum face size is a quarter of the frame width, divided by scale because
        // detection runs on the shrunk image.
        this.cascade.detectMultiScale(detectGray, faces, 1.1, 3, 4, new Size(width * 0.25 / this.scale, width * 0.25 / this.scale), new Size(0, 0));
        final List<Rect> facesArray = faces.toList();
        if (facesArray.size() > 0) {
            Rect f = facesArray.get(0); // get first face found.
            // A face is used only when maxFaceWidth is positive and the face, scaled back, fits
            // within it. With maxFaceWidth 0, every face leads to state 2.
            if (this.maxFaceWidth > 0 && f.width * this.scale <= this.maxFaceWidth) {
                this.state = 0;
                this.faceBox.x = (int) (f.x * this.scale);
                this.faceBox.y = (int) (f.y * this.scale);
                this.faceBox.width = (int) (f.width * this.scale);
                this.faceBox.height = (int) (f.height * this.scale);
                // The patch is half the face width, centred, from the face's vertical middle, and
                // a fifth of its height. For example, a 200x200 face at (100,50) gives
                // (150,150,100,40).
                this.patchRect.x = (int) ((this.faceBox.x + (this.faceBox.width / 2.0)) - (this.faceBox.width / 4.0));
                this.patchRect.y = (int) (this.faceBox.y + (this.faceBox.height / 2.0));
                this.patchRect.width = (int) (this.faceBox.width / 2.0);
                this.patchRect.height = (int) (this.faceBox.height / 5.0);

                // The detection image was transposed, so the patch axes are swapped back to raw
                // frame order.
                if (rotated) {
                    Rect swapped = new Rect(this.patchRect.x, this.patchRect.y, this.patchRect.width, this.patchRect.height);
                    this.patchRect.x = swapped.y;
                    this.patchRect.y = swapped.x;
                    this.patchRect.width = swapped.height;
                    this.patchRect.height = swapped.width;
                }

                // clone gives the template its own pixels, so later writes into grayFrame leave it
                // unchanged.
                this.template = this.grayFrame.submat(this.patchRect).clone();
            } else { // patch is bigger than the allowed size
                this.state = 2;
                r = new Rect(-1, -1, -1, -1);
                // Returns an unset rectangle but keeps the earlier face box and template.
                return r;
            }
        } else {
            // no face found so reset rectangles
            resetRects();
        }

        r = new Rect(this.patchRect.x, this.patchRect.y, this.patchRect.width, this.patchRect.height);
        return r;
    }

    /**
     * Use the Android framework's facedetector with the given image frame. Can only detect one face. This function requires that the image has previously been
     * retrieved and drawn into the smallBitmap object.
     *
     * @return The updated patch rectangle.
     */
    private Rect detectWithAndroid() {
        Rect ret;
        this.faceCount = faceDetector.findFaces(this.smallBitmap, this.faces);
        boolean justReset = false;
        this.state = 1;

        RectF patchRectF = new RectF();
        RectF faceRectF = new RectF();

        // Only exactly one detection is used. Otherwise state becomes 1 and the rectangles stay as
        // they were.
        if (this.faceCount == 1) {
            // we only care about 1 face
            for (int i = 0; i < this.faceCount; i++) {
                FaceDetector.Face face = this.faces[i];
                PointF pt = new PointF();
                face.getMidPoint(pt);
                // Eye distance is in smallBitmap coordinates. For example, 40 gives a 60x16 patch,
                // 12 to 28 pixels below the eye midpoint.
                int dist = (int) face.eyesDistance();
                int w = (int) (dist * 1.5f);
                int h = (int) (dist / 2.5f);
                patchRectF.set(pt.x - (w / 2.0f), pt.y + (h / 2.0f) + (h / 4.0f), (w / 2.0f) + pt.x, ((h / 4.0f) + (pt.y + (h * 3.0f / 2.0f))));
                // Maps the patch back to raw frame coordinates.
                this.inverseTransform.mapRect(patchRectF);

                // The face box is a square of 3.6 eye distances, shifted 5 pixels down. For
                // example, 40 gives 144.
                int s = dist * 3;
                int sy = (int) (s * 1.2);
                s = Math.max(s, sy);
                int y = 5;
                float left = pt.x - (s / 2.0f);
                float top = pt.y - (s / 2.0f) + y;
                float right = pt.x + (s / 2.0f);
                float bottom = (s / 2.0f) + pt.y + y;
                faceRectF.set(left, top, right, bottom);

                // check bottom value
                if (this.maxBottom > 0 && bottom > this.maxBottom) {
                    justReset = true;
                }

                this.inverseTransform.mapRect(faceRectF);
            }

            if (justReset) {
                resetRects();
            } else {
                // check ranges
                int off = 0;
                // The patch must lie inside the raw frame because it is cut out of frameBitmap
                // below.
                if (patchRectF.left < off || patchRectF.top < off || patchRectF.right >= width || patchRectF.bottom >= height) {
                    // patch box is outside the frame
                    resetRects();
                } else if (faceRectF.width() >= this.width * 0.25) {
                    if (this.maxFaceWidth > 0 && faceRectF.width() > this.maxFaceWidth) {
                        this.state = 2; // patch is too close
                        resetRects();
                    } else { // all is fine
                        this.state = 0;
                        this.faceBox.x = (int) faceRectF.left;
                        this.faceBox.y = (int) faceRectF.top;
                        this.faceBox.width = (int) faceRectF.width();
                        this.faceBox.height = (int) faceRectF.height();
                        this.patchRect.x = (int) patchRectF.left;
                        this.patchRect.y = (int) patchRectF.top;
                        this.patchRect.width = (int) patchRectF.width();
                        this.patchRect.height = (int) patchRectF.height();
                        final Bitmap patchBitmap = Bitmap.createBitmap(this.frameBitmap, this.patchRect.x, this.patchRect.y, this.patchRect.width, this.patchRect.height);

                        // The template Mat is reused across detections and converted to one grey
                        // channel to match grayFrame.
                        if (this.template == null) {
                            this.template = new Mat();
                        }
                        Utils.bitmapToMat(patchBitmap, this.template);
                        Imgproc.cvtColor(this.template, this.template, Imgproc.COLOR_RGBA2GRAY);
                        patchBitmap.recycle();
                    }
                } else { // detected patch is too small
                    resetRects();
                }

            }
        }

        ret = new Rect(this.patchRect.x, this.patchRect.y, this.patchRect.width, this.patchRect.height);
        return ret;
    }

    /**
     * Executes the template matching algorithm and updates the position of the patch if it was detected. A valid template is required.
     *
     * @return The updated patch rectangle.
     */
    private Rect trackWithTemplate() {
        int x;
        int y;
        Rect r;
        final int tolerance = 10; // 10 pixel wide/high tolerance for the search rectangle
        x = this.patchRect.x - tolerance;
        y = this.patchRect.y - tolerance;

        int w = this.patchRect.width + (2 * tolerance);
        int h = this.patchRect.height + (2 * tolerance);

        // The search area is the patch grown by 10 pixels on each side and clipped to the frame.
        // For example, patch (5,20,100,40) in 640x480 gives (0,10,120,60).
        this.searchRect.x = Math.max(x, 0);
        this.searchRect.y = Math.max(y, 0);
        // When clipped at the right or bottom, one more pixel is removed so the rectangle stays
        // inside the frame.
        this.searchRect.width = this.searchRect.x + w > width ? (width - this.searchRect.x) - 1 : w;
        this.searchRect.height = this.searchRect.y + h > height ? (height - this.searchRect.y) - 1 : h;

        final Mat imageMat = this.grayFrame.submat(this.searchRect);

        // The result has one cell per template position: search size minus template size plus one.
        int result_cols = this.searchRect.width - this.template.width() + 1;
        int result_rows = this.searchRect.height - this.template.height() + 1;

        // The result buffer is reallocated only when its size changes.
        if (this.matchResult == null || this.matchResult.width() != result_cols || this.matchResult.height() != result_rows) {
            this.matchResult = new Mat();
            this.matchResult.create(new Size(result_cols, result_rows), CvType.CV_32F);
        }

        Imgproc.matchTemplate(imageMat, this.template, this.matchResult, Imgproc.TM_CCOEFF_NORMED);
        Core.MinMaxLocResult mmr = Core.minMaxLoc(this.matchResult);

        // TM_CCOEFF_NORMED scores run from -1 to 1. Below matchThreshold, the patch counts as lost
        // and the tracking state is reset.
        if (mmr.maxVal < this.matchThreshold) {
            resetRects();
        } else {
            // maxLoc is relative to the search rectangle, so its origin is added back.
            this.patchRect.x = (int) (mmr.maxLoc.x + this.searchRect.x);
            this.patchRect.y = (int) (mmr.maxLoc.y + this.searchRect.y);
            this.patchRect.width = this.template.width();
            this.patchRect.height = this.template.height();
        }

        r = new Rect(this.patchRect.x, this.patchRect.y, this.patchRect.width, this.patchRect.height);
        return r;
    }

    /**
     * Averages the given channel of the frame data.
     *
     * @param data    The frame data.
     * @param channel The color channel to analyze.
     * @return The computed result.
     */
    public double measure(byte[] data, int channel) {
        return FacionUtils.average(data, this.width, this.height, channel);
    }

    /**
     * Estimates the motion inside the region from the optical flow of a grid of points.
     * Returns 0 on the first call after a reset and when no direction clearly dominates.
     */
    public double estimateMotion(byte[] data, int gridXCount, int gridYCount, double motionLimitMin, double motionLimitMax) {
        double motion = 0.0;
        // Returns 0 unless both a patch and a region are set.
        if (this.hasTemplate() && this.hasRegion()) {
            // extract the ROI
            final int x = this.roi.x;
            final int y = this.roi.y;
            final int w = this.roi.width;
            final int h = this.roi.height;

            final Mat frame = new Mat();
            frame.create(new Size(width, height), CvType.CV_8UC1);
            FacionUtils.putFrameData(frame, data, this.width, this.height);
            // clone detaches the ROI from frame so it can be kept as prevFrame.
            final Mat currentFrame = frame.submat(new Rect(x, y, w, h)).clone();
            frame.release();

            int cols = gridXCount;
            int rows = gridYCount;

            // When rotated, the grid counts are swapped to match the processing orientation.
            if (this.rotated) {
                rows = gridXCount;
                cols = gridYCount;
            }

            // rows holds the horizontal count and cols the vertical count. For example, a 120x60
            // ROI with a 4x3 grid gives 30x20 cells.
            int cellWidth = w / rows;
            int cellHeight = h / cols;

            // The first call after a reset only stores the frame and grid points, then returns 0.
            if (this.prevFrame == null) {
                this.prevFrame = currentFrame;

                // create a tracked point matrix using the grid
                this.trackedPoints = new ArrayList<>();

                final Point p = new Point();
                for (int row = 0; row < cols; row++) {
                    for (int col = 0; col < rows; col++) {
                        p.x = ((col * cellWidth) + (cellWidth / 2));
                        p.y = ((row * cellHeight) + (cellHeight / 2));
                        this.trackedPoints.add(new Point(p.x, p.y));
                    }
                }
            } else {
                MatOfPoint2f prevPoints = new MatOfPoint2f();
                // The points stay at the grid centres, so each call measures movement from the
                // grid since the previous frame.
                prevPoints.fromList(this.trackedPoints);
                MatOfByte status = new MatOfByte();
                MatOfFloat error = new MatOfFloat();

                // calculate the optical flow
                MatOfPoint2f nextPinCv = new MatOfPoint2f();
                // The search window is half a cell, with 3 pyramid levels.
                Video.calcOpticalFlowPyrLK(this.prevFrame, currentFrame, prevPoints, nextPinCv, status, error, new Size(cellWidth / 2, cellHeight / 2), 3);

                // estimate the motion
                List nextPoints = nextPinCv.toList();

                this.flowStatus = status.toList();
                this.flowError = error.toList();
                prevPoints.release();
                nextPinCv.release();
                status.release();
                error.release();

                // sum up the motion of the points moving in each direction
                double headNeg = 0.0;
                double headPos = 0.0;
                int headNegCnt = 0;
                int headPosCnt = 0;
                double diff;
                int len = Math.min(this.trackedPoints.size(), nextPoints.size());
                for (int i = 0; i < len; i++) {
                    // Only points the flow found, those with nonzero status, are counted.
                    if ((byte) this.flowStatus.get(i) != 0) { // a tracked point
                        Point trackedPoint = (Point) this.trackedPoints.get(i);
                        Point nextPoint = (Point) nextPoints.get(i);

                        double dy = (nextPoint.y - trackedPoint.y);
                        double dx = (nextPoint.x - trackedPoint.x);
                        if (!this.rotated) {
                            diff = (-1 * dy);
                        } else {
                            diff = dx;
                        }

                        // Only displacements whose size lies strictly between the two limits
                        // count; smaller jitter and larger jumps are ignored.
                        if (diff > -motionLimitMax && diff < -motionLimitMin) {
                            headNegCnt++;
                            headNeg += diff;
                        } else if (diff > motionLimitMin && diff < motionLimitMax) {
                            headPosCnt++;
                            headPos += diff;
                        }
                    }
                }

                // For example, a 4x3 grid gives 3, so the winning direction needs more than 3
                // points beyond the other's count.
                int pointCount = (int) (Math.floor(gridXCount * gridYCount) / 4.0);
                // one direction has to outnumber the other by a quarter of the grid
                if (headPosCnt > (pointCount + headNegCnt)) {
                    // The result is the mean displacement of the winning direction.
                    motion = headPos / headPosCnt;
                } else if (headNegCnt > (pointCount + headPosCnt)) {
                    motion = headNeg / headNegCnt;
                } else {
                    motion = 0.0;
                }

                this.prevFrame.release();
                this.prevFrame = currentFrame;
            }
        }
        return motion;
    }

    /**
     * Frame processing function which detects the user's face in the given frame.
     *
     * @param data The frame data.
     * @return The patch rectangle.
     */
    public Rect processFrame(byte[] data) {
        Rect r;
        if (this.useCascade) {
            FacionUtils.putFrameData(grayFrame, data, width, height);

            Imgproc.resize(grayFrame, scaledGray, new Size(), width / this.scale, height / this.scale, Imgproc.INTER_LINEAR);

            // The detector then sees the processing orientation.
            if (this.rotated) {
                Core.transpose(scaledGray, detectGray);
            } else {
                scaledGray.copyTo(detectGray);
            }

            // Apply the classifier to the frame
            r = detectWithCascade();
        } else {
            // frameBitmap keeps the raw frame for cutting the patch. smallBitmap gets the
            // transformed copy that the detector reads.
            FacionUtils.convertYuvToArgb(pixels, data, width, height);
            frameBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            canvas.drawBitmap(frameBitmap, transform, null);
            r = detectWithAndroid();
        }
        return r;
    }

    /**
     * Releases the resources used when processing an image by this class.
     */
    public void release() {
        // Fields are nulled after recycling, so a second call does nothing.
        if (this.frameBitmap != null) {
            this.frameBitmap.recycle();
            this.frameBitmap = null;
        }
        if (this.smallBitmap != null) {
            this.smallBitmap.recycle();
            this.smallBitmap = null;
        }
        // Releasing a Mat a second time does nothing.
        for (Mat m : new Mat[] { grayFrame, scaledGray, detectGray, template, matchResult, prevFrame }) {
            if (m != null) m.release();
        }
    }

    /**
     * maxBottom 0 disables the bottom check. maxFaceWidth 0 disables the width check for the
     * Android path, but makes the cascade path reject every face.
     */
    public void setLimits(int maxFaceWidth, int maxBottom) {
        this.maxFaceWidth = maxFaceWidth;
        this.maxBottom = maxBottom;
    }

    /**
     * Set the region of interest from the current video frame. It should not change between frame transitions.
     *
     * @param r The region which should be used.
     */
    public void setRegion(Rect r) {
        // The caller's Rect object itself is kept and read by estimateMotion.
        this.roi = r;
    }

    /**
     * Frame processing function which tracks a previously detected face in the given frame.
     *
     * @param data The frame data.
     * @return The updated patch rectangle.
     */
    public Rect trackFrame(byte[] data) {
        // Needs a template from an earlier detection; trackWithTemplate reads its size.
        FacionUtils.putFrameData(grayFrame, data, width, height);
        return trackWithTemplate();
    }

    /**
     * Resets the detected face, the template patch and the previous frame.
     */
    public void reset() {
        resetRects();
    }

    /**
     * Function that can be used to retrieve color values from the face template
     * patch.
     *
     * @param data The frame data.
     * @return The new color sample.
     */
    public ColorSample sampleColor(byte[] data) {
        ColorSample sample = ColorSample.of(0.0, 0.0, 0.0, 0.0);
        // Averages over the patch rectangle; time stays 0.
        double[] avg = FacionUtils.averageColor(data, width, height, this.patchRect.x, this.patchRect.y, this.patchRect.width, this.patchRect.height);
        sample.red = avg[0];
        sample.green = avg[1];
        sample.blue = avg[2];
        return sample;
    }

    public boolean hasTemplate() {
        return this.patchRect.width > 0 && this.patchRect.height > 0;
    }

    public boolean hasRegion() {
        return this.roi.width > 0 && this.roi.height > 0;
    }

    public int getState() {
        return this.state;
    }

    public Rect getFaceRect() {
        // A copy, so callers can't change the internal face box.
        return new Rect(this.faceBox.x, this.faceBox.y, this.faceBox.width, this.faceBox.height);
    }
}

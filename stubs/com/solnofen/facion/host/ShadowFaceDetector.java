/*
 * Stand-in for Android's native face detector (android.media.FaceDetector), which Robolectric
 * lacks: a Robolectric shadow, registered for the tests and the start in robolectric.properties.
 * findFaces reports one face on a bitmap that is not one flat colour (eyes' midpoint at the
 * bitmap's centre, eye distance an eighth of its width, confidence above
 * Face.CONFIDENCE_THRESHOLD) and none on a flat one. An eighth, not more: the face must also fit
 * the smaller face box of breath mode (FaceTracker.setLimits), as a user standing back does.
 */
package com.solnofen.facion.host;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    @RealObject
    private FaceDetector realDetector;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        // Android's FaceDetector throws IllegalArgumentException on a bitmap whose size differs
        // from the detector's or on a faces array shorter than its face limit; this stub checks
        // neither and reports at most one face.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (pixel != pixels[0]) {
                FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                        ClassParameter.from(FaceDetector.class, realDetector));
                ReflectionHelpers.setField(face, "mConfidence", 1.0f);
                ReflectionHelpers.setField(face, "mMidPointX", width / 2.0f);
                ReflectionHelpers.setField(face, "mMidPointY", height / 2.0f);
                ReflectionHelpers.setField(face, "mEyesDist", width / 8.0f);
                faces[0] = face;
                return 1;
            }
        }
        return 0;
    }
}

/*
 * Stand-in for OpenCV's Android loader: initDebug() loads the OpenCV native library that
 * org.openpnp:opencv ships for the running platform (nu.pattern.OpenCV.loadLocally, which also
 * works under Robolectric; its loadShared is not supported from Java 12 on).
 */
package org.opencv.android;

public class OpenCVLoader {

    /**
     * @return true when the native library is loaded, false when it cannot be
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}

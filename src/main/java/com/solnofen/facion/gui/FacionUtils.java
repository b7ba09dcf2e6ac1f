/*
 * Gathers static helpers used across the app's screens: reading and writing preference keys for
 * the active profile and settings, averaging and converting NV21 camera frames, mapping rectangles
 * between preview and display coordinates, saving JPEGs under the external cache, scheduling a
 * weekly reminder alarm, and unpacking zip files. Every preference accessor goes through the
 * application instance's default SharedPreferences, so a setter and its getter meet only through
 * the shared key string. Toasts are shown on the main looper, either directly or through
 * ToastRunnable. The cached Typeface is the only state the class keeps itself.
 */
package com.solnofen.facion.gui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.solnofen.facion.algo.ArmCheck;
import com.solnofen.facion.gui.history.Gender;
import com.solnofen.facion.gui.history.HeartRateDatabase;
import com.solnofen.facion.gui.history.VitalType;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.opencv.core.Mat;

public class FacionUtils {
    /**
     * Set by getTypeface on its first call and reused afterwards; null until then.
     */
    private static Typeface typeface = null;

    /**
     * Averages every skip-th byte of the luma plane only. The bytes are summed as unsigned values,
     * as averageColor reads them. A zero-sized frame returns NaN.
     */
    public static double average(byte[] yuv, int width, int height, int skip) {
        int total = width * height;
        double sum = 0.0;
        int sample = 0;
        // With a skip of 2 over a 4x2 frame, indices 0, 2, 4 and 6 are read and the sum is divided
        // by 4.
        for (int i = 0; i < total; i += skip) {
            sum += yuv[i] & 0xff;
            sample++;
        }
        return sum / sample;
    }

    /**
     * Picks one of three colors by comparing value with two inclusive upper bounds. Heart rate
     * bounds come from the database's range array at indices 1 and 5; breath rate bounds are fixed
     * per human type. For an adult breath rate of 20 the second bound holds, so the middle color
     * is returned; 21 gives the third.
     */
    public static int rangeColor(MeasureType measureType, Human human, int value) {
        if (measureType == MeasureType.HeartRate) {
            int[] measures = HeartRateDatabase.getInstance().getHeartRateRanges();
            switch (human) {
                case Adult:
                    if (value <= measures[1]) return Color.parseColor("#007D34");
                    else if (value <= measures[5]) return Color.parseColor("#ffb300");
                    else return Color.parseColor("#C10020");
                case Baby:
                    if (value <= measures[1]) return Color.parseColor("#007D34");
                    else if (value <= measures[5]) return Color.parseColor("#ffb300");
                    else return Color.parseColor("#C10020");
            }
        }
        else if (measureType == MeasureType.BreathRate) {
            switch (human) {
                case Adult:
                    if (value <= 8) return Color.parseColor("#007D34");
                    else if (value <= 20) return Color.parseColor("#ffb300");
                    else return Color.parseColor("#C10020");
                case Baby:
                    if (value <= 25) return Color.parseColor("#007D34");
                    else if (value <= 40) return Color.parseColor("#ffb300");
                    else return Color.parseColor("#C10020");
            }
        }
        // Reached only when the measure or human type matches no case; with assertions off the
        // caller gets -1.
        assert false;
        return -1;
    }

    /**
     * Returns -1 when no profile timestamp has been stored.
     */
    public static long getActiveProfileTimestamp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        return prefs.getLong("activeProfileTimestamp", -1);
    }

    /**
     * Builds the preview-to-screen matrix. It moves the preview center to the origin, rotates by
     * orientation, mirrors horizontally for the front camera, moves back, then scales by density.
     * For 90 and 270 width and height swap after rotation, so a 640x480 preview at 90 is
     * re-centred at (240, 320). Orientations other than the four right angles get no re-centring
     * translate.
     */
    public static Matrix createPreviewMatrix(int orientation, int previewWidth, int previewHeight, float displayDensity, boolean isFront) {
        assert previewWidth > 0 && previewHeight > 0;
        final Matrix matrix = new Matrix();
        matrix.setTranslate(-previewWidth * 0.5f, -previewHeight * 0.5f);
        matrix.postRotate(orientation);
        matrix.postScale(isFront ? -1 : 1, 1);
        switch (orientation) {
            case 0:
            case 180:
                matrix.postTranslate(previewWidth / 2.0f, previewHeight / 2.0f);
                break;
            case 90:
            case 270:
                matrix.postTranslate(previewHeight / 2.0f, previewWidth / 2.0f);
                break;
        }
        matrix.postScale(displayDensity, displayDensity);
        return matrix;
    }

    /**
     * Scales by the width ratio alone. Horizontal positions are scaled about the frame center and
     * vertical ones measured up from the bottom edge. With old 640x480, new 1280x960 and left =
     * top = 100, left becomes (100 - 320) * 2 + 640 = 200 and top becomes 960 - 380 * 2 = 200.
     * Results are truncated to int.
     */
    public static Rect transformRect(Rect region, int oldWidth, int oldHeight, int newWidth, int newHeight) {
        float ratio = newWidth * 1.0f / oldWidth;
        Rect newRect = new Rect();
        newRect.left = (int) ((region.left - oldWidth / 2) * ratio + newWidth / 2);
        newRect.top = (int) (newHeight - (oldHeight - region.top) * ratio);
        newRect.right = (int) ((region.right - oldWidth / 2) * ratio + newWidth / 2);
        newRect.bottom = (int) (newHeight - (oldHeight - region.bottom) * ratio);
        return newRect;
    }

    /**
     * Returns the overlap of the two rectangles: the larger left and top and the smaller right and
     * bottom. For (0,0,10,10) and (5,5,20,20) the result is (5,5,10,10). Disjoint inputs give
     * right < left or bottom < top, which isEmpty reports as empty.
     */
    public static RectF unionRect(RectF r1, RectF r2) {
        final float lx1, ly1, rx1, ry1;
        final float lx2, ly2, rx2, ry2;
        float l, t, r, b;

        lx1 = r1.left;      ly1 = r1.top;
        lx2 = r2.left;      ly2 = r2.top;

        rx1 = lx1 + r1.width();     ry1 = ly1 + r1.height();
        rx2 = lx2 + r2.width();     ry2 = ly2 + r2.height();

        l = !(lx1 < lx2) ? lx1 : lx2;
        t = !(ly1 < ly2) ? ly1 : ly2;
        r = !(rx1 > rx2) ? rx1 : rx2;
        b = !(ry1 > ry2) ? ry1 : ry2;

        return new RectF(l, t, r, b);
    }

    /**
     * Loads the asset font once and caches it; the context of later calls is not used.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        return typeface;
    }

    /**
     * Writes the bitmap as JPEG at quality 60 to the one fixed screenshot file, replacing any
     * earlier one. Returns null when there is no external cache directory or the file cannot be
     * opened.
     */
    public static File saveScreenshot(Context context, Bitmap bitmap) {
        File file = getScreenshotFile(context);
        File newFile = null;
        if (file != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                newFile = file;
            } catch (FileNotFoundException e) {
                Log.e("Utils", "", e);
            } finally {
                closeQuietly(fos);
            }
        }
        return newFile;
    }

    /**
     * Logs a close failure instead of rethrowing it, so the callers' finally blocks do not throw.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e("Utils", "", e);
        }
    }

    /**
     * Null when external storage is unavailable, which saveScreenshot treats as no file.
     */
    public static File getScreenshotFile(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null)
            return null;
        return new File(cacheDir, "screenshot.jpg");
    }

    public static boolean hasExternalCacheDir(Context context) {
        return context.getExternalCacheDir() != null;
    }

    public static void setActiveProfileGender(int gender) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("activeProfileGender", gender);
        // commit blocks until the value is written to disk.
        editor.commit();
    }

    public static void showToast(String message) {
        // On the main thread the toast is shown at once; from any other thread a ToastRunnable is
        // posted to the main looper so the toast is built and shown there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast toast = Toast.makeText(FacionApplication.getInstance(), message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ToastRunnable(message));
        }
    }

    public static void showToastById(int stringId) {
        String message = FacionApplication.getInstance().getString(stringId);
        showToast(message);
    }

    public static int getActiveProfileGender() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        // Stored as a Gender ordinal; MALE's ordinal is returned when nothing is stored.
        return prefs.getInt("activeProfileGender", Gender.MALE.ordinal());
    }

    /**
     * Sets a one-shot wake-up alarm that broadcasts to AlarmReceiver seven days from now: 1000 *
     * 60 * 60 * 24 * 7 = 604800000 ms.
     */
    public static void scheduleReminder(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        long interval = 1000L * 60 * 60 * 24 * 7;
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
    }

    /**
     * Rebuilds a PendingIntent with the same request code and target as scheduleReminder, so
     * AlarmManager matches it and drops the pending alarm.
     */
    public static void cancelReminder(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        alarmMgr.cancel(pi);
    }

    /**
     * Unset preferences default to true here and for the finger, reminder and continuous modes
     * below; Google Fit defaults to false.
     */
    public static boolean isHistoryModeEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        return prefs.getBoolean("historyModePreference", true);
    }

    public static boolean isBackCameraFingerMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        return prefs.getBoolean("measurementFingerModeBackCameraPreference", true);
    }

    public static boolean hasMultipleProcessors() {
        return ArmCheck.getNumberOfProcessor() >= 2;
    }

    public static boolean isDualModeEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        // When unset, dual mode is on only if ArmCheck reports two or more processors.
        return prefs.getBoolean("measurementDualModePreference", hasMultipleProcessors());
    }

    public static boolean isReminderEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        return prefs.getBoolean("enableReminderPreference", true);
    }

    public static boolean isContinuousModeEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        return prefs.getBoolean("enableContinuousModePreference", true);
    }

    public static boolean isGoogleFitEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        return prefs.getBoolean("enableGoogleFitPreference", false);
    }

    public static void setActiveProfileTimestamp(long timestamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("activeProfileTimestamp", timestamp);
        editor.commit();
    }

    public static void setActiveProfileAge(int age) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("activeProfileAge", age);
        editor.commit();
    }

    public static void setActiveProfileName(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activeProfileName", name);
        editor.commit();
    }

    public static int getActiveProfileAge() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        // Defaults to 18 when no age is stored.
        return prefs.getInt("activeProfileAge", 18);
    }

    public static String getActiveProfileName() {
        Context ctx = FacionApplication.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The default name comes from resources, so it follows the device locale.
        return prefs.getString("activeProfileName", ctx.getString(R.string.default_profile_name));
    }

    /**
     * Returns the mean {R, G, B} over two strips at opposite ends of the region. If the region is
     * at least as wide as tall, these are its left and right quarters at full height; otherwise
     * its top and bottom quarters at full width. For a 100x40 region at x = 10, the strips cover
     * columns 10 to 34 and 85 to 109, 2000 pixels in all. An empty region gives NaN in each
     * channel.
     */
    public static double[] averageColor(byte[] data, int width, int height, int x, int y, int roiWidth, int roiHeight) {
        // total is the size of the luma plane; the interleaved chroma plane starts there, with one
        // byte pair per 2x2 block of pixels.
        int total = width * height;
        int sample = 0;
        double[] sum = new double[3];

        int yimx, yimy;

        if (roiWidth >= roiHeight) {
            yimx = (int)(roiWidth * 1.0f / 4.0f) + x;   yimy = y + roiHeight;
        }
        else {
            yimx = x + roiWidth;   yimy = (int)(roiHeight * 1.0f / 4.0f) + y;
        }

        int imx, imy;
        for (imy = y; imy < yimy; imy++){
            for (imx = x; imx < yimx; imx++){
                int Y = data[imy*width+imx] & 0xff;
                // imy >> 1 picks the chroma row shared by two luma rows, and imx & -2 the even
                // column of the pair; V sits at the even byte and U at the odd one, the NV21
                // layout.
                int V = data[total + (imy>>1) * width + (imx&-2) + 0] & 0xff;
                int U = data[total + (imy>>1) * width + (imx&-2) + 1] & 0xff;

                // Y below 16 is raised to the limited-range floor; after the BT.601 conversion
                // each channel is clamped to 0..255.
                if(Y < 16) Y = 16;
                int r = (int) (1.164f*(Y - 16) + 1.596f*(V - 128));
                int g = (int) (1.164f*(Y - 16) - 0.813f*(V - 128) - 0.391f*(U - 128));
                int b = (int) (1.164f*(Y - 16) + 2.018f*(U - 128));

                if ( r < 0 ) r = 0; else if ( r > 255 ) r = 255;
                if ( g < 0 ) g = 0; else if ( g > 255 ) g = 255;
                if ( b < 0 ) b = 0; else if ( b > 255 ) b = 255;

                sum[0] += r;
                sum[1] += g;
                sum[2] += b;
                sample++;
            }
        }

        // The second strip starts three quarters along the longer side and runs to the region's
        // far edge.
        if (roiWidth >= roiHeight) {
            yimx = x + roiWidth;   yimy = y + roiHeight;
            imx = (int)(roiWidth * 3.0f / 4.0f) + x;   imy = y;
        }
        else {
            yimx = x + roiWidth;   yimy = y + roiHeight;
            imx = x;   imy = (int)(roiHeight * 3.0f / 4.0f) + y;
        }

        // every row of the second region starts at the same column
        final int startX = imx;
        for (; imy < yimy; imy++){
            for (imx = startX; imx < yimx; imx++){
                int Y = data[imy*width+imx] & 0xff;
                int V = data[total + (imy>>1) * width + (imx&-2) + 0] & 0xff;
                int U = data[total + (imy>>1) * width + (imx&-2) + 1] & 0xff;

                if(Y < 16) Y = 16;
                int r = (int) (1.164f*(Y - 16) + 1.596f*(V - 128));
                int g = (int) (1.164f*(Y - 16) - 0.813f*(V - 128) - 0.391f*(U - 128));
                int b = (int) (1.164f*(Y - 16) + 2.018f*(U - 128));

                if ( r < 0 ) r = 0; else if ( r > 255 ) r = 255;
                if ( g < 0 ) g = 0; else if ( g > 255 ) g = 255;
                if ( b < 0 ) b = 0; else if ( b > 255 ) b = 255;

                sum[0] += r;
                sum[1] += g;
                sum[2] += b;
                sample++;
            }
        }

        // Divides by the pixel count of both strips together.
        sum[0] /= sample;
        sum[1] /= sample;
        sum[2] /= sample;

        return sum;
    }

    /**
     * Counts whole days since the epoch in UTC, so today and yesterday roll over at UTC midnight
     * rather than local midnight. A delta of 0 gives the today string and 1 the yesterday string;
     * future dates and anything older use the default locale date format.
     */
    public static String formatRelativeDate(Context context, Date date) {
        long today = System.currentTimeMillis() / (1000L * 60 * 60 * 24);
        long datetime = date.getTime() / (1000L * 60 * 60 * 24);
        long delta = today - datetime;
        if (delta >= 0) {
            if (delta < 1) {
                // today
                return context.getResources().getString(R.string.today);
            } else if (delta < 2) {
                // yesterday
                return context.getResources().getString(R.string.yesterday);
            }
        }
        return SimpleDateFormat.getDateInstance().format(date);
    }

    /**
     * Shrinks the longer side in place, taking half the difference from each end so the center
     * stays put. A 100x60 rectangle loses 20 on the left and 20 on the right, ending at 60x60.
     */
    public static void makeSquare(RectF inR) {
        if (inR.width() != inR.height()) {
            if (inR.width() > inR.height()) {
                float margin = inR.width() - inR.height();
                inR.left += margin / 2;
                inR.right -= margin - margin / 2;
            } else {
                assert inR.height() > inR.width();
                float margin = inR.height() - inR.width();
                inR.top += margin / 2;
                inR.bottom -= margin - margin / 2;
            }
        }
    }

    /**
     * Copies the bytes into the Mat from its top-left element onward; the Mat's own size and type
     * decide the layout.
     */
    public static void putFrameData(Mat mat, byte[] bytes, int width, int height) {
        mat.put(0, 0, bytes);
    }

    /**
     * Converts a whole NV21 frame to opaque ARGB pixels in row-major order; argb needs width *
     * height entries. For y = 16 and u = v = 128 every channel is 0, giving 0xff000000.
     */
    static public void convertYuvToArgb(int[] argb, byte[] yuv, int width, int height) {
        final int frameSize = width * height;

        for (int j = 0, yp = 0; j < height; j++) {
            for (int i = 0; i < width; i++, yp++) {
                int y = yuv[j * width + i] & 0xff;
                int v = yuv[frameSize + (j >> 1) * width + (i & ~1) + 0] & 0xff;
                int u = yuv[frameSize + (j >> 1) * width + (i & ~1) + 1] & 0xff;

                if(y < 16) y = 16;

                int r = (int) (1.164f*(y - 16) + 1.596f*(v - 128)),
                        g = (int) (1.164f*(y - 16) - 0.813f*(v - 128) - 0.391f*(u - 128)),
                        b = (int) (1.164f*(y - 16) + 2.018f*(u - 128));

                if ( r < 0 ) r = 0; else if ( r > 255 ) r = 255;
                if ( g < 0 ) g = 0; else if ( g > 255 ) g = 255;
                if ( b < 0 ) b = 0; else if ( b > 255 ) b = 255;

                // Alpha is forced to 0xff; red, green and blue fill bits 16-23, 8-15 and 0-7.
                argb[yp] = (0xff000000 | (r << 16) | (g << 8) | b);
            }
        }
    }

    /**
     * Same conversion limited to a region. Output rows are packed back to back, regionWidth pixels
     * each, so argb needs regionWidth * regionHeight entries. Indexes into yuv still use the full
     * frame width.
     */
    static public void convertYuvRegionToArgb(int[] argb, byte[] yuv, int width, int height, int left, int top, int regionWidth, int regionHeight) {
        final int frameSize = width * height;

        for (int j = top, yp = 0; j < top + regionHeight; j++) {
            for (int i = left; i < left + regionWidth; i++, yp++) {
                int y = yuv[j * width + i] & 0xff;
                int v = yuv[frameSize + (j >> 1) * width + (i & ~1) + 0] & 0xff;
                int u = yuv[frameSize + (j >> 1) * width + (i & ~1) + 1] & 0xff;

                if(y < 16) y = 16;

                int r = (int) (1.164f*(y - 16) + 1.596f*(v - 128)),
                        g = (int) (1.164f*(y - 16) - 0.813f*(v - 128) - 0.391f*(u - 128)),
                        b = (int) (1.164f*(y - 16) + 2.018f*(u - 128));

                if ( r < 0 ) r = 0; else if ( r > 255 ) r = 255;
                if ( g < 0 ) g = 0; else if ( g > 255 ) g = 255;
                if ( b < 0 ) b = 0; else if ( b > 255 ) b = 255;

                argb[yp] = (0xff000000 | (r << 16) | (g << 8) | b);
            }
        }
    }

    /**
     * Asks sqlite_master for a table of that name, passing the name as a bound argument. A null
     * name, a null database or a closed database gives false without running a query.
     */
    public static boolean tableExists(SQLiteDatabase db, String table) {
        if (table == null || db == null || !db.isOpen())
            return false;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", table});
        if (!cursor.moveToFirst())
            return false;
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    public static boolean isEmpty(RectF boundingBox) {
        // Zero or negative width or height counts as empty, which covers the disjoint result of
        // unionRect.
        return boundingBox.width() <= 0 || boundingBox.height() <= 0;
    }

    /**
     * Saves a JPEG at quality 60 named after timeOfNotification in the images folder; a repeated
     * timestamp overwrites the earlier file. Returns null when the folder or file is unavailable.
     */
    public static File saveBitmap(Context ctx, Bitmap bitmap, long timeOfNotification) {
        File file = createImageFile(ctx, null, timeOfNotification);
        File newFile = null;
        if (file != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                newFile = file;
            } catch (FileNotFoundException e) {
                Log.e("Utils", "", e);
            } finally {
                closeQuietly(fos);
            }
        }
        return newFile;
    }

    public static File createImageFile(Context context, VitalType type, long timeOfRecording) {
        // Always resolves to the top-level images folder and creates it when missing; a time of
        // 1500 gives 1500.jpg.
        File imagePath = getImageDirectory(null, true);
        if (imagePath != null) {
            return new File(imagePath, timeOfRecording + ".jpg");
        }
        return null;
    }

    /**
     * Places images under the external cache directory, with a Breath subfolder for breath vitals
     * and Heart for any other non-null type. mkdir makes only the last folder, so a typed
     * subfolder is created only once images exists; the returned path may still not exist.
     */
    public static File getImageDirectory(VitalType type, boolean createNonExisting) {
        File cachePath = getExternalCacheDirectory();
        if (cachePath == null) return null;
        File imagePath;
        if (type == null) {
            imagePath = new File(cachePath.getAbsoluteFile() + File.separator + "images");
        }
        else {
            imagePath = new File(cachePath.getAbsoluteFile() + File.separator + "images" + File.separator + (type == VitalType.VITAL_TYPE_BREATH ? "Breath" : "Heart"));
        }
        if (createNonExisting && !imagePath.exists()) {
            imagePath.mkdir();
        }
        return imagePath;
    }

    public static File getExternalCacheDirectory() {
        // Null when external storage is unavailable, and every image path above then comes back
        // null.
        return FacionApplication.getInstance().getExternalCacheDir();
    }

    /**
     * True only when the device reports a camera flash and the camera lists torch among its flash
     * modes; a null mode list counts as no torch.
     */
    public static boolean supportsTorch(Camera camera) {
        Camera.Parameters p = camera.getParameters();
        if (FacionApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            List<String> flashModes = p.getSupportedFlashModes();
            if (flashModes == null) {
                return false;
            }
            for (String flashMode : flashModes) {
                if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) FacionApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no default network, which returns false.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Extracts every entry of zipfile into destFolder. Returns true only when all entries are
     * written and the zip closes without error; any zip or I/O error is printed and yields false.
     * Files written before a failure stay on disk.
     */
    public static boolean unzip(File zipfile, File destFolder) {
        // One buffer is reused for the copy of every entry.
        byte[] buffer = new byte[1024];
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipfile);
            // The trailing separator makes the prefix test below exact: for dest /a/out/, an entry
            // that resolves to /a/out2/f does not match.
            String destPath = destFolder.getCanonicalPath();
            if (!destPath.endsWith(File.separator)) {
                destPath += File.separator;
            }

            for(Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();){
                ZipEntry entry =entries.nextElement();
                File outFile = new File(destFolder.getAbsoluteFile() + File.separator + entry.getName());
                // An entry whose resolved path leaves destFolder, for example through .. segments,
                // ends the whole run.
                if (!outFile.getCanonicalPath().startsWith(destPath)) {
                    throw new ZipException("Entry is outside of the target folder: " + entry.getName());
                }
                // Parent directories are not created. An entry inside a missing folder, or a
                // directory entry, throws and ends the run with false.
                // Both streams are closed whether or not the entry is copied whole.
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
                     InputStream stream = zip.getInputStream(entry)) {
                    int count;
                    // read returns -1 at the end of the entry, which ends the copy.
                    while ((count = stream.read(buffer)) >= 0) {
                        bos.write(buffer, 0, count);
                    }
                }
            }
            return true;
        } catch (ZipException zipe) {
            zipe.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zip != null)
                    zip.close();
            } catch (IOException e) {
                e.printStackTrace();
                // a failed close reports failure
                return false;
            }
        }
        return false;
    }
}

/*
 * Stands in for the camera and the rest of the device in the gui tests. Setup helpers reset the
 * database singletons, answer the first-run prompts and launch FacionAndroidActivity with its
 * surface shown, which opens the camera. Tests then build NV21 frames with frame or finger and
 * push them through feed, which alternates preview callbacks with real sleeps and main looper
 * steps so MainView's wall-clock timestamps and posted tasks stay in step. feedUntilFinalRate ends
 * a measurement once MainView has no pending observers, and historyRows reads the saved rows back
 * from the database file. Cameras must be registered with addCamera before launch.
 */
package com.solnofen.facion.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.solnofen.facion.gui.history.HeartRateDatabase;
import com.solnofen.facion.gui.history.HistoryDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleFunction;
import java.util.function.IntBinaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper in the camera's place: registers a camera with Robolectric's camera shadow, makes
 * NV21 frames, and delivers frames through the open camera's preview callback in real time (MainView
 * stamps samples with the wall clock), running the main looper and its clock in step between
 * frames. Also the rest of the device the gui tests share: fresh databases, the first run answered,
 * the main screen launched, its menu and views, and the saved history read back.
 */
public final class CameraFeed {
    private CameraFeed() {
    }

    /**
     * The databases are process-wide singletons built on the first application, while each test
     * has a fresh one: closed and dropped, the next getInstance builds them on the current one.
     */
    public static void resetDatabases() {
        // Closing before the field is cleared keeps the old connection from staying open across
        // tests; each field may be null when no test has built it yet.
        HistoryDatabase history = ReflectionHelpers.getStaticField(HistoryDatabase.class, "instance");
        if (history != null) history.close();
        HeartRateDatabase heartRate = ReflectionHelpers.getStaticField(HeartRateDatabase.class, "instance");
        if (heartRate != null) heartRate.close();
        ReflectionHelpers.setStaticField(HistoryDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(HeartRateDatabase.class, "instance", null);
    }

    /** Answers the first run's profile and Google Fit questions, so the main screen asks neither. */
    static void answerFirstRun() {
        // commit writes synchronously, so the flags are stored before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("facion", 0).edit()
                .putBoolean("configureProfile", true).putBoolean("isGoogleFitDialogShown", true).commit();
    }

    /** Starts the main screen as Android does and shows its surface, so the camera opens. */
    static ActivityController<FacionAndroidActivity> launch() {
        // setup runs the activity through create, start and resume and makes it visible.
        ActivityController<FacionAndroidActivity> controller =
                Robolectric.buildActivity(FacionAndroidActivity.class).setup();
        showSurface(controller.get().mainView);
        return controller;
    }

    /** Chooses an options-menu item as the action bar does: the window prepares the menu first. */
    static void chooseMenuItem(Activity activity, int id) {
        // Idling afterwards runs whatever the item's handler posted to the main looper.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The views of this type in root's tree, depth first. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The rows of a saved history table, each the two longs of columns (such as "rate, timestamp"). */
    static long[][] historyRows(String table, String columns) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("histories.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select " + columns + " from " + table, null)) {
            // The array is sized from the count up front, and each row goes at the cursor's own
            // position; an empty table gives a zero-length array.
            long[][] rows = new long[c.getCount()][];
            while (c.moveToNext()) {
                // Only the first two columns are read, each as a long.
                rows[c.getPosition()] = new long[] {c.getLong(0), c.getLong(1)};
            }
            return rows;
        } finally {
            db.close();
        }
    }

    /** Registers camera id facing CameraInfo.CAMERA_FACING_BACK or _FRONT, mounted at 90 degrees. */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Tests see every camera mounted at 90 degrees, whichever way it faces.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Android's part once the view's window shows: the surface is created and sized (Robolectric's
     * SurfaceView never calls these), so the camera opens and its preview starts.
     */
    static void showSurface(MainView view) {
        // Created before changed, the order Android uses; the size passed is the view's current
        // laid-out size.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        // Idling runs the tasks these callbacks posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android's part when the shown view's size changes (MainView takes the preview's ratio on the
     * first surfaceChanged): surfaceChanged again with the new size.
     */
    static void resizeSurface(MainView view) {
        view.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part when the view's window hides: the surface goes, and the camera with it. */
    static void hideSurface(MainView view) {
        view.surfaceDestroyed(view.getHolder());
    }

    /** An NV21 frame of the view's preview size, every pixel of luma y (0..255) and neutral chroma. */
    static byte[] frame(MainView view, int y) {
        // NV21 holds a full-size luma plane and then half as many chroma bytes: 640x480 gives
        // 307,200 luma and 153,600 chroma bytes, 460,800 in all.
        int pixels = view.previewWidth * view.previewHeight;
        byte[] data = new byte[pixels * 3 / 2];
        Arrays.fill(data, 0, pixels, (byte) y);
        Arrays.fill(data, pixels, data.length, (byte) 128);
        return data;
    }

    /**
     * An NV21 frame of the view's preview size whose pixel (x, y) has the colour argbAt(x, y)
     * (BT.601 video range; each 2x2 block shares the chroma of its top-left pixel).
     */
    static byte[] frame(MainView view, IntBinaryOperator argbAt) {
        int width = view.previewWidth;
        int height = view.previewHeight;
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argbAt.applyAsInt(x, y);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                data[y * width + x] = (byte) Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b);
                // Only pixels with even x and even y write chroma, which is how the top-left pixel
                // of each 2x2 block decides it.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Chroma rows are full width because V and U alternate: in 640x480, pixel (4,
                    // 3) is skipped and (4, 2) writes at 307,200 + 1*640 + 4 = 307,844.
                    int uv = width * height + (y >> 1) * width + x;
                    // NV21 puts V (Cr) first and U (Cb) second in each pair.
                    data[uv] = (byte) Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * b);
                    data[uv + 1] = (byte) Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * b);
                }
            }
        }
        return data;
    }

    /**
     * For seconds of real time, or until done, hands frameAt(t) to the view's open camera fps times
     * a second, t being the seconds since the first frame when the frame is taken; a feed that
     * falls behind skips frames, as a camera does. The main looper runs between frames. Returns
     * done's answer.
     */
    static boolean feed(MainView view, double seconds, int fps, DoubleFunction<byte[]> frameAt,
            BooleanSupplier done) throws InterruptedException {
        long start = System.nanoTime();
        long period = 1_000_000_000L / fps;
        // done is asked before every frame, so a feed that is already done sends none; now starts
        // at 0, so the first frame is taken at t = 0.
        for (long now = 0; now < seconds * 1e9 && !done.getAsBoolean(); now = System.nanoTime() - start) {
            // With no open camera, the slot passes without a frame while the looper still runs.
            if (view.camera != null) {
                shadowOf(view.camera).invokePreviewCallback(frameAt.apply(now / 1e9));
            }
            // Waits until the next period boundary: at 20 fps with now = 120 ms, 120/50 = 2, so
            // the wait ends at 150 ms. If now has passed several boundaries, the frames between
            // them are never sent.
            idleUntil(start + (now / period + 1) * period, period);
        }
        // A timeout answers false unless done became true during the last wait.
        return done.getAsBoolean();
    }

    /** A finger lit from behind at t seconds: brightness 100 +- 8, pulsing bpm times a minute. */
    static byte[] finger(MainView view, double bpm, double t) {
        // At 72 bpm the wave runs 1.2 cycles a second, and the brightness spans 92 to 108.
        return frame(view, (int) Math.round(100 + 8 * Math.sin(2 * Math.PI * bpm / 60 * t)));
    }

    /**
     * Feeds frameAt for up to seconds until the final rates reach MainView's observers; then the
     * looper runs on a little for the tasks it posts.
     */
    static void feedUntilFinalRate(MainView view, double seconds, DoubleFunction<byte[]> frameAt)
            throws InterruptedException {
        // Runs at 20 fps and is done once MainView's pendingObservers counter reaches 0; the
        // assertion fails if that takes longer than seconds.
        assertTrue(feed(view, seconds, 20, frameAt, () -> view.pendingObservers.get() == 0));
        // 0.3 s is six 50 ms looper steps.
        idle(0.3);
    }

    /** Lets seconds of real time pass with the main looper running. */
    static void idle(double seconds) throws InterruptedException {
        long start = System.nanoTime();
        long step = 50_000_000L;
        // Runs whole 50 ms steps only: idle(0.3) runs six, and anything under 0.05 runs none.
        for (long t = step; t <= seconds * 1e9; t += step) {
            idleUntil(start + t, step);
        }
    }

    private static void idleUntil(long dueNanos, long stepNanos) throws InterruptedException {
        // The looper's clock moves by a whole step first, running the tasks due in it; the real
        // sleep then covers only what is left until dueNanos.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(stepNanos));
        long wait = dueNanos - System.nanoTime();
        // A caller already past dueNanos does not sleep; the nanosecond part stays under
        // 1,000,000, within sleep's range.
        if (wait > 0) {
            Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
    }
}

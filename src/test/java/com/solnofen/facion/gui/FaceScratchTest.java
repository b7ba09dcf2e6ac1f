package com.solnofen.facion.gui;

import android.hardware.Camera;
import com.solnofen.facion.gui.history.HeartRateDatabase;
import com.solnofen.facion.gui.history.HistoryDatabase;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceScratchTest {
    static int rgb(double r, double g, double b) {
        return 0xff000000 | ((int) r << 16) | ((int) g << 8) | (int) b;
    }
    /** Screen coords u (0..240) right, v (0..320) down. */
    static int face(double u, double v, double green, double chest, Random noise) {
        double n = noise.nextGaussian() * 2;
        double fu = (u - 120) / 80, fv = (v - 150) / 105;
        if (fu * fu + fv * fv < 1) {
            double eu = Math.abs(u - 120) - 35, ev = v - 125;
            if (eu * eu / 225 + ev * ev / 49 < 1) return rgb(40 + n, 30 + n, 30 + n);
            double shade = 20 * (1 - fu * fu);
            if (Math.abs(u - 120) < 6 && v > 130 && v < 205) shade -= 25;
            if (Math.abs(v - 225) < 5 && Math.abs(u - 120) < 30) return rgb(150 + n, 60 + n, 60 + n);
            return rgb(190 + shade + n, green + shade + n, 110 + shade + n);
        }
        double cv = v - chest;
        if (cv > 260) {
            double stripe = ((int) (cv / 8) + (int) (u / 8)) % 2 == 0 ? 40 : 0;
            return rgb(60 + stripe + n, 80 + stripe + n, 140 + stripe + n);
        }
        return rgb(200 + n, 200 + n, 190 + n);
    }

    @Test
    public void breath() throws Exception {
        ReflectionHelpers.setStaticField(HistoryDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(HeartRateDatabase.class, "instance", null);
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableContinuousModePreference", false).putBoolean("measurementDualModePreference", false).commit();
        FacionAndroidActivity activity = Robolectric.buildActivity(FacionAndroidActivity.class).setup().get();
        MainView view = activity.mainView;
        CameraFeed.showSurface(view);
        System.out.println("view " + view.getWidth() + "x" + view.getHeight());
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        System.out.println("faceRect " + view.faceRectView.getFaceRect() + " shoulder " + view.faceRectView.getShoulderRect());
        boolean r = activity.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, R.id.menu_measure_switch, 0);
        System.out.println("menu " + r + " types " + view.vitalTypes + " same " + (activity.getResources().getString(R.string.menu_measure_heart_rate) == activity.getResources().getString(R.string.menu_measure_heart_rate)) + " " + (activity.getString(R.string.menu_measure_heart_rate) == activity.getResources().getString(R.string.menu_measure_heart_rate)));
        r = activity.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, R.id.menu_measure_switch, 0);
        System.out.println("menu " + r + " types " + view.vitalTypes);
        activity.invalidateOptionsMenu(); org.robolectric.shadows.ShadowLooper.idleMainLooper();
        { Object it = ReflectionHelpers.getField(activity, "measureSwitchMenuItem"); System.out.println("  cached " + ((com.actionbarsherlock.view.MenuItem) it).getTitle()); }
        r = activity.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, R.id.menu_measure_switch, 0);
        System.out.println("menu " + r + " types " + view.vitalTypes);
        activity.invalidateOptionsMenu(); org.robolectric.shadows.ShadowLooper.idleMainLooper();
        { Object it = ReflectionHelpers.getField(activity, "measureSwitchMenuItem"); System.out.println("  cached " + ((com.actionbarsherlock.view.MenuItem) it).getTitle()); }
        System.out.println("faceRect " + view.faceRectView.getFaceRect() + " shoulder " + view.faceRectView.getShoulderRect());
        activity.playButton.performClick();
        final int W = view.previewWidth, H = view.previewHeight;
        Random noise = new Random(1);
        long t0 = System.currentTimeMillis();
        boolean done = CameraFeed.feed(view, 60, 20, t -> CameraFeed.frame(view,
                (x, y) -> face(H - y, x, 150, 6 * Math.sin(2 * Math.PI * 0.25 * t), noise)),
                () -> view.pendingObservers.get() == 0);
        System.out.println("done " + done + " after " + (System.currentTimeMillis() - t0) + " template " + view.processor.hasTemplate() + " state " + view.processor.getState() + " face " + view.processor.getFaceRect());
        CameraFeed.idle(0.5);
        System.out.println("br " + view.getBreathRateForShare() + " flipper " + view.flipper.getVisibility() + " children " + view.flipper.getChildCount());
        System.out.println("toasts " + ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast());
        java.io.File dir = new java.io.File(activity.getExternalCacheDir(), "images");
        System.out.println("images " + java.util.Arrays.toString(dir.list()));
    }

    @Test
    public void explore() throws Exception {
        ReflectionHelpers.setStaticField(HistoryDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(HeartRateDatabase.class, "instance", null);
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableContinuousModePreference", false).commit();
        FacionAndroidActivity activity = Robolectric.buildActivity(FacionAndroidActivity.class).setup().get();
        MainView view = activity.mainView;
        CameraFeed.showSurface(view);
        System.out.println("view " + view.getWidth() + "x" + view.getHeight());
        activity.playButton.performClick();
        final int W = view.previewWidth, H = view.previewHeight;
        Random noise = new Random(1);
        long t0 = System.currentTimeMillis();
        boolean done = CameraFeed.feed(view, 40, 20, t -> CameraFeed.frame(view,
                (x, y) -> face(H - y, x, 150 + 4 * Math.sin(2 * Math.PI * 1.2 * t), 0, noise)),
                () -> view.pendingObservers.get() == 0);
        System.out.println("done " + done + " after " + (System.currentTimeMillis() - t0) + " template " + view.processor.hasTemplate() + " state " + view.processor.getState() + " face " + view.processor.getFaceRect());
        CameraFeed.idle(0.5);
        System.out.println("hb " + view.getHeartbeatForShare() + " flipper " + view.flipper.getVisibility() + " children " + view.flipper.getChildCount());
        System.out.println("toasts " + ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast());
        java.io.File dir = new java.io.File(activity.getExternalCacheDir(), "images");
        System.out.println("images " + java.util.Arrays.toString(dir.list()));
        System.out.println("share " + (activity.shareMenuItem == null ? null : activity.shareMenuItem.isVisible()));
    }
}

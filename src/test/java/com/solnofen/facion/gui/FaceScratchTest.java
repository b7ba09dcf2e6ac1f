package com.solnofen.facion.gui;

import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.content.pm.*;
import android.hardware.Camera;
import android.view.Window;
import com.solnofen.facion.gui.history.HeartRateDatabase;
import com.solnofen.facion.gui.history.HistoryDatabase;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceScratchTest {
    static int rgb(double r, double g, double b) {
        return 0xff000000 | ((int) r << 16) | ((int) g << 8) | (int) b;
    }
    /** u across, v down, both 0..1 of the screen. */
    static int face(double u, double v, double green, double chest, Random noise) {
        double n = noise.nextGaussian() * 2;
        double fu = (u - 0.5) / 0.2, fv = (v - 0.53) / 0.22;
        if (fu * fu + fv * fv < 1) {
            double eu = (Math.abs(u - 0.5) - 0.08) / 0.04, ev = (v - 0.5) / 0.015;
            if (eu * eu + ev * ev < 1) return rgb(40 + n, 30 + n, 30 + n);
            double shade = 20 * (1 - fu * fu);
            if (Math.abs(u - 0.5) < 0.015 && v > 0.5 && v < 0.62) shade -= 25;
            if (Math.abs(v - 0.66) < 0.012 && Math.abs(u - 0.5) < 0.06) return rgb(150 + n, 60 + n, 60 + n);
            return rgb(190 + shade + n, green + shade + n, 110 + shade + n);
        }
        double cv = v - chest;
        if (cv > 0.78) {
            double stripe = ((int) (cv * 50) + (int) (u * 40)) % 2 == 0 ? 40 : 0;
            return rgb(60 + stripe + n, 80 + stripe + n, 140 + stripe + n);
        }
        return rgb(200 + n, 200 + n, 190 + n);
    }

    static void addShareApp(String pkg, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo ai = shadowOf(pm).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Share"));
        ai.nonLocalizedLabel = label;
        ai.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try { filter.addDataType("image/jpeg"); } catch (Exception e) { throw new RuntimeException(e); }
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Share"), filter);
    }

    static android.widget.ListView findList(android.view.View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.ListView l = findList(((android.view.ViewGroup) v).getChildAt(i)); if (l != null) return l; }
        return null;
    }
    @Test
    public void share() throws Exception {
        ReflectionHelpers.setStaticField(HistoryDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(HeartRateDatabase.class, "instance", null);
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraFeed.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", null);
        addShareApp("com.google.android.gm", "Gmail");
        addShareApp("com.twitter.android", "Twitter");
        addShareApp("com.facebook.katana", "Facebook");
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableContinuousModePreference", true).commit();
        org.robolectric.android.controller.ActivityController<FacionAndroidActivity> c = Robolectric.buildActivity(FacionAndroidActivity.class).setup();
        FacionAndroidActivity activity = c.get();
        MainView view = activity.mainView;
        CameraFeed.showSurface(view);
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) ShadowDialog.getLatestDialog().dismiss();
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_share, 0);
        System.out.println("toast early " + ShadowToast.getTextOfLatestToast());
        activity.playButton.performClick();
        final int W = view.previewWidth, H = view.previewHeight;
        Random noise = new Random(1);
        boolean done = CameraFeed.feed(view, 40, 20, t -> CameraFeed.frame(view,
                (x, y) -> face((H - y) / (double) H, x / (double) W, 150 + 4 * Math.sin(2 * Math.PI * 1.2 * t), 0, noise)),
                () -> view.pendingObservers.get() == 0);
        CameraFeed.feed(view, 1, 20, t -> CameraFeed.frame(view,
                (x, y) -> face((H - y) / (double) H, x / (double) W, 150 + 4 * Math.sin(2 * Math.PI * 1.2 * t), 0, noise)), () -> false);
        System.out.println("done " + done + " hb " + view.getHeartbeatForShare() + " stopped " + view.isStopped() + " shareVisible " + activity.shareMenuItem.isVisible());
        boolean r = activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_share, 0);
        System.out.println("share " + r + " stopped " + view.isStopped() + " dialog " + ShadowDialog.getLatestDialog());
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = findList(d.getWindow().getDecorView());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("rows " + list.getAdapter().getCount() + " child " + list.getChildCount() + " title " + shadowOf(d).getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println(" row " + ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.textView)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (in == null) in = shadowOf(activity).getNextStartedActivity();
            System.out.println(" sent " + in + " " + in.getExtras());
        }
        d.cancel();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("after cancel stopped " + view.isStopped());
        java.io.File shot = new java.io.File(activity.getExternalCacheDir(), "screenshot.jpg");
        java.nio.file.Files.copy(shot.toPath(), java.nio.file.Paths.get("/tmp/face-shot.jpg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        java.io.File dir = new java.io.File(activity.getExternalCacheDir(), "images");
        System.out.println("images " + java.util.Arrays.toString(dir.list()));
        for (java.io.File f : dir.listFiles()) java.nio.file.Files.copy(f.toPath(), java.nio.file.Paths.get("/tmp/face-photo.jpg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // camera switch
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_switch_camera, 0);
        System.out.println("back? " + view.isBackCamera() + " finger " + view.fingerMode + " stopped " + view.isStopped() + " cam " + view.camera);
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_measure_switch, 0);
        System.out.println("types " + view.vitalTypes + " toast " + ShadowToast.getTextOfLatestToast());
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_switch_camera, 0);
        System.out.println("back? " + view.isBackCamera() + " finger " + view.fingerMode + " stopped " + view.isStopped() + " cam " + view.camera);
    }
}

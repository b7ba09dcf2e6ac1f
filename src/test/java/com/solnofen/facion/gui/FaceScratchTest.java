package com.solnofen.facion.gui;

import android.hardware.Camera;
import com.solnofen.facion.gui.history.HeartRateDatabase;
import com.solnofen.facion.gui.history.HistoryDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceScratchTest {
    @Test
    public void explore() throws Exception {
        ReflectionHelpers.setStaticField(HistoryDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(HeartRateDatabase.class, "instance", null);
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        FacionAndroidActivity activity = Robolectric.buildActivity(FacionAndroidActivity.class).setup().get();
        MainView view = activity.mainView;
        System.out.println("view " + view.getWidth() + "x" + view.getHeight() + " tablet " + view.isTablet + " finger " + view.fingerMode);
        CameraFeed.showSurface(view);
        System.out.println("preview " + view.previewWidth + "x" + view.previewHeight + " processor " + view.processor + " cam " + view.camera);
        System.out.println("faceRect " + view.faceRectView.getFaceRect() + " shoulder " + view.faceRectView.getShoulderRect());
        activity.playButton.performClick();
        System.out.println("stopped " + view.isStopped());
        final int W = view.previewWidth, H = view.previewHeight;
        CameraFeed.feed(view, 3, 20, t -> {
            byte[] d = new byte[W * H * 3 / 2];
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                double r = Math.hypot(x - W / 2.0, y - H / 2.0);
                d[y * W + x] = (byte) (r < 150 ? 120 + 60 * Math.sin(r / 6) : 30);
            }
            java.util.Arrays.fill(d, W * H, d.length, (byte) 128);
            return d;
        }, () -> false);
        System.out.println("template " + view.processor.hasTemplate() + " state " + view.processor.getState() + " face " + view.processor.getFaceRect());
    }
}

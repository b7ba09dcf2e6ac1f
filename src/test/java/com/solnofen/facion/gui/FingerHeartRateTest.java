package com.solnofen.facion.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FingerHeartRateTest {
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enableContinuousModePreference", false).commit();
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<FacionAndroidActivity> c = Robolectric.buildActivity(FacionAndroidActivity.class).setup();
        FacionAndroidActivity a = c.get();
        MainView v = a.mainView;
        CameraFeed.showSurface(v);
        a.playButton.performClick();
        final long tt = System.currentTimeMillis();
        v.heartRateFingerEstimator.addRateObserver(e -> System.out.println("XX RATE " + (System.currentTimeMillis()-tt) + " " + ((MeasurementEvent) e).value));
        v.heartRateFingerEstimator.addPulseObserver(e -> System.out.println("XX PULSE " + (System.currentTimeMillis()-tt) + " " + ((MeasurementEvent) e).type+ " " + ((MeasurementEvent) e).value));
        long t0 = System.currentTimeMillis();
        for (int s = 0; s < 14 && v.heartbeatForShare < 0; s++) {
            CameraFeed.feed(v, 1, 20, t -> CameraFeed.frame(v, (int) (100 + 10 * Math.sin(2 * Math.PI * 1.2 * t))));
        }
        System.out.println("XX fed in " + (System.currentTimeMillis() - t0) + " ms; heartbeat=" + v.heartbeatForShare + " checked=" + a.playButton.isChecked() + " measuring=" + v.stopped);
        CameraFeed.idle(0.5);
        System.out.println("XX toast=" + ShadowToast.getTextOfLatestToast() + " flipper children=" + v.flipper.getChildCount() + " vis=" + v.flipper.getVisibility()+ " checked=" + a.playButton.isChecked() + " measuring=" + v.stopped);
        c.pause().resume();
        CameraFeed.showSurface(v);
        a.playButton.performClick();
        System.out.println("XX again measuring=" + v.stopped);
    }
}

/*
 * Runs FacionAndroidActivity under Robolectric on a front camera and a phone-sized screen, feeding
 * FacePicture frames in real time through CameraFeed. Each test resets the databases, launches
 * with continuous and dual mode off, and resizes the surface so the preview takes the phone size;
 * measuring clicks play and feeds frames until the final rates arrive. The tests check heart rate,
 * breath rate, the saved rows, the toasts and the face photo. They also check the face-not-found
 * toast on flat frames, and the measure switch's titles and modes with and without dual mode and
 * on the back camera.
 */
package com.solnofen.facion.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Face mode: the front camera sees a face-like picture (FacePicture), delivered in real time
 * through the camera's preview callback, as the activity runs MainView.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceModeTest {

    private FacionAndroidActivity activity;
    private MainView view;

    @Before
    public void frontCamera() {
        // Runs first so the singletons bind to this test's application.
        CameraFeed.resetDatabases();
        // A phone's screen (720x1280), so the preview is 640x480: on Robolectric's 320 pixel wide
        // default the preview is 320x240 and the chest grid's cells too small for the optical flow.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        // Camera 0 faces front; only the switch test adds a back camera.
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private void launch() {
        // Both preferences are committed before launch, so the activity starts with continuous and
        // dual mode off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableContinuousModePreference", false)
                .putBoolean("measurementDualModePreference", false).commit();
        activity = CameraFeed.launch().get();
        view = activity.mainView;
        // A second surfaceChanged now lays the view out for the preview size set by the first.
        CameraFeed.resizeSurface(view);
    }

    /** The measure switch as onCreateOptionsMenu keeps it (the action bar's menu is ActionBarSherlock's). */
    private CharSequence measureSwitchTitle() {
        // The field is private, so it is read by reflection and cast to ActionBarSherlock's
        // MenuItem.
        return ((MenuItem) ReflectionHelpers.getField(activity, "measureSwitchMenuItem")).getTitle();
    }

    /** Measures the picture until the final rates reach MainView's observers. */
    private void measure(FacePicture picture) throws InterruptedException {
        activity.playButton.performClick();
        // Feeds for 60 s at most; the helper asserts that the final rates came in time.
        CameraFeed.feedUntilFinalRate(view, 60, t -> picture.frame(view, t));
    }

    @Test
    public void pulsingFaceGivesItsHeartRateShownAndSavedWithThePhoto() throws Exception {
        launch();
        assertTrue(view.isFingerMode()); // the name means face mode
        // FacePicture's first argument is the heart rate asserted below within 5, and its second
        // is the breath rate, here 0.
        measure(new FacePicture(66, 0));

        assertEquals(66, view.getHeartbeatForShare(), 5);
        assertEquals(View.VISIBLE, view.flipper.getVisibility());
        assertSame(view.heartRateIndicator, view.flipper.getChildAt(0));
        assertTrue(activity.shareMenuItem.isVisible());
        // Exactly one row, since a single measurement saves once.
        long[][] rows = CameraFeed.historyRows("histories", "heartbeat, timestamp"); // timestamp in seconds
        assertEquals(1, rows.length);
        assertEquals(view.getHeartbeatForShare(), rows[0][0]);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_heart_rate_history_saved)));
        // The face photo: a square cut of the frame around the face, named by the row's time.
        Bitmap photo = BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(),
                "images/" + rows[0][1] + ".jpg").getPath());
        assertEquals(photo.getWidth(), photo.getHeight());
        assertTrue(photo.getWidth() >= 100);
    }

    @Test
    public void movingChestGivesItsBreathRateInBreathMode() throws Exception {
        launch();
        // One switch from the default heart mode gives breath only, because dual mode is off.
        CameraFeed.chooseMenuItem(activity, R.id.menu_measure_switch);
        assertEquals(EnumSet.of(MeasureType.BreathRate), view.vitalTypes);
        measure(new FacePicture(0, 15));

        assertEquals(15, view.getBreathRateForShare(), 3);
        assertSame(view.breathRateIndicator, view.flipper.getChildAt(0));
        // Breath readings go to their own table, histories_breath_rate.
        long[][] rows = CameraFeed.historyRows("histories_breath_rate", "breath_rate, timestamp");
        assertEquals(1, rows.length);
        assertEquals(view.getBreathRateForShare(), rows[0][0]);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_breath_rate_history_saved)));
    }

    @Test
    public void flatFramesFindNoFace() {
        launch();
        activity.playButton.performClick();
        // Every pixel has luma 120 with neutral chroma, so nothing in the frame looks like a face.
        byte[] flat = CameraFeed.frame(view, 120);
        // 119 flat frames give no toast, and the 120th is the first to raise face-not-found, so
        // the count is exact.
        for (int i = 0; i < 119; i++) {
            shadowOf(view.camera).invokePreviewCallback(flat);
        }
        assertNull(ShadowToast.getLatestToast());
        shadowOf(view.camera).invokePreviewCallback(flat);
        assertEquals(activity.getString(R.string.toast_face_not_found), ShadowToast.getTextOfLatestToast());
        // No template is kept after the failed search.
        assertFalse(view.processor.hasTemplate());
    }

    @Test
    public void measureSwitchNamesTheNextModeAndBreathNeedsTheFrontCamera() {
        // Camera 1 faces back, so the camera switch has somewhere to go.
        CameraFeed.addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        launch();
        // Without dual mode: heart, breath, heart.
        assertEquals(activity.getString(R.string.menu_measure_breath_rate), measureSwitchTitle());
        CameraFeed.chooseMenuItem(activity, R.id.menu_measure_switch);
        assertEquals(EnumSet.of(MeasureType.BreathRate), view.vitalTypes);
        assertEquals(activity.getString(R.string.menu_measure_heart_rate), measureSwitchTitle());
        CameraFeed.chooseMenuItem(activity, R.id.menu_measure_switch);
        assertEquals(EnumSet.of(MeasureType.HeartRate), view.vitalTypes);

        // Dual mode: heart, both, heart.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("measurementDualModePreference", true).commit();
        // The menu is rebuilt so onCreateOptionsMenu reads the new dual-mode preference, and
        // idling lets the rebuild run.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.menu_enable_breath_rate), measureSwitchTitle());
        CameraFeed.chooseMenuItem(activity, R.id.menu_measure_switch);
        assertEquals(EnumSet.of(MeasureType.HeartRate, MeasureType.BreathRate), view.vitalTypes);
        assertEquals(activity.getString(R.string.menu_disable_breath_rate), measureSwitchTitle());

        // The back camera measures the heart only, with a finger, and refuses breath.
        CameraFeed.chooseMenuItem(activity, R.id.menu_switch_camera);
        assertTrue(view.isBackCamera());
        // On the back camera isFingerMode is false, the reverse of the front camera's true.
        assertFalse(view.isFingerMode());
        assertEquals(EnumSet.of(MeasureType.HeartRate), view.vitalTypes);
        CameraFeed.chooseMenuItem(activity, R.id.menu_measure_switch);
        // The switch leaves the mode as it was and shows the not-supported toast instead.
        assertEquals(EnumSet.of(MeasureType.HeartRate), view.vitalTypes);
        assertEquals(activity.getString(R.string.toast_back_camera_breath_not_supported),
                ShadowToast.getTextOfLatestToast());
        CameraFeed.chooseMenuItem(activity, R.id.menu_switch_camera);
        assertFalse(view.isBackCamera());
        assertTrue(view.isFingerMode());
    }
}

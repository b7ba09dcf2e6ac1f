/*
 * Runs the main activity under Robolectric with one back camera and feeds it fingertip frames that
 * pulse at a known rate. The tests then check the rate shown, the history row and the play button.
 * launch writes the continuous-mode and history preferences before building the activity, so the
 * new activity starts with them. pulse blocks until a final rate reaches the view. shownRate
 * asserts the result layout before it reads the rate, so a wrong screen fails there rather than
 * returning a stale number.
 */
package com.solnofen.facion.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A finger on the back camera's lens: frames whose brightness pulses at a known rate, delivered in
 * real time through the camera's preview callback, as the activity runs MainView.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerHeartRateTest {

    private ActivityController<FacionAndroidActivity> controller;
    private FacionAndroidActivity activity;
    private MainView view;

    @Before
    public void backCamera() {
        // The history row counts asserted below assume empty databases, so they are reset before
        // each test.
        CameraFeed.resetDatabases();
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private void launch(boolean continuous, boolean history) {
        // commit writes synchronously, so both values are stored before CameraFeed.launch builds
        // the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableContinuousModePreference", continuous)
                .putBoolean("historyModePreference", history).commit();
        controller = CameraFeed.launch();
        activity = controller.get();
        view = activity.mainView;
    }

    /** A finger pulsing bpm times a minute, until the final rate reaches MainView's observer. */
    private void pulse(double bpm) throws InterruptedException {
        // Frames are produced as a function of time t; the call returns once the final rate has
        // been delivered.
        CameraFeed.feedUntilFinalRate(view, 20, t -> CameraFeed.finger(view, bpm, t));
    }

    /** The final rate in the flipper's indicator, with the Adult/Baby icon. */
    private int shownRate() {
        // A result shows the flipper holding only the heart-rate indicator, and the Adult/Baby
        // icon is visible; any other layout fails here.
        assertEquals(View.VISIBLE, view.flipper.getVisibility());
        assertEquals(1, view.flipper.getChildCount());
        assertSame(view.heartRateIndicator, view.flipper.getChildAt(0));
        assertEquals(View.VISIBLE, view.humanImageView.getVisibility());
        return view.getHeartbeatForShare();
    }

    @Test
    public void fingerPulseIsMeasuredShownSavedAndReleasesTheButton() throws Exception {
        launch(false, true);
        activity.playButton.performClick();
        assertTrue(view.isStopped()); // measuring
        pulse(72);

        // The delta of 5 accepts any rate from 67 to 77.
        assertEquals(72, shownRate(), 5);
        long[][] rows = CameraFeed.historyRows("histories", "heartbeat, fk_timestamp"); // fk_timestamp: the profile
        assertEquals(1, rows.length);
        // The stored heartbeat must be exactly the shown rate, not just close to it.
        assertEquals(view.getHeartbeatForShare(), rows[0][0]);
        assertEquals(FacionUtils.getActiveProfileTimestamp(), rows[0][1]);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_heart_rate_history_saved)));
        // Not continuous: the button is released and measuring stops, the result stays.
        assertFalse(activity.playButton.isChecked());
        assertFalse(view.isStopped());
        // The result layout must still hold after measuring stops.
        shownRate();

        // Pressed again, a new measurement starts without the old result; released, it stops.
        activity.playButton.performClick();
        assertTrue(view.isStopped());
        // Starting again hides the old result at once, before any new frame arrives.
        assertEquals(View.INVISIBLE, view.flipper.getVisibility());
        activity.playButton.performClick();
        assertFalse(view.isStopped());
    }

    @Test
    public void continuousWithoutHistoryGoesOnSavesNothingAndShowsAgainAfterRestart() throws Exception {
        launch(true, false);
        activity.playButton.performClick();
        pulse(72);
        assertEquals(72, shownRate(), 5);
        // In continuous mode the button stays pressed and measuring goes on after a result.
        assertTrue(activity.playButton.isChecked());
        assertTrue(view.isStopped());

        // Away and back: measuring restarts with start(false) once the preview runs again, and
        // the next result takes the place of the one still shown.
        controller.pause().stop();
        // The surface is hidden between stop and restart and shown again after resume, because
        // measuring restarts only once the preview runs again.
        CameraFeed.hideSurface(view);
        controller.restart().start().resume();
        CameraFeed.showSurface(view);
        assertTrue(view.isStopped());
        pulse(90);
        assertEquals(90, shownRate(), 5);

        // With history off, no row is written and no saved toast is shown.
        assertEquals(0, CameraFeed.historyRows("histories", "heartbeat, fk_timestamp").length);
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.toast_heart_rate_history_saved)));
    }
}

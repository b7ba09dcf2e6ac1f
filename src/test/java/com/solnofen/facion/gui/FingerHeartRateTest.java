package com.solnofen.facion.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;

import com.solnofen.facion.gui.history.HeartRateDatabase;
import com.solnofen.facion.gui.history.HistoryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
        // The databases are process-wide singletons; each test has a fresh application.
        ReflectionHelpers.setStaticField(HistoryDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(HeartRateDatabase.class, "instance", null);
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private void launch(boolean continuous, boolean history) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableContinuousModePreference", continuous)
                .putBoolean("historyModePreference", history).commit();
        controller = Robolectric.buildActivity(FacionAndroidActivity.class).setup();
        activity = controller.get();
        view = activity.mainView;
        CameraFeed.showSurface(view);
    }

    /**
     * A finger lit from behind, its brightness 100 +- 8 pulsing bpm times a minute, until the final
     * rate reaches MainView's observer; then the looper runs on a little for the tasks it posts.
     */
    private void pulse(double bpm) throws InterruptedException {
        assertTrue(CameraFeed.feed(view, 20, 20, t -> CameraFeed.frame(view,
                (int) Math.round(100 + 8 * Math.sin(2 * Math.PI * bpm / 60 * t))),
                () -> view.pendingObservers.get() == 0));
        CameraFeed.idle(0.3);
    }

    /** The final rate in the flipper's indicator, with the Adult/Baby icon. */
    private int shownRate() {
        assertEquals(View.VISIBLE, view.flipper.getVisibility());
        assertEquals(1, view.flipper.getChildCount());
        assertSame(view.heartRateIndicator, view.flipper.getChildAt(0));
        assertEquals(View.VISIBLE, view.humanImageView.getVisibility());
        return view.getHeartbeatForShare();
    }

    /** The saved heart rates as (heartbeat, profile) rows. */
    private long[][] historyRows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("histories.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select heartbeat, fk_timestamp from histories", null)) {
            long[][] rows = new long[c.getCount()][];
            while (c.moveToNext()) {
                rows[c.getPosition()] = new long[] {c.getLong(0), c.getLong(1)};
            }
            return rows;
        } finally {
            db.close();
        }
    }

    @Test
    public void fingerPulseIsMeasuredShownSavedAndReleasesTheButton() throws Exception {
        launch(false, true);
        activity.playButton.performClick();
        assertTrue(view.isStopped()); // measuring
        pulse(72);

        assertEquals(72, shownRate(), 5);
        long[][] rows = historyRows();
        assertEquals(1, rows.length);
        assertEquals(view.getHeartbeatForShare(), rows[0][0]);
        assertEquals(FacionUtils.getActiveProfileTimestamp(), rows[0][1]);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_heart_rate_history_saved)));
        // Not continuous: the button is released and measuring stops, the result stays.
        assertFalse(activity.playButton.isChecked());
        assertFalse(view.isStopped());
        shownRate();

        // Pressed again, a new measurement starts without the old result; released, it stops.
        activity.playButton.performClick();
        assertTrue(view.isStopped());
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
        assertTrue(activity.playButton.isChecked());
        assertTrue(view.isStopped());

        // Away and back: measuring restarts with start(false) once the preview runs again, and
        // the next result takes the place of the one still shown.
        controller.pause().stop();
        CameraFeed.hideSurface(view);
        controller.restart().start().resume();
        CameraFeed.showSurface(view);
        assertTrue(view.isStopped());
        pulse(90);
        assertEquals(90, shownRate(), 5);

        assertEquals(0, historyRows().length);
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.toast_heart_rate_history_saved)));
    }
}

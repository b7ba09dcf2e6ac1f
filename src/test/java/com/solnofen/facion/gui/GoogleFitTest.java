package com.solnofen.facion.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.fitness.HistoryApi;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.solnofen.facion.gui.history.HeartRateDatabase;
import com.solnofen.facion.gui.history.HistoryDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The first-run question "Allow Google Fit", and each measured heart rate sent to Google Fit. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitTest {

    private FacionAndroidActivity activity;

    @Before
    public void backCamera() {
        // The databases are process-wide singletons; each test has a fresh application.
        ReflectionHelpers.setStaticField(HistoryDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(HeartRateDatabase.class, "instance", null);
        HistoryApi.insertedPoints().clear();
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private void launch() {
        activity = Robolectric.buildActivity(FacionAndroidActivity.class).setup().get();
        CameraFeed.showSurface(activity.mainView);
    }

    /** The Google Fit questions shown so far; the last is on top. */
    private List<AlertDialog> fitQuestions() {
        List<AlertDialog> questions = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && activity.getString(R.string.allow_google_fit_dialog_title)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                questions.add((AlertDialog) d);
            }
        }
        return questions;
    }

    @Test
    public void connectNowConnectsSubscribesAndSendsEachMeasuredRate() throws Exception {
        launch();
        AlertDialog question = fitQuestions().get(0);
        assertTrue(question.isShowing());
        assertEquals(question, ShadowDialog.getLatestDialog()); // asked last, so on top
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CameraFeed.idle(0.3);

        assertTrue(FacionUtils.isGoogleFitEnabled());
        List<String> said = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BasicRecordingApi")) {
            said.add(item.msg);
        }
        assertTrue(said.toString(), said.contains("Successfully subscribed!")
                || said.contains("Existing subscription for activity detected."));
        boolean event = false;
        for (Map<String, String> hit : GoogleAnalytics.getInstance(activity).sentHits()) {
            event |= "Connect Now Button".equals(hit.get("&el"));
        }
        assertTrue(event);

        MainView view = activity.mainView;
        activity.playButton.performClick();
        assertTrue(CameraFeed.feed(view, 20, 20, t -> CameraFeed.frame(view,
                (int) Math.round(100 + 8 * Math.sin(2 * Math.PI * 1.2 * t))),
                () -> view.pendingObservers.get() == 0));
        CameraFeed.idle(0.3);

        List<DataPoint> points = HistoryApi.insertedPoints();
        assertEquals(1, points.size());
        assertEquals(DataType.k, points.get(0).getDataSource().getDataType());
        assertEquals(72, view.getHeartbeatForShare(), 5);
        assertEquals(view.getHeartbeatForShare(), points.get(0).getValues()[0], 0);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.data_sent_to_Google_Fit)));
    }

    @Test
    public void noThanksKeepsItOffAndIsNotAskedAgain() throws Exception {
        launch();
        fitQuestions().get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        CameraFeed.idle(0.3);
        assertFalse(FacionUtils.isGoogleFitEnabled());

        launch();
        assertEquals(1, fitQuestions().size());
        assertFalse(FacionUtils.isGoogleFitEnabled());
    }
}

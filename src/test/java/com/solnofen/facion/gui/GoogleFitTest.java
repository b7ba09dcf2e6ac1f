/*
 * Checks the first-run Google Fit question. Answering yes enables Fit, subscribes to recording,
 * sends an analytics event, and makes a later final heart rate go to Fit's history as one
 * heart-rate data point. Answering no leaves Fit off, and the question is not asked again on a
 * second launch. fitQuestions filters the shown dialogs by title, so the other first-run dialogs
 * shown on the same launch are ignored.
 */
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The first-run question "Allow Google Fit", and each measured heart rate sent to Google Fit. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitTest {

    private FacionAndroidActivity activity;

    @Before
    public void backCamera() {
        CameraFeed.resetDatabases();
        // The recorded Fit points are cleared so the single point counted later comes from this
        // test.
        HistoryApi.insertedPoints().clear();
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private void launch() {
        activity = CameraFeed.launch().get();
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
        // Lets the callbacks queued by the click run before anything is checked.
        CameraFeed.idle(0.3);

        assertTrue(FacionUtils.isGoogleFitEnabled());
        List<String> said = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BasicRecordingApi")) {
            said.add(item.msg);
        }
        // Either log line counts, since an existing subscription also leaves recording subscribed;
        // on failure the message lists every line logged.
        assertTrue(said.toString(), said.contains("Successfully subscribed!")
                || said.contains("Existing subscription for activity detected."));
        boolean event = false;
        for (Map<String, String> hit : GoogleAnalytics.getInstance(activity).sentHits()) {
            // "&el" is the event-label field of an Analytics hit; the test only needs one hit with
            // this label.
            event |= "Connect Now Button".equals(hit.get("&el"));
        }
        assertTrue(event);

        MainView view = activity.mainView;
        activity.playButton.performClick();
        CameraFeed.feedUntilFinalRate(view, 20, t -> CameraFeed.finger(view, 72, t));

        List<DataPoint> points = HistoryApi.insertedPoints();
        assertEquals(1, points.size());
        assertEquals(DataType.TYPE_HEART_RATE_BPM, points.get(0).getDataSource().getDataType());
        assertEquals(72, view.getHeartbeatForShare(), 5);
        // A delta of 0: the value sent to Fit must equal the shown rate exactly.
        assertEquals(view.getHeartbeatForShare(), points.get(0).getValues()[0], 0);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.data_sent_to_Google_Fit)));
    }

    @Test
    public void noThanksKeepsItOffAndIsNotAskedAgain() throws Exception {
        launch();
        fitQuestions().get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        CameraFeed.idle(0.3);
        assertFalse(FacionUtils.isGoogleFitEnabled());

        // ShadowDialog's list is not reset between these two launches, so a second question would
        // make the count 2.
        launch();
        assertEquals(1, fitQuestions().size());
        assertFalse(FacionUtils.isGoogleFitEnabled());
    }
}

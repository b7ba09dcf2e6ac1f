/*
 * Drives the main activity's start and its dialogs under Robolectric: the Google Fit question, the
 * daily tip, the first-run profile form, the rate prompt and About. The file also checks that the
 * reflection text's measure returns. launch ends any running activity and clears the shown-dialog
 * list before it builds a fresh one, so shown finds only dialogs of the newest start; end also
 * runs after every test. Tip and rate-prompt timing is set by writing the stored preferences that
 * the activity reads at start. CameraFeed.answerFirstRun keeps the first-run dialogs out of the
 * tests that do not need them.
 */
package com.solnofen.facion.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.solnofen.facion.gui.history.Gender;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Profile;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's start and its dialogs: tip of the day, first-run profile, rate prompt, About. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One day in milliseconds, used to backdate the first launch.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void backCamera() {
        CameraFeed.resetDatabases();
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private ActivityController<FacionAndroidActivity> running;

    /** Starts the main screen, as a new start after the one before has ended. */
    private FacionAndroidActivity launch() {
        // The old activity is paused, stopped and destroyed first, then the dialog list is
        // cleared, so dialogs of the earlier start cannot match.
        end();
        ShadowDialog.reset();
        running = Robolectric.buildActivity(FacionAndroidActivity.class).setup();
        return running.get();
    }

    @After
    public void end() {
        if (running != null) {
            running.pause().stop().destroy();
        }
    }

    /** The shown dialog with this title, or null. */
    private static Dialog shown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so isShowing is checked; contentEquals
            // compares against the CharSequence title.
            if (d.isShowing() && title.contentEquals(shadowOf(d).getTitle())) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void firstRunShowsTipAndProfileDialogsAndSavesTheProfile() {
        FacionAndroidActivity activity = launch();
        // A first run shows the Google Fit question alongside the tip and the profile form.
        assertNotNull(shown(app.getString(R.string.allow_google_fit_dialog_title)));
        AlertDialog tip = (AlertDialog) shown(app.getString(R.string.dailytips_title));
        assertFalse(shadowOf(tip).getMessage().toString().isEmpty());
        AlertDialog profile = (AlertDialog) shown(app.getString(R.string.confirm_profile_dialog_title));

        List<EditText> fields = CameraFeed.views(profile.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Alex");
        fields.get(1).setText("34");
        // Spinner position 1 is the one saved as Gender.FEMALE, as asserted below.
        CameraFeed.views(profile.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        // The neutral button saves the profile.
        profile.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work posted by the click, including the toast, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.profile_saved, "Alex"), ShadowToast.getTextOfLatestToast());
        Profile saved = HistoryDatabase.getInstance().getProfile(FacionUtils.getActiveProfileTimestamp());
        assertEquals("Alex", saved.name);
        assertEquals(34, saved.age);
        assertEquals(Gender.FEMALE, saved.gender);

        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Learn more
        shadowOf(Looper.getMainLooper()).idle();
        // The tip's Learn more opens this URL as a view intent.
        assertEquals("http://blog.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // Next start, the same day: neither the profile dialog nor a second tip.
        launch();
        assertNull(shown(app.getString(R.string.confirm_profile_dialog_title)));
        assertNull(shown(app.getString(R.string.dailytips_title)));
    }

    @Test
    public void aProfileWithoutAnAgeIsNotSavedAndAskedAgain() {
        launch();
        AlertDialog profile = (AlertDialog) shown(app.getString(R.string.confirm_profile_dialog_title));
        List<EditText> fields = CameraFeed.views(profile.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Alex");
        fields.get(1).setText(""); // the age left empty
        profile.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.age_required), ShadowToast.getTextOfLatestToast());
        // A profile still exists under the active timestamp; it must not carry the name typed in a
        // form that failed.
        assertFalse("Alex".equals(HistoryDatabase.getInstance().getProfile(FacionUtils.getActiveProfileTimestamp()).name));

        launch();
        // Because nothing was saved, the next start asks for the profile again.
        assertNotNull(shown(app.getString(R.string.confirm_profile_dialog_title)));
    }

    @Test
    public void aTipShowsAtMostOnceACalendarDay() {
        CameraFeed.answerFirstRun();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        String tipTitle = app.getString(R.string.dailytips_title);

        // A stored date equal to today's midnight counts as today, so no tip is shown.
        app.getSharedPreferences("facion", 0).edit().putLong("dailyTipsDate", midnight.getTimeInMillis()).commit();
        launch();
        assertNull(shown(tipTitle)); // already shown today

        // One millisecond before midnight falls on yesterday, so a tip is due.
        app.getSharedPreferences("facion", 0).edit().putLong("dailyTipsDate", midnight.getTimeInMillis() - 1).commit();
        launch();
        assertNotNull(shown(tipTitle)); // last shown yesterday, a millisecond before midnight
        // Showing the tip moved the stored date to today, so a third launch shows none.
        launch();
        assertNull(shown(tipTitle));
    }

    @Test
    public void theRatePromptWaitsForSevenLaunchesAndThreeDays() {
        CameraFeed.answerFirstRun();
        String rateTitle = app.getString(R.string.apprate_tile, app.getString(R.string.app_name));
        long now = System.currentTimeMillis();

        // The stored count is 6, so this launch is the 7th, but the first launch was only 2 days
        // ago; both rules must hold.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6).putLong("date_firstlaunch", now - 2 * DAY).commit();
        launch();
        assertNull(shown(rateTitle)); // the 7th launch, but only 2 days on

        // A count of 5 with 4 days gone: this launch is the 6th, and the one after it the 7th.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 5).putLong("date_firstlaunch", now - 4 * DAY).commit();
        launch();
        assertNull(shown(rateTitle)); // 4 days on, but the 6th launch
        launch();
        press(shown(rateTitle), 1); // the 7th: Remind me later
        FacionAndroidActivity activity = launch();
        // Remind me later does not stop the prompt, which shows again on the very next launch.
        press(shown(rateTitle), 0); // again on the next launch: Rate
        assertEquals("market://details?id=com.solnofen.facion.gui",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // After Rate the prompt is not shown again.
        launch();
        assertNull(shown(rateTitle));
    }

    @Test
    public void rateWithoutAnAppStoreLeavesThePromptOpen() {
        CameraFeed.answerFirstRun();
        String rateTitle = app.getString(R.string.apprate_tile, app.getString(R.string.app_name));
        // A first-launch time of 1 ms is far in the past, so only the launch count matters here.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6).putLong("date_firstlaunch", 1L).commit();
        FacionAndroidActivity activity = launch();
        // With activity checking on, starting an intent that no activity resolves fails instead of
        // being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes market://
        Dialog rate = shown(rateTitle);
        press(rate, 0); // Rate
        assertTrue(rate.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed Rate leaves the prompt open, starts nothing and does not set dontshowagain.
        assertFalse(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }

    /** Clicks the rate prompt's button i (Rate, Remind me later, No thanks). */
    private static void press(Dialog rate, int i) {
        assertNotNull(rate);
        // The buttons are found in view order: Rate, Remind me later, No thanks.
        CameraFeed.views(rate.getWindow().getDecorView(), Button.class).get(i).performClick();
    }

    @Test
    public void aboutPausesMeasuringUntilClosed() {
        CameraFeed.answerFirstRun();
        FacionAndroidActivity activity = launch();
        MainView mainView = activity.mainView;
        // The surface is shown so the preview runs and measuring can start.
        CameraFeed.showSurface(mainView);
        activity.playButton.performClick();
        assertTrue(mainView.isStopped()); // isStopped is true while measuring

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog about = (AlertDialog) shown(app.getString(R.string.about_title));
        // Opening About pauses measuring; its positive button resumes it.
        assertFalse(mainView.isStopped());
        WebView content = CameraFeed.views(about.getWindow().getDecorView(), WebView.class).get(0);
        // The About text is loaded into a WebView; the check reads the HTML passed to it.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Version 1.0."));

        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mainView.isStopped());
    }

    @Test
    public void theReflectionTextMeasuresAtAnyWidth() throws InterruptedException {
        HeartbeatReflectionTextView text = new HeartbeatReflectionTextView(launch(), null);
        for (int width : new int[] {100, 5000}) { // the second wider than the text at size 1000 needs
            // Measuring runs on a daemon thread, so a measure that never ends fails the test after
            // 10 s instead of hanging the run.
            Thread measuring = new Thread(() -> text.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)));
            measuring.setDaemon(true);
            measuring.start();
            measuring.join(10000);
            assertFalse("measure at width " + width + " never ends", measuring.isAlive());
            // An EXACTLY spec means the measured width must equal the requested width.
            assertEquals(width, text.getMeasuredWidth());
        }
    }
}

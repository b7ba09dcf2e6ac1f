/*
 * Covers the settings screen reached from the main menu and the weekly reminder alarm. The first
 * test builds Preferences from the intent that the menu click started. It checks that toggling
 * continuous mode there changes what FacionUtils reports. The second test follows the reminder.
 * Resume arms an alarm a week ahead, and firing it posts notification 848769, which opens the main
 * activity. A new start clears that notification and arms exactly one alarm again. Turning the
 * reminder preference off cancels the alarm on the next resume. setUp answers the first-run
 * questions so no dialog covers the screens.
 */
package com.solnofen.facion.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings screen and the weekly reminder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReminderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CameraFeed.resetDatabases();
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraFeed.answerFirstRun();
    }

    @Test
    public void theSettingsScreenOpensFromTheMenuAndItsChangesReachFacionUtils() {
        FacionAndroidActivity main = Robolectric.buildActivity(FacionAndroidActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
        // The settings activity is built with the started intent, just as the menu would open it.
        Preferences settings = Robolectric.buildActivity(Preferences.class, started).setup().get();

        PreferenceScreen screen = settings.getPreferenceScreen();
        // Six preferences make up the screen; the list position used below depends on this order.
        assertEquals(6, screen.getPreferenceCount());
        CheckBoxPreference continuous = (CheckBoxPreference) screen.findPreference("enableContinuousModePreference");
        assertTrue(continuous.isChecked());
        assertTrue(FacionUtils.isContinuousModeEnabled());
        assertFalse(((CheckBoxPreference) screen.findPreference("enableGoogleFitPreference")).isChecked());

        // Row 4 of the list is Continuous mode; clicking it toggles the checkbox and the stored
        // value read by FacionUtils.
        shadowOf(settings.getListView()).performItemClick(4); // Continuous mode
        assertFalse(continuous.isChecked());
        assertFalse(FacionUtils.isContinuousModeEnabled());
    }

    @Test
    public void theReminderIsArmedOnResumePostsItsNotificationAndIsCancelledWhenOff() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<FacionAndroidActivity> main = Robolectric.buildActivity(FacionAndroidActivity.class).setup();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        long week = 7L * 24 * 60 * 60 * 1000;
        // The alarm must fall within one minute of a week from now.
        assertTrue(Math.abs(alarm.triggerAtTime - (System.currentTimeMillis() + week)) < 60_000);

        shadowOf(alarms).fireAlarm(alarm);
        // Runs the receiver's work before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf(notifications).getNotification(848769);
        assertNotNull(reminder);
        assertEquals(FacionAndroidActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        main.pause().stop().destroy();
        main = Robolectric.buildActivity(FacionAndroidActivity.class).setup(); // a new start
        // A new start removes the posted reminder.
        assertNull(shadowOf(notifications).getNotification(848769));
        // Exactly one alarm, so the new start re-arms it without adding a second.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size()); // armed again

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableReminderPreference", false).commit();
        // Pause and resume run the resume logic again, which now reads the reminder as off and
        // cancels the alarm.
        main.pause().resume();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}

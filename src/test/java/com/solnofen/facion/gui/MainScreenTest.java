package com.solnofen.facion.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility();
        if (v instanceof TextView) s += " text=" + ((TextView) v).getText();
        System.out.println("XX " + s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static <T> void collect(View v, java.util.List<android.widget.EditText> out) {
        if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ActivityController<FacionAndroidActivity> c = Robolectric.buildActivity(FacionAndroidActivity.class).setup();
        FacionAndroidActivity a = c.get();
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("XX dialog " + d + " showing=" + d.isShowing());
        android.graphics.drawable.Drawable dr = ((android.widget.ImageView) a.findViewById(R.id.fingerInstructionImageView)).getDrawable();
        System.out.println("XX finger drawable " + dr + " " + (dr == null ? "" : dr.getIntrinsicWidth() + "x" + dr.getIntrinsicHeight()));
        java.util.List<Dialog> ds = ShadowDialog.getShownDialogs();
        AlertDialog tip = (AlertDialog) ds.get(0), prof = (AlertDialog) ds.get(1), fit = (AlertDialog) ds.get(2);
        System.out.println("XX tip " + shadowOf(tip).getTitle() + " / " + shadowOf(tip).getMessage() + " btns " + tip.getButton(-1).getText() + "," + tip.getButton(-2).getText());
        System.out.println("XX fit " + shadowOf(fit).getTitle() + " / " + shadowOf(fit).getMessage());
        System.out.println("XX prof " + shadowOf(prof).getTitle());
        fit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("XX fit showing " + fit.isShowing());
        java.util.List<android.widget.EditText> ets = new java.util.ArrayList<>();
        collect(prof.getWindow().getDecorView(), ets);
        ets.get(0).setText("Alex"); ets.get(1).setText("34");
        prof.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("XX prof showing " + prof.isShowing() + " toast " + ShadowToast.getTextOfLatestToast() + " name " + FacionUtils.getActiveProfileName() + " age " + FacionUtils.getActiveProfileAge());
        System.out.println("XX db profile " + com.solnofen.facion.gui.history.HistoryDatabase.getInstance().getProfile(FacionUtils.getActiveProfileTimestamp()));
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("XX tip showing " + tip.isShowing() + " started " + shadowOf(a).getNextStartedActivity());
        // about
        c.resume();
        System.out.println("XX click about " + shadowOf(a).clickMenuItem(R.id.menu_about));
        Dialog about = ShadowDialog.getLatestDialog();
        System.out.println("XX about " + about + " " + about.isShowing() + " " + shadowOf((AlertDialog) about).getTitle());
        dump(about.getWindow().getDecorView(), "");
        ((AlertDialog) about).getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("XX about showing " + about.isShowing());
        c.pause().stop().destroy();
        ShadowDialog.reset();
        ActivityController<FacionAndroidActivity> c2 = Robolectric.buildActivity(FacionAndroidActivity.class).setup();
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("XX dialog2 " + d + " showing=" + d.isShowing());
        System.out.println("XX rater " + a.getSharedPreferences("apprater", 0).getAll());
    }

    @Test
    public void explore2() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("facion", 0).edit().putBoolean("configureProfile", true).putBoolean("isGoogleFitDialogShown", true).putLong("dailyTipsDate", System.currentTimeMillis() - 86400000L).commit();
        ctx.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
        ActivityController<FacionAndroidActivity> c = Robolectric.buildActivity(FacionAndroidActivity.class).setup();
        FacionAndroidActivity a = c.get();
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("XX dialog " + d + " showing=" + d.isShowing() + " " + shadowOf(d).getTitle());
        Dialog rate = ShadowDialog.getLatestDialog();
        dump(rate.getWindow().getDecorView(), "");
        MainView v = a.mainView;
        v.surfaceCreated(v.getHolder());
        v.surfaceChanged(v.getHolder(), android.graphics.PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("XX format " + v.getCameraPreviewFormat() + " size " + v.getWidth() + "x" + v.getHeight());
        a.playButton.performClick();
        System.out.println("XX measuring " + v.isStopped());
        shadowOf(a).clickMenuItem(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        System.out.println("XX about measuring " + v.isStopped());
        android.webkit.WebView wv = (android.webkit.WebView) ((ViewGroup) about.findViewById(android.R.id.custom)).getChildAt(0);
        System.out.println("XX about data " + shadowOf(wv).getLastLoadDataWithBaseURL().data);
        ((AlertDialog) about).getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("XX after about measuring " + v.isStopped());
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        android.content.Intent in = shadowOf(a).getNextStartedActivity();
        System.out.println("XX settings " + in);
        android.preference.PreferenceActivity pa = Robolectric.buildActivity(Preferences.class, in).setup().get();
        android.preference.PreferenceScreen ps = pa.getPreferenceScreen();
        for (int i = 0; i < ps.getPreferenceCount(); i++) { android.preference.CheckBoxPreference cp = (android.preference.CheckBoxPreference) ps.getPreference(i); System.out.println("XX pref " + cp.getKey() + " " + cp.isChecked() + " " + cp.getTitle()); }
        System.out.println("XX stored " + android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getAll());
        android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(android.content.Context.ALARM_SERVICE);
        System.out.println("XX alarms " + shadowOf(am).getScheduledAlarms().size() + " next " + shadowOf(am).peekNextScheduledAlarm());
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        System.out.println("XX notes " + shadowOf(nm).getAllNotifications().size() + " " + shadowOf(nm).getNotification(848769));
    }
}

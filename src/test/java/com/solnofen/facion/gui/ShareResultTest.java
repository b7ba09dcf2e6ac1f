/*
 * Sets up a phone-sized screen, a front camera and three fake apps that take image/jpeg
 * ACTION_SEND, measures a face-mode rate from FacePicture frames, then shares it. The share dialog
 * lists the apps by label rather than in install order. Picking a row starts an intent built for
 * that app, read back through getNextStartedActivity. The screenshot in the external cache dir,
 * plus its media-store insert, carries the image. Replacing the file with a directory checks the
 * failure path. The second test builds a ShareDialog directly, to check styled labels and that
 * listing alone inserts no image.
 */
package com.solnofen.facion.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.solnofen.facion.gui.share.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a face-mode result: the share dialog lists the apps that take an image/jpeg ACTION_SEND,
 * and the picked app gets its payload.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareResultTest {

    private FacionAndroidActivity activity;
    private MainView view;

    @Before
    public void device() throws Exception {
        CameraFeed.resetDatabases();
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi"); // a phone's screen, as in FaceModeTest
        CameraFeed.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        installShareApp("com.google.android.gm", "Gmail");
        installShareApp("com.twitter.android", "Twitter");
        installShareApp("com.facebook.katana", "Facebook");
        // The media store as a phone's answers an app targeting SDK 22 (legacy storage: it may name
        // the file in _data). Robolectric's fake media provider refuses _data as for apps targeting
        // 29 and later; without a provider, Robolectric records the insert and answers its Uri.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    private static void installShareApp(String packageName, CharSequence label) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        // nonLocalizedLabel takes a CharSequence, so a styled label keeps its spans.
        shadowOf(pm).addActivityIfNotPresent(share).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents only resolve activities whose filter has CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        shadowOf(pm).addIntentFilterForActivity(share, filter);
    }

    /** Picks row pos of the open share dialog and returns the intent the app started. */
    private Intent pick(ListView rows, int pos) {
        // Clicks the row as a user would; the picked app's intent is then the activity's next
        // started one.
        shadowOf(rows).performItemClick(pos);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void measuredResultIsSharedToThePickedApp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableContinuousModePreference", true).commit();
        activity = CameraFeed.launch().get();
        view = activity.mainView;
        CameraFeed.resizeSurface(view);
        activity.playButton.performClick();
        FacePicture face = new FacePicture(72, 0);
        // feed reports whether the share menu item became visible, which happens once a rate is
        // ready.
        assertTrue(CameraFeed.feed(view, 60, 20, t -> face.frame(view, t),
                () -> activity.shareMenuItem.isVisible()));
        // The rate as text, looked for in each shared message.
        String rate = String.valueOf(view.getHeartbeatForShare());

        // The dialog lists the apps; measuring pauses while it is open.
        CameraFeed.chooseMenuItem(activity, R.id.menu_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        assertEquals(activity.getString(R.string.share_heart_rate_intent_title), shadowOf(dialog).getTitle());
        // While the dialog is open, measuring is paused.
        assertFalse(view.isStopped());
        ListView rows = CameraFeed.views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        // Three rows in label order, while the apps were installed as Gmail, Twitter, Facebook.
        assertEquals(3, rows.getChildCount());
        assertEquals("Facebook", ((TextView) rows.getChildAt(0).findViewById(R.id.textView)).getText());
        assertEquals("Gmail", ((TextView) rows.getChildAt(1).findViewById(R.id.textView)).getText());
        assertEquals("Twitter", ((TextView) rows.getChildAt(2).findViewById(R.id.textView)).getText());

        // Mail: the screenshot (through the media store), subject and text.
        File screenshot = new File(activity.getExternalCacheDir(), "screenshot.jpg");
        // Choosing Share already wrote the screenshot.
        assertTrue(screenshot.length() > 0);
        Intent mail = pick(rows, 1);
        assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.ShareActivity"),
                mail.getComponent());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("image/jpeg", mail.getType());
        assertEquals(activity.getString(R.string.share_heart_rate_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(rate));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // The last insert is the screenshot's media-store entry, which names the file in _data.
        ContentValues image = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(screenshot.getPath(), image.getAsString(MediaStore.Images.Media.DATA));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The trailing row id is stripped so the stream Uri can be compared with the images
        // collection's path.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), stream.getPath().replaceAll("/\\d+$", ""));

        // Facebook: the same, and the text as its title too; Twitter: the short text alone.
        Intent facebook = pick(rows, 0);
        // Facebook gets its text twice, as EXTRA_TEXT and as EXTRA_TITLE.
        assertEquals(facebook.getStringExtra(Intent.EXTRA_TEXT), facebook.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(facebook.hasExtra(Intent.EXTRA_STREAM));
        Intent twitter = pick(rows, 2);
        // Twitter gets plain text only, with no image and no subject.
        assertEquals("text/plain", twitter.getType());
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).contains(rate));
        assertFalse(twitter.hasExtra(Intent.EXTRA_STREAM));
        assertFalse(twitter.hasExtra(Intent.EXTRA_SUBJECT));

        // Closed, measuring goes on.
        dialog.cancel();
        // Runs the cancel's posted work, after which measuring goes on.
        ShadowLooper.idleMainLooper();
        assertTrue(view.isStopped());

        // No screenshot can be written: a toast, no dialog.
        assertTrue(screenshot.delete() && screenshot.mkdir());
        CameraFeed.chooseMenuItem(activity, R.id.menu_share);
        assertEquals(activity.getString(R.string.toast_fail_to_share), ShadowToast.getTextOfLatestToast());
        // No new dialog is created; the latest one is still the closed dialog from before.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theShareDialogListsStyledLabelsAndAddsNoImageUntilShared() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        SpannableString styled = new SpannableString("Messages");
        // Only the first four characters are bold; the check below compares plain text.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        installShareApp("com.example.messages", styled);
        activity = CameraFeed.launch().get();
        // Inserts made during launch are counted first, so only those added by the dialog show up.
        int inserts = shadowOf(activity.getContentResolver()).getInsertStatements().size();

        ShareDialog dialog = new ShareDialog(activity);
        dialog.show();
        ShadowLooper.idleMainLooper();
        ListView rows = CameraFeed.views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        // Four rows: the three apps from setUp plus Messages, whose label reads as plain text.
        assertTrue(labels.toString(), labels.contains("Messages") && labels.size() == 4);
        // Listing the apps adds no media-store entry; an image is inserted only when something is
        // shared.
        assertEquals(inserts, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}

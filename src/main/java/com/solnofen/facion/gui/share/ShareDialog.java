/*
 * A dialog that lists every installed activity accepting an ACTION_SEND of image/jpeg, using
 * ShareListAdapter for the rows and ShareItemClickListener for clicks. On a click, the listener
 * reads this dialog's rate, image and age fields and calls shareToApp. shareToApp routes by
 * package name: one package gets a text-only intent, another gets the image intent plus
 * EXTRA_TITLE, and all others get the image intent. Each text choice reads the heartRateEnable and
 * breathRateEnable preferences when it is built, and picks adult or baby wording from ageGroup.
 * The setters must be called before the user picks an app.
 */
package com.solnofen.facion.gui.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.solnofen.facion.gui.Human;
import com.solnofen.facion.gui.FacionApplication;
import com.solnofen.facion.gui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Representing the gui dialog where the user can choose with which channel to share
 * his/her heart and breath rates.
 */
public class ShareDialog extends AlertDialog {

    /**
     * Stay -1 and null until the setters run. They are package-private so ShareItemClickListener
     * can read them at click time.
     */
    int heartRate = -1, breathRate = -1;
    File imageFile = null;
    Human ageGroup = null;

    /**
     * The title is built here from the current preferences; call updateTitle if they change.
     */
    public ShareDialog(final Context context) {
        super(context);
        updateTitle();
        PackageManager pm = context.getPackageManager();

        // This intent is only used to find which activities accept an ACTION_SEND of type
        // image/jpeg, so it carries no extras and inserts no MediaStore row.
        Intent shareIntentFilter = new Intent(Intent.ACTION_SEND).setType("image/jpeg");

        // Flag 0 lists every matching activity; each becomes one ShareItem, in the order the
        // package manager returns them.
        List<ResolveInfo> appList = pm.queryIntentActivities(shareIntentFilter, 0);
        final List<ShareItem> itemList = new ArrayList<ShareItem>();
        for (final ResolveInfo info : appList) {
            Drawable icon = info.loadIcon(pm);
            String label = info.loadLabel(pm).toString();
            itemList.add(ShareItem.create(icon, label, info));
        }

        ListView list = new ListView(context);
        list.setCacheColorHint(0);
        // The context is cast to Activity, so a non-Activity context makes this constructor throw
        // ClassCastException.
        list.setAdapter(new ShareListAdapter((Activity) context, itemList));
        list.setOnItemClickListener(new ShareItemClickListener(this, context));

        setView(list);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Builds an image share intent with a subject and body. It inserts a MediaStore row with the
     * image MIME type and, when imageFile is set, its absolute path; the returned Uri is attached
     * as EXTRA_STREAM. Every call inserts a new row.
     */
    private Intent createShareIntent(Context context, int heartRate, int breathRate,
                                     File imageFile, Human ageGroup) {

        String subject = buildSubject(context);
        String content = buildEmailContent(context, heartRate, breathRate, ageGroup);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (imageFile != null) {
            values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
        }

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        return shareIntent;
    }

    /**
     * Combined title when both rates are enabled, otherwise heart rate if enabled; in every other
     * case, including neither enabled, the breath-rate title.
     */
    private String buildTitle(Context context) {

        String title;
        if (isBothRatesEnabled()) {
            title = context.getString(R.string.share_heart_and_breath_rate_intent_title);
        } else {
            if (isHeartRateEnabled()) {
                title = context.getString(R.string.share_heart_rate_intent_title);
            } else {
                title = context.getString(R.string.share_breath_rate_intent_title);
            }
        }

        return title;
    }

    private String buildSubject(Context context) {
        String result;
        if (isBothRatesEnabled()) {
            result = context.getString(R.string.share_heart_and_breath_rate_subject);
        } else {
            if (isHeartRateEnabled()) {
                result = context.getString(R.string.share_heart_rate_subject);
            } else {
                assert (isBreathRateEnabled());
                result = context.getString(R.string.share_breath_rate_subject);
            }
        }
        return result;
    }

    /**
     * Human.Adult picks the adult text; any other value, including null, picks the baby text. The
     * rates are passed as format arguments.
     */
    private String buildEmailContent(Context context, int heartRate, int breathRate,
                                     Human ageGroup) {
        String result;
        if (isBothRatesEnabled()) {
            result = context
                    .getString(ageGroup == Human.Adult ? R.string.share_heart_and_breath_rate_adult_content
                            : R.string.share_heart_and_breath_rate_baby_content,
                            new Integer(heartRate), new Integer(breathRate));
        } else {
            if (isHeartRateEnabled()) {
                result = context.getString(ageGroup == Human.Adult ? R.string.share_heart_rate_adult_content
                        : R.string.share_heart_rate_baby_content, new Integer(heartRate));
            } else {
                assert (isBreathRateEnabled());
                result = context.getString(ageGroup == Human.Adult ? R.string.share_breath_rate_adult_content
                        : R.string.share_breath_rate_baby_content, new Integer(breathRate));
            }
        }
        return result;
    }

    /**
     * Same choice of rates and age group as buildEmailContent, but using the shorter strings meant
     * for text-only sharing. There is no assert here when only breath rate remains.
     */
    private String buildTwitterText(Context context, int heartRate, int breathRate,
                                    Human ageGroup) {

        String result;
        if (isBothRatesEnabled()) {
            result = context.getString(ageGroup == Human.Adult
                            ? R.string.share_heart_and_breath_rate_adult_twitter_content
                            : R.string.share_heart_and_breath_rate_baby_twitter_content,
                    new Integer(heartRate), new Integer(breathRate));
        } else {
            if (isHeartRateEnabled()) {
                result = context.getString(ageGroup == Human.Adult
                        ? R.string.share_heart_rate_adult_twitter_content
                        : R.string.share_heart_rate_baby_twitter_content, new Integer(heartRate));
            } else {
                result = context.getString(ageGroup == Human.Adult
                        ? R.string.share_breath_rate_adult_twitter_content
                        : R.string.share_breath_rate_baby_twitter_content, new Integer(breathRate));
            }
        }
        return result;
    }

    /**
     * Both flags are read from the application preferences on every call, never cached.
     */
    private boolean isBothRatesEnabled() {
        return FacionApplication.getInstance().getPreferences().getBoolean("breathRateEnable") &&
                FacionApplication.getInstance().getPreferences().getBoolean("heartRateEnable");
    }

    private boolean isHeartRateEnabled() {
        return FacionApplication.getInstance().getPreferences().getBoolean("heartRateEnable");
    }

    private boolean isBreathRateEnabled() {
        return FacionApplication.getInstance().getPreferences().getBoolean("breathRateEnable");
    }

    /**
     * Routes by exact package name; email apps and all others both get createShareIntent aimed at
     * the chosen activity.
     */
    void shareToApp(Context context, ResolveInfo info, int heartRate, int breathRate,
                    File imageFile, Human ageGroup) {

        ActivityInfo activity = info.activityInfo;
        String packageName = activity.packageName;
        String activityName = activity.name;

        if (isTwitterApp(packageName)) {
            shareTextToApp(activity, context, heartRate, breathRate, ageGroup);
        } else if (isFacebookApp(packageName)) {
            shareImageToApp(activity, context, heartRate, breathRate, imageFile, ageGroup);
        } else if (isEmailApp(packageName)) {
            Intent intent = createShareIntent(context, heartRate, breathRate, imageFile, ageGroup);
            intent.setClassName(packageName, activityName);
            context.startActivity(intent);
        } else {
            Intent intent = createShareIntent(context, heartRate, breathRate, imageFile, ageGroup);
            intent.setClassName(packageName, activityName);
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same image intent as the default case, adding the body text as EXTRA_TITLE as well.
     */
    private void shareImageToApp(ActivityInfo activity, Context context, int heartRate, int breathRate,
                                 File imageFile, Human ageGroup) {
        String packageName = activity.packageName;
        String activityName = activity.name;
        String text = buildContent(context, heartRate, breathRate, ageGroup);

        Intent intent = createShareIntent(context, heartRate, breathRate, imageFile, ageGroup);
        intent.setClassName(packageName, activityName);
        intent.putExtra(Intent.EXTRA_TITLE, text);
        context.startActivity(intent);
    }

    /**
     * Sends only plain text, so no MediaStore row is inserted and no image is attached.
     */
    private void shareTextToApp(ActivityInfo activity, Context context, int heartRate, int breathRate,
                                Human ageGroup) {
        String packageName = activity.packageName;
        String activityName = activity.name;
        String text = buildTwitterText(context, heartRate, breathRate, ageGroup);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setClassName(packageName, activityName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    /**
     * Builds the same text as buildEmailContent from the same preferences and age group.
     */
    private String buildContent(final Context context, final int heartRate, final int breathRate,
                                final Human ageGroup) {
        String result;
        if (isBothRatesEnabled()) {
            result = context
                    .getString(ageGroup == Human.Adult ? R.string.share_heart_and_breath_rate_adult_content
                            : R.string.share_heart_and_breath_rate_baby_content,
                            new Integer(heartRate), new Integer(breathRate));
        } else {
            if (isHeartRateEnabled()) {
                result = context.getString(ageGroup == Human.Adult ? R.string.share_heart_rate_adult_content
                        : R.string.share_heart_rate_baby_content, new Integer(heartRate));
            } else {
                assert (isBreathRateEnabled());
                result = context.getString(ageGroup == Human.Adult ? R.string.share_breath_rate_adult_content
                        : R.string.share_breath_rate_baby_content, new Integer(breathRate));
            }
        }
        return result;
    }

    private boolean isFacebookApp(final String packageName) {
        return packageName.equals("com.facebook.katana");
    }

    private boolean isTwitterApp(String packageName) {
        return packageName.equals("com.twitter.android");
    }

    /**
     * Exact matches only; any other mail package takes the default branch, which sends the same
     * intent.
     */
    private boolean isEmailApp(String packageName) {
        return packageName.equals("com.android.email") ||
                packageName.equals("com.yahoo.mobile.client.android.mail") ||
                packageName.equals("com.google.android.gm") ||
                packageName.equals("com.hotmail.Z7");
    }

    /**
     * Public so the owner can refresh the title after the rate preferences change.
     */
    public void updateTitle() {
        setTitle(buildTitle(getContext()));
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setAgeGroup(Human ageGroup) {
        this.ageGroup = ageGroup;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public void setBreathRate(int breathRate) {
        this.breathRate = breathRate;
    }
}

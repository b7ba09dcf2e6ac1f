/*
 * Counts app launches and records the first-launch time in the "apprater" preferences, and shows a
 * rating dialog once there have been at least seven launches and three days have passed. The
 * dialog is built in code, and its buttons get the same preferences editor and dialog. The
 * "dontshowagain" flag stops all counting and prompting.
 */
package com.solnofen.facion.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater
{
    public static void showRateDialogIfDue(final Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        // Once the flag is true this returns before anything is staged, so the launch counter
        // stops growing.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // Staged in the editor only; nothing is stored until the commit at the end of this method.
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch was stored yet, so the first call stores the current time and
        // the three-day window counts from then.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait for at least 7 launches and 3 days until first prompt
        if (launch_count >= 7) {
            // 3*24*60*60*1000 is 259,200,000 ms, which still fits in an int. The counter is never
            // reset here, so every launch from the seventh on prompts again once the window has
            // passed.
            if ( System.currentTimeMillis() >=
                    date_firstLaunch + (3 * 24 * 60 * 60 * 1000)) {
                // The dialog opens before the commit, and the same editor goes on to the button
                // listeners.
                showRateDialog(context, editor);
            }
        }

        // Runs whether or not the dialog was shown, so the counter and first-launch date are
        // always stored.
        editor.commit();
    }

    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor)
    {
        final String appName        = context.getString(R.string.app_name);
        final String title          = context.getString(R.string.apprate_tile, appName);
        final String message        = context.getString(R.string.apprate_message, appName);
        final String rateBtnText    = context.getString(R.string.apprate_rate_button, appName);
        final String remindBtnText  = context.getString(R.string.apprate_remind_button);
        final String noBtnText      = context.getString(R.string.apprate_no_button);

        final Dialog dialog = new Dialog(context);
        // Android needs window features to be requested before content is set, so this comes
        // before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setPadding(8, 4, 8, 8);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText(rateBtnText);
        // Only the rate and no buttons get the editor; the remind button's listener gets only the
        // dialog.
        b1.setOnClickListener(new RateAppClickListener(context, editor, dialog));
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText(remindBtnText);
        b2.setOnClickListener(new DismissDialogListener(dialog));
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText(noBtnText);
        b3.setOnClickListener(new DontShowAgainListener(editor, dialog));
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_rate);
        dialog.setTitle(title);
        dialog.show();
    }

}

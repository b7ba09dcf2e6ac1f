/*
 * View click handler for a rate prompt. It opens the store listing for com.solnofen.facion.gui
 * through a market link, then stores "dontshowagain" as true and closes the dialog.
 */
package com.solnofen.facion.gui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class RateAppClickListener
    implements android.view.View.OnClickListener
{

    RateAppClickListener(Context context, android.content.SharedPreferences.Editor editor, Dialog dialog)
    {
        this.context = context;
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
    	// The store page opens first. If no app handles the link, the flag is not written and the
    	// dialog stays open.
    	try
    	{
    		// The store link needs an app that handles it. If none does, the catch below returns
    		// before anything is written.
    		context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.solnofen.facion.gui")));
    	}
    	catch(ActivityNotFoundException e)
    	{
    		return;
    	}
        // With a null editor the flag is skipped, but the dialog still closes after the store
        // opens.
        if(editor != null)
        {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        this.dialog.dismiss();
    }

    final Context context;
    final android.content.SharedPreferences.Editor editor;
    final Dialog dialog;
}

/*
 * Dialog button handler that opens the blog page with a VIEW intent. It ignores which button was
 * pressed and leaves the dialog to its own handling.
 */
package com.solnofen.facion.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenBlogListener
    implements android.content.DialogInterface.OnClickListener
{
    final FacionAndroidActivity activity;
    
    OpenBlogListener(FacionAndroidActivity activity)
    {
    	this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://blog.example"));
        activity.startActivity(intent);
    }
    
}

/*
 * Builds a cancellable alert dialog whose body is a WebView that renders an HTML string resource,
 * with every "{0}" in it replaced by the installed package's version name. The constructor does
 * all of the setup. Callers show the dialog and call releaseWebView to destroy the WebView when
 * they are done with it.
 */
package com.solnofen.facion.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.webkit.WebView;

/**
 * Dialog that shows the about content together with the application version.
 */
public class AboutDialog extends AlertDialog
{
	private WebView webView = null;

	/** Instantiates a new about dialog. */
	public AboutDialog(Context context)
	{
		super(context);

		PackageInfo pinfo;
		// If the package lookup fails, the version stays empty and "{0}" is replaced with nothing.
		String version = "";
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		webView = new WebView(context);
		webView.loadDataWithBaseURL(null, context.getResources().getString(R.string.about_content).replaceAll("\\{0\\}", version), "text/html", "utf-8", null);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Build.VERSION.SDK is a string, so it is parsed first; setLayerType only exists from
		// Honeycomb (API 11), hence the guard.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		webView.getSettings().setDefaultFontSize(14);

		setTitle(R.string.about_title);
		setCancelable(true);
		setIcon(R.drawable.ic_launcher);
		// A null listener still closes the dialog, because AlertDialog buttons dismiss it after
		// they are clicked.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.about_close), (OnClickListener)null);
		setView(webView);
		setCanceledOnTouchOutside(true);
	}

	public void releaseWebView() {
		// webView is always set by the constructor, so this never dereferences null.
		webView.destroy();
	}

}

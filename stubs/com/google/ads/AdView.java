/*
 * Stand-in for the older Google AdMob ads (no network): a banner view that shows a plain grey box
 * with the word "Ad" until it is destroyed; drawn as the Play services stand-in draws it.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the older ads SDK's class, this one subclasses the Play services AdView.
 */
public class AdView extends com.google.android.gms.ads.AdView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shown = true;
    }
}

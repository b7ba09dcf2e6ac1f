/*
 * Makes a toggle button square whenever one of its layout dimensions is wrap_content, using the
 * other dimension's size for both sides.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ToggleButton;

public class ToggleButtonFixedRatio extends ToggleButton {
	public ToggleButtonFixedRatio(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A wrap_content height takes the width spec for both axes. For example, a width spec of
        // 120 measures as 120x120.
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            int size = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(size, size);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(size, size);
        } else {
            // Neither dimension wraps, so the button takes exactly the sizes given by the specs,
            // whatever the content needs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
        }
    }
}

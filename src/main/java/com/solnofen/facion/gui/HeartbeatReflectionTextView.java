package com.solnofen.facion.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class HeartbeatReflectionTextView extends View {

	private final float reflectionGap = 5;

	private String string;
	
	private Paint textPaint;
	private Paint bpmPaint;;
	
	private final Matrix flipMatrix = new Matrix();
	private final Paint gradientPaint = new Paint();
	private final PorterDuffXfermode maskMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

	private int w;
	private int h;

	/**
	 * This runs after the View constructor, so getResources() is already available.
	 */
	private final String bpmLabel = getResources().getString(R.string.view_bpm);

	// aesthetics
	private int labelSpacing ;
	private int padding ;
	
	public HeartbeatReflectionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.string = "";
		
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true); // smooth out edges
	    textPaint.setTextAlign(Paint.Align.CENTER); // center text
	    
	    bpmPaint = new Paint();
	    bpmPaint.setAntiAlias(true); // smooth out edges
	    bpmPaint.setTextAlign(Paint.Align.RIGHT); // right-align text
	    
	    final Typeface font = FacionUtils.getTypeface(context);
	    textPaint.setTypeface(font);
	    bpmPaint.setTypeface(font);

		applyTextSize(100f);
	    textPaint.setColor(0xffffffff);
	    bpmPaint.setColor(0xffffffff);
	    
	    postInvalidate();
	    
	    labelSpacing = 3;
	    padding = 5;

		// A vertical mirror, used to flip the lower half of the text bitmap.
		flipMatrix.preScale(1.0f, -1.0f);
	}
	
	private void updateSize()
	{
		// get height of text
		final Rect bounds = new Rect();
		// The height comes from a single digit, so the label and descenders do not count.
		textPaint.getTextBounds("9", 0, 1, bounds);
		
		h = bounds.height();
		// The width is the digits, the gap, the label, and padding on both sides. For example, 100
		// + 3 + 40 + 10 = 153.
		w = (int)(
				textPaint.measureText(string) + 
				labelSpacing + 
				bpmPaint.measureText(bpmLabel)
				)
			+ (padding << 1);
	}

	private void applyTextSize(float size) {
	    textPaint.setTextSize(size);
	    // The label is always a fifth of the digit size. For example, 100 gives 20.
	    bpmPaint.setTextSize(size/5);
	    updateSize();
	    postInvalidate();
	}

  	public final void setText(String string) {
        this.string = string;
        updateSize();
		postInvalidate();
	}
  	
	@Override
	protected void onDraw(android.graphics.Canvas canvas) {

		super.onDraw(canvas);
		
		final int w = this.w;
		final int h = this.h; 
		
		// Nothing is drawn until a positive size has been computed.
		if (w<=0 || h <=0) return;

		// magic numbers
		final int chunkDividHeight = 2;
		final int topHeight  = h + chunkDividHeight;
		// This is the lower half, rounded up, so the slice taken from row topHeight>>1 ends
		// exactly at the bitmap edge. For example, topHeight 73 starts at row 36 and is 37 rows
		// high.
		final int bottomHeight = topHeight - (topHeight>>1);
		
		// draw the whole text onto canvas
		final Bitmap bitmap = Bitmap.createBitmap(w, topHeight, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(bitmap);
		
		final int bpmSize = (int) bpmPaint.measureText(bpmLabel);
		// The digits are centred in the width left of the label, with the baseline on the bottom
		// row.
		c.drawText(string, (this.w-bpmSize)>>1, h, textPaint);
		// The label is right-aligned, one padding in from the edge.
		c.drawText(bpmLabel, this.w-padding, h, bpmPaint);
		
		// flip in the bottom part
		final Bitmap flippedPart = Bitmap.createBitmap(
				bitmap, 0, topHeight>>1, w, bottomHeight, flipMatrix, false);
		
		// then painting the reflection
		final Bitmap output = Bitmap.createBitmap(
				w, topHeight + chunkDividHeight + bottomHeight, Bitmap.Config.ARGB_8888);
		final Canvas c2 = new Canvas(output);
		// painting the first unflipped part
		c2.drawBitmap(bitmap, 0, 0, null);
		// then draw the reflected part
		c2.drawBitmap(flippedPart, 0, topHeight + chunkDividHeight, null);
		
		// create effect mask
		//  * Intially start with a gradient shaded from a colour to a transparent color
		final LinearGradient reflectionShader =
			new LinearGradient
			(0, bitmap.getHeight(), 0,
			 output.getHeight()+ chunkDividHeight,
			 0x70ffffff, // start colour
			 0xffffff, // end colour
			 Shader.TileMode.CLAMP);
		// * then set the shader into the paint
		
		
		// *  then force GRADIENT_MASK such that only the common areas between
		//	the gradient and shader will be able to be drawn
		gradientPaint.setShader(reflectionShader);
		// DST_IN keeps the reflection only as opaque as the gradient. It fades from alpha 0x70 to
		// fully transparent.
		gradientPaint.setXfermode(maskMode);
		
		// Drawing results' effect mask
		c2.drawRect(
				0, bitmap.getHeight()+chunkDividHeight,
				w, output.getHeight(),
				gradientPaint);

		// determining the position for center the reflection drawable
		final int marginLeft;
		// This centres a block 1.5 digit-heights tall vertically. It is clamped so the block never
		// starts above the view.
		final int marginTop = Math.max(0,(getMeasuredHeight()>>1)-(((h>>1)+h)>>1));

		// The constructor sets CENTER, and no shown code changes it.
		if (textPaint.getTextAlign() == Paint.Align.CENTER) {
			marginLeft = (getMeasuredWidth()-w)>>1;
		} else if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
			marginLeft = (getMeasuredWidth()-w);
		} else {
			marginLeft = 0;
		}
		
		// draw into main canvas
		canvas.drawBitmap(output, marginLeft, marginTop, null);
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Check whether current size is larger than the maxsize
		final Rect bounds = new Rect();
		float low = 0, high = 1000, mid = 500;
		int curHeight = 0, curWidth = 0;
		
		// This is a binary search over sizes 0 to 1000. It stops once the worst-case text "999"
		// with "BPM" fits within 20px of the available width, or when the search interval
		// collapses.
		while (maxWidth-curWidth>20f || maxWidth-curWidth<0)
		{
			mid=(low+high)*0.5f;
			textPaint.setTextSize(mid);
		    bpmPaint.setTextSize(mid/5);
		    
		    curWidth = (int) (
					textPaint.measureText("999") + 
					labelSpacing + 
					bpmPaint.measureText("BPM")
					)
				+ (padding << 1);
		
		    if (curWidth > maxWidth)
		    	high = mid;
		    else
		    	low = mid;

			if (Math.abs(high-low)<0.01) break;
		}
		
		textPaint.getTextBounds("999", 0, "999".length(), bounds);
		// The height is the digits plus the half-height reflection plus padding. For example,
		// digits 60 high give 60 + 30 + 10 = 100.
		curHeight  = bounds.height()+(bounds.height()>>1) + (padding << 1);
		
		// preliminary binary search
		low = 0;
		// The height search can only shrink the size found for the width, never grow it.
		high = mid;
		final float defaultSize  = mid;
		float size = defaultSize;
		// If the width-fit size already fits the height, the loop never runs and that size is
		// kept.
		while (maxHeight-curHeight>20f || maxHeight-curHeight<0)
		{
			size=(high+low)*0.5f;
			textPaint.setTextSize(size);
			
			textPaint.getTextBounds("999", 0, "999".length(), bounds);
			curHeight  = bounds.height()+(bounds.height()>>1) + (padding << 1);
			
			if (curHeight>maxHeight)
		    	high = size;
		    else
		    	low = size;
			
			// This stops when the search interval collapses, even if the 20px target is missed.
			if (Math.abs(high-low)<0.01) break;
		}
		
		// This sets the label size as well and recomputes w and h for onDraw.
		applyTextSize(size);

		setMeasuredDimension(maxWidth, maxHeight);
	}
}

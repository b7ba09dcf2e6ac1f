package com.solnofen.facion.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

/**
 * Draws the value and an optional unit label, with a mirrored and fading copy of the lower half
 * below them.
 */
public class VitalSignReflectionTextView extends View {
	
	//Text to draw
	private String text;
	/**
	 * The paint for the value
	 */
	private Paint valuePaint;
	private Paint unitPaint;
	
	private int unitSpacing;
	private final float reflectionGap = 5;
	
	private final Matrix reflectionMatrix = new Matrix();
	private final Paint gradientPaint = new Paint();
	/**
	 * DST_IN keeps existing pixels scaled by the gradient alpha, which fades the reflection
	 * downward.
	 */
	private final PorterDuffXfermode fadeXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private final String unitLabel;

	private boolean showUnit = true;
	private int height;
	private int width;
	private int padding;
	
	
	public VitalSignReflectionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.unitLabel = this.getResources().getString(R.string.view_bpm);
		
		this.text = "";
		this.valuePaint = new Paint();
		this.valuePaint.setAntiAlias(true);
        this.valuePaint.setTextAlign(Paint.Align.CENTER);
        
        this.unitPaint = new Paint();
		this.unitPaint.setAntiAlias(true);
        this.unitPaint.setTextAlign(Paint.Align.RIGHT);
        
        final Typeface t = FacionUtils.getTypeface(context);
        this.valuePaint.setTypeface(t);
        this.unitPaint.setTypeface(t);
        
        this.setTextSize(100);
        this.setTextColor(Color.DKGRAY);
        this.unitSpacing = 3;
        this.padding = 0;
		// Vertical flip used when cutting the reflection bitmap.
		this.reflectionMatrix.preScale(1, -1);
		
		TypedArray r = context.obtainStyledAttributes(attrs, R.styleable.com_solnofen_gui_VitalSignReflectionTextView);
		// The show-unit flag defaults to true.
		this.showUnit = r.getBoolean(R.styleable.com_solnofen_gui_VitalSignReflectionTextView_showUnit, true);
		r.recycle();
	}
	
	/**
	 * Two bisections. The first finds a size where "199" plus the unit fits 0 to 5 px inside
	 * width. The second only shrinks that size until 1.5 times the glyph height fits the same way.
	 */
	private float fitTextSize(int width, int height) {
		Rect bounds = null;
		float textSize = 500;
		
		//Binary search for an appropriate (width, height)-fit.
		//a) Width:
		float lowerBound = 0;
		float upperBound = 1000;
		int newWidth = 0;
		// Ends when 0 <= width - newWidth <= 5, or when the bounds converge within 0.01 if no size
		// lands in that window.
		while(width - newWidth > 5 || width - newWidth < 0) {
			textSize = 0.5f * (lowerBound + upperBound);
			this.valuePaint.setTextSize(textSize);
			this.unitPaint.setTextSize(textSize / 5.0f);
			//Approximate the bounds here: Just the maximum string of numbers will be enough.
			float newWidth1 = this.valuePaint.measureText("199"),
					newWidth2 = this.showUnit ? this.unitSpacing + this.unitPaint.measureText("BPM") : 0;
			newWidth = (int)(newWidth1 + newWidth2) + (this.padding << 1);
			if(newWidth > width) {
				//Zu gross, von oben runter
				upperBound = textSize;
			} else {
				lowerBound = textSize;
			}
			if(Math.abs(upperBound - lowerBound) < 0.01) {
				break;
			}
		}

		//b) Height
		this.valuePaint.getTextBounds("199", 0, "199".length(), bounds = new Rect());
		int newHeight = bounds.height();
		// Glyph height plus half again for the reflection. Example: glyph 40 gives 60 plus twice
		// padding.
		newHeight = newHeight + (newHeight >> 1) + (this.padding << 1);
		lowerBound = 0.0f;
		// Capped at the width-fitted size, so the height pass can never widen the text.
		upperBound = textSize;
		while(height - newHeight > 5 || height - newHeight < 0) {
			textSize = 0.5f * (lowerBound + upperBound);
			this.valuePaint.setTextSize(textSize);
			this.valuePaint.getTextBounds("199", 0, "199".length(), bounds = new Rect());
			newHeight = bounds.height();
			newHeight = newHeight + (newHeight >> 1) + (this.padding << 1);
			if(newHeight > height) {
				//Zu gross, von oben runter
				upperBound = textSize;
			} else {
				lowerBound = textSize;
			}
			if(Math.abs(upperBound - lowerBound) < 0.01) {
				break;
			}
		}
		return textSize;
	}
	
	/*
	 * Sets the size on every text change, e.g. every time the heart beat changes.
	 */
	private void updateSize() {
		// Height comes from a single "9" glyph; width comes from the actual text plus unit.
		Rect bounds = new Rect();
		this.valuePaint.getTextBounds("9", 0, 1, bounds);
		this.height = bounds.height();
		float newWidth1 = this.valuePaint.measureText(this.text),
				newWidth2 = this.showUnit ? this.unitSpacing + this.unitPaint.measureText(this.unitLabel) : 0;
		this.width = (int)(newWidth1 + newWidth2) + (this.padding << 1);
	}
	/**
	 * Draw the label TextView reflect
	 */
	protected void drawReflection(Canvas canvas) {
		
		final int width = this.width;
		final int height = this.height;
		
		// Before any size is known these are 0, and createBitmap would reject them.
		if (width <= 0 || height <= 0) 
			return;
		
		// Example: height 40 gives height1 42, height2 21 (the larger half) and height3 65 (text,
		// 2 px gap, reflection).
		final int height1 = height + 2;
		final int height2 = height1 - (height1 >> 1);
		final int height3 = height1 + 2 + height2;
		
		//This is where the text will be painted and on top of the reflection
		final Bitmap textBitmap = Bitmap.createBitmap(width, height1, Bitmap.Config.ARGB_8888);
		final Canvas textCanvas = new Canvas(textBitmap);
		
		//Draw the text first:
		final int unitWidth = this.showUnit ? (int)this.unitPaint.measureText(this.unitLabel) : 0;
		// valuePaint is center-aligned, so x is the middle of the space left of the unit.
		textCanvas.drawText(this.text, (this.width - unitWidth) >> 1, height , valuePaint);
		
		//Now draw the unit:
		if(this.showUnit) {
			// unitPaint is right-aligned, so the unit ends at width - padding.
			textCanvas.drawText(this.unitLabel, this.width - this.padding, height, unitPaint);
		}
		
		//Reflect only the Bottom Half of the content:
		final Bitmap secondHalf = Bitmap.createBitmap(textBitmap, 0, height1 >> 1, width, height2, reflectionMatrix, false);
		final Bitmap fullBitmap = Bitmap.createBitmap(width, height3, Bitmap.Config.ARGB_8888);
		final Canvas fullCanvas = new Canvas(fullBitmap);
		
		//Draw the first half:
		fullCanvas.drawBitmap(textBitmap, 0, 0, null);
		
		//Draw the second half from bottom.
		fullCanvas.drawBitmap(secondHalf, 0, height1 + 2, null);
		
		//And add the draw the fading of the original text to the reflection.
		LinearGradient fadeGradient = new LinearGradient(
				0, textBitmap.getHeight(), 0,
				fullBitmap.getHeight() + 2,
				0x70FFFFFF, 0x00FFFFFF,
				Shader.TileMode.CLAMP);
		gradientPaint.setShader(fadeGradient);
		gradientPaint.setXfermode(fadeXfermode);
		fullCanvas.drawRect(0, textBitmap.getHeight() + 2,
				width, fullBitmap.getHeight(), gradientPaint);
		
		//Now, only draw the given offsets to ensure a correct y-offset of the text...
		final int yOffset = Math.max(0, (this.getMeasuredHeight() >> 1) - (((height >> 1) + height) >> 1));
		//...and an x-offset for the location of the text
		int xOffset = 0;
		// Follows valuePaint alignment; LEFT keeps xOffset 0.
		if(this.valuePaint.getTextAlign() == Paint.Align.CENTER) {
			xOffset = (this.getMeasuredWidth() - width) >> 1;
		} else if(this.valuePaint.getTextAlign() == Paint.Align.RIGHT) {
			xOffset = this.getMeasuredWidth() - width;
		}
		canvas.drawBitmap(fullBitmap, xOffset, yOffset, null);
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.drawReflection(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        
        //Make it fit.
        float textSize = this.fitTextSize(wSize, hSize);
        // setTextSize reruns updateSize, so the fitted size reaches drawReflection.
        this.setTextSize(textSize);
        this.setMeasuredDimension(wSize, hSize);
	}
	
	public void setText(String text) {
		this.text = text;
		this.updateSize();
		this.postInvalidate();
	}
	
	public void setTextColor(int color) {
		this.valuePaint.setColor(color);
		this.unitPaint.setColor(color);
		this.postInvalidate();
	}

	public void setTextSize(float textSize) {
		//Set size requires re computing all measures.
        this.valuePaint.setTextSize(textSize);
        // The unit is always a fifth of the value size; fitTextSize uses the same ratio.
        this.unitPaint.setTextSize(textSize / 5.0f);
        this.updateSize();
        this.postInvalidate();
	}
}

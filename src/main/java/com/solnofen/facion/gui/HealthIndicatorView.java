/*
 * Draws a horizontal bar split into four colored zones, with the zone boundaries printed
 * underneath, a white marker triangle above the bar at the current value, and a message about that
 * value above the triangle. The zone boundaries come from fixed breath-rate numbers or from the
 * heart-rate thresholds array, and are chosen by measurement type and by whether the profile is
 * adult or baby. The bar, its gradients and its labels are rendered once into a cached bitmap.
 * Each range setter clears that cache, so the next onDraw rebuilds it, while the marker and
 * message are redrawn on every frame.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.solnofen.facion.gui.history.HeartRateDatabase;

public class HealthIndicatorView extends View {
	/**
	 * Normal range minimum
	 */
	private int rangeMin = 0;
	/**
	 * Normal range maximum. Warning range starts here
	 */
	private int normalMax = 0;
	/**
	 * Warning range minimum
	 */
	private int warningMin = 0;
	/**
	 * Warning range maximum. High range starts here
	 */
	private int warningMax = 0;
	/**
	 * High range minimum
	 */
	private int highMin = 0;
	/**
	 * High range maximum. Critical range starts here
	 */
	private int highMax = 0;
	/**
	 * Critical range minimum
	 */
	private int criticalMin = 0;
	/**
	 * Critical range maximum.
	 */
	private int criticalMax = 0;

	/**
	 * Side length in pixels of the square bitmap that holds the marker triangle.
	 */
	private final int triangleSize = 9;
	/**
	 * Horizontal inset on both sides of the bar, so the bar width is the view width minus twice
	 * this.
	 */
	private final int padding = 4;
	
	/**
	 * Vertical shift applied to everything onDraw paints, including the cached background bitmap.
	 */
	private final int triangleOffset = 5;
	
	/**
	 * Cache of the bar image. It is null until the first draw, and null again after any range
	 * change, which makes onDraw rebuild it.
	 */
	private volatile Bitmap backgroundBitmap = null;
	private Bitmap triangleBitmap = null;
	
	private final Paint textPaint;
	/**
	 * Value the marker and message show. It is an unchecked int and may fall outside the ranges;
	 * onDraw clamps only the marker position.
	 */
	private int currentValue = 68;
	
	/**
	 * Profile age above 3 means Adult, otherwise Baby. The same rule is applied again in
	 * reloadThresholds.
	 */
	private Human human = FacionUtils.getActiveProfileAge() > 3 ? Human.Adult : Human.Baby;
	
	private MeasureType measurementType = MeasureType.HeartRate;
	
	/**
	 * Heart-rate bounds read as four start/end pairs: normal, warning, high, critical. It stays
	 * null until reloadThresholds runs, and HeartRate ranges read indices 0 to 7 from it.
	 */
	private int[] thresholds;
	final Typeface typeface;
	
	public HealthIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		typeface = FacionUtils.getTypeface(context);
		
		//Create paint for the message text
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		// Message text is drawn at one and a half times the paint's default size.
		textPaint.setTextSize(textPaint.getTextSize() * 1.5f);
		textPaint.setTypeface(typeface);
        textPaint.setShadowLayer(2f, 2f, 2f, Color.BLACK);
		setBackgroundColor(getResources().getColor(R.color.health_indicator_view_background_color));
	}
	
	/**
	 * Returns how far the text's bounds extend past those of a lone "l", by measuring text+"l"
	 * against "l". A value with no descenders gives 0; a descender makes it positive, and onDraw
	 * subtracts it to lift the baseline.
	 */
	private int getTextHeightOffset(String text, Paint paint) {
		String s1 = text + "l";
		Rect r1 = new Rect(), r2 = new Rect();
		paint.getTextBounds(s1, 0, s1.length(), r1);
		paint.getTextBounds("l", 0, "l".length(), r2);
		return r1.height() - r2.height();
	}

	/**
	 * Each range setter drops the cached bar so it is redrawn with the new numbers. The assert
	 * only fires when Java assertions are enabled.
	 */
	private void setNormalRange(int start, int end) {
		assert(start < end);
		this.rangeMin = start;
		this.normalMax = end;
		this.backgroundBitmap = null;
	}
	
	/**
	 * For HeartRate this needs thresholds already loaded by reloadThresholds. Adult and Baby both
	 * take the same array slots, so the difference between them comes from which array the
	 * database returned.
	 */
	private void applyRangesForMeasurement() {
		switch(this.measurementType) {
		case BreathRate:
			switch(human) {
			case Adult:
				this.setNormalRange(5, 8);
				this.setWarningRange(8, 15);
				this.setHighRange(15, 20);
				this.setCriticalRange(20, 30);
				break;
			case Baby:
				this.setNormalRange(20, 25);
				this.setWarningRange(25, 30);
				this.setHighRange(30, 40);
				this.setCriticalRange(40, 50);
				break;
			}
			break;
		case HeartRate:
			switch(human) {
			case Adult:
				this.setNormalRange(thresholds[0], thresholds[1]);
				this.setWarningRange(thresholds[2], thresholds[3]);
				this.setHighRange(thresholds[4], thresholds[5]);
				this.setCriticalRange(thresholds[6], thresholds[7]);
				break;
			case Baby:
				this.setNormalRange(thresholds[0], thresholds[1]);
				this.setWarningRange(thresholds[2], thresholds[3]);
				this.setHighRange(thresholds[4], thresholds[5]);
				this.setCriticalRange(thresholds[6], thresholds[7]);
				break;
			}
			break;
		}
	}
	
	private void setWarningRange(int start, int end) {
		assert(start < end);
		this.warningMin = start;
		this.warningMax = end;
		this.backgroundBitmap = null;
	}
	
	private void setHighRange(int start, int end) {
		assert(start < end);
		this.highMin = start;
		this.highMax = end;
		this.backgroundBitmap = null;
	}
	
	private void setCriticalRange(int start, int end) {
		assert(start < end);
		this.criticalMin = start;
		this.criticalMax = end;
		this.backgroundBitmap = null;
	}
	
	/**
	 * Builds a full-view bitmap. The bar fills the middle third vertically: yOffset is height/3
	 * and the bar height is what remains after two yOffsets. For example, a 300x90 view gives
	 * yOffset 30, a bar 30 high and 292 wide.
	 */
	private Bitmap getBackgroundBitmap() {
		final Bitmap bmp = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
		final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStrokeWidth(1);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
		final Canvas c = new Canvas(bmp);
		
		final int yOffset = this.getHeight() / 3, width = this.getWidth() - 2*padding, height = this.getHeight() - yOffset - yOffset;

		// Zone edges are fractions of criticalMax - rangeMin. For adult breath rate (5..30) the
		// span is 25, so the edges are (8-5)/25=0.12, (15-5)/25=0.40, (20-5)/25=0.60 and 1.0. An
		// equal rangeMin and criticalMax makes this span zero.
		float totalRange = this.criticalMax - this.rangeMin;
		float percentageWarning = (float)(this.normalMax - this.rangeMin) / totalRange;
		float percentageHigh = (float)(this.warningMax - this.rangeMin) / totalRange;
		float percentageCritical = (float)(this.highMax - this.rangeMin) / totalRange;
		float percentageEnd = (float)(this.criticalMax - this.rangeMin) / totalRange;
		
		//One filled area per range, side by side along the bar
		Path finalTriangleNormal = new Path(),
		finalTriangleWarning = new Path(),
		finalTriangleHigh = new Path(),
		finalTriangleCritical = new Path();
		
		//Normal: start at the top left corner
		finalTriangleNormal.moveTo(padding, yOffset);
		// The 1.01 factor pushes each zone's right edge slightly into the next zone, which is
		// painted afterward on top of the overlap.
		finalTriangleNormal.lineTo(padding + width * percentageWarning * 1.01f, yOffset);
		
		//Go down to the bottom and back to the left
		finalTriangleNormal.lineTo(padding + width * percentageWarning * 1.01f, yOffset + height);
		finalTriangleNormal.lineTo(padding, yOffset + height);
		finalTriangleNormal.close();
		
		//Warning:
		finalTriangleWarning.moveTo(padding + width * percentageWarning, yOffset);
		finalTriangleWarning.lineTo(padding + width * percentageHigh*1.01f, yOffset);
		finalTriangleWarning.lineTo(padding + width * percentageHigh*1.01f, yOffset + height);
		finalTriangleWarning.lineTo(padding + width * percentageWarning, yOffset + height);
		finalTriangleWarning.close();
		
		//High:
		finalTriangleHigh.moveTo(padding + width * percentageHigh, yOffset);
		finalTriangleHigh.lineTo(padding + width * percentageCritical * 1.01f, yOffset);
		finalTriangleHigh.lineTo(padding + width * percentageCritical * 1.01f, yOffset + height);
		finalTriangleHigh.lineTo(padding + width * percentageHigh, yOffset + height);
		finalTriangleHigh.close();
		
		//Critical:
		finalTriangleCritical.moveTo(padding + width * percentageCritical, yOffset);
		finalTriangleCritical.lineTo(padding + width * percentageEnd, yOffset);
		finalTriangleCritical.lineTo(padding + width * percentageEnd, yOffset + height);
		finalTriangleCritical.lineTo(padding + width * percentageCritical, yOffset + height);
		finalTriangleCritical.close();
		
		//Draw some gradient for warning, high, critical zone:
		bgPaint.setShader(new LinearGradient(padding, yOffset, padding + width*percentageWarning, yOffset, 0xFF00FF00, 0xFFFFFF00, Shader.TileMode.CLAMP));
		c.drawPath(finalTriangleNormal, bgPaint);
		bgPaint.setShader(new LinearGradient(padding + width*percentageWarning, yOffset, padding + width*percentageHigh, yOffset, 0xFFFFFF00, 0xFFFFBC00, Shader.TileMode.CLAMP));
		c.drawPath(finalTriangleWarning, bgPaint);
		bgPaint.setShader(new LinearGradient(padding + width*percentageHigh, yOffset, padding + width*percentageCritical, yOffset, 0xFFFFBC00, 0xFFFFA500, Shader.TileMode.CLAMP));
		c.drawPath(finalTriangleHigh, bgPaint);
		bgPaint.setShader(new LinearGradient(padding + width*percentageCritical, yOffset, padding + width*percentageEnd, yOffset, 0xFFFFA500, 0xFFFF0000, Shader.TileMode.CLAMP));
		c.drawPath(finalTriangleCritical, bgPaint);

		// A one-pixel white outline around the whole bar is drawn after the fills, so it sits on
		// top of them.
		c.drawRect(padding, yOffset, padding + width - 1, yOffset + height - 1, borderPaint);
		
		Rect bounds = new Rect();
		
		Paint pn = new Paint(Paint.ANTI_ALIAS_FLAG);
		pn.setTextSize(pn.getTextSize() * 1f);
		pn.setColor(Color.WHITE);
		pn.setAntiAlias(true);
		pn.setTextAlign(Paint.Align.CENTER);
		pn.setTypeface(typeface);
		pn.getTextBounds("1", 0, 1, bounds);
		pn.setShadowLayer(2f, 2f, 2f, Color.BLACK);
		
		// Labels sit below the bar: twice yOffset is roughly the bar's bottom edge, plus 1.8 times
		// the height of a digit.
		final float yTextPositionMin = yOffset*2 + bounds.height() * 1.8f;
		
		//Paint text on bounds
		final String minValueText = "" + this.rangeMin;
		pn.getTextBounds(minValueText, 0, minValueText.length(), bounds);
		
		int xOffset = bounds.width() >> 1;
		// The x is the label's center, since pn is center-aligned. It is clamped between half the
		// label's width and the view width minus half the width minus padding, which keeps each
		// label inside the view.
		c.drawText(minValueText, Math.min(this.getWidth() - xOffset - padding, Math.max(xOffset, padding - xOffset + 0)), yTextPositionMin, pn);
		
		final String warningValueText = "" + this.warningMin;
		pn.getTextBounds(warningValueText, 0, warningValueText.length(), bounds);

		xOffset = bounds.width() >> 1;
		
		// Label position scales the zone start into the bar width. For example, warningMin 8 in
		// the 5..30 span with width 292 gives 3/25*292 ≈ 35.
		double position = (double)(this.warningMin - this.rangeMin) / (this.criticalMax - this.rangeMin) * width;
		c.drawText(warningValueText, Math.min(this.getWidth() - xOffset - padding, Math.max(xOffset, (int)position + (padding - xOffset))), yTextPositionMin, pn);
		
		final String highValueText = "" + this.highMin;
		pn.getTextBounds(highValueText, 0, highValueText.length(), bounds);

		xOffset = bounds.width() >> 1;
		
		position = (double)(this.highMin - this.rangeMin) / (this.criticalMax - this.rangeMin) * width;
		c.drawText(highValueText, Math.min(this.getWidth() - xOffset - padding, Math.max(xOffset, (int)position + (padding - xOffset))), yTextPositionMin, pn);
		
		final String criticalValueText = "" + this.criticalMin;
		pn.getTextBounds(criticalValueText, 0, criticalValueText.length(), bounds);
		
		xOffset = bounds.width() >> 1;
		
		position = (double)(this.criticalMin - this.rangeMin) / (this.criticalMax - this.rangeMin) * width;
		c.drawText(criticalValueText, Math.min(this.getWidth() - xOffset - padding, Math.max(xOffset, (int)position + (padding - xOffset))), yTextPositionMin, pn);
		
		final String maxValueText = "" + this.criticalMax;
		pn.getTextBounds(maxValueText, 0, maxValueText.length(), bounds);
		
		xOffset = bounds.width() >> 1;
		// The last label is positioned at the far end of the bar, then clamped by the same rule as
		// the others.
		c.drawText(maxValueText, Math.min(this.getWidth() - xOffset - padding, Math.max(xOffset, padding - xOffset + width)), yTextPositionMin, pn);
		
		return bmp;
	}
	
	/**
	 * Picks a localized message by value band; each string is formatted with currentValue.
	 * HeartRate returns from inside its switch. BreathRate breaks out to the second switch, which
	 * uses only the normal and high maxima. Any other type returns null.
	 */
	private String getMessage() {
		switch(this.measurementType) {
		case BreathRate:
			break;
		case HeartRate:
			switch(this.human) {
			case Adult:
				if(this.currentValue <= this.normalMax) {
					return getResources().getString(R.string.very_low_adult_heart_rate, currentValue);
				} else if(this.currentValue <= this.warningMax) {
					return getResources().getString(R.string.low_adult_heart_rate, currentValue);
				} else if(this.currentValue <= this.highMax) {
					return getResources().getString(R.string.medium_adult_heart_rate, currentValue);
				} else {
					return getResources().getString(R.string.high_adult_heart_rate, currentValue);
				}
			case Baby:
				// Baby heart-rate messages use only three bands, with the warning maximum as the
				// lowest cut.
				if(this.currentValue <= this.warningMax) {
					return getResources().getString(R.string.low_baby_heart_rate, currentValue);
				} else if(this.currentValue <= this.highMax) {
					return getResources().getString(R.string.average_baby_heart_rate, currentValue);
				} else {
					return getResources().getString(R.string.high_baby_heart_rate, currentValue);
				}
			}
			break;
		default:
			return null;
		}
		switch(this.human) {
			case Adult:
				if(this.currentValue <= this.normalMax) {
					return getResources().getString(R.string.low_adult_breath_rate, currentValue);
				} else if(this.currentValue <= this.highMax) {
					return getResources().getString(R.string.average_adult_breath_rate, currentValue);
				} else {
					return getResources().getString(R.string.high_adult_breath_rate, currentValue);
				}
			case Baby:
				if(this.currentValue <= this.normalMax) {
					return getResources().getString(R.string.low_baby_breath_rate, currentValue);
				} else if(this.currentValue <= this.highMax) {
					return getResources().getString(R.string.average_baby_breath_rate, currentValue);
				} else {
					return getResources().getString(R.string.high_baby_breath_rate, currentValue);
				}
		}
		return null;
	}
	
	/**
	 * Paints a filled white triangle pointing down: its top edge runs along y=0 and its apex is at
	 * (4,8) for size 9, so it points at the bar below it.
	 */
	private Bitmap getTriangleBitmap() {
		final Bitmap bmp = Bitmap.createBitmap(triangleSize, triangleSize, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(bmp);
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        final Path triangle = new Path();
        triangle.moveTo(triangleSize >> 1, triangleSize - 1);
        triangle.lineTo(triangleSize - 1, 0);
        triangle.lineTo(0, 0);
        triangle.close();
        c.drawPath(triangle, p);
		return bmp;
	}
	
	/**
	 * Reloads the heart-rate bounds, then re-derives Adult/Baby from the profile age. setHuman
	 * reapplies the ranges and schedules a redraw.
	 */
	public void reloadThresholds() {
		this.thresholds = null;
		this.thresholds = HeartRateDatabase.getInstance().getHeartRateRanges();
		this.setHuman(FacionUtils.getActiveProfileAge() > 3 ? Human.Adult : Human.Baby);
	}

	public Human getHuman() {
		return this.human;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The field is read once into a local, so this draw uses a single bitmap even if a setter
		// clears the field meanwhile.
		Bitmap bmpBackground = this.backgroundBitmap;
		
		//If we don't have one yet, create it.
		if(bmpBackground == null) {
			bmpBackground = this.getBackgroundBitmap();
			//Cache the bitmap.
			this.backgroundBitmap = bmpBackground;
		}
		
		if(this.triangleBitmap == null) {
			this.triangleBitmap = this.getTriangleBitmap();
		}
		
		final int yOffset = this.getHeight() / 3, width = this.getWidth() - 2*padding;
		//Draw the background area here. 
		canvas.drawBitmap(bmpBackground, 0, this.triangleOffset, null);
		
		//Draw the triangle
		float triangleX = Math.min(1.0f, Math.max(0.0f, (float)(this.currentValue - this.rangeMin) / (this.criticalMax - this.rangeMin)));
		canvas.drawBitmap(this.triangleBitmap, padding + triangleX * width - (triangleSize >> 1), yOffset - triangleSize * 1.1f + this.triangleOffset, null);
		
		//Draw the text here, centered above the triangle but kept inside the bar:
		textPaint.setTextAlign(Paint.Align.LEFT);
		final String message = this.getMessage();
		Rect bounds = new Rect();
		textPaint.getTextBounds(message, 0, message.length(), bounds);
		// The message is centered on the marker, then shifted so it never starts before 0 or ends
		// past the bar width; padding is added when drawing.
		float textX = triangleX * width - (bounds.width() >> 1);
		if(textX < 0f) {
			textX = 0f;
		} else if(bounds.width() + textX > width) {
			textX = width - bounds.width();
		}
		canvas.drawText(message, textX + padding, yOffset - triangleSize * 1.5f - this.getTextHeightOffset(message, textPaint)  + this.triangleOffset, this.textPaint);
	}
	
	/**
	 * Only the marker and message change, so the cached bar stays valid. postInvalidate may be
	 * called from a non-UI thread.
	 */
	public void setCurrentValue(int heartRate) {
		this.currentValue = heartRate;
		this.postInvalidate();
	}
	
	/**
	 * Both setters reapply the ranges, which clears the cached bar, and then schedule a redraw.
	 */
	public void setHuman(Human human) {
		this.human = human;
		this.applyRangesForMeasurement();
		this.postInvalidate();
	}
	
	public void setMeasurementType(MeasureType measurementType) {
		this.measurementType = measurementType;
		this.applyRangesForMeasurement();
		this.postInvalidate();
	}
}

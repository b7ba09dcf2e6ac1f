/*
 * Shows a confidence level between 0 and 1 as a vertical column of 10 segments, filled from the
 * bottom up. setConfidence sets the level and addConfidence adjusts it. Both clamp the level to
 * [0, 1] and request a redraw only when the number of filled segments changes. onMeasure records
 * the measured size, which onDraw uses to size the segments.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ConfidenceBarView extends View {
    final private int segmentCount = 10;
    private double confidence = 0.0;
    final private double maxConfidence = 1.0;
    private double viewWidth = 20.;
    private double viewHeight = 100.;
    private final Paint filledPaint;
    private final Paint emptyPaint;

    public ConfidenceBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        filledPaint = new Paint();
        filledPaint.setColor(Color.GREEN);
        emptyPaint = new Paint();
        emptyPaint.setColor(Color.LTGRAY);
    }

    /**
     * The cast truncates toward zero: a level of 0.37 gives 3.7, which becomes 3 segments. Only a
     * level of exactly 1.0 fills all 10.
     */
    private int segmentsFor(double level) {

        double fraction = level / maxConfidence;
        double n = fraction * segmentCount;
        return (int) n;
    }

    public void addConfidence(double delta) {

        int segmentsBefore = segmentsFor(confidence);

        confidence += delta;
        confidence = Math.max(0, Math.min(confidence, maxConfidence));

        if (segmentsBefore != segmentsFor(confidence)) {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int preferredWidth = (int) (viewWidth - getPaddingLeft() - getPaddingRight());
        // Each segment gets a twentieth of the content height and is followed by a gap of the same
        // size. For example, 200 px with no padding yields 10-px segments at y = 0, 20, ..., 180.
        int preferredSegHeight = (int) (viewHeight - getPaddingTop() - getPaddingBottom()) / (segmentCount * 2);

        canvas.translate(getPaddingLeft(), getPaddingTop());

        // Segments are drawn top to bottom with i counting down, and segment i is filled when i is
        // within the filled count, so filled segments gather at the bottom.
        for (int i = segmentCount; i > 0; --i) {
            if (i <= segmentsFor(confidence)) {
                canvas.drawRect(new Rect(0, 0, preferredWidth, preferredSegHeight), filledPaint);
            } else {
                canvas.drawRect(new Rect(0, 0, preferredWidth, preferredSegHeight), emptyPaint);
            }
            canvas.translate(0, 2 * preferredSegHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Stored for onDraw, which sizes the segments from these values rather than from getWidth
        // and getHeight.
        viewWidth = measuredWidth;
        viewHeight = measuredHeight;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setConfidence(double confidence) {

        int segmentsBefore = segmentsFor(this.confidence);
        this.confidence = confidence;
        this.confidence = Math.max(0, Math.min(this.confidence, maxConfidence));

        if (segmentsBefore != segmentsFor(this.confidence)) {
            postInvalidate();
        }

    }
}

/*
 * A transparent overlay that marks where a face, and in breath mode the chest, should be placed.
 * It draws corner brackets around two rectangles, with optional centred labels. setBaseline
 * derives the chest rectangle from a vertical position and the view width. setBreathMode then
 * derives the face rectangle; when turning breath mode on it reads the chest rectangle, so
 * setBaseline must run first. setHighlight switches the paint colours, and onDraw draws the chest
 * frame before the face frame so the face sits on top.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class FaceRectView extends View {

    private final int cornerLength = 60;
    private final int strokeWidth = 8;


    private Rect faceRect;
    private Rect shoulderRect;

    private final double faceScale = 0.6;
    private final double chestScale = 0.5;
    private final double faceWidthRatio = 0.7;
    private final double chestOffsetRatio = 0.25;
    private boolean showText = false;
    /**
     * Vertical position set by setBaseline; it also places the face rectangle when breath mode is
     * off.
     */
    private int baseline;
    private final int highlightOnColor;
    private final int highlightOffColor;
    private final int breathOnColor;
    private boolean breathMode;
    private Paint facePaint;
    private Paint chestPaint;
    private Paint textPaint;

    public FaceRectView(Context screen, AttributeSet attrs) {
        super(screen, attrs);
        // A fully transparent background leaves the views beneath visible.
        int color = Color.argb(0, 255, 255, 255);
        this.setBackgroundColor(color);
        baseline = 0;

        highlightOnColor = getResources().getColor(R.color.face_rect_view_highlight_on);
        highlightOffColor = getResources().getColor(R.color.face_rect_view_highlight_off);
        breathOnColor = getResources().getColor(R.color.face_rect_view_breath_on);
        breathMode = false;

        facePaint = new Paint();
        facePaint.setColor(highlightOffColor);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setStrokeWidth(strokeWidth);

        chestPaint = new Paint();
        chestPaint.setColor(highlightOffColor);
        chestPaint.setStyle(Paint.Style.STROKE);
        chestPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setColor(highlightOffColor);

        Typeface font = FacionUtils.getTypeface(screen);
        textPaint.setAntiAlias(true);
        // Labels use 1.5 times the default text size, are centred on the given x and carry a small
        // black shadow.
        textPaint.setTextSize(textPaint.getTextSize() * 1.5f);
        textPaint.setTypeface(font);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(2, 2, 2, Color.BLACK);
    }

    /**
     * Each corner gets two strokes of cornerLength along its edges. Each stroke runs half a stroke
     * width past the corner, so the two thick lines overlap into a square corner instead of
     * leaving a notch.
     */
    protected void drawFrame(Canvas canvas, Rect rect, String text, Paint p) {
        canvas.drawLine(rect.left - strokeWidth / 2, rect.top, rect.left + cornerLength, rect.top, p);
        canvas.drawLine(rect.left, rect.top - strokeWidth / 2, rect.left, rect.top + cornerLength, p);

        canvas.drawLine(rect.right - cornerLength, rect.top, rect.right + strokeWidth / 2, rect.top, p);
        canvas.drawLine(rect.right, rect.top - strokeWidth / 2, rect.right, rect.top + cornerLength, p);

        canvas.drawLine(rect.left, rect.bottom - cornerLength, rect.left, rect.bottom + strokeWidth / 2, p);
        canvas.drawLine(rect.left - strokeWidth / 2, rect.bottom, rect.left + cornerLength, rect.bottom, p);

        canvas.drawLine(rect.right - cornerLength, rect.bottom, rect.right + strokeWidth / 2, rect.bottom, p);
        canvas.drawLine(rect.right, rect.bottom - cornerLength, rect.right, rect.bottom + strokeWidth / 2, p);

        if (showText) {
            // The label is centred horizontally on the rectangle, with its text baseline at the
            // vertical midpoint.
            canvas.drawText(text, (rect.right + rect.left) / 2, (rect.bottom + rect.top) / 2, textPaint);
        }

    }

    public void setHighlight(boolean b) {
        // When highlighted, the face and chest take their on colours and the labels turn
        // transparent, which hides them. A redraw is requested only if the face colour differs
        // from its value before the call.
        final int color = facePaint.getColor();

        if (b) {
            facePaint.setColor(highlightOnColor);
            chestPaint.setColor(breathOnColor);
            textPaint.setColor(Color.TRANSPARENT);
        } else {
            facePaint.setColor(highlightOffColor);
            chestPaint.setColor(highlightOffColor);
            textPaint.setColor(highlightOffColor);
        }

        if (facePaint.getColor() != color) {
            postInvalidate();
        }

    }

    public Rect getFaceRect() {
        return faceRect;
    }

    public Rect getShoulderRect() {
        return shoulderRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw chest
        if (breathMode && (shoulderRect != null)) {
            String text = getResources().getString(R.string.facerect_chest_here);
            drawFrame(canvas, shoulderRect, text, chestPaint);
        }

        // Draw face
        if (faceRect != null) {
            String text = getResources().getString(R.string.facerect_face_here);
            drawFrame(canvas, faceRect, text, facePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the full size offered by both specs, whatever their mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }



    public void setBaseline(int y) {
        baseline = y;

        // The chest rect is 0.7 of the smaller of the width and y, centred horizontally. It ends
        // at y, is 0.25 of that size tall and is inset by half the stroke. Example: width 1000 and
        // y 800 give smaller 800, spanning 224..776 across and 604..796 down. No redraw is
        // requested here.
        int smaller = Math.min(getWidth(), y);

        int shoulderWidth = (int) (smaller * faceWidthRatio);
        shoulderRect = new Rect();
        shoulderRect.left = getWidth() / 2 - shoulderWidth / 2 + strokeWidth / 2;
        shoulderRect.top = y - (int) (smaller * chestOffsetRatio) + strokeWidth / 2;
        shoulderRect.right = getWidth() / 2 + shoulderWidth / 2 - strokeWidth / 2;
        shoulderRect.bottom = y - strokeWidth / 2;

    }

    public void setBreathMode(boolean on) {

        breathMode = on;

        int width;
        int height;
        int top;

        // With breath mode off, the square is 0.6 of the smaller size and centred vertically at
        // baseline / 2. With it on, the square is 0.5 of that size and centred at half of the
        // chest rect's top. Outside landscape, that top is first pushed down by 0.3 of the
        // square's size.
        int smaller = Math.min(getWidth(), baseline);
        if (on) {
            width = (int) (smaller * chestScale);
            height = (int) (smaller * chestScale);
            top = shoulderRect.top;
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                top = (int) (top + (height * 0.3));
            }
        } else {
            width = (int) (smaller * faceScale);
            height = (int) (smaller * faceScale);
            top = baseline;
        }

        // Now construct the face rect
        faceRect = new Rect();
        // Example: width 1000 and baseline 800. Off: 480 px, spanning 264..736 across and 164..636
        // down. On: 400 px; the chest top 604 becomes 724 and the centre 362, so the square spans
        // 166..558 down.
        faceRect.left = getWidth() / 2 - width / 2 + strokeWidth / 2;
        faceRect.top = top / 2 - height / 2 + strokeWidth / 2;
        faceRect.right = getWidth() / 2 + width / 2 - strokeWidth / 2;
        faceRect.bottom = top / 2 + height / 2 - strokeWidth / 2;

        postInvalidate();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        postInvalidate();
    }


}

/*
 * A bar chart view that plots one bar per Statistics item, sized by its average measurement, and
 * scrolls sideways. setData works out the Y range, grid step, scale, strip width and bar
 * rectangles from the data and the view size, then calls renderBars to paint the bars, values and
 * labels into one wide offscreen bitmap. onDraw draws the grid and Y labels live, pastes that
 * bitmap at scrollX inside a clip, then adds the axes and titles. onTouchEvent changes scrollX on
 * drags and turns taps into listener calls, using the same barRects. A resize drops the bitmap, so
 * the next onDraw runs setData again.
 */
package com.solnofen.facion.gui.charting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solnofen.facion.gui.R;
import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Statistics;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Custom view class used to visualize the statistical summary of
 * measurements.
 */
public class Chart extends View {

    /**
     * Cached background bitmap used to draw all the bars on a long strip. When scrolling, we
     * only update the scroll position and clip the background bitmap. This results in smooth
     * scrolling.
     */
    private Bitmap cachedBitmap = null;

    /**
     * Width of the whole bar strip: bar spacing plus one bar-and-gap per item, raised to at least
     * plotWidth when setData has data.
     */
    private float contentWidth;

    // Statistical data to visualize.
    private List<Statistics> data;

    // The listener for navigation events.
    private ChartNavigationListener listener;

    /**
     * Coordinates of each bar inside the chart, without scrolling. To get on-screen coordinates,
     * add 'scrollX' to the X coordinates.
     */
    private List<RectF> barRects;

    /**
     * Horizontal shift of the cached bitmap on screen; zero after setData, and drags only move it
     * into negative values.
     */
    private float scrollX;
    /**
     * Bounds of the Y axis in measurement units, both multiples of yStep, with minY held at zero
     * or above.
     */
    private int minY, maxY;
    /**
     * Pixels per measurement unit, and the pixel gap between grid lines (pixelsPerUnit times
     * yStep).
     */
    private float pixelsPerUnit, gridSpacing;
    /**
     * Grid step in measurement units: a multiple of 5, at least 5.
     */
    private int yStep;

    // Customizable properties (by means of xml).
    private float paddingLeft, paddingTop, paddingRight, paddingBottom;
    private float barWidth;
    /**
     * Margin added around each bar in barRects and taken off again in renderBars, so a bar's touch
     * target is larger than the bar drawn.
     */
    private float barInset;
    private float barSpacing;
    private float tickLength;
    private float strokeWidth;

    private int axisColor;
    private int gridColor;
    private int titleColor;
    private int labelColor;
    private int barColor;
    private int backgroundColor;
    private float titleTextSize;
    private float labelTextSize;
    private float valueTextSize;
    private String yAxisLabel;
    /**
     * Width between the left and right chart paddings, in pixels.
     */
    private float plotWidth;
    /**
     * Set by any ACTION_MOVE, however small, so the ACTION_UP that follows counts as the end of a
     * drag, not a tap.
     */
    private boolean dragging;
    private float lastTouchX;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Every dimension attribute defaults to 0, so an unset padding, bar width or text size
        // gives no padding, zero-width bars or zero-size text.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_solnofen_gui_charting_Chart);
        paddingLeft = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartPaddingLeft, 0);
        paddingTop = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartPaddingTop, 0);
        paddingRight = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartPaddingRight, 0);
        paddingBottom = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartPaddingBottom, 0);

        barInset = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartBarInset, 0);
        barWidth = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartBarWidth, 0);
        barSpacing = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartBarSpacing, 0);

        tickLength = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartTickLength, 0);
        strokeWidth = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartStrokeWidth, 0);
        axisColor = a.getColor(R.styleable.com_solnofen_gui_charting_Chart_chartAxisColor, Color.BLACK);
        gridColor = a.getColor(R.styleable.com_solnofen_gui_charting_Chart_chartGridColor, Color.argb(0x55, 0x99, 0x99, 0x99));

        titleTextSize = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartTitleTextSize, 0);
        labelTextSize = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartLabelTextSize, 0);
        titleColor = a.getColor(R.styleable.com_solnofen_gui_charting_Chart_chartTitleColor, Color.BLACK);
        labelColor = a.getColor(R.styleable.com_solnofen_gui_charting_Chart_chartLabelColor, Color.BLACK);

        barColor = a.getColor(R.styleable.com_solnofen_gui_charting_Chart_chartBarColor, Color.rgb(0x00, 0x5D, 0x9A));
        backgroundColor = a.getColor(R.styleable.com_solnofen_gui_charting_Chart_chartBackgroundColor, Color.WHITE);

        valueTextSize = a.getDimension(R.styleable.com_solnofen_gui_charting_Chart_chartValueTextSize, 0);
        // Recycled only after the last attribute has been read.
        a.recycle();

        // Default Y axis title; setYAxisLabel can replace it.
        yAxisLabel = getContext().getResources().getString(R.string.chart_heart_rate_yAxisLabel);

        // The view background uses the same color that renderBars uses to mask and outline bars,
        // so the masks blend into the view.
        setBackgroundColor(backgroundColor);
    }

    /**
     * Paints every bar from barRects into a new bitmap as tall as the view and as wide as the
     * strip plus both paddings. Bar x coordinates already include paddingLeft, so onDraw can paste
     * the bitmap at scrollX without further offsets.
     */
    private void renderBars() {
        int height = getHeight();

        cachedBitmap =
                Bitmap.createBitmap((int) (contentWidth + paddingLeft + paddingRight + 0.5F),
                        (int) (height + 0.5F), Bitmap.Config.ARGB_8888);
        Canvas localCanvas = new Canvas(cachedBitmap);

        if (barRects != null && !barRects.isEmpty()) {

            Paint localPaint = new Paint();
            localPaint.setAntiAlias(true);
            localPaint.setStrokeWidth(strokeWidth);
            localPaint.setStrokeCap(Paint.Cap.SQUARE);

            int statisticsIndex = 0;
            for (final RectF rect : barRects) {
                RectF bounds = new RectF();
                bounds.left = rect.left + barInset;
                bounds.top = rect.top + barInset;
                bounds.right = rect.right - barInset;
                // The bar's bottom reaches 2 stroke widths below the axis; the mask drawn below
                // hides that part, so the bar ends cleanly at the axis line.
                bounds.bottom = rect.bottom - barInset + 2.0f * strokeWidth;

                // The shadow stays on for both the fill and the outline.
                localPaint.setShadowLayer(strokeWidth, 0.5f * strokeWidth, 0.5f * strokeWidth,
                        Color.GRAY);

                // Draw bar.
                localPaint.setColor(barColor);
                localPaint.setStyle(Style.FILL);
                localCanvas.drawRect(bounds, localPaint);

                localPaint.setColor(backgroundColor);
                localPaint.setStyle(Style.STROKE);
                localCanvas.drawRect(bounds, localPaint);

                // Cleared so the mask and the text below cast no shadow.
                localPaint.clearShadowLayer();

                // Mask bottom, outside drawing area.
                localPaint.setStyle(Style.FILL);
                localPaint.setColor(backgroundColor);
                // Covers the bottom padding from the axis down, 5 stroke widths wider on each side
                // than the bar, hiding the bar's overhang and its shadow.
                localCanvas.drawRect(bounds.left - 5.0f * strokeWidth, height - paddingBottom,
                        bounds.right + 5.0f * strokeWidth, height, localPaint);

                // barRects holds one rectangle per data item, in data order, so this running index
                // picks each bar's own Statistics.
                Statistics statistics = data.get(statisticsIndex++);

                // Draw bar value.
                String value = NumberFormat.getInstance().format(statistics.getAvgMeasurement());

                localPaint.setStyle(Style.FILL);
                localPaint.setTextSize(valueTextSize);
                float barValueTextWidth = localPaint.measureText(value);
                localPaint.setColor(backgroundColor);
                localPaint.setTypeface(Typeface.DEFAULT_BOLD);
                // Bold value text, in the background color, centered across the bar, with its
                // baseline 1.2 text sizes below the bar top.
                localCanvas.drawText(value, bounds.left + 0.5f
                                * (bounds.width() - barValueTextWidth), (bounds.top + 1.2f * valueTextSize),
                        localPaint);

                // Draw bar label.
                value = statistics.formatLabel();

                localPaint.setStyle(Style.FILL);
                localPaint.setTextSize(labelTextSize);
                float barLabelTextWidth = localPaint.measureText(value);
                localPaint.setColor(labelColor);
                localPaint.setTypeface(Typeface.DEFAULT);
                // The label is drawn after the mask, so it shows in the bottom padding, centered
                // under the bar.
                localCanvas.drawText(value, bounds.left + 0.5f
                                * (bounds.width() - barLabelTextWidth),
                        bounds.bottom + labelTextSize - strokeWidth, localPaint);
            }
        }
    }

    public void setListener(final ChartNavigationListener listener) {
        this.listener = listener;
    }

    /**
     * Must run with the view laid out, because the scale, plotWidth and bar positions use getWidth
     * and getHeight. Passing null clears the bars; an empty list still gets a default axis range.
     */
    public void setData(final List<Statistics> statistics) {
        data = statistics;

        if (data != null) {
            // Determine range of Y values keeping the max. number of intervals
            // in mind.

            int min = data.isEmpty() ? 72 : Integer.MAX_VALUE;
            int max = data.isEmpty() ? 72 + 15 : Integer.MIN_VALUE;

            for (final Statistics s : data) {
                if (min > s.getAvgMeasurement()) {
                    min = s.getAvgMeasurement();
                }
                if (max < s.getAvgMeasurement()) {
                    max = s.getAvgMeasurement();
                }
            }

            // Adjust gap choice.
            yStep = (max - min) / 5;
            // A fifth of the new data's range, rounded down to a multiple of 5, with 5 as the
            // floor. Example: a range of 60 to 110 gives 10, then 10.
            yStep = (int) Math.floor(yStep / 5.0) * 5;
            if (yStep == 0) {
                yStep = 5;
            }

            // Adds one empty step under the lowest bar. For averages 60 to 110 with yStep 10: minY
            // is 10 × (6 − 1) = 50, and maxY below is 10 × (11 + 1) = 120.
            minY = yStep * ((int) Math.floor(((float) min) / yStep) - 1);
            if (minY < 0) {
                minY = 0;
            }

            maxY = yStep * ((int) Math.ceil(((float) max) / yStep) + 1);

            // Spreads the range minY to maxY over the plot height, so a value of minY sits on the
            // axis and maxY sits at paddingTop.
            pixelsPerUnit = (getHeight() - paddingTop - paddingBottom) / (maxY - minY);
            gridSpacing = pixelsPerUnit * yStep;

            int width = getWidth();
            int height = getHeight();
            plotWidth = width - paddingLeft - paddingRight;

            // For example, barSpacing 10, barWidth 40 and 3 items give 10 + 3 × 50 = 160, which is
            // raised to plotWidth if smaller.
            contentWidth = barSpacing + data.size() * (barWidth + barSpacing);
            if (contentWidth < plotWidth) {
                contentWidth = plotWidth;
            }

            // New data always starts at the left end of the strip.
            scrollX = 0;

            // Determine target coordinates of bars.
            barRects = new ArrayList<>();

            float offset = 0.0f;

            final float center = (paddingLeft + 0.5f * plotWidth);
            // When the bars are narrower than the plot, the gap between the two centers shifts
            // them to the middle. With plotWidth 300 and the 160-pixel strip above, the offset is
            // 150 − 80 = 70.
            final float centerOfContent = paddingLeft + 0.5f
                    * (barSpacing + data.size() * (barWidth + barSpacing));
            if (center > centerOfContent) {
                offset = center - centerOfContent;
            }

            // Keeps a small bar visible for values at or near minY.
            float minimumBarHeight = 3 * strokeWidth;

            int statisticsIndex = 0;
            for (final Statistics s : data) {

                RectF r = new RectF();
                r.left = paddingLeft + offset + barSpacing
                        + statisticsIndex * (barWidth + barSpacing);

                // Height above the axis is (average − minY) × pixelsPerUnit.
                r.top = height - paddingBottom - (s.getAvgMeasurement() - minY)
                        * pixelsPerUnit;
                r.right = r.left + barWidth;
                r.bottom = height - paddingBottom;

                if ((r.bottom - r.top) < minimumBarHeight) {
                    r.top = r.bottom - minimumBarHeight;
                }

                // Grown by barInset on every side; renderBars shrinks it back for drawing, and
                // onTouchEvent hit-tests the grown rectangle.
                r.left -= barInset;
                r.top -= barInset;
                r.right += barInset;
                r.bottom += barInset;
                barRects.add(r);
                ++statisticsIndex;
            }
        } else {
            // Without data, no bars are kept and the strip is as wide as the last plotWidth.
            contentWidth = plotWidth;
            barRects = null;
        }
        // Both branches rebuild the bitmap, so it always matches the current barRects.
        renderBars();
        invalidate();
    }

    /**
     * Returns if the contents of the chart are scrollable, i.e. do not fit in the bounds
     * of the viewing area.
     *
     * @return true, if content is scrollable; false, otherwise.
     */
    public boolean isScrollable() {
        // True only when the bars overflow the plot, because setData never lets contentWidth fall
        // below plotWidth.
        return plotWidth < contentWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        Paint localPaint = new Paint();
        localPaint.setAntiAlias(true);
        localPaint.setStrokeWidth(strokeWidth);
        localPaint.setStrokeCap(Paint.Cap.SQUARE);

        if (data != null) {

            // Draw grid.
            int value = minY;

            // Walks up from the axis one gridSpacing at a time, labeling from minY in yStep steps.
            // With minY 50, maxY 120 and yStep 10, that gives 8 lines labeled 50 to 120. The ceil
            // keeps the top line when float subtraction leaves it just above paddingTop.
            for (float y = (height - paddingBottom); Math.ceil(y) >= paddingTop; y -= gridSpacing) {
                // Draw line.
                localPaint.setColor(gridColor);
                canvas.drawLine(paddingLeft, y, width - paddingRight, y, localPaint);

                localPaint.setColor(axisColor);
                canvas.drawLine(paddingLeft - tickLength, y, paddingLeft, y, localPaint);

                String s = NumberFormat.getInstance().format(value);
                value += yStep;

                localPaint.setStyle(Style.FILL);
                localPaint.setTextSize(labelTextSize);
                final float textWidth = localPaint.measureText(s);
                localPaint.setColor(labelColor);
                localPaint.setTypeface(Typeface.DEFAULT);
                // Right-aligns the label a tick length plus 2 stroke widths left of the axis, with
                // its baseline moved down by about half the text size to center it on the line.
                canvas.drawText(s, paddingLeft - textWidth - tickLength - 2.0f * strokeWidth, y
                        + 0.5f * labelTextSize - strokeWidth, localPaint);
            }

            // Clip canvas to the plot area so bars are not drawn outside the axes.
            canvas.save();
            canvas.clipRect(paddingLeft, 0, width - paddingRight, height);

            // A resize nulls the bitmap, so setData runs again here with the new size before
            // anything is pasted.
            if (cachedBitmap == null) {
                setData(data);
                assert cachedBitmap != null;
            }

            // Pasted shifted by scrollX; the clip above hides whatever falls outside the plot
            // columns.
            canvas.drawBitmap(cachedBitmap, scrollX, 0, localPaint);

            canvas.restore();

            // Draw axis.
            localPaint.setStyle(Style.STROKE);
            localPaint.setColor(axisColor);
            canvas.drawLine(paddingLeft, height - paddingBottom, width - paddingRight, height
                    - paddingBottom, localPaint);
            canvas.drawLine(paddingLeft, height - paddingBottom, paddingLeft, paddingTop, localPaint);

            // Draw title.
            String title = null;
            // The title depends on the first item's period: ALL or empty data gives the year
            // title, YEAR adds the year, and MONTH adds the short month name.
            if (data.isEmpty()) {
                title = getContext().getString(R.string.chart_year);
            } else {
                Statistics first = data.get(0);
                if (first.getPeriod() == Period.ALL) {
                    title = getContext().getString(R.string.chart_year);
                } else if (first.getPeriod() == Period.YEAR) {
                    title = getContext().getString(R.string.chart_month_of, "" + first.getYear());
                } else if (first.getPeriod() == Period.MONTH) {
                    Calendar c = Calendar.getInstance();
                    // Calendar months count from zero, so the stored month is lowered by one.
                    c.set(first.getYear(), first.getMonth() - 1, first.getDay());
                    title = getContext().getString(R.string.chart_day_of,
                            new SimpleDateFormat("MMM").format(c.getTime()));
                } else {
                    assert false;
                }
            }
            localPaint.setStyle(Style.FILL);
            localPaint.setTextSize(titleTextSize);
            final float titleWidth = localPaint.measureText(title);
            localPaint.setColor(titleColor);
            localPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Centered over the plot, with its baseline 0.4 title sizes above the view's bottom
            // edge.
            canvas.drawText(title, paddingLeft + 0.5f * (plotWidth - titleWidth), height
                    - (0.4f * titleTextSize), localPaint);

            // Draw Y axis title.
            canvas.save();
            // After turning -90 degrees about the origin, drawing x is minus the screen y, and
            // drawing y is the screen x.
            canvas.rotate(-90);
            // Measured before the size is set; this depends on the title step above having left
            // the paint at titleTextSize and bold.
            final float yAxisLabelWidth = localPaint.measureText(yAxisLabel);
            localPaint.setStyle(Style.FILL);
            localPaint.setTextSize(titleTextSize);
            localPaint.setColor(titleColor);
            localPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Centers the text on the middle of the plot's vertical span, (paddingTop + height −
            // paddingBottom) / 2, with its baseline 1.2 title sizes in from the left edge.
            canvas.drawText(yAxisLabel, -(0.5f * (paddingTop + height - paddingBottom)) - 0.5f * yAxisLabelWidth,
                    1.2f * titleTextSize, localPaint);
            canvas.restore();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // All layout values depend on the size, so dropping the bitmap makes the next onDraw rerun
        // setData. That also resets scrollX to 0.
        cachedBitmap = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // detect scroll actions
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                lastTouchX = x;
                break;
            }

            // A release after a drag only tells the listener the drag ended. A release without a
            // drag, inside the plot columns from paddingTop down to the bottom edge, counts as a
            // tap.
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.onScrollInstructionShown();
                    }
                    return true;
                } else {
                    // Discover goto month or goto date action.
                    if (new RectF(paddingLeft, paddingTop, getWidth() - paddingRight, getHeight())
                            .contains(x, y)) {

                        // Stored rectangles carry no scroll, so each is shifted by scrollX before
                        // the hit test. A tapped bar sends its own item to onNextPeriod.
                        if (barRects != null) {
                            int index = 0;
                            for (final RectF rect : barRects) {

                                RectF adjusted = new RectF(rect);
                                adjusted.left += scrollX;
                                adjusted.right += scrollX;

                                if (adjusted.contains(x, y)) {
                                    if (listener != null) {
                                        listener.onNextPeriod(data.get(index));
                                    }
                                    return true;
                                }
                                ++index;
                            }
                        }

                        // A tap in the chart area that hits no bar reports the first item to
                        // onPreviousPeriod.
                        if (listener != null && data != null && !data.isEmpty()) {
                            listener.onPreviousPeriod(data.get(0));
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    dragging = true;
                }
                if (dragging) {
                    // Scroll.
                    float dx = x - lastTouchX;
                    lastTouchX = x;
                    // Moves are accepted only while scrollX stays between view width minus bitmap
                    // width and 0. For example, with a 400-pixel view and a 600-pixel bitmap, −150
                    // is accepted and −210 is not.
                    float newScrollX = scrollX + dx;
                    // A move is dropped, not clamped, when it would pass either end, or when no
                    // bitmap exists yet (no data drawn).
                    if (newScrollX < 0.0f && cachedBitmap != null) {
                        if (newScrollX > (getWidth() - cachedBitmap.getWidth())) {
                            scrollX = newScrollX;
                            invalidate();
                        }
                    }
                }
                break;
            }
        }
        // Every event is consumed, including ACTION_DOWN, which Android requires for the later
        // MOVE and UP events to reach this view.
        return true;
    }

    /**
     * Does not redraw; the new label appears on the next onDraw.
     */
    public void setYAxisLabel(String label) {
        yAxisLabel = label;
    }
}

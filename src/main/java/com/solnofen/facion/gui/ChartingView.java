/*
 * Draws a scrolling line chart of (x, y) pairs held in a ring buffer. It draws them over a cached
 * background bitmap with a four-by-four grid and a border. Points arrive as Listener events, and
 * only CHART measurement events are offered to a bounded pending queue, which exists only between
 * start and stop. start seeds the buffer with flat zero samples, builds the path and schedules a
 * ChartUpdateTask on one background thread every 62 ms; stop shuts that thread down and drops the
 * queue. rebuildPath turns the buffer into the Path that onDraw strokes.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.solnofen.facion.algo.Listener;
import com.solnofen.facion.algo.RingBuffer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChartingView extends View implements Listener {
    /**
     * Built lazily by the first onDraw from the content size at that moment, and reused on every
     * later draw.
     */
    private Bitmap background = null;
    /**
     * Holds Pair<Double, Double> samples; setTimeRange replaces it, which drops the old samples.
     */
    RingBuffer samples = new RingBuffer(64);
    private Path path = new Path();
    private final int lineColor;
    private final int gridColor;
    private final int axisColor;
    private final Paint paint = new Paint();
    private final int backgroundColor;
    final private int gridCount = 4;
    /**
     * Non-null only between start and stop; at most 16 messages wait in it.
     */
    ArrayBlockingQueue pending = null;
    private volatile ScheduledThreadPoolExecutor executor = null;

    public ChartingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.com_solnofen_gui_ChartingView);

        backgroundColor = arr.getColor(R.styleable.com_solnofen_gui_ChartingView_chartingBackgroundColor, 0);
        axisColor = arr.getColor(R.styleable.com_solnofen_gui_ChartingView_chartingAxisColor, Color.WHITE);
        gridColor = arr.getColor(R.styleable.com_solnofen_gui_ChartingView_chartingGridColor, Color.LTGRAY);
        lineColor = arr.getColor(R.styleable.com_solnofen_gui_ChartingView_chartingLineColor, Color.GRAY);


        initPaint();

        arr.recycle();
    }

    private void initPaint() {

        // The corner effect rounds the joints of the polyline with a 10-pixel radius, so the chart
        // reads as a smooth curve.
        CornerPathEffect effect = new CornerPathEffect(10f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setPathEffect(effect);
        paint.setColor(lineColor);
        paint.setAntiAlias(true);
    }

    final void rebuildPath() {
        Path newPath = new Path();

        float skipx = getWidth() - getPaddingLeft() - getPaddingRight();
        double skipy = (getHeight() - getPaddingTop() - getPaddingBottom()) / (double) gridCount;

        // x spans only the filled part of the buffer; y stays between the first and third grid rows
        double range = (double) skipx * samples.size() / samples.getCapacity();

        // Example: a 400-px-wide content area with capacity 64 and 32 samples gives a range of
        // 200, so the points fill the left half. With 200 px of height, skipy is 50, starty is 50
        // and endy is 150.
        double startx = 0;
        double starty = skipy * 1;
        double endy = skipy * 3;

        int count = samples.size();
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;

        // This first pass finds the x and y extremes that every point is normalised against.
        for (int i = 0; i < count; ++i) {
            Pair<Double, Double> p = (Pair<Double, Double>) samples.get(i);
            double x = p.first;
            double y = p.second;
            xmin = Math.min(xmin, x);
            xmax = Math.max(xmax, x);
            ymin = Math.min(ymin, y);
            ymax = Math.max(ymax, y);
        }

        count = samples.size();
        // x is scaled linearly from [xmin, xmax] to [startx, range], and y is inverted so ymin
        // lands on endy and ymax on starty. With the numbers above, a sample at ymax is drawn at
        // 150 - 1 * 100 = 50. When all y values are equal, the line lies on endy.
        if (count > 0) {
            Pair<Double, Double> xy = (Pair<Double, Double>) samples.get(0);
            newPath.moveTo((float) ((xy.first - xmin) / (xmax - xmin) * (range - startx) + startx),
                    ymin == ymax ? (float) endy : (float) (endy - (xy.second - ymin) / (ymax - ymin) * (endy - starty)));
        }
        for (int i = 1; i < count; ++i) {
            Pair<Double, Double> xy = (Pair<Double, Double>) samples.get(i);
            newPath.lineTo((float) ((xy.first - xmin) / (xmax - xmin) * (range - startx) + startx),
                    ymin == ymax ? (float) endy : (float) (endy - (xy.second - ymin) / (ymax - ymin) * (endy - starty)));
        }

        // The path is built in a local and swapped in by one assignment, so onDraw strokes a
        // complete Path rather than one still being filled.
        path = newPath;
    }

    private Bitmap getBackgroundBitmap() {


        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        // Needs a laid-out view with positive content width and height, because
        // Bitmap.createBitmap rejects zero or negative sizes.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);

        final Paint gridPaint = new Paint();

        canvas.drawColor(backgroundColor);

        gridPaint.setColor(gridColor);

        final float skipx = width / (float) gridCount;
        final float skipy = height / (float) gridCount;

        final float pstartx = 0, pstarty = 0;

        final float pendx = width, pendy = height;

        // gridCount - 1 interior lines each way split the area into quarters, for example at 100,
        // 200 and 300 px for a 400-px width. The -1 on the end points keeps them inside the
        // bitmap.
        for (int i = 0; i < gridCount - 1; ++i) {
            float x = pstartx + skipx * (i + 1);
            canvas.drawLine(x, pstarty, x, pendy - 1, gridPaint);

            float y = pstarty + skipy * (i + 1);
            canvas.drawLine(pstartx, y, pendx - 1, y, gridPaint);
        }

        final Paint axisPaint = new Paint();
        axisPaint.setColor(axisColor);

        // The border is drawn after the grid, so axisColor covers the grid ends. The right and
        // bottom edges sit at width - 1 and height - 1, the last pixel column and row.
        canvas.drawLine(pstartx, pstarty, pendx, pstarty, axisPaint);
        canvas.drawLine(pstartx, pstarty, pstartx, pendy, axisPaint);
        canvas.drawLine(pendx - 1, pstarty, pendx - 1, pendy, axisPaint);
        canvas.drawLine(pstartx, pendy - 1, pendx, pendy - 1, axisPaint);


        return bmp;
    }

    private Runnable getScheduledThreadPoolExecutorRunnable() {
        return new ChartUpdateTask(this);
    }
    /**
     * Does nothing while an executor exists. Otherwise it adds getCapacity() samples with x = 0,
     * 1, 2, ... and y = 0; because all y values are equal, rebuildPath lays them on the endy line.
     * postInvalidate requests the redraw from whatever thread calls this.
     */
    public synchronized void start() {
        if (executor == null) {
            pending = new ArrayBlockingQueue(16);

            double x = 0;
            for (int i = 0, e = samples.getCapacity(); i < e; ++i) {
                final Pair zeroValue = Pair.create(x++, 0d);
                samples.add(zeroValue);
            }

            rebuildPath();

            postInvalidate();

            executor = new ScheduledThreadPoolExecutor(1);


            // The 62 ms delay is counted from the end of each run, about 16 updates a second,
            // matching the 16 fps in setTimeRange; the first run starts immediately.
            executor.scheduleWithFixedDelay(getScheduledThreadPoolExecutorRunnable(), 0, 62, TimeUnit.MILLISECONDS);

        }
    }

    public void enqueue(Pair message) {
        // Reading pending once into a local means a concurrent stop that nulls the field cannot
        // break things between the check and the offer. offer drops the message when 16 are
        // already waiting, and messages that arrive while stopped are ignored.
        ArrayBlockingQueue queue = pending;
        if (queue != null) {
            queue.offer(message);
        }
    }

    public void handleMessage(MeasurementEvent m) {
        if (m.type == MeasurementType.CHART){
            enqueue((Pair) m.value);
        }
    }

    @Override
    public void onEvent(Object event) {
        handleMessage((MeasurementEvent)event);
    }

    public synchronized void stop() {
        if (executor != null) {

            // shutdownNow interrupts the task, and the wait then blocks until the thread ends. An
            // interrupt during the wait is logged and the fields are cleared anyway, so a later
            // start builds a fresh queue and executor.
            executor.shutdownNow();

            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Log.e("ChartingView", "", e);
            }
            executor = null;
            pending = null;


        }
    }

    /**
     * Empties only the drawn path; the samples remain, so the next rebuildPath draws them again.
     */
    public void clear() {
        path = new Path();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (background == null) {
            background = getBackgroundBitmap();
        }

        // The padding offset lines up the bitmap and the path inside the padding, since both use
        // content-area coordinates that start at 0.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.drawBitmap(background, 0, 0, null);
        canvas.drawPath(path, paint);
    }


    public void setTimeRange(int seconds) {
        //16 fps
        final int outputfps = 16;
        // Capacity is seconds times 16, so 4 seconds gives 64 samples, the same as the initial
        // buffer. The old samples are dropped and the path is rebuilt from the new buffer at once.
        final int capacity = seconds * outputfps;

        samples = new RingBuffer(capacity);

        rebuildPath();

        postInvalidate();

    }
}

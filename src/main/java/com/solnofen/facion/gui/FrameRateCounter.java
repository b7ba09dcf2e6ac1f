/*
 * Estimates frames per second from tick() calls. The first tick only stores a start time. After
 * that, the rate is recomputed at every 15th frame from the elapsed uptime, and the window
 * restarts. Until the first window completes, the rate stays at the initial 15.
 */
package com.solnofen.facion.gui;

import android.os.SystemClock;

public class FrameRateCounter
{

    public FrameRateCounter()
    {
        framesPerSecond = 15D;
        sampleSize = 15;
        frameCount = 0;
        lastTimestamp = -1L;
    }

    private static boolean approximatelyEquals(double a, double b)
    {
        // Relative tolerance of 1e-8 times the smaller magnitude. When b is 0 the tolerance is 0,
        // so only an exact zero counts as equal.
        return Math.abs(a - b) <= (Math.abs(a) <= Math.abs(b) ? Math.abs(a) : Math.abs(b)) * 1.0000000000000001E-008D;
    }

    public double getFramesPerSecond()
    {
        assert framesPerSecond >= 0.0D;
        return framesPerSecond;
    }

    public boolean isSampleReady()
    {
        // Also true when frameCount is 0, meaning before any counted frame or right after a reset.
        return frameCount % sampleSize == 0;
    }

    public void tick()
    {
        if(lastTimestamp < 0L)
        {
            lastTimestamp = SystemClock.uptimeMillis();
            return;
        }
        frameCount++;
        if(frameCount % sampleSize == 0)
        {
            long now = SystemClock.uptimeMillis();
            double elapsed = now - lastTimestamp;
            // When no millisecond has passed, the update is skipped and frameCount keeps growing,
            // so the next multiple of 15 retries.
            if(!approximatelyEquals(elapsed, 0.0D))
            {
                // For example, 15 frames in 500 ms gives 15 / 500 * 1000 = 30.0 fps.
                framesPerSecond = ((double)frameCount / elapsed) * 1000D;
                lastTimestamp = now;
                frameCount = 0;
            }
        }
    }

    private double framesPerSecond;
    private final int sampleSize;
    private volatile int frameCount;
    private long lastTimestamp;
}

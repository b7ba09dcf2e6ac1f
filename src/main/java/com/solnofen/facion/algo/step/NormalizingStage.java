/*
 * Turns a stream of colour samples into an overlap-added, normalized stream with a fixed delay.
 * The buffer holds the latest batchSize samples; every period samples once it is full, nextOutput
 * z-scores that window per channel, adds it slot by slot into the accumulator, and rescales the
 * whole accumulator by its own per-channel standard deviation. Each ready call then removes and
 * returns the accumulator's oldest slot and appends a zero slot stamped with the current sample's
 * time, so a slot leaves batchSize calls after it entered.
 */
package com.solnofen.facion.algo.step;

import com.solnofen.facion.algo.ColorSample;
import com.solnofen.facion.algo.RingBuffer;

/*
 * NormalizingStage z-scores a sliding window of color samples and
 * accumulates the normalized windows every period.
 */
public class NormalizingStage extends AbstractStage {
    private int batchSize;
    private int period;
    private int counter;
    private RingBuffer buffer;
    private RingBuffer accumulator;

    public NormalizingStage(int batchSize, int period) {
        this.batchSize = batchSize;
        this.period = period;
        this.buffer = new RingBuffer(batchSize);
        this.accumulator = new RingBuffer(batchSize);
        for (int i = 0; i < batchSize; i++) {
            this.accumulator.add(ColorSample.of(0, 0, 0, 0));
        }
        // Starting one below period means the call that first fills the buffer raises counter to
        // period, so the first window is normalized at once; with period 3 the next windows are
        // normalized on the third and sixth ready calls after it.
        this.counter = period - 1;
    }

    private RingBuffer zScoreWindow(RingBuffer original) {
        RingBuffer output = new RingBuffer(original.size());
        ColorSample mean = computeMean(original);
        ColorSample stdDev = computeStdDev(original);
        int count = original.size();
        for (int i = 0; i < count; i++) {
            ColorSample event = (ColorSample) original.get(i);
            output.add(ColorSample.of(
                                      (event.red - mean.red) / stdDev.red,
                                      (event.green - mean.green) / stdDev.green,
                                      (event.blue - mean.blue) / stdDev.blue,
                                      event.time));
        }
        return output;
    }

    private ColorSample computeMean(RingBuffer c) {
        ColorSample mean = ColorSample.of(0.0, 0.0, 0.0, 0.0);
        int count = c.size();
        for (int i = 0; i < count; i++) {
            ColorSample ev = (ColorSample) c.get(i);
            mean.red += ev.red;
            mean.green += ev.green;
            mean.blue += ev.blue;
        }
        mean.red /= c.size();
        mean.green /= c.size();
        mean.blue /= c.size();
        return mean;
    }

    private ColorSample computeStdDev(RingBuffer c) {
        ColorSample out = ColorSample.of(0.0, 0.0, 0.0, 0.0);
        ColorSample mean = computeMean(c);
        int items = c.size();
        for (int i = 0; i < items; i++) {
            ColorSample evt = (ColorSample) c.get(i);
            double t1 = evt.red - mean.red;
            double t2 = evt.green - mean.green;
            double t3 = evt.blue - mean.blue;
            out.red += t1 * t1;
            out.green += t2 * t2;
            out.blue += t3 * t3;
        }
        // Sample standard deviation, dividing the squared deviations by n - 1.
        out.red /= c.size() - 1;
        out.green /= c.size() - 1;
        out.blue /= c.size() - 1;
        out.red = Math.sqrt(out.red);
        out.green = Math.sqrt(out.green);
        out.blue = Math.sqrt(out.blue);
        return out;
    }

    protected void addSample(ColorSample c) {
        buffer.add(c);
        // counter only advances once the buffer is full, so no window is counted before isReady
        // holds.
        if (buffer.size() == batchSize) {
            counter++;
        }
    }

    @Override
    protected boolean isReady() {
        return buffer.size() == batchSize;
    }

    protected ColorSample nextOutput(ColorSample c) {
        ColorSample output;
        if (counter == period) {
            counter = 0;
            RingBuffer temp = zScoreWindow(buffer);
            int count = accumulator.size();
            for (int i = 0; i < count; i++) {
                ColorSample tev = (ColorSample) temp.get(i);
                ((ColorSample) accumulator.get(i)).red += tev.red;
                ((ColorSample) accumulator.get(i)).green += tev.green;
                ((ColorSample) accumulator.get(i)).blue += tev.blue;
            }
            // The accumulator is scaled by its spread only, not centred.
            ColorSample stdDev = computeStdDev(accumulator);
            int count2 = accumulator.size();
            for (int i = 0; i < count2; i++) {
                ((ColorSample) accumulator.get(i)).red /= stdDev.red;
                ((ColorSample) accumulator.get(i)).green /= stdDev.green;
                ((ColorSample) accumulator.get(i)).blue /= stdDev.blue;
            }
        }
        // The accumulator holds batchSize slots before and after this step, since one is polled
        // and one appended. The first batchSize outputs come from the initial slots, which carry
        // time 0.
        output = (ColorSample) accumulator.poll();
        accumulator.add(ColorSample.of(0, 0, 0, c.time));
        return output;
    }

    @Override
    protected Double getValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void push(Object event) {
        this.addSample((ColorSample)event);
    }

    @Override
    protected Object process(Object event) {
        return this.nextOutput((ColorSample) event);
    }
}

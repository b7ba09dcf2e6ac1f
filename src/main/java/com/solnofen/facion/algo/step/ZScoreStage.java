/*
 * Standardizes the latest windowSize values every period samples, adds the result slot by slot
 * into an accumulator of windowSize slots, and rescales the accumulator by its standard deviation.
 * Each ready call polls the oldest slot and appends 0.0, so a value leaves windowSize calls after
 * its slot was appended.
 */
package com.solnofen.facion.algo.step;

import java.util.LinkedList;
import java.util.ListIterator;

/*
 * ZScoreStage z-scores a sliding window of values and accumulates the
 * standardized windows every period.
 */
public class ZScoreStage extends AbstractStage {
    private int windowSize;
    private int period;
    private LinkedList window;
    private LinkedList accumulator;
    private int counter;

    public ZScoreStage(int windowSize, int period) {
        this.windowSize = windowSize;
        this.period = period;
        this.window = new LinkedList();
        this.accumulator = new LinkedList();
        for (int i = 0; i < windowSize; i++) {
            accumulator.add(0.0);
        }
        // counter starts at period and only rises when an extra value pushes one out, so the call
        // that fills the window normalizes at once; with period 2 the next normalizations fall on
        // the second and fourth calls after it.
        this.counter = period;
    }

    private LinkedList standardize(LinkedList original) {
        LinkedList output = new LinkedList();
        Double mean = computeMean(original);
        Double sd = computeStdDev(original);
        // A flat window has no spread; dividing by 1 keeps its deviations at 0 instead of NaN.
        if (sd == 0) sd = 1.0;
        for (Double d : (LinkedList<Double>)original) {
            output.add((d - mean) / sd);
        }
        return output;
    }

    private Double computeMean(LinkedList c) {
        Double mean = 0.0;
        for (Double d : (LinkedList<Double>)c) {
            mean += d;
        }
        return mean / c.size();
    }

    private Double computeStdDev(LinkedList c) {
        Double out = 0.0;
        Double mean = computeMean(c);
        for (Double d : (LinkedList<Double>)c) {
            double t1 = d - mean;
            out += t1 * t1;
        }
        // Sample standard deviation, dividing by n - 1.
        out /= (c.size() - 1);
        out = Math.sqrt(out);
        return out;
    }

    protected void addSample(Double c) {
        window.add(c);
        // The window grows to windowSize + 1 only for this check; dropping the oldest value
        // restores windowSize, so isReady stays true from the filling call on.
        if (window.size() - 1 == windowSize) {
            counter++;
            window.removeFirst();
        }
    }

    @Override
    protected boolean isReady() {
        return window.size() == windowSize;
    }

    @Override
    protected Double getValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected Double nextOutput(Double c) {
        Double output;
        if (counter == period) {
            counter = 0;
            LinkedList temp = standardize(window);
            ListIterator it = accumulator.listIterator();
            ListIterator temp2 = temp.listIterator();
            while (it.hasNext() && temp2.hasNext()) {
                it.set((Double)it.next() + (Double)temp2.next());
            }
            // A zero std dev, as from flat windows only, leaves the accumulator unscaled.
            Double stdDev = computeStdDev(accumulator);
            if (stdDev == 0) stdDev = 1.0;
            ListIterator it2 = accumulator.listIterator();
            while (it2.hasNext()) {
                it2.set((Double)it2.next() / stdDev);
            }
        }
        // The accumulator keeps windowSize entries, since each poll is matched by one append.
        output = (Double)accumulator.poll();
        accumulator.add(0.0);
        return output;
    }

    @Override
    protected void push(Object event) {
        this.addSample((Double)event);
    }

    @Override
    protected Object process(Object event) {
        return this.nextOutput((Double)event);
    }
}

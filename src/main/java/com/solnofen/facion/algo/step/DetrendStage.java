/*
 * Multiplies each incoming window of colour samples by a square matrix, channel by channel, and
 * passes the resulting window on. The matrix is read once from a raw resource as windowsize by
 * windowsize big-endian doubles in row order and kept in a static map shared by all instances,
 * keyed by window size and bandwidth. push checks the window length and throws for any other
 * length, so a window only reaches process when it matches.
 */
package com.solnofen.facion.algo.step;

import android.content.Context;
import android.util.Log;

import com.solnofen.facion.algo.ColorSample;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * DetrendStage multiplies a window of samples with a detrending matrix
 * read from a raw resource and cached per window size and bandwidth.
 */
public class DetrendStage extends AbstractStage {
    private double[][] matrix = null;
    private int windowsize;
    private static final Map cache = new HashMap();
    boolean ready;

    /**
     * The key is the window size followed by the bandwidth to two decimals, so a size of 40 and
     * bandwidth 20.0 give 40 followed by 20.00; the resource id is not part of the key, so a later
     * stage with the same size and bandwidth gets the matrix read first.
     */
    private String formatKey(int ws, double ban) {
        DecimalFormat df = new DecimalFormat("0.00");
        return Integer.toString(ws) + df.format(ban);
    }

    public DetrendStage(double bandwidth,
                        int windowsize,
                        Context ctx,
                        int matrixRawId) {
        this.windowsize = windowsize;
        String key = formatKey(windowsize, bandwidth);
        if (!cache.containsKey(key)) {
            double[][] out = new double[windowsize][windowsize];
            DataInputStream dais = new DataInputStream(ctx.getResources().openRawResource(matrixRawId));
            try {
                for (int r = 0; r < windowsize; r++) {
                    for (int c = 0; c < windowsize; c++) {
                        out[r][c] = dais.readDouble();
                    }
                }
            } catch (IOException ioe) {
                Log.e("DetrendBatchInjectable", "Error reading detrending matrix from DataInputStream");
            } finally {
                try {
                    dais.close();
                } catch (IOException ioe) {
                    Log.e("DetrendBatchInjectable", "", ioe);
                }
            }
            cache.put(key, out);
        }
        matrix = (double[][]) cache.get(key);
    }

    protected void validateLength(ColorSample[] data) {
        ready = data.length == windowsize;
        if (!ready) throw new IllegalArgumentException("Length of data has to be the same as the Detrending window size!");
    }

    @Override
    protected boolean isReady() {
        return ready;
    }

    @Override
    protected Double getValue() {
        // Not reached while a downstream is set, because detrend always returns an array.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void push(Object event) {
        this.validateLength((ColorSample[]) event);
    }

    protected ColorSample[] detrend(ColorSample[] c) {
        ColorSample[] output = new ColorSample[windowsize];
        // Each output sample i is the sum over j of matrix[i][j] times input j, per channel. The
        // input's time is kept.
        for (int i = 0; i < c.length; i++) {
            double sumred = 0.0;
            double sumgreen = 0.0;
            double sumblue = 0.0;
            for (int j = 0; j < c.length; j++) {
                sumred += matrix[i][j] * c[j].red;
                sumgreen += matrix[i][j] * c[j].green;
                sumblue += matrix[i][j] * c[j].blue;
            }
            output[i] = ColorSample.of(sumred, sumgreen, sumblue, c[i].time);
        }
        return output;
    }

    @Override
    protected Object process(Object event) {
        return this.detrend((ColorSample [])event);
    }
}

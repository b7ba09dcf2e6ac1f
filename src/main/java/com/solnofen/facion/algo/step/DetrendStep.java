/*
 * Buffers the latest length color samples and detrends them as a block, multiplying each channel
 * by a length by length matrix read from a raw resource. Matrices sit in a static map shared by
 * all instances, so each key is read only once. After the first output, isReady can report true at
 * most once per lim calls, and each process call returns a whole block.
 */
package com.solnofen.facion.algo.step;

import android.content.Context;
import android.util.Log;

import com.solnofen.facion.algo.ColorSample;
import com.solnofen.facion.algo.RingBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Processing step that implements an injectable detrending algorithm.
 *
 */
public class DetrendStep extends AbstractStage<ColorSample, ColorSample[]>
{
    private double[][] matrix = null;
    private int limit;
    boolean batch=false;
    private int size;
    private int index;
    private RingBuffer<ColorSample> buffer;
    private static final Map cache = new HashMap();

    @Override
    protected Double getValue()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void push(Object out) {
        feed((ColorSample)out);
    }

    @Override
    protected Object process(Object in) {
        return applyMatrix((ColorSample)in);
    }

    /**
     * Constructor.
     *
     * @param criticalFrequency Critical frequency of the detrending algorithm.
     * @param length Data length that is required to perform detrending. Rest of
     * the data is discarded.
     * @param lim Number of calls to isReady between two outputs once the first output was made.
     * @param context Context used to open the matrix resource.
     * @param matrixRawId Raw resource holding the detrending matrix as doubles.
     */
    public DetrendStep(double criticalFrequency, int length,int lim,Context context,int matrixRawId)
    {
        limit=lim;
        this.size = length;
        this.index = 0;
        this.buffer = new RingBuffer<ColorSample>(length);
        
        // The key is the length followed by the frequency rounded to two decimals, so length 64
        // and 0.4567 give "640.46". The resource id is not part of the key, so a later instance
        // with the same key reuses the cached matrix.
        String key = cacheKey(length, criticalFrequency);
        if(!cache.containsKey(key)){
            double[][] mx = new double[length][length];
            DataInputStream inputStream = new DataInputStream(context.getResources().openRawResource(matrixRawId));
            try {
                // Values are read row by row. If a read fails the loop stops, the remaining
                // entries stay 0.0, and the partial matrix is still cached.
                reading:
                for(int i=0;i<length;i++){
                    for(int g=0;g<length;g++){
                        try {
                            mx[i][g] = inputStream.readDouble();
                        } catch (IOException ex) {
                            Log.e("DetrendStepInjectable", "Error reading detrending matrix from DataInputStream");
                            break reading;
                        }
                    }
                }
            }finally{
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e("DetrendStepInjectable", "", ex);
                }
            }
            cache.put(key, mx);
        }

        this.matrix  = (double[][]) cache.get(key);
    }

    private String cacheKey(int l,double cr){
        DecimalFormat df = new DecimalFormat("0.00");
        return Integer.toString(l)+df.format(cr);
    }

    protected void feed(ColorSample sample)
    {
        buffer.add(sample);
    }

    @Override
    protected boolean isReady()
    {
        index++;
        // Before the first output, batch is false and only a full buffer matters. Afterwards index
        // counts up from the reset in applyMatrix, and only the call where index equals limit can
        // report true; with lim 10 that is the tenth call.
        return  ((index!=limit)&&(batch))?false:buffer.size()==size;
    }
    
    

    protected ColorSample[] applyMatrix(ColorSample sample)
    {
        ColorSample[] detrendedSamples= new ColorSample[size];
        double red, green, blue;
        index=0;
        batch = true;
        
        // The buffer is copied out once for the inner loops, and the sample argument itself is not
        // used.
        ColorSample[] samples = new ColorSample[buffer.size()];
        for (int i = 0, n = buffer.size(); i < n; i++) {
            samples[i] = buffer.get(i);
        }

        for (int i = 0, n = buffer.size(); i < n; i++) {
            red = green = blue = 0.0;
            for (int j = 0, m = buffer.size(); j < m; j++) {
                double element = matrix[i][j];
                red   += element * samples[j].red   ;
                green += element * samples[j].green ;
                blue  += element * samples[j].blue  ;
            }
            // Output i is row i of the matrix dotted with the buffered samples, channel by
            // channel, and it keeps the time of buffered sample i.
            detrendedSamples[i]  = ColorSample.of(red, green, blue, samples[i].time);
        }
        return detrendedSamples;
    }

}

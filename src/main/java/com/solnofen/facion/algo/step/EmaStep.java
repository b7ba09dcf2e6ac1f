/*
 * Smooths the red channel with an exponential moving average. Feed sums the first window reds, the
 * output at the window-th sample is their plain mean, and each later output moves toward the new
 * red by alpha = 2/(window+1), which is 0.2 for window 9. Each result is dispatched as a (count,
 * average) RATE event and returned with green and blue set to zero.
 */
package com.solnofen.facion.algo.step;

import android.util.Pair;

import com.solnofen.facion.algo.ColorSample;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

public class EmaStep extends AbstractStage<ColorSample, ColorSample> {

    private int window;
    private Double average = 0.0;
    private int count = 0;

    public EmaStep(int smoothingWindow)
    {
        this.window = smoothingWindow;
    }

    protected void feed(ColorSample sample)
    {
        count++;
        if(count<=window){
            average += sample.red;
        }
    }

    @Override
    protected boolean isReady()
    {
        return count >= window;
    }

    @Override
    protected Double getValue()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected ColorSample smooth(ColorSample sample)
    {
        
        double alpha = 2/(double)(window+1);
        
        if(count==window){
            average=average/window;
        }else{
            average = alpha*(sample.red-average)+average;
        }
        
        dispatch(MeasurementEvent.create(new Pair(Double.valueOf(count),average), MeasurementType.RATE));
        return ColorSample.of(average, 0, 0, sample.time);
    }

    @Override
    protected void push(Object out) {
        feed((ColorSample)out);
    }

    @Override
    protected Object process(Object in) {
        return smooth((ColorSample)in);
    }
}

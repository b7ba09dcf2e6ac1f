/*
 * Appends one sample to a ChartingView on each run, then rebuilds the path and posts a redraw. The
 * x value is always the last sample's x plus 1. The y value is taken from the next pending pair,
 * or repeats the last y when the queue is empty.
 */
package com.solnofen.facion.gui;

import android.util.Pair;

class ChartUpdateTask
    implements Runnable
{
    ChartUpdateTask(ChartingView view)
    {
    	this.view = view;
    }

    @Override
    public void run()
    {
        Pair pair = (Pair)view.pending.poll();
        // samples must not be empty, or get(size - 1) throws. For example, last (4.0, 72) with an
        // empty queue adds (5.0, 72).
        Pair last = (Pair)view.samples.get(view.samples.size() - 1);
        if(pair == null)
            pair = Pair.create(Double.valueOf(((Double)last.first).doubleValue() + 1.0D), last.second);
        else
            pair = Pair.create(Double.valueOf(((Double)last.first).doubleValue() + 1.0D), pair.second);
        view.samples.add(pair);
        view.rebuildPath();
        view.postInvalidate();
    }

    final ChartingView view;
  
}

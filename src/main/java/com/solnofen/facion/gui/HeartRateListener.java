/*
 * Forwards RATE measurement events to the view's heart beat display and ignores all other event
 * types.
 */
package com.solnofen.facion.gui;

import com.solnofen.facion.algo.Listener;

class HeartRateListener
    implements Listener
{
    HeartRateListener(VitalSignView view)
    {
        this.view = view;
    }

    public void handleEvent(MeasurementEvent m)
    {
        if(m.type == MeasurementType.RATE)
            view.setHeartBeat(m.value != null ? ((Double)m.value).doubleValue() : -1D);
    }

    @Override
    public void onEvent(Object event)
    {
        handleEvent((MeasurementEvent)event);
    }

    final VitalSignView view;
}

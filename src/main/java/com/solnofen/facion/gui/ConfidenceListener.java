package com.solnofen.facion.gui;

import com.solnofen.facion.algo.Listener;

class ConfidenceListener
    implements Listener
{
    ConfidenceListener(VitalSignView vitalsignview)
    {
    	view = vitalsignview;
    }

    public void handleEvent(MeasurementEvent measurementevent)
    {
        // CONFIDENCE goes to addConfidence and CONFIDENCE_CUMMULATIVE to setConfidence. Other
        // types are ignored. The value must be a Double or the cast throws.
        if(measurementevent.type == MeasurementType.CONFIDENCE)
            view.confidenceBar.addConfidence((Double)measurementevent.value);
        else
        if(measurementevent.type == MeasurementType.CONFIDENCE_CUMMULATIVE)
            view.confidenceBar.setConfidence((Double)measurementevent.value);
    }

    @Override
    public void onEvent(Object event)
    {
        handleEvent((MeasurementEvent)event);
    }

    final VitalSignView view;
   
}

package com.solnofen.facion.gui;

import com.solnofen.facion.algo.Listener;

class ConfidenceListener
    implements Listener
{
    ConfidenceListener(VitalSignView view)
    {
    	this.view = view;
    }

    public void handleEvent(MeasurementEvent event)
    {
        // CONFIDENCE goes to addConfidence and CONFIDENCE_CUMMULATIVE to setConfidence. Other
        // types are ignored. The value must be a Double or the cast throws.
        if(event.type == MeasurementType.CONFIDENCE)
            view.confidenceBar.addConfidence((Double)event.value);
        else
        if(event.type == MeasurementType.CONFIDENCE_CUMMULATIVE)
            view.confidenceBar.setConfidence((Double)event.value);
    }

    @Override
    public void onEvent(Object event)
    {
        handleEvent((MeasurementEvent)event);
    }

    final VitalSignView view;
   
}

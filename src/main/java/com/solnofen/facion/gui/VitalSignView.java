/*
 * Compound view that inflates a cozy or compact layout based on the vitalViewMode attribute. It
 * takes its title from vitalTitle and the chart's time range from vitalTimeRange, which defaults
 * to 4. It exposes three listeners that feed its parts: the chart view itself for chart data, a
 * ConfidenceListener for the confidence bar, and a HeartRateListener for the rate text. The
 * constructor creates all three through their lazy getters. setHeartBeat writes rounded positive
 * values into the text and shows dashes for zero.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnofen.facion.algo.Listener;

public class VitalSignView extends FrameLayout {
    ConfidenceBarView confidenceBar;
    private TextView titleView;
    private VitalSignReflectionTextView reflectionView;
    private ChartingView chartingView;
    private Listener rateObserver;
    private Listener confidenceObserver;
    private Listener chartingObserver;

    public VitalSignView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.com_solnofen_gui_VitalSignView);
        String title = typedArray.getString(R.styleable.com_solnofen_gui_VitalSignView_vitalTitle);

        // Mode 0 gives the cozy layout and mode 1 the compact one; any other value falls back to
        // cozy.
        int viewMode = typedArray.getInt(R.styleable.com_solnofen_gui_VitalSignView_vitalViewMode, 0);
        int timeRange = typedArray.getInt(R.styleable.com_solnofen_gui_VitalSignView_vitalTimeRange, 4);


        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if(viewMode == 0) {
            layoutInflater.inflate(R.layout.vitalsign_view_cozy, this, true);
        } else if(viewMode == 1) {
            layoutInflater.inflate(R.layout.vitalsign_view_compact, this, true);
        } else {
            // default case
            layoutInflater.inflate(R.layout.vitalsign_view_cozy, this, true);
        }

        // Both layouts must contain these ids; otherwise findViewById returns null and the setters
        // below throw.
        this.titleView = (TextView) this.findViewById(R.id.vitalTitleTextView);
        this.reflectionView = (VitalSignReflectionTextView) this.findViewById(R.id.vitalReflectionTextView);
        this.chartingView = (ChartingView) this.findViewById(R.id.vitalChartingView);
        this.confidenceBar = (ConfidenceBarView) this.findViewById(R.id.vitalConfidenceBarView);


        Typeface typeface = FacionUtils.getTypeface(context);
        titleView.setTypeface(typeface);

        if (title != null) {
            this.titleView.setText(title);
        } else {
            // Used when the vitalTitle attribute is missing from the XML.
            this.titleView.setText("Vital Sign");
        }

        this.reflectionView.setText("-- ");

        /** define chart's default value **/
        this.chartingView.setTimeRange(timeRange);



        // The fields are still null at this point, so each getter creates its listener here; later
        // calls return the same instance.
        rateObserver = this.getVitalRateObserver();
        confidenceObserver = this.getVitalConfidenceObserver();
        chartingObserver = this.getVitalChartingObserver();

        // Recycled only after every attribute has been read, because a TypedArray must not be used
        // after recycle.
        typedArray.recycle();
    }

    /** Resets vital sign **/
    public void resetVitals() {
        // A value of 0 puts the dash placeholder back in the rate text.
        setHeartBeat(0.0);
        this.confidenceBar.addConfidence(-1.0);
        this.chartingView.clear();
        this.postInvalidate();
    }

    public void stopCharting() {
        this.chartingView.start();
    }

    public void startCharting() {
        this.chartingView.stop();
    }

    public Listener getVitalChartingObserver() {
        if(this.chartingObserver == null) {
            // the charting view itself observes the chart data
            this.chartingObserver = this.chartingView;
        }
        return chartingObserver;
    }

    public Listener getVitalConfidenceObserver() {
        if(this.confidenceObserver == null) {
            this.confidenceObserver = new ConfidenceListener(this);
        }
        return confidenceObserver;
    }

    public Listener getVitalRateObserver() {
        if(this.rateObserver == null) {
            this.rateObserver = new HeartRateListener(this);
        }
        return rateObserver;
    }

    public void setHeartBeat(double value) {
        // Negative values match neither branch and leave the text unchanged.
        if (value > 0) {
            // Rounds half up, for example 59.6 becomes 60.
            int heartBeat = (int) (0.5 + value);
            this.reflectionView.setText(heartBeat + "");
        } else if (value == 0) {
            this.reflectionView.setText("--");
        }
    }
}

package com.solnofen.facion.algo;

import android.app.Activity;
import android.content.Context;

import com.solnofen.facion.algo.step.CounterStep;
import com.solnofen.facion.algo.step.DecomposeStep;
import com.solnofen.facion.algo.step.DetrendStage;
import com.solnofen.facion.algo.step.DetrendStep;
import com.solnofen.facion.algo.step.LinearFilterStep;
import com.solnofen.facion.algo.step.MovingAverageStep;
import com.solnofen.facion.algo.step.NormalizingStage;
import com.solnofen.facion.algo.step.RateStep;
import com.solnofen.facion.algo.step.SpectrumStep;
import com.solnofen.facion.algo.step.ValueFunction;
import com.solnofen.facion.algo.step.ZScoreStage;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

import java.util.LinkedList;

/**
 * Runs in two modes. addSample runs until the frontend yields a non-negative rate, which
 * sets chasing. After that, processSample is used. Listeners are kept in chartingListeners,
 * rateListeners and confidenceListeners so they can be reattached whenever tick rebuilds the
 * stages and dispatchers.
 */
public class MeasurementTracker {

    private LinearFilterStep rateFilter;
    private ValueFunction frontend;
    private ValueFunction backend;
    private PeakTracker peakTracker;
    private double lastRate;
    private final int windowsize;
    private final double bandwidth = 0.1;
    private final double minRate = 0.7;
    private final double maxRate = 4.0;
    private final int rel = 10;
    private final double peakRatio = 0.35;
    private final int smoothWindow = 6;
    private final int wait = 20;
    private CounterStep peakCounter;
    private Dispatcher rateCollector;
    private LinkedList rateListeners;
    private LinkedList chartingListeners;
    private RingBuffer samples;
    private Dispatcher statusCollector;
    private final double statusStep;
    private boolean chasing = false;
    private boolean failureNotice = false;
    private int toastNotice;
    private LinkedList confidenceListeners;
    private int timeout = 0;
    Context context;
    private int detrendingmatrixfid;
    private int windowtablefid;

    public MeasurementTracker(int windowsize, Context context, int detrendingmatrixfid, int windowtablefid) {
        this.lastRate = -1;
        this.context = context;
        this.detrendingmatrixfid = detrendingmatrixfid;
        this.windowtablefid = windowtablefid;
        this.windowsize = windowsize;
        // Each sample adds this much confidence, so windowsize*rel samples add up to 1.0. For
        // example, windowsize 64 gives 1/64/10 = 0.0015625.
        this.statusStep = 1.0/windowsize/rel;
        this.rateCollector = new Dispatcher();
        this.statusCollector = new Dispatcher();
        failureNotice = false;
        toastNotice = 0;
        initFrontend();
        initBackend();
        rateListeners = new LinkedList();
        chartingListeners = new LinkedList();
        confidenceListeners = new LinkedList();
    }

    /**
     * Create the frontend of the pipeline.
     *
     * This method is called at construction time and when the tracker is
     * reset. The frontend implements a filter for the time series (i.e. the
     * color channel extractions at the beginning).
     */
    private void initFrontend() {
        // Holds enough green values to replay through the backend. For example, windowsize 64
        // gives 64*10 + 64 = 704.
        samples = new RingBuffer(windowsize * rel + windowsize);
        // (int)(windowsize/4.0 + .5) rounds windowsize/4 to the nearest integer: 64 gives 16, 30
        // gives 8.
        NormalizingStage normalizer = new NormalizingStage(windowsize, (int)(windowsize / 4.0 + .5));
        DetrendStep detrender = new DetrendStep(20.0,
                                                  windowsize * rel,
                                                  5*windowsize,
                                                  context,
                                                  windowtablefid);
        MovingAverageStep detrendingrmafilter = new MovingAverageStep((int)(windowsize / 4.0 + .5));
        DecomposeStep decomposer = new DecomposeStep();
        // This truncates windowsize/4 rather than rounding it. Windowsize 64 gives 640 - 16 + 1 =
        // 625.
        DetrendStage detrendingframebuffer = new DetrendStage(20.0, windowsize*rel - (int)(windowsize/4.0) + 1, context, detrendingmatrixfid);
        MovingAverageStep sdfd_avg = new MovingAverageStep((int)(windowsize / 4.0 + .5));
        SpectrumStep spectrum = new SpectrumStep(windowsize, minRate, maxRate, peakRatio, smoothWindow);
        detrendingrmafilter.setDownstream(decomposer);
        decomposer.setDownstream(spectrum);
        decomposer.setDownstream(detrendingframebuffer);
        detrendingframebuffer.setDownstream(spectrum);

        normalizer.setDownstream(detrender);
        detrender.setDownstream(detrendingrmafilter);
        // The frontend takes whole ColorSamples. The backend takes green values only.
        frontend = normalizer;
    }

    /**
     * Create the backend of the pipeline, which tracks the rate from the
     * green channel.
     */
    private void initBackend() {
        peakTracker = new PeakTracker(windowsize, 0.6);
        ZScoreStage zScore = new ZScoreStage(windowsize, (int)(windowsize / 4.0 + .5));
        LinearFilterStep rateFilter = new LinearFilterStep(windowsize * 2, minRate, 2.0, windowsize, WindowType.HAMMING);
        CounterStep peakCounter = new CounterStep(peakTracker);
        RateStep rateStep = new RateStep(windowsize, rel);
        zScore.setDownstream(rateFilter);
        rateFilter.setDownstream(peakCounter);
        peakCounter.setDownstream(rateStep);
        // The fields now point at fresh stages, so listeners recorded in chartingListeners must be
        // added again
        // through restoreListeners.
        this.backend = zScore;
        this.rateFilter = rateFilter;
        this.peakCounter = peakCounter;
    }

    // Detaches the buffered listeners from the pipeline stages and collectors.
    private void removeListeners() {
        // Mirrors restoreListeners; both walk the same recorded lists.
        for (Listener l : (LinkedList<Listener>) chartingListeners) {
            rateFilter.removeListener(l);
            peakCounter.removeListener(l);
        }
        for (Listener l : (LinkedList<Listener>) rateListeners) {
            rateCollector.removeListener(l);
        }
        for (Listener l : (LinkedList<Listener>) confidenceListeners) {
            statusCollector.removeListener(l);
        }
    }

    // Attaches the buffered listeners to the pipeline stages and collectors again.
    private void restoreListeners() {
        for (Listener l : (LinkedList<Listener>) chartingListeners) {
            rateFilter.addListener(l);
            peakCounter.addListener(l);
        }
        for (Listener l : (LinkedList<Listener>) rateListeners) {
            rateCollector.addListener(l);
        }
        for (Listener l : (LinkedList<Listener>) confidenceListeners) {
            statusCollector.addListener(l);
        }
    }

    /**
     * Call this for each frame that brings no sample (no face found), not between samples. When
     * not chasing and samples are buffered, it rebuilds both pipelines and dispatchers and centres
     * rateFilter on lastRate. While chasing, it lowers confidence by statusStep each tick, and by
     * 0.2 more if processSample ran since the last tick, that is, when samples stop.
     */
    public void tick() {
        if (!chasing) {
            if (lastRate < 0) {
                statusCollector.dispatch(MeasurementEvent.create(-1.0,
                                                             MeasurementType.CONFIDENCE));
            }
            if (samples.size() != 0) {
                // New dispatchers drop every registration. restoreListeners below puts back the
                // ones recorded in rateListeners and confidenceListeners.
                rateCollector = new Dispatcher();
        	    this.statusCollector = new Dispatcher();
                failureNotice = false;
                toastNotice = 0;
        	    initFrontend();
        	    initBackend();
        	    // If no rate was ever accepted, lastRate is still -1, so the band is -1.1 to -0.9.
        	    rateFilter.setParameters(lastRate - bandwidth, lastRate + bandwidth);
                // Clearing the buffer means the next tick rebuilds only if new samples have
                // arrived.
                samples.clear();
                restoreListeners();
            }
        } else {
            statusCollector.dispatch(MeasurementEvent.create(-statusStep,
                                                         MeasurementType.CONFIDENCE));
            if (failureNotice) {
                statusCollector.dispatch(MeasurementEvent.create(-0.2,
                                                             MeasurementType.CONFIDENCE));
                failureNotice = false;
            }
        }
    }

    /**
     * Recorded in confidenceListeners so the listener survives dispatcher rebuilds in tick.
     */
    public void addConfidenceObserver(Listener listener) {
        statusCollector.addListener(listener);
        confidenceListeners.add(listener);
    }


    /**
     * Returns true once the frontend yields a non-negative rate. After that, the caller should use
     * processSample.
     */
    public boolean addSample(ColorSample sample) {
        assert chasing == false;
        boolean ret = false;
        // Update the window for the collecting step.
        Double rate = frontend.evaluate(sample);
        // Every green value is kept so the backend can replay it once a rate is found.
        samples.add(sample.green);
        statusCollector.dispatch(MeasurementEvent.create(statusStep,
                                                     MeasurementType.CONFIDENCE));
        // Verify the result
        if (rate != null && rate < 0) {
            statusCollector.dispatch(MeasurementEvent.create(-0.5,
                                                         MeasurementType.CONFIDENCE));
            // Reference rates are suppressed for 2*windowsize samples after a rejection. Every
            // third rejection shows the tip.
            toastNotice++;
            timeout = windowsize * 2;
            rateCollector.dispatch(MeasurementEvent.create(-1.0,
                                                       MeasurementType.RATE));

            if (toastNotice >= 3) {
                statusCollector.dispatch(MeasurementEvent.create(-0.5,
                                                             MeasurementType.CONFIDENCE));
                toastNotice = 0;
                ((Activity) context).runOnUiThread(new MeasurementTipToast(this));

                rateCollector.dispatch(MeasurementEvent.create(-1.0,
                                                           MeasurementType.HB_HIDE_ONETIME));
            }
        }
        if (rate != null && rate >= 0) {
            // Update the various aggregators
            rateFilter.setParameters(rate - bandwidth, rate + bandwidth);
            lastRate = rate;
            // For example, a rate of 1.2 gives a window length of 0.55/1.2 ≈ 0.458.
            peakTracker.setWindowLength(0.55 / rate);
            // Listeners are detached during the replay so the replayed values do not reach them.
            // Only the final value is sent, as RATE_ONETIME.
            removeListeners();
            int count = samples.size();
            double last = -1;
            for (int i = 0; i < count; i++) {
                // last stays -1 if the backend produced nothing during the replay.
                Double temp = backend.evaluate(samples.get(i));
                if (temp != null) {
                    last = temp;
                }
            }
            restoreListeners();
            samples.clear();
            rateCollector.dispatch(MeasurementEvent.create(last,
                                                       MeasurementType.RATE_ONETIME));
            statusCollector.dispatch(MeasurementEvent.create(1.0,
                                                         MeasurementType.CONFIDENCE));
            // Go into "should be chasing now" mode
            chasing = true;
            ret = true;
        } else {
            // Run the second pipeline to report a reference rate
            rate = backend.evaluate(sample.green);
            // Reference rates are published only after the rejection timeout has run out.
            if (rate != null && timeout == 0) {
                rateCollector.dispatch(MeasurementEvent.create(rate,
                                                           MeasurementType.RATE));
            }
            timeout = Math.max(0, timeout - 1);
        }
        return ret;
    }

    public void processSample(ColorSample sample) {
        assert chasing == true;
        Double temp;
        // tick uses this flag to tell that a sample arrived, then resets it.
        failureNotice = true;
        statusCollector.dispatch(MeasurementEvent.create(statusStep,
                                                     MeasurementType.CONFIDENCE));
        temp = frontend.evaluate(sample);
        if (temp != null) {
            if (temp < 0) {
                statusCollector.dispatch(MeasurementEvent.create(-0.5,
                                                             MeasurementType.CONFIDENCE));
                toastNotice++;
                timeout = windowsize * 2;
                rateCollector.dispatch(MeasurementEvent.create(-1.0,
                                                           MeasurementType.RATE));

                if (toastNotice >= 3) {
                    statusCollector.dispatch(MeasurementEvent.create(-0.5,
                                                                 MeasurementType.CONFIDENCE));
                    toastNotice = 0;
                    ((Activity) context).runOnUiThread(new MeasurementTipToast(this));

                    rateCollector.dispatch(MeasurementEvent.create(-1.0,
                                                               MeasurementType.HB_HIDE_ONETIME));
                }
            } else if (temp != null) {
                rateFilter.setParameters(temp - bandwidth, temp + bandwidth);
                lastRate = temp;
                peakTracker.setWindowLength(0.6 / temp);
            }
        }
        temp = backend.evaluate(sample.green);
        if (temp != null && timeout == 0) {
            rateCollector.dispatch(MeasurementEvent.create(temp, MeasurementType.RATE));
        }
        timeout = Math.max(0, timeout - 1);
    }

    /**
     * Recorded in chartingListeners so the listener can be reattached to the rebuilt rateFilter and
     * peakCounter.
     */
    public void addChartingObserver(Listener listener) {
        rateFilter.addListener(listener);
        peakCounter.addListener(listener);
        chartingListeners.add(listener);
    }

    /**
     * Recorded in rateListeners so the listener survives rebuilds of rateCollector.
     */
    public void addRateObserver(Listener listener) {
        rateCollector.addListener(listener);
        rateListeners.add(listener);
    }
}

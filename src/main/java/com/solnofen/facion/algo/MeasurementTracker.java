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
 * Runs in two modes. addSample runs until the frontend (sq) yields a non-negative rate, which
 * sets chasing. After that, processSample is used. Listeners are kept in rb, lb and sb
 * so they can be reattached whenever tick rebuilds the stages and dispatchers.
 */
public class MeasurementTracker {

    private LinearFilterStep fd;
    private ValueFunction sq;
    private ValueFunction secondMax;
    private PeakTracker mx;
    private double lastRate;
    private final int windowsize;
    private final double bandwidth = 0.1;
    private final double overlap = 0.7;
    private final double mlim = 4.0;
    private final int rel = 10;
    private final double frameDisregard = 0.35;
    private final int kORDER = 6;
    private final int wait = 20;
    private CounterStep c;
    private Dispatcher rateCollector;
    private LinkedList lb;
    private LinkedList rb;
    private RingBuffer samples;
    private Dispatcher statusCollector;
    private final double statusStep;
    private boolean chasing = false;
    private boolean failureNotice = false;
    private int toastNotice;
    private LinkedList sb;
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
        lb = new LinkedList();
        rb = new LinkedList();
        sb = new LinkedList();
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
        NormalizingStage z = new NormalizingStage(windowsize, (int)(windowsize / 4.0 + .5));
        DetrendStep b = new DetrendStep(20.0,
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
        // This local fd hides the field fd. The field is set only in initBackend.
        SpectrumStep fd = new SpectrumStep(windowsize, overlap, mlim, frameDisregard, kORDER);
        detrendingrmafilter.setDownstream(decomposer);
        decomposer.setDownstream(fd);
        decomposer.setDownstream(detrendingframebuffer);
        detrendingframebuffer.setDownstream(fd);

        z.setDownstream(b);
        b.setDownstream(detrendingrmafilter);
        // The frontend takes whole ColorSamples. The backend (secondMax) takes green values only.
        sq = z;
    }

    /**
     * Create the backend of the pipeline, which tracks the rate from the
     * green channel.
     */
    private void initBackend() {
        mx = new PeakTracker(windowsize, 0.6);
        ZScoreStage s = new ZScoreStage(windowsize, (int)(windowsize / 4.0 + .5));
        LinearFilterStep secondFD = new LinearFilterStep(windowsize * 2, overlap, 2.0, windowsize, WindowType.HAMMING);
        CounterStep c = new CounterStep(mx);
        RateStep r = new RateStep(windowsize, rel);
        s.setDownstream(secondFD);
        secondFD.setDownstream(c);
        c.setDownstream(r);
        // The fields now point at fresh stages, so listeners recorded in rb must be added again
        // through restoreListeners.
        this.secondMax = s;
        this.fd = secondFD;
        this.c = c;
    }

    // Detaches the buffered listeners from the pipeline stages and collectors.
    private void removeListeners() {
        // Mirrors restoreListeners; both walk the same recorded lists.
        for (Listener l : (LinkedList<Listener>) rb) {
            fd.removeListener(l);
            c.removeListener(l);
        }
        for (Listener l : (LinkedList<Listener>) lb) {
            rateCollector.removeListener(l);
        }
        for (Listener l : (LinkedList<Listener>) sb) {
            statusCollector.removeListener(l);
        }
    }

    // Attaches the buffered listeners to the pipeline stages and collectors again.
    private void restoreListeners() {
        for (Listener l : (LinkedList<Listener>) rb) {
            fd.addListener(l);
            c.addListener(l);
        }
        for (Listener l : (LinkedList<Listener>) lb) {
            rateCollector.addListener(l);
        }
        for (Listener l : (LinkedList<Listener>) sb) {
            statusCollector.addListener(l);
        }
    }

    /**
     * Call this for each frame that brings no sample (no face found), not between samples. When
     * not chasing and samples are buffered, it rebuilds both pipelines and dispatchers and centres
     * fd on lastRate. While chasing, it lowers confidence by statusStep each tick, and by 0.2 more
     * if processSample ran since the last tick, that is, when samples stop.
     */
    public void tick() {
        if (!chasing) {
            if (lastRate < 0) {
                statusCollector.dispatch(MeasurementEvent.create(-1.0,
                                                             MeasurementType.CONFIDENCE));
            }
            if (samples.size() != 0) {
                // New dispatchers drop every registration. restoreListeners below puts back the
                // ones recorded in lb and sb.
                rateCollector = new Dispatcher();
        	    this.statusCollector = new Dispatcher();
                failureNotice = false;
                toastNotice = 0;
        	    initFrontend();
        	    initBackend();
        	    // If no rate was ever accepted, lastRate is still -1, so the band is -1.1 to -0.9.
        	    fd.setParameters(lastRate - bandwidth, lastRate + bandwidth);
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
     * Recorded in sb so the listener survives dispatcher rebuilds in tick.
     */
    public void addConfidenceObserver(Listener event) {
        statusCollector.addListener(event);
        sb.add(event);
    }


    /**
     * Returns true once the frontend yields a non-negative rate. After that, the caller should use
     * processSample.
     */
    public boolean addSample(ColorSample s) {
        assert chasing == false;
        boolean ret = false;
        // Update the window for the collecting step.
        Double rate = sq.evaluate(s);
        // Every green value is kept so the backend can replay it once a rate is found.
        samples.add(s.green);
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
            fd.setParameters(rate - bandwidth, rate + bandwidth);
            lastRate = rate;
            // For example, a rate of 1.2 gives a window length of 0.55/1.2 ≈ 0.458.
            mx.setWindowLength(0.55 / rate);
            // Listeners are detached during the replay so the replayed values do not reach them.
            // Only the final value is sent, as RATE_ONETIME.
            removeListeners();
            int count = samples.size();
            double last = -1;
            for (int i = 0; i < count; i++) {
                // last stays -1 if the backend produced nothing during the replay.
                Double temp = secondMax.evaluate(samples.get(i));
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
            rate = secondMax.evaluate(s.green);
            // Reference rates are published only after the rejection timeout has run out.
            if (rate != null && timeout == 0) {
                rateCollector.dispatch(MeasurementEvent.create(rate,
                                                           MeasurementType.RATE));
            }
            timeout = Math.max(0, timeout - 1);
        }
        return ret;
    }

    public void processSample(ColorSample s) {
        assert chasing == true;
        Double temp;
        // tick uses this flag to tell that a sample arrived, then resets it.
        failureNotice = true;
        statusCollector.dispatch(MeasurementEvent.create(statusStep,
                                                     MeasurementType.CONFIDENCE));
        temp = sq.evaluate(s);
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
                fd.setParameters(temp - bandwidth, temp + bandwidth);
                lastRate = temp;
                mx.setWindowLength(0.6 / temp);
            }
        }
        temp = secondMax.evaluate(s.green);
        if (temp != null && timeout == 0) {
            rateCollector.dispatch(MeasurementEvent.create(temp, MeasurementType.RATE));
        }
        timeout = Math.max(0, timeout - 1);
    }

    /**
     * Recorded in rb so the listener can be reattached to the rebuilt fd and c.
     */
    public void addChartingObserver(Listener event) {
        fd.addListener(event);
        c.addListener(event);
        rb.add(event);
    }

    /**
     * Recorded in lb so the listener survives rebuilds of rateCollector.
     */
    public void addRateObserver(Listener event) {
        rateCollector.addListener(event);
        lb.add(event);
    }
}

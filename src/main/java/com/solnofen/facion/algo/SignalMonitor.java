package com.solnofen.facion.algo;

import android.util.Pair;

import com.solnofen.facion.algo.step.DerivativeStep;
import com.solnofen.facion.algo.step.EmaStep;
import com.solnofen.facion.algo.step.RateEstimatorStage;
import com.solnofen.facion.algo.step.ValueFunction;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

/**
 * <p>The SignalMonitor class is a monitoring component in charge of processing incoming signals
 * (notably color samples) and setting up the necessary listeners required to
 * process the signal and record informative facts for each measurement point.</p>
 *
 */
public class SignalMonitor
{
	/**
	 * <p>Window size passed to the rate estimator stage.</p>
	 */
	private int windowSize;

	/**
	 * <p>The first processing stage.</p>
	 */
	private ValueFunction accumulator;

	/**
	 * <p>Dispatchers for the listeners of the processed signal.</p>
	 */
	private Dispatcher chartListeners, detectorListeners, peakListeners, rateListeners;

	/**
	 * <p>Constructor for the signal monitor.</p>
	 *
	 * @param windowSize Window size for the rate estimator.
	 */
	public SignalMonitor(int windowSize)
	{
		this.windowSize = windowSize;

		this.rateListeners = new Dispatcher();
		this.chartListeners = new Dispatcher();

		// createStages replaces chartListeners with the EMA stage; only rateListeners keeps the
		// Dispatcher built here.
		this.createStages();
	}

	/**
	 * <p>Method to create all stages needed to process the incoming signal and chain them
	 * one after the other.</p>
	 */
	private void createStages()
	{
		// Create processing stages.

		DerivativeStep derivative = new DerivativeStep(1);
		EmaStep weightedMa = new EmaStep(49);
		RateEstimatorStage rateEstimator =
				new RateEstimatorStage(this.windowSize, 5, 4, 40, 3);

		// Connect stages.

		derivative.setDownstream(weightedMa);
		weightedMa.setDownstream(rateEstimator);

		// Samples enter at derivative and flow downstream to the EMA stage, then to the rate
		// estimator.
		this.accumulator = derivative;
		// The stages are assigned to Dispatcher fields, so listeners attach directly to them.
		// Detector and peak listeners share the rate estimator's list, so a listener added through
		// both gets each event once.
		this.detectorListeners = rateEstimator;
		// Chart listeners get the raw red value from addSample as well as what the EMA stage
		// dispatches.
		this.chartListeners = weightedMa;
		this.peakListeners = rateEstimator;
	}

	/**
	 * <p>A method to push in the next color sample. The sample will be passed into the
	 * processing stages (see method above).</p>
	 *
	 * @param sample The next color sample.
	 */
	public void addSample(ColorSample sample)
	{
		// Pass input signal.

		this.chartListeners.dispatch(MeasurementEvent.create(
				new Pair<Double, Double>(0.0d, sample.red), MeasurementType.CHART));

		// Push the sample to the accumulator.

		Double value = this.accumulator.evaluate(sample);

		// Rate listeners are notified only when the chain returns a value.
		if (value != null) {
			this.rateListeners.dispatch(MeasurementEvent.create(value, MeasurementType.RATE));
		}
	}

	/**
	 * <p>Subscribe a new listener for the monitor.</p>
	 *
	 * @param listener The listener object.
	 */
	public void addConfidenceObserver(Listener listener)
	{
		this.detectorListeners.addListener(listener);
	}

	public void addBreathObserver(Listener listener)
	{
		this.peakListeners.addListener(listener);
	}

	/**
	 * <p>Connect a new listener to the rate listeners.</p>
	 *
	 * @param listener The listener to be notified when rates can be obtained.
	 */
	public void addRateObserver(Listener listener)
	{
		this.rateListeners.addListener(listener);
	}
}

package com.solnofen.facion.algo;

/**
 * This interface wraps an event into an object to be dispatched to an object that
 * is called when a measurement change has been detected.
 * 
 */
public interface Listener
{
	/**
	 * Receives each object handed to Dispatcher.dispatch, on the calling thread.
	 */
	void onEvent(Object result);
}

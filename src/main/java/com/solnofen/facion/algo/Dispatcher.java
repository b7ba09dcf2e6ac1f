package com.solnofen.facion.algo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A helper class to dispatch events to a list of listeners.
 * 
 */
public class Dispatcher
{
	/**
	 * List of listeners who are listening for events.
	 */
	private List listeners;
	
	public Dispatcher()
	{
		// Dispatch iterates a snapshot, so listeners added or removed during a dispatch only
		// affect later dispatches.
		this.listeners = new CopyOnWriteArrayList();
	}

	/**
	 * Add a listener to the listener list.
	 * 
	 * @param listener This listener will be notified upon events occurring
	 *        during the dispatching process.
	 * 
	 * @see #removeListener(Listener)
	 * @see Listener
	 */
	public void addListener(Listener listener)
	{
		if (listener == null) {
			throw new NullPointerException();
		}
		
		// Duplicates are ignored, judged by equals, so each listener gets an event once.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Dispatch an event to all listeners.
	 * 
	 * @param result Result of the operation (or anything to be dispatched).
	 */
	public void dispatch(Object result)
	{
		for (Listener listener : (List<Listener>) this.listeners) {
			// An exception from one listener propagates and skips the remaining listeners.
			listener.onEvent(result);
		}
	}
	
	/**
	 * Remove a listener from this dispatcher.
	 * 
	 * @param listener Listener object to be removed.
	 * 
	 * @see #addListener(Listener)
	 */
	public void removeListener(Listener listener)
	{
		if (listener == null) {
			throw new NullPointerException();
		}
		
		this.listeners.remove(listener);
	}
}

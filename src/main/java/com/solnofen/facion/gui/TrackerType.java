/*
 * Keys for FacionApplication.getTracker; ConnectGoogleFitListener passes APP_TRACKER.
 */
package com.solnofen.facion.gui;

public enum TrackerType
{
	APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
}

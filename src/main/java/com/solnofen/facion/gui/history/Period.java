/*
 * Bucket kinds; Statistics saves them by name, so renaming breaks loading.
 */
package com.solnofen.facion.gui.history;

public enum Period {
	ALL, YEAR, MONTH, DAY
}

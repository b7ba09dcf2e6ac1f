/*
 * Reading kinds, stored by ordinal, so BREATH is 0 and HEART is 1.
 */
package com.solnofen.facion.gui.history;

public enum VitalType {
	VITAL_TYPE_BREATH, VITAL_TYPE_HEART
}

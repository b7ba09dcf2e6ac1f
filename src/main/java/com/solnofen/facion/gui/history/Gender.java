/*
 * Profile genders, saved to the database by ordinal, so MALE is 0 and FEMALE is 1.
 */
package com.solnofen.facion.gui.history;

public enum Gender {
	MALE, FEMALE
}

/*
 * Immutable profile record made through create; its timestamp is the key that history rows
 * reference and that the list adapter uses to find the profile's image.
 */
package com.solnofen.facion.gui.history;

public class Profile {

	public final long timestamp;
	public final String name;
	public final int age;
	public final Gender gender;

	private Profile(long timestamp, String name, int age, Gender gender) {
		this.timestamp = timestamp;
		this.name = name;
		this.age = age;
		this.gender = gender;
	}

	public static Profile create(long timestamp, String name, int age, Gender gender) {
		return new Profile(timestamp, name, age, gender);
	}
}

/*
 * Mutable record of red, green, blue and time values; instances come only from the static of
 * factory, and toString lists all four.
 */
package com.solnofen.facion.algo;

public class ColorSample {
	public double red;
	public double green;
	public double blue;
	public double time;
	
	private ColorSample(double r, double g, double b, double t) {
		red = r;
		green = g;
		blue = b;
		time = t;
	}
	
	public static ColorSample of(double r, double g, double b, double t) {
		return new ColorSample(r, g, b, t);
	}
	
	@Override
	public String toString() {
		return "[R="+ this.red +",G="+ this.green +",B="+ this.blue +",time="+ this.time +"]";
	}
}

/*
 * Mutable holder for one reading: a timestamp, a value, a count and a Human. For example,
 * timestamp 1000, value 72 and count 3 print as "1000|72|3|" followed by the human.
 */
package com.solnofen.facion.gui.history;

import com.solnofen.facion.gui.Human;

public class Reading {

	private long timestamp;
	private long value;
	private int count;
	private Human human;

	public long getTimestamp() {
		return timestamp;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setHuman(Human human) {
		this.human = human;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public int getCount() {
		return count;
	}

	public Human getHuman() {
		return human;
	}

	@Override
	public String toString() {
		return timestamp + "|" + value + "|" + count + "|" + this.human;
	}
	
}

/*
 * Holds one period bucket's summary: a count, a year, month and day, and minimum, average and
 * maximum measurements. save writes each field under its own SharedPreferences key and stores the
 * period by name. load reads the keys back and returns an object only when all of them are usable.
 * formatLabel turns the stored date into text whose form depends on the period.
 */
package com.solnofen.facion.gui.history;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Measurement summary for one period bucket, saved to the SharedPreferences file named by
 * prefsName.
 */
public class Statistics {

	private Period period;

	public Statistics(){

	}

	/**
	 * Copies every field; min and max are read directly because they have no getters.
	 */
	public Statistics(Statistics copy){

		this.period = copy.getPeriod();
		this.count = copy.getCount();
		this.year = copy.getYear();
		this.month = copy.getMonth();
		this.day = copy.getDay();
		this.minMeasurement = copy.minMeasurement;
		this.avgMeasurement = copy.getAvgMeasurement();
		this.maxMeasurement = copy.maxMeasurement;
	}

	/**
	 * Returns null when any key is absent, since -1 is the absence marker, so a saved value of -1
	 * also counts as missing. An unknown period name makes valueOf throw, and the catch turns that
	 * into null as well.
	 */
	public static Statistics load(Context context, String prefsName){

		Statistics item = null;

		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		try
		{
			String type = preferences.getString("type", null);

			int count = preferences.getInt("count", -1);
			int year = preferences.getInt("year", -1);
			int month = preferences.getInt("month", -1);
			int day = preferences.getInt("day", -1);
			int minMeasurement = preferences.getInt("minMeasurement", -1);
			int avgMeasurement = preferences.getInt("avgMeasurement", -1);
			int maxMeasurement = preferences.getInt("maxMeasurement", -1);

			if (type != null && count != -1 && year != -1 && month != -1 && day != -1 && minMeasurement != -1 && avgMeasurement != -1 && maxMeasurement != -1)
			{
				item = new Statistics();
				item.setPeriod(Period.valueOf(type));
				item.setCount(count);
				item.setYear(year);
				item.setMonth(month);
				item.setDay(day);
				item.setMinMeasurement(minMeasurement);
				item.setAvgMeasurement(avgMeasurement);
				item.setMaxMeasurement(maxMeasurement);
			}
		}
		catch (Exception e)
		{
			item = null;
		}

		return item;
	}

	public Period getPeriod() {
		return period;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * period must be set before saving, because name() is called on it. commit writes
	 * synchronously, and its success result is ignored.
	 */
	public void save(Context context, String prefsName){

		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("type", this.period.name());
		editor.putInt("count", this.count);
		editor.putInt("year", this.year);
		editor.putInt("month", this.month);
		editor.putInt("day", this.day);
		editor.putInt("minMeasurement", this.minMeasurement);
		editor.putInt("avgMeasurement", this.avgMeasurement);
		editor.putInt("maxMeasurement", this.maxMeasurement);

		editor.commit();
	}

	public void setPeriod(Period period) {
		this.period = period;
	}

	public int getCount() {
		return count;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getYear() {
		return year;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getMonth() {
		return month;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getDay() {
		return day;
	}

	public void setMinMeasurement(int measurement) {
		this.minMeasurement = measurement;
	}

	public int getAvgMeasurement() {
		return avgMeasurement;
	}

	public void setAvgMeasurement(int measurement) {
		this.avgMeasurement = measurement;
	}

	public String formatLabel(){

		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so a stored month of 3 becomes 2 here. Fields not set
		// here, such as the time of day, keep the current time's values.
		calendar.set(this.year, this.month-1, this.day);

		String text = null;

		switch (this.period)
		{
			case ALL:
				text = new SimpleDateFormat("yyyy").format(calendar.getTime());
				break;
			case YEAR:

				// Uses the short month name unless the locale gives fewer than three characters,
				// in which case it uses the full name.
				text = new SimpleDateFormat("MMM").format(calendar.getTime());

				if (text.length() < 3) text = new SimpleDateFormat("MMMM").format(calendar.getTime());

				break;
			case MONTH:
				text = new SimpleDateFormat("dd").format(calendar.getTime());
				break;
			case DAY:
				text = "";
				break;
		}

		return text;
	}

	private int count;
	private int year;
	/**
	 * Stored as 1 to 12; formatLabel subtracts one to get Calendar's month.
	 */
	private int month;
	private int day;
	private int minMeasurement;
	private int avgMeasurement;
	private int maxMeasurement;

	public void setMaxMeasurement(int measurement) {
		this.maxMeasurement = measurement;
	}

	@Override
	public String toString() {
		return period + "|" + count + "|" + year + "|" + month + "|" + day + "|" + minMeasurement + "|" + avgMeasurement + "|" + maxMeasurement;
	}
}

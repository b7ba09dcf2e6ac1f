/*
 * Lists and charts saved heart-rate readings over periods the user can zoom between. onStart
 * starts a database task; loadHistory restores the last saved range, or the whole history, through
 * a fallback load task. showRanges hands the ranges to the chart and loads the readings of the
 * first one, and showMeasurements fills the list and hides the progress bar. The progress bar's
 * visibility doubles as the "load running" flag that the navigation callbacks check. One-time
 * usage tips are driven by boolean flags in the "ins" preferences, where true means the tip still
 * needs showing.
 */
package com.solnofen.facion.gui.charting;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.ads.AdView;
import com.solnofen.facion.gui.R;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Reading;
import com.solnofen.facion.gui.history.Statistics;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends SherlockFragmentActivity implements
		ChartNavigationListener {

	HistoryDatabase historyStore;
	ProgressBar progressBar;
	Chart chart;

	HistoryListAdapter adapter;
	ListView listView;

	private AdView adView;

	private SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;

	private ViewGroup bottomGroup;

	private ViewGroup insGroup;

	private TextView insText;

	// the key of the tip last put on screen; dismiss clears this one
	private String shownTip;

	/**
	 * Vertical offset that animateVisibility applies to the bottom group; showTip shows nothing
	 * while it is above zero.
	 */
	private float slideOffset;

	/**
	 * Only on a real visibility change, a 1 ms translate with equal start and end offsets plus
	 * fill-after pins the bottom group at slideOffset; the target view's visibility is set in
	 * every case.
	 */
	final void animateVisibility(final View v, final int visibility) {
		if (v.getVisibility() != visibility) {
			final TranslateAnimation slideAnimation = new TranslateAnimation(0,
					0, slideOffset, slideOffset);
			slideAnimation.setDuration(1);
			slideAnimation.setFillAfter(true);
			bottomGroup.startAnimation(slideAnimation);
		}
		v.setVisibility(visibility);
	}

	// replace the list content with the loaded measurements
	static void showMeasurements(HistoryActivity activity, List<Reading> list) {
		// Clearing first keeps readings from an earlier load from piling up; hiding the progress
		// bar at the end lets chart navigation run again.
		activity.adapter.clear();
		for (Reading measurement : list) {
			activity.adapter.add(measurement);
		}
		activity.adapter.notifyDataSetChanged();
		activity.listView.setSelectionAfterHeaderView();
		activity.animateVisibility(activity.progressBar, View.GONE);
	}

	// ask for confirmation before removing a measurement
	static boolean confirmDelete(HistoryActivity activity, AdapterView<?> parent,
			View view, int position, long id) {
		// The positive button hands the row position to the delete listener; the negative button
		// goes to a separate cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(R.string.alert_deleteAlertMessage))
				.setCancelable(true)
				.setPositiveButton(activity.getResources().getString(R.string.alert_ok),
						new DeleteConfirmListener(activity, position))
				.setNegativeButton(activity.getResources().getString(R.string.alert_cancel),
						new CancelClickListener(activity));
		builder.create().show();
		return true;
	}

	// load the saved range, or everything when none was saved
	static void loadHistory(HistoryActivity activity) {
		// Showing the progress bar first blocks onPreviousPeriod and onNextPeriod until it is
		// hidden again, as showMeasurements and the empty branch of showRanges do.
		activity.animateVisibility(activity.progressBar, View.VISIBLE);
		// This is the same key the navigation callbacks save the newly chosen range under, so the
		// last chosen range is the one reloaded here.
		Statistics savedRange = Statistics.load(activity, "heartRateSummary");
		if (savedRange != null) {
			// The task arguments are the period ordinal, year, month and day. The fallback asks for
			// the ALL period with zeros.
			new HistoryFallbackLoadTask(activity).execute(
					savedRange.getPeriod().ordinal(), savedRange.getYear(),
					savedRange.getMonth(), savedRange.getDay());
		} else {
			new HistoryFallbackLoadTask(activity).execute(
					Period.ALL.ordinal(), 0, 0, 0);
		}
	}

	// feed the chart and load the measurements of the first range
	static void showRanges(HistoryActivity activity, List<Statistics> list) {
		activity.chart.setData(list);
		// A null or empty list skips loading, empties the list and shows the empty-data text.
		if (list != null && list.size() > 0) {
			Statistics range = list.get(0);
			new HistoryLoadTask(activity).execute(
					range.getPeriod().ordinal(), range.getYear(),
					range.getMonth(), range.getDay());
			// At most one tip is shown per call, tried in the order zoom-in, zoom-out, scroll;
			// e.g. with the zoom-in flag still true but the first range at MONTH, the zoom-in tip
			// is skipped and the zoom-out tip is tried next.
			if (activity.prefs.getBoolean("needsZoominIns", true)
					&& range.getPeriod() != Period.MONTH) {
				activity.showTip("needsZoominIns");
			} else if (activity.prefs.getBoolean("needsZoomoutIns", true)
					&& range.getPeriod() != Period.ALL) {
				activity.showTip("needsZoomoutIns");
			} else if (activity.prefs.getBoolean("needsScrollIns", true)
					&& activity.chart.isScrollable()) {
				activity.showTip("needsScrollIns");
			}
		} else {
			activity.adapter.clear();
			activity.adapter.notifyDataSetChanged();
			activity.animateVisibility(activity.progressBar, View.GONE);
			((TextView) activity.findViewById(R.id.emptyTextView))
					.setText(R.string.history_empty_data);
		}
	}

	static void deleteSelectedMeasurement(HistoryActivity activity) {
		// The task takes an array, so the selected record is wrapped in a one-element array.
		new DeleteRecordTask(activity)
				.execute(new Reading[] { activity.adapter.getSelectedRecord() });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_activity);

		getSupportActionBar().setTitle(R.string.menu_history);

		// Sets the Home button as enabled.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.listView);
		listView.setEmptyView(findViewById(R.id.emptyLinearLayout));

		chart = (Chart) findViewById(R.id.chart);
		bottomGroup = (ViewGroup) findViewById(R.id.bottomGroup);
		insGroup = (ViewGroup) findViewById(R.id.insGroup);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		insText = (TextView) findViewById(R.id.insText);

		// initially empty adapter
		adapter = new HistoryListAdapter(null,
				HistoryActivity.this, new ArrayList<Reading>());
		listView.setAdapter(adapter);

		this.historyStore = HistoryDatabase.getInstance();

		this.chart.setListener(this);

		// remove a measurement upon long-click
		listView.setOnItemLongClickListener(new DeleteLongClickListener(this));

		// "ins" holds only the tip flags, private to the app.
		prefs = this.getSharedPreferences("ins", MODE_PRIVATE);
		// One editor is reused for every flag write; each put is followed by commit, which writes
		// synchronously before returning.
		prefsEditor = prefs.edit();

		// initially the insGroup is not visible
		insGroup.setVisibility(View.GONE);

		// the ad banner
		adView = (AdView) findViewById(R.id.adView);

	}

	@Override
	public void onDestroy() {
		// findViewById returns null when the layout has no banner, hence the check before
		// destroying it.
		if (adView != null) {
			// Destroy the AdView.
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Every item, not only Home, is reported as handled.
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opening runs in onStart, so it repeats each time the activity becomes visible again.
		final OpenDatabaseTask task = new OpenDatabaseTask(this);
		task.execute();
	}

	private void showTip(final String tips) {

		// No tip appears while the bottom group is slid away.
		if (slideOffset > 0) {
			return;
		}
		// Hiding before the fade-in restarts the one-second animation when a tip replaces another;
		// an unknown key keeps the previous text.
		insGroup.setVisibility(View.GONE);
		shownTip = tips;

		if (tips.compareTo("needsZoominIns") == 0) {
			insText.setText(getResources().getString(
					R.string.tips_needsZoominIns));
		} else if (tips.compareTo("needsZoomoutIns") == 0) {
			insText.setText(getResources().getString(
					R.string.tips_needsZoomoutIns));
		} else if (tips.compareTo("needsScrollIns") == 0) {
			insText.setText(getResources().getString(R.string.tips_needsScrollIns));
		}

		final AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(1000);
		insGroup.setVisibility(View.VISIBLE);
		insGroup.startAnimation(a);

	}

	@Override
	public final void onScrollInstructionShown() {
		// The tip area is hidden only when both zoom tips are already done, so a pending zoom tip
		// stays visible.
		if (!prefs.getBoolean("needsZoominIns", true)
				&& !prefs.getBoolean("needsZoomoutIns", true)) {
			insGroup.setVisibility(View.GONE);
		}
		prefsEditor.putBoolean("needsScrollIns", false);
		prefsEditor.commit();
	}

	//
	// plain interface methods

	@Override
	public final void onPreviousPeriod(final Statistics currentRange) {
		// A visible progress bar means a load is still running, so further navigation is ignored.
		if (progressBar.getVisibility() == View.VISIBLE) {
			return; // already loading
		}

		// cannot zoom out further
		if (currentRange.getPeriod().ordinal() <= Period.ALL.ordinal()) {
			return;
		}

		animateVisibility(progressBar, View.VISIBLE);
		final HistoryFallbackLoadTask task = new HistoryFallbackLoadTask(this);
		task.execute(currentRange.getPeriod().ordinal() - 1,
				currentRange.getYear(), currentRange.getMonth(),
				currentRange.getDay());

		// on zoom out dismiss the zoom out tip
		insGroup.setVisibility(View.GONE);
		prefsEditor.putBoolean("needsZoomoutIns", false);
		prefsEditor.commit();
	
		// A copy with the coarser period is saved so loadHistory reopens at this zoom level; the
		// passed range itself is not changed.
		final Statistics next = new Statistics(currentRange);
		next.setPeriod(Period.values()[currentRange.getPeriod().ordinal() - 1]);
		next.save(this, "heartRateSummary");

	}

	@Override
	public final void onNextPeriod(final Statistics currentRange) {
		if (progressBar.getVisibility() == View.VISIBLE) {
			return; // already loading
		}
		// cannot zoom in further
		if (currentRange.getPeriod().ordinal() >= Period.MONTH.ordinal()) {
			return;
		}

		animateVisibility(progressBar, View.VISIBLE);
		final HistoryFallbackLoadTask task = new HistoryFallbackLoadTask(this);
		task.execute(currentRange.getPeriod().ordinal() + 1,
				currentRange.getYear(), currentRange.getMonth(),
				currentRange.getDay());

		// on zoom in dismiss the zoom in tip
		insGroup.setVisibility(View.GONE);
		prefsEditor.putBoolean("needsZoominIns", false);
		prefsEditor.commit();

		// As with zooming out, the copy with the finer period becomes the range loadHistory
		// restores.
		final Statistics next = new Statistics(currentRange);
		next.setPeriod(Period.values()[currentRange.getPeriod().ordinal() + 1]);
		next.save(this, "heartRateSummary");
	}

	// dismiss a tip and write to the prefs
	public void dismiss(View v)
	{
		// This clears only the flag of the tip on screen.
		insGroup.setVisibility(View.GONE);

		// When no tip has been shown yet, shownTip is null and no flag changes.
		if ("needsZoominIns".equals(shownTip)) {
			prefsEditor.putBoolean("needsZoominIns", false);
			prefsEditor.commit();
		} else if ("needsZoomoutIns".equals(shownTip)) {
			prefsEditor.putBoolean("needsZoomoutIns", false);
			prefsEditor.commit();
		} else if ("needsScrollIns".equals(shownTip)) {
			prefsEditor.putBoolean("needsScrollIns", false);
			prefsEditor.commit();
		}
	}
}

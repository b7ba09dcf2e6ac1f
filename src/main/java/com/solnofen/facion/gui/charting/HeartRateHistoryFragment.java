/*
 * Shows heart-rate history as a chart above a list of readings. onStart calls fetchHistory, which
 * starts OpenDatabaseTask and the tasks that follow it. displayRecords gives statistics to the
 * chart and starts HistoryLoadTask for the first record's period, and showEntries fills the list.
 * The chart's navigation callbacks move one period up or down, save that period under
 * "heartRateSummary", and reload it. loadSummary later restores that saved period. Three one-time
 * tips are tracked by boolean flags in the "ins" preferences, which default to true, and the
 * progress bar doubles as a busy flag.
 */
package com.solnofen.facion.gui.charting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solnofen.facion.gui.R;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Reading;
import com.solnofen.facion.gui.history.Statistics;

import java.util.ArrayList;
import java.util.List;

public class HeartRateHistoryFragment extends SherlockFragment implements ChartNavigationListener {
    HistoryDatabase dataManager;
    ListView listView;
    /**
     * Holds the list rows and the selection that deleteSelected and togglePanel read.
     */
    HistoryListAdapter adapter;
    Chart chart;
    /**
     * Hidden together with the chart when the panel collapses; its height sets how far the
     * controls slide.
     */
    View bottomGroup;
    ImageView resizeButton;
    private View rootView = null;
    /**
     * Preference file "ins" with the flags needsZoominIns, needsZoomoutIns and needsScrollIns;
     * each flag reads true until cleared.
     */
    private SharedPreferences insPreferences;
    /**
     * A single editor is reused, and every change is committed right away.
     */
    private SharedPreferences.Editor insEditor;
    private ViewGroup insGroup, controlsGroup;
    /**
     * While this is visible, onPreviousPeriod and onNextPeriod refuse to start another load.
     */
    private ProgressBar progressBar;
    /**
     * Last minus first visible position when the chart was collapsed; for example, rows 3 to 9
     * give 6.
     */
    private int visibleRowCount;
    private TextView insText;
    // The key of the tip last put on screen; dismissTip clears this one.
    private String shownTip;
    private AdView adView;

    /**
     * Does nothing unless the chart is visible. The panel is hidden first so the one-second fade
     * always starts from invisible. A key with no matching text keeps the previous text but is
     * still stored in shownTip.
     */
    private void showTip(String pref) {
        if (chart.getVisibility() == View.VISIBLE) {
            insGroup.setVisibility(View.GONE);
            shownTip = pref;
            if (pref.compareTo("needsZoominIns") == 0)
                insText.setText(getResources().getString(R.string.tips_needsZoominIns));
            else if (pref.compareTo("needsZoomoutIns") == 0)
                insText.setText(getResources().getString(R.string.tips_needsZoomoutIns));
            else if (pref.compareTo("needsScrollIns") == 0)
                insText.setText(getResources().getString(R.string.tips_needsScrollIns));
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
            fadeInAnimation.setDuration(1000);
            insGroup.setVisibility(View.VISIBLE);
            insGroup.startAnimation(fadeInAnimation);
        }
    }

    /**
     * Every load starts by opening the database if it is closed. The tasks that run next update the
     * chart and list.
     */
    public void fetchHistory() {
        OpenDatabaseTask task = new OpenDatabaseTask(this);
        task.execute();
    }

    /**
     * Replaces every row with the given readings in their order and jumps back to the top. The
     * runnable is posted to the list so it runs later on the UI thread, after the new rows are in
     * place.
     */
    void showEntries(List<Reading> readings) {
        adapter.clear();
        for (Reading r : readings) {
            adapter.add(r);
        }
        adapter.notifyDataSetChanged();
        listView.setSelectionAfterHeaderView();
        progressBar.setVisibility(View.GONE);
        listView.post(new ScrollButtonRunnable(this));
    }

    /**
     * Shows an OK/Cancel dialog and passes the row position to DeleteConfirmListener. Returning
     * true consumes the long press, so no ordinary item click follows it.
     */
    final boolean confirmDelete(AdapterView<?> parent, View v, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.alert_deleteAlertMessage))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DeleteConfirmListener(this, position))
                .setNegativeButton(getResources().getString(R.string.alert_cancel), new CancelClickListener(this));
        AlertDialog alert = builder.create();
        alert.show();
        return true;
    }

    /**
     * When the list is null or empty, this clears the list, hides the spinner and the resize
     * button, and shows the empty-data text. The chart still gets the value first.
     */
    void displayRecords(List<Statistics> records) {
        resetState();
        chart.setData(records);
        if (records == null || records.size() <= 0) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            resizeButton.setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.emptyTextView)).setText(R.string.history_empty_data);
        } else {
            // The first record's period, year, month and day choose which readings the list loads.
            Statistics stats = records.get(0);
            HistoryLoadTask task = new HistoryLoadTask(this);
            task.execute(stats.getPeriod().ordinal(), stats.getYear(), stats.getMonth(), stats.getDay());
            // At most one tip is chosen, in the order zoom-in, zoom-out, scroll. Zoom-in is
            // skipped at MONTH and zoom-out at ALL, the two limits of navigation. For example,
            // MONTH with every flag true skips zoom-in and shows zoom-out.
            if (insPreferences.getBoolean("needsZoominIns", true) &&
                    stats.getPeriod() != Period.MONTH) {
                showTip("needsZoominIns");
            } else if (insPreferences.getBoolean("needsZoomoutIns", true) &&
                    stats.getPeriod() != Period.ALL) {
                showTip("needsZoomoutIns");
            } else if (insPreferences.getBoolean("needsScrollIns", true) &&
                    chart.isScrollable()) {
                showTip("needsScrollIns");
            }
        }
    }

    /**
     * Shows the spinner, then reloads the period saved by the navigation callbacks. If nothing is
     * saved, it loads ALL with year, month and day set to 0.
     */
    final void loadSummary() {
        progressBar.setVisibility(View.VISIBLE);
        Statistics summaryStats = Statistics.load(getActivity(), "heartRateSummary");
        if (summaryStats != null) {
            HistoryFallbackLoadTask task = new HistoryFallbackLoadTask(this);
            task.execute(summaryStats.getPeriod().ordinal(), summaryStats.getYear(),
                    summaryStats.getMonth(), summaryStats.getDay());
        } else {
            HistoryFallbackLoadTask task = new HistoryFallbackLoadTask(this);
            task.execute(Period.ALL.ordinal(), 0, 0, 0);
        }
    }

    /**
     * Deletes whatever record the adapter currently marks as selected.
     */
    final void deleteSelected() {
        DeleteRecordTask task = new DeleteRecordTask(this);
        task.execute(adapter.getSelectedRecord());
    }

    private void resetState() {
    }

    /**
     * Hides the tip panel. shownTip is kept, so a second dismiss writes the same flag again; if no
     * tip was shown, no flag changes.
     */
    public void dismissTip(View view) {
        insGroup.setVisibility(View.GONE);
        // Clears the flag of the tip on screen, marking it as seen.
        if ("needsZoominIns".equals(shownTip)) {
            insEditor.putBoolean("needsZoominIns", false);
            insEditor.commit();
        } else if ("needsZoomoutIns".equals(shownTip)) {
            insEditor.putBoolean("needsZoomoutIns", false);
            insEditor.commit();
        } else if ("needsScrollIns".equals(shownTip)) {
            insEditor.putBoolean("needsScrollIns", false);
            insEditor.commit();
        }
    }

    @Override
    public void onPreviousPeriod(Statistics stats) {
        // Steps one period toward ALL, for example from ordinal 2 to ordinal 1. Nothing happens at
        // ALL or while a load is running. Zooming out counts as having seen the zoom-out tip.
        if (progressBar.getVisibility() != View.VISIBLE && stats.getPeriod().ordinal() > Period.ALL
                .ordinal()) {
            progressBar.setVisibility(View.VISIBLE);
            HistoryFallbackLoadTask task = new HistoryFallbackLoadTask(this);
            task.execute(stats.getPeriod().ordinal() - 1, stats.getYear(), stats.getMonth(),
                    stats.getDay());
            insGroup.setVisibility(View.GONE);
            insEditor.putBoolean("needsZoomoutIns", false);
            insEditor.commit();
            // Saving the new period lets loadSummary resume at this zoom level.
            Statistics newStats = new Statistics(stats);
            newStats.setPeriod(Period.values()[stats.getPeriod().ordinal() - 1]);
            newStats.save(getActivity(), "heartRateSummary");

        }
    }

    /**
     * Adapter changes have to be announced on the main thread. From any other thread, the notify
     * is posted to the main looper.
     */
    public void refreshList() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            adapter.notifyDataSetChanged();
        } else {
            new Handler(Looper.getMainLooper()).post(new NotifyDataSetRunnable(this));
        }
    }

    @Override
    public void onNextPeriod(Statistics stats) {
        if (progressBar.getVisibility() != View.VISIBLE && stats.getPeriod().ordinal() < Period
                .MONTH.ordinal()) {
            progressBar.setVisibility(View.VISIBLE);
            HistoryFallbackLoadTask task = new HistoryFallbackLoadTask(this);
            task.execute(stats.getPeriod().ordinal() + 1, stats.getYear(), stats.getMonth(),
                    stats.getDay());
            insGroup.setVisibility(View.GONE);
            insEditor.putBoolean("needsZoominIns", false);
            insEditor.commit();
            Statistics newStats = new Statistics(stats);
            newStats.setPeriod(Period.values()[stats.getPeriod().ordinal() + 1]);
            newStats.save(getActivity(), "heartRateSummary");

        }
    }

    @Override
    public void onScrollInstructionShown() {
        if (!insPreferences.getBoolean("needsZoominIns", true) &&
                !insPreferences.getBoolean("needsZoomoutIns", true)) {
            insGroup.setVisibility(View.GONE);
        }
        insEditor.putBoolean("needsScrollIns", false);
        insEditor.commit();
    }

    /**
     * Ignored while a tip is on screen. If the chart is hidden, this shows it, slides the chart
     * and controls up from the chart's height, and turns the button back from -180 to 0 degrees.
     * If the chart is shown, it hides the chart and the bottom group, slides the controls and
     * chart down, and flips the button.
     */
    public void togglePanel() {
        if (insGroup.getVisibility() != View.VISIBLE) {
            if (chart.getVisibility() == View.GONE) {
                chart.setVisibility(View.VISIBLE);
                TranslateAnimation animate = new TranslateAnimation(
                        0,
                        0,
                        chart.getHeight(),
                        0);
                animate.setDuration(1000);
                animate.setAnimationListener(new ScrollAnimationListener(this));
                RotateAnimation animate2 = new RotateAnimation(-180, 0,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                animate2.setDuration(1000);
                resizeButton.startAnimation(animate2);
                chart.startAnimation(animate);
                // Chart and controls share one animation so they move in step.
                controlsGroup.startAnimation(animate);
                // The selection is checked against the row span recorded at collapse. For example,
                // with first row 10 and a count of 6, a selection at 18 is off screen.
                if (adapter.getSelectedPosition() < listView.getFirstVisiblePosition() ||
                        adapter.getSelectedPosition() > listView.getFirstVisiblePosition() +
                                visibleRowCount)
                    resetState();
            } else {
                // Measured before anything is hidden, while the list still shows its full span.
                visibleRowCount = listView.getLastVisiblePosition() - listView
                        .getFirstVisiblePosition();
                float containerHeight = bottomGroup.getHeight();
                TranslateAnimation animate = new TranslateAnimation(
                        0,
                        0,
                        -containerHeight,
                        0);
                animate.setDuration(1000);
                TranslateAnimation animate2 = new TranslateAnimation(
                        0,
                        0,
                        0,
                        containerHeight);
                animate2.setDuration(1000);
                RotateAnimation animate3 = new RotateAnimation(0, -180,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                animate3.setDuration(1000);
                // Keeps the button flipped after the rotation ends; otherwise it would snap back
                // to 0 degrees.
                animate3.setFillAfter(true);
                bottomGroup.setVisibility(View.GONE);
                chart.setVisibility(View.GONE);
                resizeButton.startAnimation(animate3);
                controlsGroup.startAnimation(animate);
                chart.startAnimation(animate2);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Looks up the views and attaches an adapter over an empty list. It also registers this
        // fragment as the chart's navigation listener and opens the "ins" preferences.
        rootView = inflater.inflate(R.layout.heart_rate_history_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setEmptyView(rootView.findViewById(R.id.emptyLinearLayout));
        chart = (Chart) rootView.findViewById(R.id.chart);
        chart.setYAxisLabel(getActivity().getString(R.string.chart_heart_rate_yAxisLabel));
        bottomGroup = rootView.findViewById(R.id.bottomGroup);
        insGroup = (ViewGroup) rootView.findViewById(R.id.insGroup);
        controlsGroup = (ViewGroup) rootView.findViewById(R.id.controlsGroup);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        resizeButton = (ImageView) rootView.findViewById(R.id.resizeButton);
        insText = (TextView) rootView.findViewById(R.id.insText);
        // The resize button and the tip panel start hidden.
        resizeButton.setVisibility(View.GONE);
        insGroup.setVisibility(View.GONE);
        adapter = new HistoryListAdapter(this, getActivity(), new ArrayList<Reading>());
        listView.setAdapter(adapter);
        dataManager = HistoryDatabase.getInstance();
        chart.setListener(this);
        resizeButton.setOnClickListener(new PanelToggleClickListener(this));
        // A long press reaches confirmDelete through DeleteLongClickListener.
        listView.setOnItemLongClickListener(new DeleteLongClickListener(this));
        insPreferences = getActivity().getSharedPreferences("ins", Context.MODE_PRIVATE);
        insEditor = insPreferences.edit();

        // Create an ad.
        adView = (AdView) rootView.findViewById(R.id.adView);

        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder().
                addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
                addTestDevice("TEST_EMULATOR, YOUR_TEST_DEVICE_ID_1, YOUR_TEST_DEVICE_ID_2, YOUR_TEST_DEVICE_ID_3, YOUR_TEST_DEVICE_ID_4").
                build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        // ListScrollListener runs on every layout pass of the fragment's view tree.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new
                ListScrollListener(this));

        // Dismiss tips button
        ImageView button = (ImageView) rootView.findViewById(R.id.dismissButton);
        button.setOnClickListener(new ViewClickForwarder(this));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // adView is null if onCreateView never ran.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // History is reloaded on every start, so returning to the fragment shows fresh data.
        fetchHistory();
    }
}

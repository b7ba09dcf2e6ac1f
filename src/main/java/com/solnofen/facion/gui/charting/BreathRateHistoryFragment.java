/*
 * Fragment that shows breath-rate history as a chart of period statistics above a list of
 * individual readings. On each start, InitDataTask opens the database in the background and then
 * calls loadSummary. loadSummary runs LoadPreviousPeriodTask, whose result reaches
 * onHistoryLoaded; that method feeds the chart and starts LoadHistoryTask, which ends in
 * showRecords. Chart navigation callbacks start the same statistics task for a neighbouring period
 * and save that period, so the next start reopens at it. A visible progress bar doubles as a busy
 * flag that blocks overlapping navigation, and three flags in the "ins" preferences decide which
 * usage tip is still shown.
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
import android.view.animation.Animation;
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

public class BreathRateHistoryFragment extends SherlockFragment implements ChartNavigationListener {

    /**
     * Shared with the background tasks, which read it directly from their worker threads.
     */
    HistoryDatabase dataStore;

    ListView listView;
    /**
     * Package-private so the listener and runnable classes can reach it; it starts empty and is
     * refilled by showRecords.
     */
    HistoryAdapter adapter;

    Chart chart;
    View bottomGroup;
    ImageView resizeButton;
    /**
     * Tip panel; while it is visible, toggleControls does nothing.
     */
    private ViewGroup insGroup;
    private ViewGroup controlsGroup;
    private TextView insText;
    // The key of the tip last put on screen; dismissInstructions clears this one.
    private String shownTip;
    private ProgressBar progressBar;
    /**
     * Private "ins" preference file; a tip flag missing from it reads as true, meaning the tip has
     * not been dismissed yet.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private View rootView = null;
    private int visibleCount;
    private AdView adView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.breath_rate_history_fragment, container, false);
        rootView = view;
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setEmptyView(view.findViewById(R.id.emptyLinearLayout));
        chart = (Chart) view.findViewById(R.id.chart);
        chart.setYAxisLabel(getActivity().getString(R.string.chart_breath_rate_yAxisLabel));
        bottomGroup = view.findViewById(R.id.bottomGroup);
        insGroup = (ViewGroup) view.findViewById(R.id.insGroup);
        controlsGroup = (ViewGroup) view.findViewById(R.id.controlsGroup);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        resizeButton = (ImageView) view.findViewById(R.id.resizeButton);
        insText = (TextView) view.findViewById(R.id.insText);
        resizeButton.setVisibility(View.GONE);
        insGroup.setVisibility(View.GONE);

        // The adapter starts empty; rows arrive only through showRecords once the load chain
        // finishes.
        adapter = new HistoryAdapter(this, getActivity(), new ArrayList<>());
        listView.setAdapter(adapter);
        dataStore = HistoryDatabase.getInstance();
        chart.setListener(this);
        resizeButton.setOnClickListener(new ResizeClickListener(this));
        listView.setOnItemLongClickListener(new HistoryLongClickListener(this));

        // A single editor is kept and reused by every method that clears a tip flag.
        prefs = getActivity().getSharedPreferences("ins", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Create ad
        adView = (AdView) view.findViewById(R.id.adView);
        
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("TEST_EMULATOR").addTestDevice("51440DC7C37E826EF8352B33563382C9").addTestDevice("369A4544D95325C603BF1935AB4E59D7").addTestDevice("370753ABC7156230739587263CB7F088").addTestDevice("CA7501D296A8A102B182EE54C08D9997").build();
		adView.loadAd(adRequest);
        
        // Re-evaluates the resize button after each layout pass of this view tree, because the
        // last visible list position changes with layout.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ResizeLayoutListener(this));

        ImageView dismissButton = (ImageView) view.findViewById(R.id.dismissButton);
        dismissButton.setOnClickListener(new TipDismissClickListener(this));

        return view;
    }

    @Override
    public void onDestroy() {
		//Destroy ad
		if (adView != null) {
			adView.destroy();
		}

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the fragment reloads both chart and list from the
        // database.
        loadInitialData();
    }

    void showRecords(List<Reading> readings) {
        adapter.clear();
        for (Reading rec : readings) {
            adapter.add(rec);
        }
        adapter.notifyDataSetChanged();
        // Scrolls back to the top after the refill.
        listView.setSelectionAfterHeaderView();
        progressBar.setVisibility(View.GONE);
        // Posted so the check runs after the list has laid out its new rows; before that,
        // getLastVisiblePosition still reflects the old rows.
        listView.post(new ResizeButtonRunnable(this));
    }

    /**
     * Restores the period last saved under "breathRateSummary"; with nothing saved it asks for
     * Period.ALL with zero year, month and day.
     */
    final void loadSummary() {
        progressBar.setVisibility(View.VISIBLE);
        Statistics summary = Statistics.load(getActivity(), "breathRateSummary");
        if (summary != null) {
            (new LoadPreviousPeriodTask(this)).execute(summary.getPeriod().ordinal(), summary.getYear(), summary.getMonth(), summary.getDay());
        } else {
            (new LoadPreviousPeriodTask(this)).execute(Period.ALL.ordinal(), 0, 0, 0);
        }
    }

    /**
     * Called on the UI thread with the statistics task result, which may be null or empty.
     */
    void onHistoryLoaded(List<Statistics> result) {
        resetPending();
        // The chart gets the result even when it is null or empty, so it never keeps showing an
        // older period.
        chart.setData(result);
        if (result != null && result.size() > 0) {
            Statistics statistics = result.get(0);
            (new LoadHistoryTask(this)).execute(statistics.getPeriod().ordinal(), statistics.getYear(), statistics.getMonth(), statistics.getDay());

            // At most one tip is shown per load, in fixed order. Zoom-in is first, skipped at
            // MONTH because nothing finer exists; zoom-out is next, skipped at ALL; scroll is
            // last, and only if the chart can scroll.
            if (prefs.getBoolean("needsZoominIns", true) && statistics.getPeriod() != Period.MONTH) {
                showTip("needsZoominIns");
            } else if (prefs.getBoolean("needsZoomoutIns", true) && statistics.getPeriod() != Period.ALL) {
                showTip("needsZoomoutIns");
            } else if (prefs.getBoolean("needsScrollIns", true) && chart.isScrollable()) {
                showTip("needsScrollIns");
            }
        } else {
            // No data: the list is emptied, so its empty view appears with the empty-history text,
            // and the spinner and resize button are hidden.
            adapter.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            resizeButton.setVisibility(View.GONE);
            TextView emptyView = (TextView) rootView.findViewById(R.id.emptyTextView);
            emptyView.setText(R.string.history_empty_data);
        }
    }

    /**
     * Reads the adapter's selected record, so the selection must be set first;
     * DeleteDialogListener does that just before calling this.
     */
    final void deleteSelected() {
        (new DeleteBreathRateTask(this)).execute(adapter.getSelectedRecord());
    }

    private void resetPending() {
    }

    public void loadInitialData() {
        (new InitDataTask(this)).execute();
    }
    
    private void showTip(String tip) {
        // Tips appear only while the chart is shown, since they describe chart gestures.
        if (chart.getVisibility() == View.VISIBLE) {
            // Hiding first makes the one-second fade restart from zero even if a tip is already on
            // screen.
            insGroup.setVisibility(View.GONE);
            // Recorded so dismissInstructions knows which preference flag to clear.
            shownTip = tip;

            if (tip.compareTo("needsZoominIns") == 0) {
                insText.setText(getResources().getString(R.string.tips_needsZoominIns));
            } else if (tip.compareTo("needsZoomoutIns") == 0) {
                insText.setText(getResources().getString(R.string.tips_needsZoomoutIns));
            } else if (tip.compareTo("needsScrollIns") == 0) {
                insText.setText(getResources().getString(R.string.tips_needsScrollIns));
            }

            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(1000);

            insGroup.setVisibility(View.VISIBLE);
            insGroup.startAnimation(alphaAnimation);
        }
    }

    /**
     * Clears only the flag of the tip on screen. commit writes synchronously.
     */
    public void dismissInstructions(View button) {
        insGroup.setVisibility(View.GONE);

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

    @Override
    public void onPreviousPeriod(Statistics statistics) {
        // A visible progress bar means a load is running, so the gesture is ignored. Nothing is
        // coarser than ALL, so the lowest ordinal stops here.
        if (progressBar.getVisibility() != View.VISIBLE && statistics.getPeriod().ordinal() > Period.ALL.ordinal()) {
            progressBar.setVisibility(View.VISIBLE);
            (new LoadPreviousPeriodTask(this)).execute(statistics.getPeriod().ordinal() - 1, statistics.getYear(), statistics.getMonth(), statistics.getDay());

            insGroup.setVisibility(View.GONE);
            // The user has zoomed out on their own, so the zoom-out tip is cleared for good.
            prefsEditor.putBoolean("needsZoomoutIns", false);
            prefsEditor.commit();

            // Saved as a copy so the incoming statistics object stays unchanged; loadSummary reads
            // this key on the next start.
            Statistics newStatistics = new Statistics(statistics);
            newStatistics.setPeriod(Period.values()[statistics.getPeriod().ordinal() - 1]);
            newStatistics.save(getActivity(), "breathRateSummary");
        }
    }

    public void refreshList() {
        // Adapter changes must be announced on the UI thread; from any other thread the call is
        // handed to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            adapter.notifyDataSetChanged();
        } else {
            (new Handler(Looper.getMainLooper())).post(new AdapterRefreshRunnable(this));
        }
    }

    @Override
    public void onNextPeriod(Statistics statistics) {
        // Mirror of onPreviousPeriod: it moves one ordinal up, MONTH is the finest period, and the
        // zoom-in tip is cleared instead.
        if (progressBar.getVisibility() != View.VISIBLE && statistics.getPeriod().ordinal() < Period.MONTH.ordinal()) {
            progressBar.setVisibility(View.VISIBLE);
            (new LoadPreviousPeriodTask(this)).execute(statistics.getPeriod().ordinal() + 1, statistics.getYear(), statistics.getMonth(), statistics.getDay());

            insGroup.setVisibility(View.GONE);
            prefsEditor.putBoolean("needsZoominIns", false);
            prefsEditor.commit();

            Statistics newStatistics = new Statistics(statistics);
            newStatistics.setPeriod(Period.values()[statistics.getPeriod().ordinal() + 1]);
            newStatistics.save(getActivity(), "breathRateSummary");
        }
    }

    @Override
    public void onScrollInstructionShown() {
        // The shared tip panel is hidden only if both zoom tips are already dismissed, because
        // otherwise it may still be holding a zoom tip.
        if (!prefs.getBoolean("needsZoominIns", true) && !prefs.getBoolean("needsZoomoutIns", true)) {
            insGroup.setVisibility(View.GONE);
        }

        prefsEditor.putBoolean("needsScrollIns", false);
        prefsEditor.commit();
    }

    public void toggleControls() {
        // Resizing is blocked while a tip is on screen.
        if (insGroup.getVisibility() != View.VISIBLE) {
            if (chart.getVisibility() == View.GONE) {
                chart.setVisibility(View.VISIBLE);
                // The chart starts its own height below its place and slides up; for a 300-pixel
                // chart it moves from +300 to 0 over one second.
                TranslateAnimation bottomGroupTranslation = new TranslateAnimation(0, 0, chart.getHeight(), 0);
                bottomGroupTranslation.setDuration(1000);
                // bottomGroup becomes visible only when this animation ends, and the resize button
                // is re-evaluated then.
                bottomGroupTranslation.setAnimationListener(new ResizeAnimationListener(this));
                RotateAnimation buttonAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                buttonAnimation.setDuration(1000);
                resizeButton.startAnimation(buttonAnimation);
                chart.startAnimation(bottomGroupTranslation);
                // One animation instance drives both views, so they move in step and its listener
                // fires once per run.
                controlsGroup.startAnimation(bottomGroupTranslation);

                if ((adapter.getSelectedPosition() < listView.getFirstVisiblePosition()) || (adapter.getSelectedPosition() > listView.getFirstVisiblePosition() + visibleCount)) {
                    resetPending();
                }
            } else {
                // For example, with rows 3 to 9 on screen this stores 6.
                visibleCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                float height = bottomGroup.getHeight();

                TranslateAnimation controlsGroupTranslation = new TranslateAnimation(0, 0, -height, 0);
                controlsGroupTranslation.setDuration(1000);

                TranslateAnimation chartTranslation = new TranslateAnimation(0, 0, 0, height);
                chartTranslation.setDuration(1000);

                RotateAnimation buttonAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                buttonAnimation.setDuration(1000);
                // Keeps the button turned by 180 degrees after the animation, marking the
                // collapsed state until the expand branch rotates it back.
                buttonAnimation.setFillAfter(true);
                bottomGroup.setVisibility(View.GONE);
                chart.setVisibility(View.GONE);
                resizeButton.startAnimation(buttonAnimation);
                controlsGroup.startAnimation(controlsGroupTranslation);
                chart.startAnimation(chartTranslation);
            }
        }
    }

    /**
     * The long-pressed position is captured in the positive-button listener, so the selection is
     * made only if the user confirms.
     */
    final boolean showDeleteDialog(AdapterView<?> parent, View view, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.alert_deleteAlertMessage)).setCancelable(true).setPositiveButton(getResources().getString(R.string.alert_ok), new DeleteDialogListener(this, position)).setNegativeButton(getResources().getString(R.string.alert_cancel), new BreathDeleteCancelListener(this));
        AlertDialog alert = builder.create();
        alert.show();

        // Returning true marks the long click as consumed, so no ordinary item click follows it.
        return true;
    }
}

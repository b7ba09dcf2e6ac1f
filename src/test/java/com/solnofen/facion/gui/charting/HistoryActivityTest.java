/*
 * Opens the older HistoryActivity on its own over the readings HistoryScreenTest.storeReadings
 * stores, and checks one path through its chart and list. The screen starts at year bars with a
 * dismissable tip; tapping a year's bar zooms into its months; deleting a reading changes the
 * list, the chart and the database; tapping beside the bars zooms back out. Setup and teardown use
 * HistoryScreenTest's helpers, so the databases and the task executor are prepared as they are for
 * the newer screen.
 */
package com.solnofen.facion.gui.charting;

import static com.solnofen.facion.gui.charting.HistoryScreenTest.bars;
import static com.solnofen.facion.gui.charting.HistoryScreenTest.confirmLatestDialog;
import static com.solnofen.facion.gui.charting.HistoryScreenTest.longPressRow;
import static com.solnofen.facion.gui.charting.HistoryScreenTest.tap;
import static com.solnofen.facion.gui.charting.HistoryScreenTest.tapBar;
import static com.solnofen.facion.gui.charting.HistoryScreenTest.dp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solnofen.facion.gui.R;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Statistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The older history screen, started on its own over the readings HistoryScreenTest stores. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    @Before
    public void setUp() throws Exception {
        // Opens fresh databases, sets the inline executor and stores two profiles' readings.
        HistoryScreenTest.storeReadings();
    }

    @After
    public void tearDown() throws Exception {
        HistoryScreenTest.closeDatabases();
    }

    @Test
    public void chartsZoomsAndDeletes() throws Exception {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        List<Statistics> years = bars(activity.chart);
        assertEquals(2, years.size());
        // The first year holds 70, 80 and 84: (70 + 80 + 84) / 3 = 78.
        assertEquals(78, years.get(0).getAvgMeasurement());
        // All four of the active profile's heart readings are listed at the start.
        assertEquals(4, activity.adapter.getCount());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        View tips = activity.findViewById(R.id.insGroup);
        assertEquals(View.VISIBLE, tips.getVisibility());
        activity.findViewById(R.id.dismissButton).performClick();
        assertEquals(View.GONE, tips.getVisibility());
        // The default passed here is true, so false means the dismissal was saved.
        assertFalse(activity.getSharedPreferences("ins", 0).getBoolean("needsZoominIns", true));

        // Taps the first of the two bars, which zooms into that year.
        tapBar(activity.chart, 0, 2);
        assertEquals(Period.YEAR, bars(activity.chart).get(0).getPeriod());
        assertEquals(2, bars(activity.chart).size());
        // The list now holds only that year's three readings.
        assertEquals(3, activity.adapter.getCount());

        // The first row is the year's newest reading, 84; after it goes, the 70 month is the first
        // bar.
        longPressRow(activity.listView, 0);
        confirmLatestDialog();
        assertEquals(2, activity.adapter.getCount());
        assertEquals(70, bars(activity.chart).get(0).getAvgMeasurement());
        // Three of the active profile's readings are left in the database: 70, 80 and 90.
        assertEquals(3, HistoryDatabase.getInstance().getHeartbeatHistories(Period.ALL, 0, 0, 0).size());

        // 60dp across and 20dp down is inside the plot but above and beside the bars, so it zooms
        // out.
        tap(activity.chart, dp(60), dp(20));
        assertEquals(Period.ALL, bars(activity.chart).get(0).getPeriod());
        assertEquals(3, activity.adapter.getCount());
    }
}

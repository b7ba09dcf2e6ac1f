/*
 * Opens the newer history screen over readings stored through HistoryDatabase and checks its tabs,
 * chart zooming, deletions, profile menu and profile form, plus a few pieces of the chart, the
 * sync's sign-out and the databases on their own. storeReadings fills fresh databases before each
 * test, and closeDatabases resets them and the task executor after it; CloudSyncTest and
 * HistoryActivityTest reuse these helpers and at(). The touch helpers turn chart positions into
 * MotionEvents from the layout's paddings and bar sizes, and read the chart's private bar list by
 * reflection, so they follow those values. Every step that posts work ends by idling the main
 * looper before it asserts.
 */
package com.solnofen.facion.gui.charting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnofen.facion.gui.CameraFeed;
import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.Human;
import com.solnofen.facion.gui.NewProfileFragmentActivity;
import com.solnofen.facion.gui.R;
import com.solnofen.facion.gui.history.DailyTipsDatabase;
import com.solnofen.facion.gui.history.Gender;
import com.solnofen.facion.gui.history.HeartRateDatabase;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.HistoryDatabaseHelper;
import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Profile;
import com.solnofen.facion.gui.history.Statistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The history screen as the main screen's menu_history opens it, over readings of two profiles
 * stored through HistoryDatabase: the first run's default profile "Me" (2022), then Ann (2023 and
 * 2024), who is active.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {
    /**
     * Matches CloudSyncTest.ANN.
     */
    static final long ANN = 2000L;

    HistoryFragmentActivity activity;
    /**
     * The default profile's timestamp, from storeReadings.
     */
    long me;

    @Before
    public void setUp() throws Exception {
        me = storeReadings();
    }

    /** Fresh databases, opened as the main screen opens them before its menu can open the history. */
    static void openDatabases() {
        // Closes and drops the database instances so each test starts empty.
        CameraFeed.resetDatabases();
        // The tasks' background work runs as soon as it is queued; their results still come
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HistoryDatabase.getInstance().open();
        HeartRateDatabase.getInstance().open();
    }

    /** Stores the readings; returns the default profile's timestamp. */
    static long storeReadings() throws Exception {
        openDatabases();
        HistoryDatabase db = HistoryDatabase.getInstance();
        // Read before Ann is saved, so this is the default profile's timestamp.
        long me = FacionUtils.getActiveProfileTimestamp();
        // Stored under the default profile; the readings after Ann's profile is saved are hers.
        db.insertHeartbeat(at(2022, 7, 1), 60, Human.Adult);
        db.saveProfile(Profile.create(ANN, "Ann", 30, Gender.FEMALE));
        db.insertHeartbeat(at(2023, 3, 5), 70, Human.Adult);
        db.insertHeartbeat(at(2023, 5, 6), 80, Human.Adult);
        // A Baby reading still counts in the first year's average of 78.
        db.insertHeartbeat(at(2023, 5, 9), 84, Human.Baby);
        db.insertHeartbeat(at(2024, 1, 2), 90, Human.Adult);
        db.insertBreathRate(at(2023, 3, 5), 12, Human.Adult);
        db.insertBreathRate(at(2024, 1, 2), 18, Human.Adult);
        return me;
    }

    @After
    public void tearDown() throws Exception {
        closeDatabases();
    }

    /** The tasks' own executor back, and the databases closed and dropped. */
    static void closeDatabases() {
        ShadowPausedAsyncTask.reset();
        CameraFeed.resetDatabases();
    }

    /**
     * Builds a local time at 10:00 and returns it in seconds.
     */
    static long at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, seconds and milliseconds too, so equal arguments always give
        // equal values.
        c.clear();
        // Calendar counts months from 0, so month 3 is set as 2, March.
        c.set(year, month - 1, day, 10, 0);
        return c.getTimeInMillis() / 1000;
    }

    void open() {
        activity = Robolectric.buildActivity(HistoryFragmentActivity.class).setup().get();
        // Delivers the tasks' results so the tabs hold their data before the asserts.
        ShadowLooper.idleMainLooper();
    }

    HeartRateHistoryFragment heart() {
        return (HeartRateHistoryFragment) activity.getFragmentAt(0);
    }

    BreathRateHistoryFragment breath() {
        return (BreathRateHistoryFragment) activity.getFragmentAt(1);
    }

    @SuppressWarnings("unchecked")
    static List<Statistics> bars(Chart chart) throws Exception {
        // Reads the chart's private bar list directly; these are the bars it draws.
        Field f = Chart.class.getDeclaredField("data");
        f.setAccessible(true);
        return (List<Statistics>) f.get(chart);
    }

    static float dp(float v) {
        // Converts dp to pixels with the display density.
        return v * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    }

    /** A press and release, as Chart.onTouchEvent reads them. */
    static void tap(Chart chart, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share one down time, and the up comes 50 ms later at the same point.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the middle of bar i, near its foot (bars are at least three strokes tall), from the
     * layout's chart attributes: paddings 56/8/8/40dp, bars 36dp wide, 12dp apart, centred when
     * they fit.
     */
    static void tapBar(Chart chart, int i, int count) {
        // Plot width: the chart width minus the 56dp left and 8dp right paddings.
        float plot = chart.getWidth() - dp(56) - dp(8);
        // The strip is a 12dp leading gap plus, for each bar, 36dp of bar and 12dp of gap: for 2
        // bars, 12 + 2 × 48 = 108dp.
        float strip = dp(12) + count * dp(36 + 12);
        // The left edge of bar i, which is centred only when the strip is narrower than the plot.
        // Example: in a 300dp plot with 2 bars, (300 - 108) / 2 = 96, so bar 0 starts at 56 + 96 +
        // 12 = 164dp.
        float left = dp(56) + Math.max(0, (plot - strip) / 2) + dp(12) + i * dp(36 + 12);
        // 18dp is half a bar's width; the y is two pixels above the 40dp bottom padding, at the
        // bar's foot.
        tap(chart, left + dp(18), chart.getHeight() - dp(40) - 2);
    }

    /** Long-presses a row, which the list turns into its item long click. */
    static void longPressRow(ListView list, int position) {
        // ListView children are only the visible rows, so the position is made relative to the
        // first visible one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(row.performLongClick());
    }

    static void confirmLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirmation posted, such as the reloads after a deletion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void heartTabChartsYearsListsReadingsAndZooms() throws Exception {
        open();
        // The title is the active profile's name.
        assertEquals("Ann", activity.getSupportActionBar().getTitle());
        assertEquals(2, activity.getSupportActionBar().getTabCount());
        HeartRateHistoryFragment heart = heart();
        List<Statistics> years = bars(heart.chart);
        assertEquals(2, years.size());
        assertEquals(Period.ALL, years.get(0).getPeriod());
        assertEquals(2023, years.get(0).getYear());
        // (70 + 80 + 84) / 3 = 78 for the first year; the second year has only 90.
        assertEquals(78, years.get(0).getAvgMeasurement());
        assertEquals(90, years.get(1).getAvgMeasurement());
        // At ALL the first bar's period is every reading, newest first.
        assertEquals(4, heart.adapter.getCount());
        // For a reading row, getCount is the reading's value.
        assertEquals(90, heart.adapter.getItem(0).getCount());
        TextView value = (TextView) heart.listView.getChildAt(0).findViewById(R.id.heartbeatView);
        assertEquals("90", value.getText().toString());

        // Tapping the 2023 bar zooms into its months and lists that year's readings.
        tapBar(heart.chart, 0, 2);
        List<Statistics> months = bars(heart.chart);
        assertEquals(Period.YEAR, months.get(0).getPeriod());
        // Only the months with readings get bars, 3 and 5, counted from 1.
        assertEquals(3, months.get(0).getMonth());
        assertEquals(5, months.get(1).getMonth());
        assertEquals(3, heart.adapter.getCount());
        // The zoom is saved under "heartRateSummary", which is why reopening restores it.
        assertEquals(Period.YEAR, Statistics.load(activity, "heartRateSummary").getPeriod());

        // A drag scrolls and is no tap; a tap in the plot beside the bars zooms back out.
        long t = SystemClock.uptimeMillis();
        float y = heart.chart.getHeight() - dp(40) - 2;
        // The pointer goes down 60dp across, moves 20dp left and comes up there.
        heart.chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dp(60), y, 0));
        heart.chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, dp(40), y, 0));
        heart.chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, dp(40), y, 0));
        ShadowLooper.idleMainLooper();
        // The period is unchanged, so the drag was not taken for a tap.
        assertEquals(Period.YEAR, bars(heart.chart).get(0).getPeriod());
        tap(heart.chart, dp(60), dp(20));
        assertEquals(Period.ALL, bars(heart.chart).get(0).getPeriod());
        assertEquals(Period.ALL, Statistics.load(activity, "heartRateSummary").getPeriod());

        // The period is remembered when the screen is opened again.
        tapBar(heart.chart, 1, 2);
        open();
        assertEquals(Period.YEAR, bars(heart().chart).get(0).getPeriod());
        assertEquals(2024, bars(heart().chart).get(0).getYear());
        assertEquals(1, heart().adapter.getCount());
    }

    @Test
    public void longPressDeletesAReadingInEitherTab() throws Exception {
        open();
        HeartRateHistoryFragment heart = heart();
        // The first row is the newest reading, 90.
        longPressRow(heart.listView, 0);
        confirmLatestDialog();
        assertEquals(3, heart.adapter.getCount());
        // The next newest, 84, is now first.
        assertEquals(80 + 4, heart.adapter.getItem(0).getCount());
        // The only reading of the second year is gone, so one year bar is left.
        assertEquals(1, bars(heart.chart).size());
        assertEquals(3, HistoryDatabase.getInstance().getHeartbeatHistories(Period.ALL, 0, 0, 0).size());

        // Switches to the breath tab, whose years hold 12 and 18.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        BreathRateHistoryFragment breath = breath();
        assertEquals(2, bars(breath.chart).size());
        assertEquals(2, breath.adapter.getCount());
        // Zooms into the second year, which holds only the 18.
        tapBar(breath.chart, 1, 2);
        assertEquals(Period.YEAR, bars(breath.chart).get(0).getPeriod());
        assertEquals(1, breath.adapter.getCount());
        longPressRow(breath.listView, 0);
        confirmLatestDialog();
        // The year's only reading is gone; the saved period is empty, so the chart falls back to
        // the years.
        assertEquals(Period.ALL, bars(breath.chart).get(0).getPeriod());
        assertEquals(1, bars(breath.chart).size());
        assertEquals(1, breath.adapter.getCount());
        assertEquals(12, breath.adapter.getItem(0).getCount());
    }

    @Test
    public void selectingAnotherProfileSwitchesBothTabs() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_select_profile);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView profiles = (ListView) dialog.findViewById(R.id.listView);
        assertEquals(2, profiles.getCount());
        // Position 0 is the default profile, as the asserts below show.
        shadowOf(profiles).performItemClick(0);
        ShadowLooper.idleMainLooper();

        assertEquals(me, FacionUtils.getActiveProfileTimestamp());
        assertEquals("Me", activity.getSupportActionBar().getTitle());
        assertEquals(1, heart().adapter.getCount());
        assertEquals(60, heart().adapter.getItem(0).getCount());
        // The default profile has no breath readings, so the tab shows its empty text.
        assertEquals(0, breath().adapter.getCount());
        assertEquals(activity.getString(R.string.history_empty_data),
                ((TextView) breath().getView().findViewById(R.id.emptyTextView)).getText().toString());
    }

    @Test
    public void deletingTheActiveProfileKeepsTheLastOne() throws Exception {
        open();
        // Deletes Ann after confirmation; the default profile becomes active.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_current_profile);
        confirmLatestDialog();
        assertEquals(me, FacionUtils.getActiveProfileTimestamp());
        assertEquals("Me", activity.getSupportActionBar().getTitle());
        assertEquals(1, HistoryDatabase.getInstance().getProfiles().size());
        assertEquals(1, heart().adapter.getCount());

        // Deleting the last profile is refused with a toast and changes nothing.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_current_profile);
        confirmLatestDialog();
        assertEquals(activity.getString(R.string.toast_not_able_to_delete_the_only_profile),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, HistoryDatabase.getInstance().getProfiles().size());
        assertEquals(me, FacionUtils.getActiveProfileTimestamp());
    }

    static Button saveButton(NewProfileFragmentActivity a) {
        // The button is found by its label, searching from the window's root view.
        return find(a.getWindow().getDecorView(), a.getString(R.string.menu_save));
    }

    /**
     * Depth first over the view tree: returns the first Button whose text equals the label, or
     * null.
     */
    static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()))
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        return null;
    }

    @Test
    public void newProfileIsValidatedSavedAndMadeActive() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_new_profile);
        // The menu starts the form; this reads the intent it would have started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewProfileFragmentActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the form from that intent, as the system would start it.
        ActivityController<NewProfileFragmentActivity> controller =
                Robolectric.buildActivity(NewProfileFragmentActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        NewProfileFragmentActivity form = controller.get();
        Button save = saveButton(form);
        assertNotNull(save);
        // Save stays disabled until both the name and the age are filled.
        assertFalse(save.isEnabled());

        EditText name = (EditText) form.findViewById(R.id.nameEditText);
        EditText age = (EditText) form.findViewById(R.id.ageEditText);
        name.setText("Cleo");
        assertFalse(save.isEnabled());
        age.setText("101");
        // An age of 101 enables Save but is refused on the click, with a toast, and the form stays
        // open.
        assertTrue(save.isEnabled());
        save.performClick();
        assertEquals(form.getString(R.string.age_required), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        age.setText("7");
        save.performClick();
        // A valid age saves the profile, makes it active and closes the form.
        assertTrue(form.isFinishing());
        assertEquals("Cleo", FacionUtils.getActiveProfileName());
        assertEquals(7, FacionUtils.getActiveProfileAge());
        // The default profile, Ann and the new one.
        assertEquals(3, HistoryDatabase.getInstance().getProfiles().size());

        // Back on the history screen, both tabs follow the new, empty profile.
        open();
        assertEquals("Cleo", activity.getSupportActionBar().getTitle());
        assertEquals(0, heart().adapter.getCount());
        assertEquals(0, breath().adapter.getCount());
    }

    @Test
    public void editingKeepsTheProfileAndHomeCloses() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_edit_current_profile);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent from the edit menu fills the form with the active profile.
        NewProfileFragmentActivity form =
                Robolectric.buildActivity(NewProfileFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        EditText age = (EditText) form.findViewById(R.id.ageEditText);
        assertEquals("Ann", ((EditText) form.findViewById(R.id.nameEditText)).getText().toString());
        assertEquals("30", age.getText().toString());
        Button save = saveButton(form);
        assertTrue(save.isEnabled());
        // Emptying the age disables Save again.
        age.setText("");
        assertFalse(save.isEnabled());
        age.setText("31");
        save.performClick();
        // Editing keeps the profile's timestamp, so it updates Ann rather than adding a profile.
        assertEquals(ANN, FacionUtils.getActiveProfileTimestamp());
        assertEquals(31, HistoryDatabase.getInstance().getProfile(ANN).age);
        assertEquals(2, HistoryDatabase.getInstance().getProfiles().size());

        // Home finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /** A chart of its own, laid out at the history's size, with a year bar for each average. */
    static Chart chart(int... averages) {
        // An empty attribute set, so the chart takes its default attributes.
        Chart chart = new Chart(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        // Fixes the size at 720 × 400 px without a parent layout.
        chart.layout(0, 0, 720, 400);
        // With no averages, setData is never called and the chart has no data.
        if (averages.length > 0) {
            Statistics[] bars = new Statistics[averages.length];
            for (int i = 0; i < averages.length; i++) {
                bars[i] = new Statistics();
                // Every bar is a year bar, ALL, for consecutive years from 2023.
                bars[i].setPeriod(Period.ALL);
                bars[i].setYear(2023 + i);
                bars[i].setAvgMeasurement(averages[i]);
            }
            chart.setData(Arrays.asList(bars));
        }
        return chart;
    }

    static void drag(Chart chart) {
        long t = SystemClock.uptimeMillis();
        // Moves 100 px left at one height; nothing idles the looper afterwards.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 250, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 250, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 250, 0));
    }

    @Test
    public void chartGridStepFollowsEachNewRange() throws Exception {
        Chart chart = chart(40, 200);
        // Averages from 40 to 200 give grid lines every 30.
        assertEquals(30, (int) ReflectionHelpers.getField(chart, "yStep"));
        chart = chart(60, 110);
        // Averages from 60 to 110 give grid lines every 10.
        assertEquals(10, (int) ReflectionHelpers.getField(chart, "yStep"));
    }

    @Test
    public void chartTakesADragBeforeDataAndWithoutListener() throws Exception {
        // No data yet, so no bitmap, and no listener.
        drag(chart());
        // Data but no listener.
        drag(chart(60, 80));
    }

    @Test
    public void syncSignOutPromptsOnTheUiThread() throws Exception {
        open();
        // The sync thread signs out while no account of the device matches.
        Throwable[] thrown = new Throwable[1];
        Thread sync = new Thread(() -> {
            try {
                activity.signOutAndPrompt(SyncMode.SyncWithCloud);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        sync.start();
        // Waits for the thread, then idles so whatever it posted to the main thread runs.
        sync.join();
        ShadowLooper.idleMainLooper();
        // No exception means the call did not touch the UI from the sync thread.
        assertNull(thrown[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.alert_sync_to_cloud_message),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void dailyTipForALanguageWithoutTipsIsEmpty() throws Exception {
        // The tips database is prepared and opened before it is queried, and closed afterwards.
        DailyTipsDatabase tips = new DailyTipsDatabase(RuntimeEnvironment.getApplication());
        tips.prepareDatabase();
        tips.openDatabase();
        // A language with no tips gives an empty string.
        assertEquals("", tips.getRandomTip("xx"));
        tips.close();
    }

    /** Where a table's foreign key points: "table.column". */
    static String foreignKey(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("pragma foreign_key_list(" + table + ")", null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex("table")) + "." + c.getString(c.getColumnIndex("to"));
        }
    }

    @Test
    public void breathRowsReferenceTheProfileTimestampAsHeartRowsDo() throws Exception {
        // A fresh install: both tables link fk_timestamp to the profile's timestamp, as stored.
        SQLiteDatabase db = new HistoryDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        assertEquals("profiles.timestamp", foreignKey(db, "histories"));
        assertEquals("profiles.timestamp", foreignKey(db, "histories_breath_rate"));
        db.close();

        // A version 3 file upgraded to 4.
        closeDatabases();
        RuntimeEnvironment.getApplication().deleteDatabase("histories.db");
        db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("histories.db"), null);
        db.execSQL("create table histories(id integer primary key autoincrement, timestamp integer not null, heartbeat integer not null, human integer not null)");
        db.execSQL("create table histories_breath_rate(id integer primary key autoincrement, timestamp integer not null, breath_rate integer not null, human integer not null)");
        db.execSQL("create table history_operation(id integer primary key autoincrement, timestamp integer not null, operation integer not null, vital_type integer not null)");
        db.execSQL("insert into histories_breath_rate(timestamp, breath_rate, human) values (?, 12, 0)",
                new Object[]{at(2021, 4, 1)});
        // Version 3, so the helper upgrades the file when it next opens it.
        db.setVersion(3);
        db.close();
        db = new HistoryDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals("profiles.timestamp", foreignKey(db, "histories_breath_rate"));
        // The join finds the old row through its new fk_timestamp, so the upgrade linked it to a
        // stored profile.
        try (Cursor c = db.rawQuery("select count(*) from histories_breath_rate b join profiles p on b.fk_timestamp = p.timestamp", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        db.close();
    }
}

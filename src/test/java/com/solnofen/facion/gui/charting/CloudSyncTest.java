/*
 * Runs the history screen's cloud sync end to end against a document server started as a child
 * python process, and checks both the files in the server's folder and what the app then shows.
 * The class setup starts the server once and takes its address from the first line it prints. Each
 * test builds a device with device(), opens the screen with open(), and drives the menu, the
 * dialogs and the main looper through firstSync, answer and awaitSync. The methods share the
 * server's folder and run in name order, so each relies on the earlier ones: b downloads what a
 * uploaded, c expects b's deletion to stay, and d deletes profiles.csv and stops the server.
 */
package com.solnofen.facion.gui.charting;

import static com.solnofen.facion.gui.charting.HistoryScreenTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.solnofen.facion.docs.DocsClient;
import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.Human;
import com.solnofen.facion.gui.R;
import com.solnofen.facion.gui.history.Gender;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Profile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The history screen's sync with the replacement document server (stubs/docs-server) on a loopback
 * port. The server and its folder live for the whole class; each test method is another device,
 * since Robolectric gives every method a fresh app. The methods run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudSyncTest {
    /**
     * The token the server is started with; test c's other tokens get a 401 from it.
     */
    static final String TOKEN = "token-ann-1";
    /**
     * device() stores the account's token under this type, and test c reads it back under the same
     * type with peekAuthToken.
     */
    static final String TOKEN_TYPE = "oauth2:https://docs.google.com/feeds/";
    /**
     * Profile timestamps, passed to Profile.create as each profile's key.
     */
    static final long BEN = 1000L, ANN = 2000L, CLEO = 3000L;
    /**
     * at() gives seconds, and photo() names each reading's photo after these values.
     */
    static final long DAY1 = at(2023, 3, 5), DAY2 = at(2023, 5, 6), DAY3 = at(2024, 1, 2);

    /**
     * These fields are static because they must outlive each method's fresh app.
     */
    static Process server;
    static File folder;
    static String url;

    HistoryFragmentActivity activity;
    Account account = new Account("ann@example.com", "com.google");

    @BeforeClass
    public static void startServer() throws Exception {
        // The temporary directory holds the server's store and its error log.
        File dir = Files.createTempDirectory("docs-server").toFile();
        // Port 0 lets the system choose a free port, so the address is only known from the
        // server's output.
        server = new ProcessBuilder("python3", "stubs/docs-server/docs_server.py", "--root",
                new File(dir, "store").getPath(), "--port", "0", "--token", TOKEN)
                .redirectError(new File(dir, "server.log")).start();
        // readLine blocks until the server prints a line; it returns null if the process ends
        // without printing one.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull("the server did not start", line);
        url = line.substring(line.indexOf("http://"));
        // The folder under the store where the uploaded documents appear; stored() lists it.
        folder = new File(dir, "store/whatsmyheartrate-07EE2FB4-0");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * A device pointed at the server, with a google account holding the given token, which the
     * history screen has chosen before (Robolectric's AccountManager has no account chooser).
     */
    void device(String token) throws Exception {
        // Each device starts from fresh databases, with the tasks' background work run inline.
        HistoryScreenTest.openDatabases();
        Context app = RuntimeEnvironment.getApplication();
        // A fresh app has empty preferences, so the address goes in again for every method.
        // commit() writes it before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("docsHost", url).commit();
        AccountManager am = AccountManager.get(app);
        // Registers the account type with the shadow AccountManager before an account of that type
        // is added.
        shadowOf(am).addAuthenticator("com.google");
        shadowOf(am).addAccount(account);
        // Caches the token for the account; test c replaces it to stand for a new sign-in.
        am.setAuthToken(account, TOKEN_TYPE, token);
        // The file name is what Activity.getPreferences uses for this activity, so the screen
        // finds the account already chosen; test a reads it back through getPreferences.
        app.getSharedPreferences("charting.HistoryFragmentActivity", Context.MODE_PRIVATE).edit()
                .putString("accountName", account.name).commit();
    }

    @After
    public void restoreExecutor() {
        // Undoes openDatabases' inline executor so the next method starts with the tasks' own.
        ShadowPausedAsyncTask.reset();
    }

    void open() {
        activity = Robolectric.buildActivity(HistoryFragmentActivity.class).setup().get();
        // Delivers the results of the tasks started while the screen was set up.
        ShadowLooper.idleMainLooper();
    }

    static void answer(int button) {
        // Clicks a button on the most recent alert dialog, then runs whatever the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, as Android does, until the sign-in and the sync thread are over. */
    void awaitSync() throws Exception {
        // Sets a 60-second deadline, so a sync that never ends fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 60_000;
        do {
            ShadowLooper.idleMainLooper();
            // The sleep gives the sync thread time to run between passes over the looper.
            Thread.sleep(10);
            assertTrue("the sync did not end", System.currentTimeMillis() < end);
        } while (activity.syncing || HistoryFragmentActivity.syncTask != null);
        // A final pass runs anything posted after the last check.
        ShadowLooper.idleMainLooper();
    }

    /** The first sync on a device: the app asks to sync with the account, then signs in and syncs. */
    void firstSync() throws Exception {
        // With no sync done before on this device, the tap first asks for confirmation.
        shadowOf(activity).clickMenuItem(R.id.menu_sync_with_cloud);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.alert_sync_to_cloud_message), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitSync();
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** How many times the app has asked to sync with the account. */
    int prompts() {
        // Counts every dialog shown during the method, closed ones too, so the count only grows:
        // test c sees 2, then 2, then 3.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (message != null && activity.getString(R.string.alert_sync_to_cloud_message)
                    .contentEquals(message.getText()))
                n++;
        }
        return n;
    }

    static List<String> stored() {
        String[] names = folder.list();
        // list() returns null while the folder does not exist yet, before the first upload; that
        // gives an empty list.
        List<String> list = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        // Natural order puts the photo names, which start with digits, before the CSV names,
        // matching the expected lists.
        list.sort(null);
        return list;
    }

    static String photo(long timestamp) {
        return timestamp + ".jpg";
    }

    static boolean hasPhoto(long timestamp) {
        return new File(FacionUtils.getImageDirectory(null, false), photo(timestamp)).isFile();
    }

    HeartRateHistoryFragment heart() {
        // Tab 0 is the heart rate history and tab 1 the breath rate history.
        return (HeartRateHistoryFragment) activity.getFragmentAt(0);
    }

    BreathRateHistoryFragment breath() {
        return (BreathRateHistoryFragment) activity.getFragmentAt(1);
    }

    @Test
    public void a_firstSyncUploadsTheCsvFilesAndThePhotos() throws Exception {
        device(TOKEN);
        HistoryDatabase db = HistoryDatabase.getInstance();
        db.saveProfile(Profile.create(BEN, "Ben", 40, Gender.MALE));
        // Each reading goes to the profile saved just before it: test b finds 70 and 80 under Ann,
        // and the 60 stays with Ben.
        db.insertHeartbeat(at(2022, 7, 1), 60, Human.Adult);
        db.saveProfile(Profile.create(ANN, "Ann", 30, Gender.FEMALE));
        db.insertHeartbeat(DAY1, 70, Human.Adult);
        db.insertHeartbeat(DAY2, 80, Human.Adult);
        db.insertBreathRate(DAY3, 18, Human.Adult);
        // The readings' photos, saved as the face measurement saves them.
        Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Each photo is named after its reading's timestamp; saveBitmap returns null when the save
        // fails.
        for (long t : new long[]{DAY1, DAY2, DAY3})
            assertNotNull(FacionUtils.saveBitmap(RuntimeEnvironment.getApplication(), face, t));
        open();

        firstSync();
        // The reading saved before Ann's profile has no photo, so the folder holds only three.
        assertEquals(Arrays.asList(photo(DAY1), photo(DAY2), photo(DAY3), "profiles.csv",
                "whatsmybreathrate.csv", "whatsmyheartrate.csv"), stored());
        String heartCsv = new String(Files.readAllBytes(new File(folder, "whatsmyheartrate.csv").toPath()));
        // The CSV quotes every field, and the timestamp comes before the rate.
        assertTrue(heartCsv, heartCsv.contains("\"" + DAY2 + "\",\"80\""));
        // The chosen account stays in the activity's preferences after the sync.
        assertEquals("ann@example.com", activity.getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
    }

    @Test
    public void b_aFreshAppGetsTheHistoryAndItsDeletionReachesTheServer() throws Exception {
        device(TOKEN);
        // This device's own first profile has no readings, so the sync drops it after merging.
        HistoryDatabase.getInstance().saveProfile(Profile.create(CLEO, "Cleo", 7, Gender.FEMALE));
        open();
        assertEquals(0, heart().adapter.getCount());

        firstSync();
        List<String> names = new ArrayList<>();
        // getProfiles' items are cast to Profile one by one.
        for (Object p : HistoryDatabase.getInstance().getProfiles())
            names.add(((Profile) p).name);
        names.sort(null);
        assertEquals(Arrays.asList("Ann", "Ben"), names);
        // The active profile is gone, so the first of the remaining ones by the task's map is
        // chosen: Ann here.
        assertEquals("Ann", activity.getSupportActionBar().getTitle());
        // These are Ann's two heart readings, newest first, so the first item is 80.
        assertEquals(2, heart().adapter.getCount());
        assertEquals(80, heart().adapter.getItem(0).getCount());
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, breath().adapter.getCount());
        // The photos came down from the server with the readings.
        assertTrue(hasPhoto(DAY1) && hasPhoto(DAY2) && hasPhoto(DAY3));

        // Deleting a reading here and syncing again removes it and its photo on the server.
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        ShadowLooper.idleMainLooper();
        // The newest reading, DAY2's 80, is the first row.
        View row = heart().listView.getChildAt(0);
        assertTrue(row.performLongClick());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting the reading also deletes its photo on the device.
        assertFalse(hasPhoto(DAY2));
        // The account is chosen and synced already, so this tap syncs without a dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_sync_with_cloud);
        awaitSync();
        assertEquals(Arrays.asList(photo(DAY1), photo(DAY3), "profiles.csv",
                "whatsmybreathrate.csv", "whatsmyheartrate.csv"), stored());
        String heartCsv = new String(Files.readAllBytes(new File(folder, "whatsmyheartrate.csv").toPath()));
        assertFalse(heartCsv, heartCsv.contains("\"" + DAY2 + "\""));
    }

    @Test
    public void c_aRejectedTokenAsksToSignInAgainOncePerTap() throws Exception {
        // The server does not accept this token.
        device("token-expired");
        HistoryDatabase.getInstance().saveProfile(Profile.create(CLEO, "Cleo", 7, Gender.FEMALE));
        open();

        // firstSync's prompt is the first; the 401 brings the second.
        firstSync();
        // The server answers 401: the app drops the token and asks to sign in again.
        assertEquals(2, prompts());
        // Both the token kept in the activity's preferences and the one cached in the
        // AccountManager are dropped.
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("authToken", null));
        AccountManager am = AccountManager.get(activity);
        assertNull(am.peekAuthToken(account, TOKEN_TYPE));
        // Nothing was downloaded.
        assertEquals(0, heart().adapter.getCount());

        // A sign-in that gives another rejected token ends this tap's sync without asking again.
        am.setAuthToken(account, TOKEN_TYPE, "token-expired-2");
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitSync();
        assertEquals(2, prompts());

        // The next tap tries that token, is refused and asks again; now the account's token is
        // taken, and the reading deleted on the other device does not come back.
        am.setAuthToken(account, TOKEN_TYPE, TOKEN);
        shadowOf(activity).clickMenuItem(R.id.menu_sync_with_cloud);
        awaitSync();
        // The third prompt comes from the server refusing that token on this tap.
        assertEquals(3, prompts());
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitSync();
        // The accepted token is kept in the activity's preferences.
        assertEquals(TOKEN, activity.getPreferences(Context.MODE_PRIVATE).getString("authToken", null));
        assertEquals("Ann", activity.getSupportActionBar().getTitle());
        assertEquals(1, heart().adapter.getCount());
        // Only 70 is left: the 80 that b deleted stays deleted.
        assertEquals(70, heart().adapter.getItem(0).getCount());
        assertTrue(hasPhoto(DAY1) && hasPhoto(DAY3));
        assertFalse(hasPhoto(DAY2));
    }

    /** Transfers that fail are failures; the server goes away at the end (this method runs last). */
    @Test
    public void d_failedTransfersAreNotTakenForDone() throws Exception {
        device(TOKEN);
        // The credential only carries the access token for the DocsClient.
        GoogleCredential tokenStore = new GoogleCredential();
        tokenStore.setAccessToken(TOKEN);
        DocsClient client = new DocsClient(tokenStore);
        // Reads the server's listing of documents first; the calls below work against it.
        assertTrue(client.loadFeed());
        File cache = FacionUtils.getExternalCacheDirectory();
        // A photo removed before its upload: its content cannot be sent.
        assertFalse(client.upload(new File(cache, "4000.jpg")));
        // A document gone from the server since the feed was read: its error page is no document.
        assertTrue(new File(folder, "profiles.csv").delete());
        assertNull(client.downloadDocument("profiles.csv"));
        // The server is unreachable.
        server.destroy();
        // Waits for the process to end, so the upload below meets no server.
        server.waitFor();
        File csv = new File(cache, "profiles.csv");
        // The file exists and has content, so only the missing server can make the upload fail.
        Files.write(csv.toPath(), "\"id\"\n".getBytes());
        assertFalse(client.upload(csv));
    }
}

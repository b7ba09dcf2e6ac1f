/*
 * Tabbed history screen hosting heart-rate and breath-rate fragments, plus the account and sign-in
 * flow that starts CloudSyncTask. promptSync starts a task at once when an account and a cached
 * token exist, and otherwise shows an account dialog; requestAccountToken and fetchAuthToken ask
 * the account manager for a token with callbacks given the same SyncMode. The running task is kept
 * in static syncTask, so a recreated activity can reattach to it. Token and account name persist
 * in this activity's private preferences and are mirrored into tokenStore, which the task reads
 * through getTokenStore.
 */
package com.solnofen.facion.gui.charting;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.solnofen.facion.gui.FacionApplication;
import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.NewProfileFragmentActivity;
import com.solnofen.facion.gui.R;
import com.solnofen.facion.gui.TrackerType;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Profile;
import com.solnofen.facion.gui.history.ProfileListAdapter;

import java.lang.reflect.Field;
import java.util.List;

public class HistoryFragmentActivity extends SherlockFragmentActivity {
    private TabPagerAdapter tabAdapter;
    private ViewPager viewPager;

    /**
     * Static so a running task outlives activity recreation; finishSync nulls it under the task's
     * lock, and onCreate, the menu and onCreateOptionsMenu check it for a live sync.
     */
    public static CloudSyncTask syncTask = null;
    ProgressDialog loginDialog;
    private GoogleAccountManager driveAuth = null;
    private SharedPreferences prefs = null;
    private GoogleCredential tokenStore = null;
    private String accountName = null;
    private Menu optionsMenu = null;
    /**
     * Volatile because the sync thread reads it through wasDestroyed while onDestroy sets it on
     * the UI thread.
     */
    private volatile boolean wasDestroyed = false;
    /**
     * Raised by the token requests before a task exists, so onCreateOptionsMenu also hides the
     * sync item during sign-in.
     */
    volatile boolean syncing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set; this enables the indeterminate
        // spinner that setProgressVisible toggles.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Force the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Clearing this hidden flag makes the framework report no hardware menu key, which
            // makes the action bar show its overflow button.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // hidden field not available; keep the default behaviour
        }
        loginDialog = new ProgressDialog(this);
        loginDialog.setMessage(getString(R.string.progress_dialog_login));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        updateSyncViews();
        // Set up the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.history_fragment_activity);

        this.setSupportProgressBarIndeterminate(true);

        // Reattach a sync task that is still running to this activity instance
        CloudSyncTask task = syncTask;
        // Taking the task's lock orders the reattach against finishSync: either the task has
        // finished and cleared itself first, or its final refresh goes to this instance. The else
        // belongs to the null check, so the spinner is hidden only when no task is recorded.
        if (task != null)
            synchronized (task) {
                if (task.isAlive()) {
                    setProgressVisible(true);
                    task.setActivity(this);
                }
            }
        else
            setProgressVisible(false);

        // For each of the sections in the app, add a tab to the action bar.
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabAdapter = new TabPagerAdapter(this, viewPager);

        tabAdapter.addTab(actionBar.newTab().setText(
                getString(R.string.view_heartbeat)), HeartRateHistoryFragment.class, null);
        tabAdapter.addTab(actionBar.newTab().setText(
                getString(R.string.view_breathrate)), BreathRateHistoryFragment.class, null);

        // Restore the selected tab after a rotation
        if (savedInstanceState != null) {
            // The "tab" key matches onSaveInstanceState; the default 0 selects the first tab.
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
        }

        // Restore Drive account information
        driveAuth = new GoogleAccountManager(this);
        // getPreferences is per-activity storage, so authToken and accountName are kept only for
        // this activity.
        prefs = this.getPreferences(MODE_PRIVATE);
        tokenStore = new GoogleCredential();
        // A missing stored token leaves tokenStore empty, which promptSync treats as needing the
        // user to confirm an account.
        tokenStore.setAccessToken(prefs.getString("authToken", null));
        accountName = prefs.getString("accountName", null);

        /* GoogleAnalytics */
        FacionApplication application = (FacionApplication) getApplication();
        application.getTracker(
                TrackerType.APP_TRACKER);
        /* END GoogleAnalytics */

    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.history, menu);
        optionsMenu = menu;

        // Hide the sync item while a sync is in progress
        if (syncing || syncTask != null && syncTask.isAlive())
            menu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wasDestroyed = true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_sync_with_cloud:
                // One task at a time: a click while the task is alive is ignored. Resetting the
                // counter gives this user-started sync its one re-authentication retry.
                if (syncTask == null || !syncTask.isAlive()) {
                    CloudSyncTask.syncAttempts = 0;
                    startCloudSync();
                }
                break;

            case R.id.menu_new_profile:
                openNewProfile();
                break;
            case R.id.menu_select_profile:
                showProfileSelector();
                break;
            case R.id.menu_delete_current_profile:
                confirmDeleteProfile();
                break;
            case R.id.menu_edit_current_profile:
                openEditProfile();
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab",
                getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateSyncViews();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Always goes through runOnUiThread, so resetFragments may call it from the sync thread.
     */
    void updateSyncViews() {
        runOnUiThread(new SetTitleRunnable(this));
    }

    private void confirmDeleteProfile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragmentActivity.this);
        builder.setMessage(
                getResources().getString(R.string.alert_deleteProfileAlertMessageTemplate,
                        FacionUtils.getActiveProfileName()))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.alert_ok),
                        new DeleteProfileClickListener(this)).setNegativeButton(
                getResources().getString(R.string.alert_cancel), new CancelDialogListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both profile actions open the same activity; the boolean extra tells it whether it is
     * editing an existing profile.
     */
    private void openEditProfile() {
        Intent intent = new Intent(this, NewProfileFragmentActivity.class);
        intent.putExtra("com.solnofen.facion.gui.database.isExistingProfile", true);
        startActivity(intent);
    }

    private void showProfileSelector() {

        final Dialog customDialog = new Dialog(HistoryFragmentActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.profile_dialog, null, false);
        customDialog.setContentView(dialogView);

        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        List<Profile> profiles = HistoryDatabase.getInstance().getProfiles();

        ProfileListAdapter adapter = new ProfileListAdapter(HistoryFragmentActivity.this, profiles);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ProfileItemClickListener(this, customDialog));

        customDialog.setTitle(R.string.menu_select_profile);
        customDialog.show();
    }

    private void openNewProfile() {
        Intent intent = new Intent(this, NewProfileFragmentActivity.class);
        intent.putExtra("com.solnofen.facion.gui.database.isExistingProfile", false);
        startActivity(intent);
    }

    /**
     * Prompt with Sync options
     */
    private void startCloudSync() {
        promptSync(SyncMode.SyncWithCloud);
    }

    /**
     * Returns the fragment the pager created for the given tab
     *
     * @param index
     * @return
     */
    public Fragment getFragmentAt(int index) {
        // Builds the "android:switcher:<pager id>:<position>" tag that FragmentPagerAdapter gives
        // its pages; a tab with no such fragment yields null, which the instanceof checks in
        // refreshFragments and resetFragments skip.
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + index);
    }

    /**
     * Reached from the sync thread when the feed can't be loaded. The token is cleared in memory
     * and in preferences while accountName is kept, so promptSync usually finds the account
     * without a token and asks to reconfirm it.
     */
    public void signOutAndPrompt(SyncMode mode) {
        // Invalidate the cached token
        driveAuth.invalidateAuthToken(tokenStore.getAccessToken());

        // Runs after invalidateAuthToken, which must receive the token held before sign-out.
        tokenStore.setAccessToken(null);

        // Clear saved token
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("authToken");
        editor.commit();

        // Show Google account options dialog
        promptSync(mode);
    }

    /**
     * Show Google account options dialog, which determines whether to request a token for an
     * existing account or show an account selection instead
     */
    private void promptSync(SyncMode mode) {
        // No matching account shows the account question; a matching account with a cached token
        // starts the sync directly, and one without a token asks to reconfirm.
        Account currentAccount = driveAuth.getAccountByName(accountName);
        if (currentAccount == null) {
            // Ask for account
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    HistoryFragmentActivity.this);
            builder.setMessage(R.string.alert_sync_to_cloud_message)
                    .setTitle(R.string.alert_sync_to_cloud_title)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.alert_ok),
                            new ConfirmModeClickListener(this, mode))
                    .setNegativeButton(getResources().getString(R.string.alert_cancel),
                            new SyncPromptCancelListener(this));
            // Posted to the UI thread, as below: signOutAndPrompt reaches here from the sync thread.
            runOnUiThread(new ShowDialogRunnable(this, builder));
        } else {
            if (tokenStore.getAccessToken() != null) {
                // Token acquired
                startSyncIfRequested(mode);
            } else {
                // Reconfirm account
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        HistoryFragmentActivity.this);
                builder.setMessage(R.string.alert_sync_to_cloud_message)
                        .setTitle(R.string.alert_sync_to_cloud_title)
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.alert_ok),
                                new AccountSelectListener(this, currentAccount, mode))
                        .setNegativeButton(getResources().getString(R.string.alert_cancel),
                                new DismissClickListener(this));

                runOnUiThread(new ShowDialogRunnable(this, builder));
            }
        }
    }

    /**
     * Request a token for a Google account chosen by the user
     */
    final void requestAccountToken(final SyncMode mode) {
        // Raised before the request so the sync item stays hidden while sign-in is in progress.
        syncing = true;

        runOnUiThread(new ShowProgressRunnable(this));

        // Requests a token for a com.google account with the Docs feeds OAuth2 scope; passing this
        // activity lets the account manager show its own account selection, and AuthTokenCallback
        // receives the result along with the mode.
        driveAuth.getAccountManager().getAuthTokenByFeatures("com.google",
                "oauth2:https://docs.google.com/feeds/", null, this, null, null,
                new AuthTokenCallback(this, mode), null);
    }

    /**
     * Try to request a token for the last chosen account
     */
    final void fetchAuthToken(Account currentAccount, SyncMode mode) {
        syncing = true;

        runOnUiThread(new ShowProgressAndDialogRunnable(this));

        // With notifyAuthFailure set to true, a needed user approval is raised as a notification
        // rather than a prompt here; with no handler, LoginResultCallback runs on the main thread.
        driveAuth.getAccountManager().getAuthToken(currentAccount,
                "oauth2:https://docs.google.com/feeds/", true,
                new LoginResultCallback(this, mode), null);
    }

    /**
     * Start synchronization task
     */
    final void startSyncIfRequested(SyncMode mode) {
        // Only SyncWithCloud starts a task. The task is published in syncTask before start, so the
        // menu and onCreate see it while it runs.
        if (mode == SyncMode.SyncWithCloud) {
            syncTask = new CloudSyncTask(this);
            syncTask.start();
        }
    }

    /**
     * Save account name in our prefs for future authentication
     */
    void setAccountName(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accountName", name);
        editor.commit();
        accountName = name;
    }

    /**
     * The new token is stored and mirrored into tokenStore, which the next CloudSyncTask passes to
     * its DocsClient.
     */
    void setAuthToken(String authToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("authToken", authToken);
        editor.commit();
        tokenStore.setAccessToken(authToken);
    }

    /**
     * Callable from any thread: off the main looper it reposts itself, and the reposted call takes
     * this branch. The sync item is hidden while the spinner shows, and shown again when it stops.
     */
    public void setProgressVisible(final boolean visible) {
        // These must be done on the UI thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setSyncMenuVisible(!visible);

            setSupportProgressBarIndeterminateVisibility(visible);
        } else {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    setProgressVisible(visible);
                }
            });
        }
    }

    public void setSyncMenuVisible(final boolean visible) {
        // optionsMenu stays null until onCreateOptionsMenu runs; until then this does nothing, and
        // onCreateOptionsMenu applies the syncing check itself.
        if (optionsMenu != null) {
            optionsMenu.getItem(0).setVisible(visible);
            invalidateOptionsMenu();
        }
    }

    public boolean wasDestroyed() {
        return wasDestroyed;
    }

    /**
     * Asks each created tab fragment to refresh its list; resetFragments instead reloads their
     * data and then updates the title.
     */
    public void refreshFragments() {
        for (int i = 0, end = tabAdapter.getCount(); i < end; ++i) {
            Fragment frag = getFragmentAt(i);
            if (frag instanceof HeartRateHistoryFragment)
                ((HeartRateHistoryFragment) frag).refreshList();
            else
                if (frag instanceof BreathRateHistoryFragment)
                    ((BreathRateHistoryFragment) frag).refreshList();
        }
    }

    public GoogleCredential getTokenStore() {
        return tokenStore;
    }

    public void resetFragments() {
        for (int i = 0, end = tabAdapter.getCount(); i < end; ++i) {
            Fragment frag = getFragmentAt(i);
            if (frag instanceof HeartRateHistoryFragment)
                ((HeartRateHistoryFragment) frag).fetchHistory();
            else
                if (frag instanceof BreathRateHistoryFragment)
                    ((BreathRateHistoryFragment) frag).loadInitialData();
        }
        updateSyncViews();
    }
}

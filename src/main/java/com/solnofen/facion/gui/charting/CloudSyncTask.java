/*
 * Background thread that syncs the local history database and photos with the user's cloud
 * documents. run checks the network, loads the document feed (one sign-out and re-prompt on
 * failure), then syncs profiles, then the breath and heart-rate CSV files; each file is downloaded
 * and imported if the server has it, then exported and uploaded, with up to three attempts for the
 * whole phase. Only after that succeeds are photos reconciled, again with up to three attempts. UI
 * work is posted to the main looper, and every exit path ends in finishSync, which clears the
 * activity's static task reference.
 */
package com.solnofen.facion.gui.charting;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solnofen.facion.docs.DocEntry;
import com.solnofen.facion.docs.DocsClient;
import com.solnofen.facion.algo.ListUtil;
import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.R;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Profile;
import com.solnofen.facion.gui.history.VitalType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudSyncTask extends Thread {
    private static final String LOG_TAG = "AsyncSyncWithCloud";
    /**
     * Not final: HistoryFragmentActivity.onCreate calls setActivity under this task's lock after
     * recreation, so later UI callbacks reach the live instance.
     */
    HistoryFragmentActivity activity;
    /**
     * Static and shared by all tasks: run raises it on the first feed failure so only one sign-out
     * and re-prompt happens, and the sync menu item sets it back to 0 before a user-started sync.
     */
    public static int syncAttempts = 0;
    final ProgressDialog progressDialog;

    public CloudSyncTask(HistoryFragmentActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
    }

    /**
     * Merges the profiles table with the server's profiles.csv and returns true only when the
     * upload succeeds. A failed import and both upload outcomes call finishProfileTable with the
     * result; a missing cache directory or a failed download return false without calling it.
     */
    private boolean syncProfilesCsv(final DocsClient client) {
        boolean didSync = false;

        final File cacheDir = FacionUtils.getExternalCacheDirectory();
        if (cacheDir == null) {
            Log.e(LOG_TAG, "Failed to locate storage folder");
        } else {
            String profilesDoc = "profiles.csv";
            // When the server has no copy yet, download and import are skipped and the local table
            // is uploaded as the first version.
            if (client.feed.entries.containsKey(profilesDoc)) {
                // Download the latest version
                File downloadedFile = client.downloadDocument(profilesDoc);
                if (downloadedFile == null) {
                    Log.e(LOG_TAG,
                            "Failed to download csv from server");
                    return false;
                } else {
                    if (!HistoryDatabase.getInstance().importProfiles(downloadedFile)) {
                        downloadedFile.delete();
                        Log.e(LOG_TAG,
                                "Failed to synchronize local database with the downloaded csv file");
                        HistoryDatabase.getInstance().finishProfileTable(false);
                        return false;
                    }
                    downloadedFile.delete();
                }
            }

            final File csvFile = new File(cacheDir, profilesDoc);
            HistoryDatabase.getInstance().exportProfiles(csvFile);
            if (!client.upload(csvFile)) {
                csvFile.delete();
                Log.e(LOG_TAG,
                        "Failed to upload exported csv file to server");
                HistoryDatabase.getInstance().finishProfileTable(false);
            } else {
                HistoryDatabase.getInstance().finishProfileTable(true);
                csvFile.delete();
                didSync = true;
            }
        }

        return didSync;
    }


    public void setActivity(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Same download, import, export and upload cycle as syncProfilesCsv, for the history table of
     * one vital type stored on the server as docName; finishHistoryTable receives the outcome
     * together with that type.
     */
    private boolean syncCsvFile(final DocsClient client, String docName, VitalType type) {
        boolean didSync = false;

        final File cacheDir = FacionUtils.getExternalCacheDirectory();
        if (cacheDir == null) {
            Log.e(LOG_TAG, "Failed to locate storage folder");
        } else {
            if (client.feed.entries.containsKey(docName)) {
                // Download the latest version
                File downloadedFile = client.downloadDocument(docName);
                if (downloadedFile == null) {
                    Log.e(LOG_TAG,
                            "Failed to download csv from server");
                    return false;
                } else {
                    if (!HistoryDatabase.getInstance().importHistories(downloadedFile, type)) {
                        downloadedFile.delete();
                        Log.e(LOG_TAG,
                                "Failed to synchronize local database with the downloaded csv file");
                        HistoryDatabase.getInstance().finishHistoryTable(false, type);
                        return false;
                    }
                    downloadedFile.delete();
                }
            }

            final File csvFile = new File(cacheDir, docName);
            HistoryDatabase.getInstance().exportHistories(csvFile, type);
            if (!client.upload(csvFile)) {
                csvFile.delete();
                Log.e(LOG_TAG,
                        "Failed to upload exported csv file to server");
                HistoryDatabase.getInstance().finishHistoryTable(false, type);
            } else {
                HistoryDatabase.getInstance().finishHistoryTable(true, type);
                csvFile.delete();
                didSync = true;
            }
        }

        return didSync;
    }

    /**
     * Profiles are synced before either history file and the chain stops at the first failure. On
     * success, profiles with no history are pruned and the active profile is re-applied from the
     * database, or replaced by a remaining profile if it was pruned.
     */
    private boolean syncProfileData(final DocsClient client) {
        boolean didSync = false;
        // Sync profiles
        didSync = syncProfilesCsv(client);

        if (didSync) {
            // Sync breath rate csv
            didSync = syncCsvFile(client, "whatsmybreathrate.csv", VitalType.VITAL_TYPE_BREATH);
        }
        if (didSync) {
            // Sync heart rate csv
            didSync = syncCsvFile(client, "whatsmyheartrate.csv", VitalType.VITAL_TYPE_HEART);
        }

        if (didSync) {
            List<Profile> toDeleteProfiles = HistoryDatabase.getInstance()
                    .getProfilesWithoutHistory();
            List<Profile> profiles = HistoryDatabase.getInstance().getProfiles();
            Map<Long, Profile> profileMap = new HashMap<>();

            for (Profile profile : profiles) {
                profileMap.put(profile.timestamp, profile);
            }

            // Never deletes the last profile; e.g. 3 profiles, all without history: two are
            // deleted, and the loop breaks once the map holds 1.
            for (Profile profile : toDeleteProfiles) {
                if (profileMap.size() <= 1) {
                    // make sure there is at least 1 profile
                    break;
                }
                HistoryDatabase.getInstance().deleteProfile(profile.timestamp);
                profileMap.remove(profile.timestamp);
            }

            // Re-read from the merged table, so name, age and gender changes from the server reach
            // the stored active-profile settings.
            if (profileMap.containsKey(FacionUtils.getActiveProfileTimestamp())) {
                // active profile still exists
                Profile profile = profileMap.get(FacionUtils.getActiveProfileTimestamp());
                FacionUtils.setActiveProfileName(profile.name);
                FacionUtils.setActiveProfileTimestamp(profile.timestamp);
                FacionUtils.setActiveProfileAge(profile.age);
                FacionUtils.setActiveProfileGender(profile.gender.ordinal());
                activity.resetFragments();
            } else {
                // active profile was deleted, select first profile from our map
                for (Map.Entry<Long, Profile> longProfileEntry : profileMap.entrySet()) {
                    Profile profile = longProfileEntry.getValue();
                    FacionUtils.setActiveProfileName(profile.name);
                    FacionUtils.setActiveProfileTimestamp(profile.timestamp);
                    FacionUtils.setActiveProfileAge(profile.age);
                    FacionUtils.setActiveProfileGender(profile.gender.ordinal());
                    activity.resetFragments();
                    break;
                }
            }
        }

        return didSync;
    }

    /**
     * Returns true only when both the pull and the push succeed; the fragments are refreshed
     * between them, and only while the activity is alive.
     */
    private boolean syncImageFiles(final DocsClient client) {
        boolean didSync = false;
        // Record existing local images
        final Map<String, File> localImages = mapImageFiles();
        if (localImages == null) {
            Log.e(LOG_TAG, "Unable to locate images folder");
        } else if (pullImagesFromServer(client, localImages)) {
            if (!activity.wasDestroyed())
                activity.refreshFragments();
            if (syncImages(client, localImages))
                didSync = true;
        }
        return didSync;
    }

    /**
     * Deletes local images whose name-derived timestamp has no history record, then requests
     * <timestamp>.jpg for every record of either vital type as one archive and unzips it into the
     * image directory. Returns true when there is nothing to request.
     */
    private boolean pullImagesFromServer(DocsClient client, Map<String, File> localImages) {

        File imageDirectory = FacionUtils.getImageDirectory(null, true);
        if (imageDirectory == null) {
            Log.e(LOG_TAG,
                    "Unable to locate image directory");
            return false;
        } else {
            final List<Long> localImageTimestamps = new ArrayList<>();
            for (String localImageName : localImages.keySet()) {
                try {
                    // Names are read as <timestamp>.<ext>; e.g. 1234.jpg yields 1234. A
                    // non-numeric prefix is logged and that file is left out.
                    localImageTimestamps
                            .add(Long.parseLong(localImageName.substring(0,
                                    localImageName.indexOf('.'))));
                } catch (final NumberFormatException ex) {
                    Log.e(LOG_TAG, "", ex);
                }
            }

            // Each photo corresponds to a history record with the same
            // timestamp
            final List<Long> histories = HistoryDatabase.getInstance().getTimestamps(VitalType.VITAL_TYPE_BREATH);
            histories.addAll(HistoryDatabase.getInstance().getTimestamps(VitalType.VITAL_TYPE_HEART));

            // Delete local images that are not synchronized to a
            // history record.
            ListUtil.symmetricDifference(histories, localImageTimestamps);
            for (Long i : localImageTimestamps) {
                File candidate = localImages.get(i.toString() + ".jpg");
                if (candidate != null)
                    candidate.delete();
            }

            // Request an image for every history record
            final List<String> resources = new ArrayList<>();
            for (final Long timestamp : histories)
                resources.add(timestamp.toString() + ".jpg");

            // Quit if there's nothing to download
            if (resources.isEmpty()) {
                // An empty request counts as success, so the image push still runs when there are
                // no history records.
                return true;
            } else {
                // Download the images as one archive
                File archive = client.exportArchive(resources);
                if (archive == null) {
                    Log.e(LOG_TAG,
                            "Failed to download zipped images from server");
                    return false;
                } else if (!FacionUtils.unzip(archive, imageDirectory)) {
                    Log.e(LOG_TAG,
                            "Failed to unzip zipped file");
                    return false;
                } else {
                    archive.delete();
                    return true;
                }
            }
        }
    }

    /**
     * Maps each file name ending in jpg to its File; returns null when the image directory can't
     * be located, which syncImageFiles logs and treats as failure.
     */
    private Map<String, File> mapImageFiles() {
        Map<String, File> localImages = null;
        final File imageDirectory = FacionUtils.getImageDirectory(null, true);
        if (imageDirectory != null) {
            final FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("jpg");
                }
            };

            File[] elements = imageDirectory.listFiles(filter);
            localImages = new HashMap<>();
            for (File image : elements) {
                localImages.put(image.getName(), image);
            }
        }
        return localImages;
    }

    /**
     * Pushes image state to the server: takes timestamps of the feed's .jpg documents, deletes
     * those with no history record, then uploads the local image of each record that has one. A
     * failed delete stops before any upload.
     */
    private boolean syncImages(DocsClient client, Map<String, File> localImages) {

        // Collect timestamps of server images
        final List<Long> resourceTimestamps = new ArrayList<>();

        for (final DocEntry entry : client.feed.entries.values()) {
            if (entry.title.endsWith(".jpg")) {
                try {
                    resourceTimestamps.add(Long.parseLong(entry.title.substring(0,
                            entry.title.indexOf('.'))));
                } catch (final NumberFormatException ex) {
                    Log.e(LOG_TAG, "", ex);
                }
            }
        }

        // Each photo corresponds to a history record with the same
        // timestamp
        final List<Long> histories = HistoryDatabase.getInstance().getTimestamps(VitalType.VITAL_TYPE_BREATH);
        histories.addAll(HistoryDatabase.getInstance().getTimestamps(VitalType.VITAL_TYPE_HEART));

        // Delete server images that are not in the local set
        ListUtil.symmetricDifference(histories, resourceTimestamps);
        final List<String> resourceDiff = new ArrayList<>();
        for (Long t : resourceTimestamps)
            resourceDiff.add(t.toString() + ".jpg");

        if (!client.deleteResources(resourceDiff)) {
            Log.e(LOG_TAG, "Failed to delete images in server");
            return false;
        }

        // Upload the local images of all history records
        final List<File> uploadImages = new ArrayList<>();
        for (Long t : histories) {
            File localImageFile = localImages.get(t.toString() + ".jpg");
            if (localImageFile != null)
                uploadImages.add(localImageFile);
        }

        if (!client.uploadAll(uploadImages)) {
            Log.e(LOG_TAG, "Failed to upload images to server");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Holds the same lock onCreate takes to reattach an activity, so the refresh goes to whichever
     * activity is set at that moment.
     */
    private void finishSync() {
        synchronized (CloudSyncTask.this) {
            HistoryFragmentActivity.syncTask = null;

            (new Handler(Looper.getMainLooper())).post(new ActivityRefreshRunnable(this,
                    activity));
        }
    }

    @Override
    public void run() {
        // setProgressVisible reposts itself to the main looper when called from this thread.
        if (!activity.wasDestroyed())
            activity.setProgressVisible(true);

        // Quit if network is unavailable
        if (!FacionUtils.isNetworkConnected()) {
            FacionUtils.showToastById(R.string.dialog_sync_no_internet);

            // Finish up
            finishSync();
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ShowSyncMessageRunnable(this));

        // Initialize document service client
        final DocsClient client = new DocsClient(activity.getTokenStore());

        // Load the user's document feed
        if (!client.loadFeed()) {
            // Attempt to sign out and reauthenticate once
            if (syncAttempts == 0) {
                ++syncAttempts;
                activity.signOutAndPrompt(SyncMode.SyncWithCloud);
            }
            // Finish up
            finishSync();
            return;
        }

        // Synchronize data file
        boolean didSyncCsv = false;

        // Stops early on success or when the network drops; the feed is refreshed after every
        // attempt, including the successful one, so the image phase starts from a current feed.
        for (int i = 0; i < 3 && !didSyncCsv && FacionUtils.isNetworkConnected(); ++i) {
            didSyncCsv = syncProfileData(client);
            client.refreshFeed();
        }

        handler.post(new SyncFinishRunnable(this));
        if (!didSyncCsv) {
            // Images are skipped when the data files failed, because image reconciliation keys on
            // the merged history timestamps.
            FacionUtils.showToastById(R.string.dialog_sync_csv_failed);
            finishSync();
            return;
        }

        // Synchronize images
        boolean didSyncImages = false;
        for (int i = 0; i < 3 && !didSyncImages && FacionUtils.isNetworkConnected(); ++i) {
            didSyncImages = syncImageFiles(client);
            client.refreshFeed();
        }
        if (didSyncImages) {
            // All done
            finishSync();
        } else {
            FacionUtils.showToastById(R.string.dialog_sync_images_failed);

            finishSync();
        }
    }
    // End sync thread
}

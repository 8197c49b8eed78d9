/*
 * Runs one sync pass on the IntentService worker thread. It clears the failure flags on the
 * DataSynchronizer, then syncs topics, each updated entry, each deleted entry, the backpack and
 * the static pages in that order, broadcasting a rising progress count after most steps. The
 * static isSyncActive flag is checked before each step, so clearing it while the pass runs skips
 * the remaining steps, while the cache truncation and flag reset at the end still happen. The
 * initial-sync preference is written only when no step reported a failure.
 */
package org.telmerel.eh.sync;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.telmerel.eh.R;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.model.Entry;

public class SyncService extends IntentService {

    /**
     * Volatile so that a change made on another thread is seen by the worker between steps; if it
     * is false when the intent arrives, the pass only broadcasts the post-deletion progress and
     * truncates the cache.
     */
    public static volatile boolean isSyncActive;
    public static final String PROGRESS = "progress";

    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DataSynchronizer dataSynchronizer = DataSynchronizer.getInstance(this);

        // Reset first so that a failure left over from an earlier pass cannot keep the
        // initial-sync flag from being set below.
        dataSynchronizer.setDidSyncStepFail(false);
        dataSynchronizer.isAuthenticationErrorReceived = false;

        if (isSyncActive) {
            dataSynchronizer.updateTopics();
            broadcastProgress(1);
        }

        // Progress is i + 2 because 1 was used for topics, so the first entry reports 2.
        for (int i = 0; i < EntriesForUpdate.getInstance().getUpdatedEntries().size(); i++) {
            Entry entry = EntriesForUpdate.getInstance().getUpdatedEntries().get(i);
            if (isSyncActive) {
                dataSynchronizer.updateSingleEntry(entry);
                broadcastProgress(i + 2);
            }

        }
        // Deletions send no progress broadcasts of their own.
        for (Entry entry : EntriesForUpdate.getInstance().getDeletedEntries()) {
            if (isSyncActive) {
                dataSynchronizer.deleteEntry(entry);
            }

        }
        // Sent even after a stop. With 3 updated entries, the values run 1 (topics), 2 to 4
        // (entries), then 5, 6 and 7.
        broadcastProgress(EntriesForUpdate.getInstance().getUpdatedEntries().size() + 2);

        if (isSyncActive) {
            dataSynchronizer.syncBackpack(true);
            broadcastProgress(EntriesForUpdate.getInstance().getUpdatedEntries().size() + 3);
        }
        if (isSyncActive) {
            dataSynchronizer.syncStaticPages();
            broadcastProgress(EntriesForUpdate.getInstance().getUpdatedEntries().size() + 4);
        }
        // Runs whether or not the pass was stopped, so it does not depend on which steps were
        // skipped.
        EntriesForUpdate.getInstance().truncateAllCachedData();
        isSyncActive = false;

        // A stopped pass that reported no failure still marks the initial sync as done.
        if (!dataSynchronizer.getDidSyncStepFail()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putBoolean(getString(R.string.initial_sync_done), true).apply();
        }

    }

    /**
     * Sends an implicit broadcast whose PROGRESS extra is an absolute step count, not a fraction
     * of the total.
     */
    private void broadcastProgress(int progress) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("org.telmerel.eh.intent.action.PROGRESS_INCREMENTED");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra(PROGRESS, progress);
        sendBroadcast(progressIntent);
    }
}

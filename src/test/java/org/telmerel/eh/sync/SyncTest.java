/*
 * Runs synchronisation end to end through MainActivity's sync screen and SyncService. It then
 * checks what lands in the database, the export folders and the preferences. Robolectric does not
 * start services on its own, so each test takes the recorded service intent and runs handleIntent
 * on the test thread. The server stub, the DataSynchronizer singleton and the EntriesForUpdate
 * singleton are shared, so checkEntries fills the lists that the service later works through.
 * Other tests cover changed or missing local files, server deletions, a failed step, cancelling,
 * and turning an export switch off.
 */
package org.telmerel.eh.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.StubTest;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends StubTest {

    /**
     * The "action" extra set to "sync" opens the sync screen, and setup() takes the activity
     * through create, start and resume.
     */
    private MainActivity startSyncScreen() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("action", "sync");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Builds the export folder path: external storage, then the root_folder string, then the
     * folder name given by the string resource.
     */
    private File folder(int nameId) {
        return new File(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.root_folder)), app.getString(nameId));
    }

    private List<Long> ids(List<Entry> entries) {
        List<Long> ids = new ArrayList<>();
        for (Entry entry : entries) {
            ids.add(entry.getId());
        }
        return ids;
    }

    /**
     * Reads the entry fresh from the database on each call, so comparing two results shows whether
     * the attachment rows were recreated.
     */
    private List<Long> attachmentIds(long entryId) {
        List<Long> ids = new ArrayList<>();
        for (Attachment attachment : DatabaseHelper.getHelper(app).getEntryDao().getEntry(entryId).getAttachments()) {
            ids.add(attachment.getId());
        }
        return ids;
    }

    @Test
    public void syncScreenSynchronisesEverythingIntoTheDatabaseAndFiles() throws Exception {
        MainActivity activity = startSyncScreen();
        // The update count is filled in asynchronously, so the test polls for it.
        waitUntil(() -> text(activity, R.id.updates_found).equals("5 entries to update"));

        ((Switch) activity.findViewById(R.id.switch_sync_pdf)).setChecked(true);
        ((Switch) activity.findViewById(R.id.switch_sync_epub)).setChecked(true);
        ((Switch) activity.findViewById(R.id.switch_sync_attachments)).setChecked(true);
        // The click only starts SyncService, and the label switches to sync_active at once, before
        // any work runs.
        activity.findViewById(R.id.button_synchronise).performClick();
        assertEquals(app.getString(R.string.sync_active), text(activity, R.id.updates_found));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        // Runs the started service synchronously, so every sync step has finished before the next
        // wait.
        Robolectric.buildIntentService(SyncService.class, service).create().handleIntent();
        waitUntil(() -> text(activity, R.id.updates_found).equals(app.getString(R.string.sync_finished)));
        // With all three export switches on, the progress bar ends at 9.
        assertEquals(9, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());

        DatabaseHelper db = DatabaseHelper.getHelper(app);
        // Four root topics sit under parent id 0, matching the four drawer topics.
        assertEquals(4, db.getTopicDao().getChildTopics(0).size());
        assertEquals(31, db.getTopicDao().getTopic(311).getParentCategoryId());
        assertEquals(5, db.getEntryDao().getAllEntries().size());
        assertNull("protected entries need a login", db.getEntryDao().getEntry(106));

        Entry conduct = db.getEntryDao().getEntry(101);
        assertEquals("3", conduct.getVersion());
        assertEquals(5, conduct.getFields().size());
        assertTrue(conduct.getOverview().startsWith("Every member of staff signs the code of conduct"));
        // The image in the third field was downloaded, and its local path points at an existing
        // file.
        File image = new File(conduct.getFields().get(2).getImages().get(0).getLocalPath());
        assertTrue(image.exists());
        assertEquals(2, conduct.getTags().size());
        assertEquals(1, conduct.getTopics().size());
        assertTrue(conduct.getAttachments().get(0).isFileDownloaded());
        // Searching for the tag text finds the one entry that carries it.
        assertEquals(1, db.getEntryDao().findEntries("ethics").size());

        List<Attachment> templates = db.getEntryDao().getEntry(104).getAttachments();
        // Of the three attachments, only the first is downloaded. The second is only flagged as
        // protected, and the third stays undownloaded.
        assertTrue(templates.get(0).isFileDownloaded());
        assertTrue("the protected plan is marked, not downloaded", templates.get(1).isProtected());
        assertFalse(templates.get(1).isFileDownloaded());
        assertFalse(templates.get(2).isFileDownloaded());

        // Checks the file signatures: a PDF starts with "%PDF", and an EPUB is a ZIP archive, so
        // it starts with "PK".
        byte[] pdf = Files.readAllBytes(new File(folder(R.string.pdf_folder), "101.pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4));
        byte[] epub = Files.readAllBytes(new File(folder(R.string.epub_folder), "105.epub").toPath());
        assertEquals("PK", new String(epub, 0, 2));

        assertTrue(db.getStaticPageDao().getStaticPage("About").getHtml().contains("About the handbook"));
        assertNotNull(db.getStaticPageDao().getStaticPage("Terms and Conditions"));
        // The flag is set only once a full run succeeds. The failure test below checks that it
        // stays false.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.initial_sync_done), false));

        // a second check finds nothing left to update
        DataSynchronizer.getInstance(app).checkEntries(app);
        assertEquals(0, EntriesForUpdate.getInstance().getAccessibleEntries().size());
        assertEquals(0, EntriesForUpdate.getInstance().getDeletedEntries().size());
    }

    @Test
    public void checkEntriesMarksChangedMissingFilesAndDeletedEntries() throws Exception {
        // Both preferences are set before syncAll, so PDF exports and attachment files exist to be
        // deleted later.
        setPreference(R.string.sync_pdf_key, true);
        setPreference(R.string.sync_attachments_key, true);
        syncAll();
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        DataSynchronizer synchronizer = DataSynchronizer.getInstance(app);

        // Changing the version, title and topics on the server marks 101 as changed.
        stub.entry(101).addProperty("version", "4");
        stub.entry(101).addProperty("title", "Code of Conduct (2026)");
        stub.entry(101).add("topics", JsonParser.parseString("[{\"id\": 22, \"name\": \"First Steps\"}]"));
        // Deleting an image file locally marks 105 for update, although the server copy is
        // unchanged.
        assertTrue(new File(db.getEntryDao().getEntry(105).getFields().get(1).getImages().get(0).getLocalPath()).delete());
        // The same holds for a missing attachment file of 104.
        assertTrue(new File(db.getEntryDao().getEntry(104).getAttachments().get(0).getLocalPath()).delete());
        // The same holds for a missing PDF export of 103.
        assertTrue(new File(folder(R.string.pdf_folder), "103.pdf").delete());
        // Removing 102 on the server puts it in the deleted list. Its export still exists, so the
        // sync must delete it.
        stub.removeEntry(102);
        File removedExport = new File(folder(R.string.pdf_folder), "102.pdf");
        assertTrue(removedExport.exists());

        // Taken before the sync, to show that updating 104 reuses its attachment rows.
        List<Long> templateIds = attachmentIds(104);
        synchronizer.checkEntries(app);
        List<Long> updated = ids(EntriesForUpdate.getInstance().getUpdatedEntries());
        // All four changed entries come back in ascending id order.
        assertEquals(List.of(101L, 103L, 104L, 105L), updated);
        assertEquals(List.of(102L), ids(EntriesForUpdate.getInstance().getDeletedEntries()));

        runSyncService();
        assertEquals("Code of Conduct (2026)", db.getEntryDao().getEntry(101).getTitle());
        // The entry is rewritten in place, with no duplicated fields or attachments.
        assertEquals(5, db.getEntryDao().getEntry(101).getFields().size());
        assertEquals(1, db.getEntryDao().getEntry(101).getAttachments().size());
        List<Topic> topics = db.getEntryDao().getEntry(101).getTopics();
        assertEquals("a moved entry stands only under its new topic", 1, topics.size());
        assertEquals(22, topics.get(0).getId());
        assertNull(db.getEntryDao().getEntry(102));
        // Deleting an entry also removes its exported PDF.
        assertFalse(removedExport.exists());
        assertTrue(new File(folder(R.string.pdf_folder), "103.pdf").exists());
        assertTrue(db.getEntryDao().getEntry(104).getAttachments().get(0).isFileDownloaded());
        assertEquals("an updated entry keeps its attachment records", templateIds, attachmentIds(104));

        synchronizer.checkEntries(app);
        assertEquals(0, EntriesForUpdate.getInstance().getAccessibleEntries().size());
    }

    @Test
    public void unreachableServerShowsUnableToConnectAndAFailedStepTheFailedState() throws Exception {
        // With the stub stopped before the screen opens, the initial update check cannot connect.
        stub.stop();
        MainActivity offline = startSyncScreen();
        waitUntil(() -> text(offline, R.id.updates_found).equals(app.getString(R.string.unable_to_connect)));

        // The stub is restarted so the check succeeds.
        startStub();
        MainActivity activity = startSyncScreen();
        waitUntil(() -> text(activity, R.id.updates_found).equals("5 entries to update"));
        setPreference(R.string.sync_attachments_key, true);
        activity.findViewById(R.id.button_synchronise).performClick();
        // It is stopped again after the click, so the service fails partway through its steps.
        stub.stop();
        Robolectric.buildIntentService(SyncService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        waitUntil(() -> text(activity, R.id.updates_found).equals(app.getString(R.string.sync_failed)));
        assertTrue(activity.findViewById(R.id.button_skip_sync).isShown());
        // After a failure the skip button stays shown but reads OK, and the first-sync flag stays
        // false.
        assertEquals(app.getString(R.string.ok), text(activity, R.id.button_skip_sync));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.initial_sync_done), false));
    }

    @Test
    public void cancelStopsTheRemainingSteps() throws Exception {
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("action", "sync")).setup();
        MainActivity activity = screen.get();
        waitUntil(() -> text(activity, R.id.updates_found).equals("5 entries to update"));
        setPreference(R.string.sync_attachments_key, true);
        activity.findViewById(R.id.button_synchronise).performClick();
        // After a pause and resume, the button still reads cancel, so the screen keeps knowing
        // that a sync is running.
        screen.pause().resume();
        assertEquals(app.getString(R.string.cancel), text(activity, R.id.button_synchronise));
        activity.findViewById(R.id.button_synchronise).performClick();
        assertEquals(app.getString(R.string.sync_canceled), text(activity, R.id.updates_found));

        // The service still handles the intent recorded by the first click, but after the cancel
        // it stores no entries and no topics below the root.
        Robolectric.buildIntentService(SyncService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        assertEquals(0, DatabaseHelper.getHelper(app).getEntryDao().getAllEntries().size());
        assertEquals(0, DatabaseHelper.getHelper(app).getTopicDao().getNonRootTopicSize());
        // Resuming again reruns the update check, which finds the same 5 entries.
        screen.pause().resume();
        waitUntil(() -> text(activity, R.id.updates_found).equals("5 entries to update"));
    }

    @Test
    public void turningTheSwitchOffAsksThenDeletesTheFiles() throws Exception {
        setPreference(R.string.sync_pdf_key, true);
        syncAll();
        // One PDF is exported for each of the five synced entries.
        assertEquals(5, folder(R.string.pdf_folder).listFiles().length);

        MainActivity activity = startSyncScreen();
        Switch pdfSwitch = activity.findViewById(R.id.switch_sync_pdf);
        // The switch starts from the stored preference.
        assertTrue(pdfSwitch.isChecked());
        pdfSwitch.setChecked(false);
        // Unchecking the switch asks first. Cancelling the dialog and idling the main looper
        // restores the switch.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a dismissed question turns the switch back on", pdfSwitch.isChecked());
        pdfSwitch.setChecked(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes every PDF export.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, folder(R.string.pdf_folder).listFiles().length);
        // The default given here is true, so reading false proves that false was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.sync_pdf_key), true));
    }
}

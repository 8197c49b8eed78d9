/*
 * Tests the entry and topic screens of MainActivity: browsing topics, reusing list rows, the HTML
 * an entry renders, following in-page links, the entry toolbar actions, and attachment downloads.
 * Each test syncs through startMain first. The helpers read the current NodeFragment list, tap
 * rows, and feed URLs to the WebView's client, which opens screens or starts outside activities.
 * Started activities, dialogs and toasts are read back through Robolectric shadows, and the two
 * print shadows capture the print WebView and the print jobs.
 */
package org.telmerel.eh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.telmerel.eh.MainActivity;
import org.telmerel.eh.PrintShadows;
import org.telmerel.eh.R;
import org.telmerel.eh.StubTest;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.SingleNode;
import org.telmerel.eh.ui.fragment.EntryFragment;
import org.telmerel.eh.ui.fragment.NodeFragment;

/**
 * The print shadows record the last WebView created and each print job name, for the print check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintShadows.RecordingPrintManager.class, PrintShadows.LastWebView.class})
public class EntryTest extends StubTest {

    // Syncs before the activity starts, so the drawer and the lists have data from the start.
    private MainActivity startMain() throws Exception {
        syncAll();
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    // Skips adapter position 0 and the last position, and reads only the rows in between as
    // SingleNode items.
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        ListView list = ((NodeFragment) current(activity)).getListView();
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            names.add(((SingleNode) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    // Adds 1 to the row index, so row 0 here matches index 0 of names().
    private static void tap(MainActivity activity, int row) {
        ((NodeFragment) current(activity)).getListView().performItemClick(null, row + 1, 0);
    }

    // current is called before the lookup so that the WebView looked up belongs to the fragment
    // now on screen.
    private static WebView webView(MainActivity activity) {
        current(activity);
        return activity.findViewById(R.id.webView);
    }

    // Calls the client's shouldOverrideUrlLoading directly and asserts it returns true, meaning
    // the app handles the link itself instead of loading it in the view.
    private static void followLink(MainActivity activity, String url) {
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        current(activity);
    }

    // The shown entry id is read from the fragment's arguments, not from the page.
    private static long shownEntry(MainActivity activity) {
        return ((EntryFragment) current(activity)).getArguments().getLong(EntryFragment.ARG_ENTRY_ID);
    }

    private Intent waitForViewer(MainActivity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void browsingATopicListsSubTopicsWithEntriesThenEntriesAndOpensThem() throws Exception {
        MainActivity activity = startMain();
        activity.onTopicSelected(2);
        // Topic 2 lists two sub-topics. Tapping row 1 opens Preparedness, with its entries and its
        // header.
        assertEquals(List.of("First Steps", "Preparedness"), names(activity));
        tap(activity, 1);
        assertEquals(List.of("Emergency Kit", "Useful Templates"), names(activity));
        assertEquals("Preparedness", text(activity, R.id.node_header));

        activity.onTopicSelected(3);
        // The sub-topic with no entries is left out, so topic 3 lists only Field Work.
        assertEquals("Logistics holds no entry", List.of("Field Work"), names(activity));
        // Tapping row 0 twice goes two topic levels down, to a list with one entry. The third tap
        // opens that entry, 105.
        tap(activity, 0);
        tap(activity, 0);
        assertEquals(List.of("Shelter Standards"), names(activity));
        tap(activity, 0);
        assertEquals(105, shownEntry(activity));

        activity.onTopicSelected(4);
        // An empty topic that still has sub-topics suggests syncing or login and names the topic.
        assertEquals(app.getString(R.string.node_list_no_entries_sync_or_login, "Follow-Up"), text(activity, R.id.node_message_label));
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        // Deleting every child topic switches the empty-list message to the plain "please sync"
        // text.
        for (long child : new long[]{21, 22, 31, 32, 41, 311}) {
            db.getTopicDao().deleteTopic(db.getTopicDao().getTopic(child));
        }
        activity.onTopicSelected(4);
        assertEquals(app.getString(R.string.node_list_no_entries_please_sync), text(activity, R.id.node_message_label));
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnLockAndOverview() throws Exception {
        // The login puts protected content in the list under topic 31.
        syncAll();
        login();
        MainActivity activity = startMain();
        activity.onTopicSelected(31);
        ListView list = ((NodeFragment) current(activity)).getListView();
        // Row 2 is a protected entry, so its lock is shown.
        View entryRow = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, entryRow.findViewById(R.id.protected_icon).getVisibility());
        // Row 2's view is passed in as the recycled view for topic row 1, and the topic row must
        // hide the lock again.
        View topicRow = list.getAdapter().getView(1, entryRow, list);
        assertEquals(View.GONE, topicRow.findViewById(R.id.protected_icon).getVisibility());
        // Reusing the topic row for the entry must show the overview again.
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, topicRow, list).findViewById(R.id.node_overview).getVisibility());
    }

    @Test
    public void entryShowsItsHtmlAndItsLinksOpenScreensOrLeaveTheApp() throws Exception {
        MainActivity activity = startMain();
        activity.onEntrySelected(101, 1);
        // The entry's HTML, as passed to loadDataWithBaseURL, is checked piece by piece.
        String html = shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<img class=\"header-img\" src=\"icon_frameworks_web.png\">"));
        assertTrue(html.contains("<span class=\"header_title\">Code of Conduct</span>"));
        assertTrue(html.contains("<h3>Key Points</h3>"));
        assertTrue(html.contains("file:///android_assets/tag/2\">safety</a>"));
        assertTrue(html.contains(stub.base() + "/c/documents/code-of-conduct.pdf\"><span class=\"filetype notranslate pdf\" >pdf</span><p>Code of Conduct</p>"));
        assertTrue(html.contains("<figcaption>Signing the code</figcaption>"));
        assertTrue(html.contains("<div class=\"footnotes\">"));
        assertTrue(html.contains("<div class=\"need-help\">"));
        // Puts HTML characters into 104's title. Entry 102's page shows that title escaped inside
        // an entry-holder span.
        DatabaseHelper.getHelper(app).getWritableDatabase().execSQL("UPDATE entry SET title = ? WHERE id = ?", new Object[]{"Tools & <Templates>", 104});
        activity.onEntrySelected(102, 21);
        assertTrue(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data.contains("<span class=\"entry-holder\">Tools &amp; &lt;Templates&gt;</span>"));
        activity.onEntrySelected(101, 1);

        // An entry link opens that entry.
        followLink(activity, "file:///android_asset/entry/105");
        assertEquals(105, shownEntry(activity));
        // A tag link opens the tag list under the tag's name.
        followLink(activity, "file:///android_assets/tag/4");
        assertEquals("shelter", text(activity, R.id.node_header));
        activity.onEntrySelected(101, 1);
        // A topic link opens the topic list.
        followLink(activity, "file:///android_asset/topic/21");
        assertEquals("Preparedness", text(activity, R.id.node_header));

        activity.onEntrySelected(101, 1);
        // An asset path holding an address becomes a mailto intent.
        followLink(activity, "file:///android_asset/ethics@example.org");
        assertEquals("mailto:?to=ethics@example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        // An outside https link starts ACTION_VIEW with the same URL.
        followLink(activity, "https://example.org/principles");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/principles", web.getDataString());

        // An unknown id shows the "not available" page and hides the entry toolbar.
        activity.onEntrySelected(999, 1);
        assertTrue(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data.contains("Entry not available"));
        assertEquals(View.GONE, activity.findViewById(R.id.entry_toolbar).getVisibility());
    }

    @Test
    public void entryToolbarKeepsTheBackpackSharesDownloadsAndPrints() throws Exception {
        MainActivity activity = startMain();
        activity.onEntrySelected(101, 1);
        current(activity);
        ImageButton backpack = activity.findViewById(R.id.entry_backpack);
        // The first click adds the entry, and the button icon switches to the remove icon.
        backpack.performClick();
        assertEquals(R.drawable.icon_removefrom_backpack, shadowOf(backpack.getDrawable()).getCreatedFromResId());
        assertTrue(DatabaseHelper.getHelper(app).getBackpackDao().isEntryInBackpack(101));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals("My backpack (1)", text(activity, R.id.txt_my_backpack));
        // A second click removes the entry and restores the add icon.
        backpack.performClick();
        assertEquals(R.drawable.icon_addto_backpack, shadowOf(backpack.getDrawable()).getCreatedFromResId());
        assertFalse(DatabaseHelper.getHelper(app).getBackpackDao().isEntryInBackpack(101));

        activity.findViewById(R.id.entry_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share click starts a chooser, and the real share intent sits in its EXTRA_INTENT.
        // The text is the share link, the id and a trailing space.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.entry_share_link) + "101 ", share.getStringExtra(Intent.EXTRA_TEXT));

        // The download button shows the download toolbar. The PDF button then saves the file and
        // opens it through a content URI typed as PDF.
        activity.findViewById(R.id.entry_download).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_download).getVisibility());
        activity.findViewById(R.id.download_pdf).performClick();
        Intent viewer = waitForViewer(activity);
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        File pdf = new File(Environment.getExternalStorageDirectory(), "Handbook/pdf/101.pdf");
        assertTrue(pdf.exists());

        // Cleared first, so the check below sees only this print job.
        PrintShadows.RecordingPrintManager.jobs.clear();
        activity.findViewById(R.id.entry_print).performClick();
        WebView printView = PrintShadows.LastWebView.last;
        assertTrue(shadowOf(printView).getLastLoadDataWithBaseURL().data.contains("Code of Conduct"));
        // Printing renders the page in a new WebView, captured by the shadow. Finishing that
        // page's load sends one job named after the app.
        shadowOf(printView).getWebViewClient().onPageFinished(printView, null);
        assertEquals(List.of(app.getString(R.string.app_name) + " Document"), PrintShadows.RecordingPrintManager.jobs);
    }

    @Test
    public void failedDownloadShowsItsDialogAndTheOfflineToast() throws Exception {
        MainActivity activity = startMain();
        activity.onEntrySelected(102, 21);
        current(activity);
        // With the stub stopped, the EPUB download fails. The app shows its warning dialog and the
        // offline toast.
        stub.stop();
        activity.findViewById(R.id.entry_download).performClick();
        activity.findViewById(R.id.download_epub).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.failed_to_open_entry_export_warning).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(app.getString(R.string.offline_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachmentsDownloadOnceByContentAndOpenOrAskForLoginOrSayNoViewer() throws Exception {
        MainActivity activity = startMain();
        activity.onEntrySelected(104, 21);
        // The first download of the attachment saves one file into the documents folder and opens
        // it as a PDF.
        followLink(activity, stub.base() + "/c/documents/report-template.pdf");
        Intent viewer = waitForViewer(activity);
        assertEquals("application/pdf", viewer.getType());
        File documents = new File(Environment.getExternalStorageDirectory(), "Handbook/documents");
        assertEquals(1, documents.listFiles().length);

        activity.onEntrySelected(105, 311);
        // The same file linked from another entry is not saved a second time.
        followLink(activity, stub.base() + "/c/documents/report-template.pdf");
        waitForViewer(activity);
        assertEquals("the same content is kept once", 1, documents.listFiles().length);

        activity.onEntrySelected(104, 21);
        // A protected attachment, while logged out, asks for login instead of downloading.
        followLink(activity, stub.base() + "/c/documents/protected/security-plan.pdf");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.login_to_download_attachment), shadowOf(login).getMessage().toString());

        // Errors RxJava can no longer deliver go to this list. The loop below fails only on an
        // IllegalStateException among them.
        List<Throwable> lateErrors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(lateErrors::add);
        try {
            activity.onEntrySelected(101, 1);
            followLink(activity, stub.base() + "/c/documents/code-of-conduct.pdf");
            // Leaves the screen while the download is running.
            activity.onBackPressed();
            // The pause gives the download time to finish after the screen is gone, and idling
            // then runs anything it posted to the main thread.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            for (Throwable error : lateErrors) {
                assertFalse("a download the screen left reaches nothing: " + error, error instanceof IllegalStateException);
            }
        } finally {
            // Restores RxJava's default handler even when an assertion fails.
            RxJavaPlugins.reset();
        }

        // With activity checking on, starting an intent that no app can handle fails, so the app
        // shows no_program_to_open_file.
        shadowOf(app).checkActivities(true);
        activity.onEntrySelected(101, 1);
        followLink(activity, stub.base() + "/c/documents/code-of-conduct.pdf");
        waitUntil(() -> app.getString(R.string.no_program_to_open_file).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The attachment row keeps a hash for the downloaded file.
        assertNotNull(DatabaseHelper.getHelper(app).getEntryAttachmentDao().getAttachmentsForEntry(101).get(0).getHash());
    }
}

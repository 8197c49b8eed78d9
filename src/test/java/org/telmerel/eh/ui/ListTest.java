/*
 * Robolectric tests for the entry lists: search results, a tag's list, the backpack and a topic's
 * list, together with the filter panel and the selection mode that shares, prints, downloads and
 * saves entries. Most tests sync data first, build the main activity and drive it through clicks
 * or its callbacks. They then read entry ids from the current node fragment's list. Printing is
 * observed through the recording print manager and last web view shadows installed by the config.
 */
package org.telmerel.eh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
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
 * The two print shadows let a test read back, after a click, the print jobs and the page that was
 * loaded for printing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintShadows.RecordingPrintManager.class, PrintShadows.LastWebView.class})
public class ListTest extends StubTest {

    // Data is synced before the activity is built, so the first screens already have entries to
    // list.
    private MainActivity startMain() throws Exception {
        syncAll();
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    private static ListView list(MainActivity activity) {
        return ((NodeFragment) current(activity)).getListView();
    }

    // Skips the first and last adapter rows and casts the rest to nodes. For an adapter of five
    // rows it reads rows 1 to 3, and for fewer than three rows it returns an empty list.
    private static List<Long> ids(MainActivity activity) {
        List<Long> ids = new ArrayList<>();
        ListView list = list(activity);
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            ids.add(((SingleNode) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** Opens the filter panel and lets it lay out, which reports each spinner's selection. */
    private static Spinner openFilter(MainActivity activity, int spinnerId) {
        click(activity, R.id.node_start_filtering);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The spinner is looked up only after the idle, so the caller gets the view the panel has
        // just shown.
        return activity.findViewById(spinnerId);
    }

    /** Picks a filter choice in the opened panel, as a user does. */
    private static void pick(MainActivity activity, int spinnerId, String name) {
        // The panel is reopened on each pick, so the choice is made from the list as the current
        // filters left it. The match is on each item's string form, exact and case-sensitive.
        Spinner spinner = openFilter(activity, spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(name)) {
                spinner.setSelection(i);
                // A second idle lets the new selection reach the list before the caller reads its
                // ids.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        // Reached only when no item's text equals the name, so a misspelt choice fails the test
        // instead of leaving the filter unchanged.
        throw new AssertionError("no filter choice " + name);
    }

    private static void click(MainActivity activity, int id) {
        // The result of current is not used; the call is only made before the view lookup.
        current(activity);
        activity.findViewById(id).performClick();
    }

    @Test
    public void searchBoxListsMatchesWhichTheFiltersNarrow() throws Exception {
        syncAll();
        // The controller is kept, not just the activity, so that later in the test it can recreate
        // the activity.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity activity = screen.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Submitting shelter lists two entries: 105, whose title matches, then 101, which has a
        // field linking to it. The header echoes the query.
        search.setQuery("shelter", true);
        assertEquals("title match first, then the field that links to it", List.of(105L, 101L), ids(activity));
        assertEquals("shelter", text(activity, R.id.node_header));

        search.setQuery("safety", true);
        assertEquals(3, ids(activity).size());
        // The query safety lists three entries, and picking the Shelter topic keeps only 105.
        // After the pick the search filter view is gone.
        pick(activity, R.id.spinner_topic, "Shelter");
        assertEquals(List.of(105L), ids(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.search_filter).getVisibility());

        // The query is submitted again before the tag is picked, and with the ethics tag only 101
        // is left.
        search.setQuery("safety", true);
        pick(activity, R.id.spinner_tag, "ethics");
        assertEquals(List.of(101L), ids(activity));

        search.setQuery("no such words", true);
        assertEquals(app.getString(R.string.node_list_no_entries), text(activity, R.id.node_message_label));

        search.setQuery("shelter", true);
        // Opens the first match, recreates the activity and goes back. The next click then lands
        // on the list rebuilt after recreation, and its second row must open with topic id 1.
        list(activity).performItemClick(null, 1, 0);
        MainActivity turned = screen.recreate().get();
        turned.onBackPressed();
        list(turned).performItemClick(null, 2, 0);
        assertEquals("each entry opens under its own topic", 1, ((EntryFragment) current(turned)).getArguments().getLong(EntryFragment.ARG_ENTRY_TOPIC_ID));
    }

    @Test
    public void filterPanelOpensAgainOnTheNarrowedChoicesUntilAllBringsThemBack() throws Exception {
        MainActivity activity = startMain();
        // The search callback is called directly here instead of going through the toolbar's
        // search box.
        activity.onSearch("safety");
        pick(activity, R.id.spinner_topic, "Shelter");
        // On reopening, the topic spinner shows Shelter and holds only two choices. Picking All
        // topics brings back three entries, and the same spinner then holds four choices.
        Spinner topics = openFilter(activity, R.id.spinner_topic);
        assertEquals("Shelter", topics.getSelectedItem().toString());
        assertEquals(2, topics.getCount());
        pick(activity, R.id.spinner_topic, "All topics");
        assertEquals(3, ids(activity).size());
        assertEquals(4, topics.getCount());

        // The tag spinner behaves the same way and leaves the topic spinner on All topics. The
        // shelter tag alone keeps only entry 105.
        pick(activity, R.id.spinner_tag, "shelter");
        Spinner tags = openFilter(activity, R.id.spinner_tag);
        assertEquals("shelter", tags.getSelectedItem().toString());
        assertEquals("All topics", topics.getSelectedItem().toString());
        assertEquals(List.of(105L), ids(activity));
        pick(activity, R.id.spinner_tag, "All tags");
        assertEquals(3, ids(activity).size());
        assertEquals(4, tags.getCount());
    }

    @Test
    public void tagListShowsTheEntriesWithThatTag() throws Exception {
        MainActivity activity = startMain();
        // Tag id 2 is shown with the header safety. The ids are sorted first, so the check does
        // not depend on the list's order.
        activity.onTagSelected(2);
        assertEquals("safety", text(activity, R.id.node_header));
        List<Long> ids = ids(activity);
        ids.sort(null);
        assertEquals(List.of(101L, 103L, 105L), ids);
    }

    @Test
    public void backpackListsSavedEntriesFiltersByTopicAndRemovesTheSelected() throws Exception {
        MainActivity activity = startMain();
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        // Both entries go into the backpack through the DAO before the backpack list opens, so it
        // lists two. That list hides the tag spinner.
        db.getBackpackDao().add(101);
        db.getBackpackDao().add(105);
        activity.onBackpackSelected();
        assertEquals(2, ids(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_tag).getVisibility());

        pick(activity, R.id.spinner_topic, "Frameworks");
        assertEquals(List.of(101L), ids(activity));

        // With the Frameworks filter, row 1 is entry 101, so selecting it and pressing the
        // backpack button removes only 101. Entry 105 stays in the backpack even though the filter
        // hid it.
        click(activity, R.id.node_start_selection);
        list(activity).performItemClick(null, 1, 0);
        click(activity, R.id.node_backpack);
        assertTrue(ids(activity).isEmpty());
        assertFalse(db.getBackpackDao().isEntryInBackpack(101));
        assertTrue(db.getBackpackDao().isEntryInBackpack(105));
    }

    @Test
    public void selectionModeActsOnTheSelectedEntries() throws Exception {
        MainActivity activity = startMain();
        activity.onTopicSelected(21);
        // Share is clicked once outside selection mode. Then selection mode is turned on, which
        // shows select all, and a share with nothing selected only toasts.
        click(activity, R.id.node_share);
        click(activity, R.id.node_start_selection);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.node_select_all).getVisibility());
        click(activity, R.id.node_share);
        assertEquals(app.getString(R.string.no_entries_selected), ShadowToast.getTextOfLatestToast());

        // Select all toggles. The first click selects every entry and shows the all-selected icon,
        // the second clears the selection so download toasts, and the third selects everything
        // again.
        click(activity, R.id.node_select_all);
        ImageButton selectAll = activity.findViewById(R.id.node_select_all);
        assertEquals(R.drawable.icon_all_selected, shadowOf(selectAll.getDrawable()).getCreatedFromResId());
        click(activity, R.id.node_select_all);
        click(activity, R.id.node_download);
        assertEquals(app.getString(R.string.no_entries_selected), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.node_select_all);

        // The backpack button adds both selected entries of topic 21, so the DAO then counts two.
        click(activity, R.id.node_backpack);
        assertEquals(app.getString(R.string.added_to_backpack), ShadowToast.getTextOfLatestToast());
        assertEquals(2, DatabaseHelper.getHelper(app).getBackpackDao().getCount());

        click(activity, R.id.node_share);
        // The started intent carries the share intent as its EXTRA_INTENT extra. Its text is the
        // share link plus id plus a space, once for 102 and once for 104.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String link = app.getString(R.string.entry_share_link);
        assertEquals(link + "102 " + link + "104 ", share.getStringExtra(Intent.EXTRA_TEXT));

        // Jobs from earlier tests are cleared first. The print page holds both titles, and a job
        // is counted only after the page-finished callback is fired by hand, so exactly one is
        // expected.
        PrintShadows.RecordingPrintManager.jobs.clear();
        click(activity, R.id.node_print);
        String document = shadowOf(PrintShadows.LastWebView.last).getLastLoadDataWithBaseURL().data;
        assertTrue(document.contains("Emergency Kit") && document.contains("Useful Templates"));
        shadowOf(PrintShadows.LastWebView.last).getWebViewClient().onPageFinished(PrintShadows.LastWebView.last, null);
        assertEquals(1, PrintShadows.RecordingPrintManager.jobs.size());

        click(activity, R.id.node_download);
        // The PDF for the two selected entries is named after their ids joined by a semicolon and
        // opened with a PDF viewer intent. The EPUB is awaited by polling for its file.
        click(activity, R.id.download_pdf);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        File combined = new File(Environment.getExternalStorageDirectory(), "Handbook/pdf/102;104.pdf");
        assertTrue(combined.length() > 0);
        click(activity, R.id.download_epub);
        waitUntil(() -> new File(Environment.getExternalStorageDirectory(), "Handbook/epub/102;104.epub").exists());
    }

    @Test
    public void printFromSearchAndBackpackListsTakesTheEntriesTopicIcon() throws Exception {
        // The printed page takes its icon from each entry's topic, not from the list shown. Entry
        // 105 in the backpack prints with the operations icon, and a search for arrival prints
        // with the getting-ready icon.
        MainActivity activity = startMain();
        DatabaseHelper.getHelper(app).getBackpackDao().add(105);
        activity.onBackpackSelected();
        click(activity, R.id.node_start_selection);
        click(activity, R.id.node_select_all);
        click(activity, R.id.node_print);
        assertTrue(shadowOf(PrintShadows.LastWebView.last).getLastLoadDataWithBaseURL().data.contains("icon_operations_web.png"));

        activity.onSearch("arrival");
        click(activity, R.id.node_start_selection);
        click(activity, R.id.node_select_all);
        click(activity, R.id.node_print);
        assertTrue(shadowOf(PrintShadows.LastWebView.last).getLastLoadDataWithBaseURL().data.contains("icon_getting_ready_web.png"));
    }
}

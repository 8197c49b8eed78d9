/*
 * Robolectric tests for the main menu, the navigation drawer and the static About and Terms pages.
 * Each test builds the main activity, sometimes after a sync or a preference change, then reads
 * adapters, clicks rows and header or footer links and checks which fragment is current. It also
 * checks the header text or web page content that fragment shows.
 */
package org.telmerel.eh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.StubTest;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.ui.adapter.SyncFragment;
import org.telmerel.eh.ui.fragment.EntryFragment;
import org.telmerel.eh.ui.fragment.FeedbackFragment;
import org.telmerel.eh.ui.fragment.MenuFragment;
import org.telmerel.eh.ui.fragment.NodeFragment;
import org.telmerel.eh.ui.fragment.account.LoginFragment;

@RunWith(RobolectricTestRunner.class)
public class MenuAndDrawerTest extends StubTest {

    /**
     * No sync happens here, so each test chooses whether data exists before the activity starts.
     */
    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /**
     * Idles the main looper so pending work runs, then returns the HTML last handed to the web
     * view through loadDataWithBaseURL.
     */
    private static String webData(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void mainMenuShowsMainTopicsWithIconsAndColoursAndPromptsToSync() throws Exception {
        syncAll();
        // The initial-sync flag is cleared after syncing, so the activity still prompts to sync at
        // start even though data is present.
        setPreference(R.string.initial_sync_done, false);
        MainActivity activity = startMain();
        MenuFragment menu = (MenuFragment) current(activity);
        ListView list = menu.getListView();
        // The menu lists four main topics. Rows 0 and 1 are built straight from the adapter to
        // check the name, the icon resource and the green text colour.
        assertEquals(4, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Frameworks", ((TextView) first.findViewById(R.id.topic_name)).getText().toString());
        assertEquals(R.drawable.icon_frameworks, shadowOf(((ImageView) first.findViewById(R.id.topic_icon)).getDrawable()).getCreatedFromResId());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Follow-Up", ((TextView) second.findViewById(R.id.topic_name)).getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.menu_item_green_color), ((TextView) second.findViewById(R.id.topic_name)).getCurrentTextColor());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sync_dialog_message), shadowOf(prompt).getMessage().toString());
        // Confirming the prompt opens the sync fragment, and back returns to the menu.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(current(activity) instanceof SyncFragment);
        activity.onBackPressed();

        // The list is fetched again from the menu fragment now current, not reused from before the
        // sync screen. Its row 3 opens the Operations list.
        list = ((MenuFragment) current(activity)).getListView();
        list.performItemClick(null, 3, 0);
        assertTrue(current(activity) instanceof NodeFragment);
        assertEquals("Operations", text(activity, R.id.node_header));
    }

    @Test
    public void drawerListsTopicGroupsAndOpensHeaderAndFooterScreens() throws Exception {
        syncAll();
        // One entry is put in the backpack before the build and nobody logs in. So the drawer
        // header shows the login label and a backpack count of 1.
        DatabaseHelper.getHelper(app).getBackpackDao().add(101);
        MainActivity activity = startMain();
        assertEquals(app.getString(R.string.login), text(activity, R.id.txt_my_account));
        assertEquals("My backpack (1)", text(activity, R.id.txt_my_backpack));

        ExpandableListView drawer = activity.findViewById(R.id.expandableList);
        assertEquals(4, drawer.getExpandableListAdapter().getGroupCount());
        assertEquals("Frameworks", ((org.telmerel.eh.model.Topic) drawer.getExpandableListAdapter().getGroup(0)).getName());
        // A click at flat position 3 of the topic groups opens the Getting Ready list.
        drawer.performItemClick(null, 3, 3);
        assertEquals("Getting Ready", text(activity, R.id.node_header));

        // Each header and footer link is clicked in turn, and each must leave its own screen
        // current. About and Terms open as entry fragments with their titles in the header.
        activity.findViewById(R.id.my_account_layout).performClick();
        assertTrue(current(activity) instanceof LoginFragment);
        activity.findViewById(R.id.my_backpack_layout).performClick();
        assertTrue(current(activity) instanceof NodeFragment);
        assertEquals(app.getString(R.string.my_backpack), text(activity, R.id.node_header));
        activity.findViewById(R.id.feedback_link).performClick();
        assertTrue(current(activity) instanceof FeedbackFragment);
        activity.findViewById(R.id.about_link).performClick();
        assertTrue(current(activity) instanceof EntryFragment);
        assertEquals("About", text(activity, R.id.entry_header));
        assertTrue(webData(activity).contains("About the handbook"));
        activity.findViewById(R.id.terms_and_conditions_link).performClick();
        // The result is not used; the call comes before the header is read.
        current(activity);
        assertEquals("Terms and Conditions", text(activity, R.id.entry_header));

        // The drawer fragment is removed, then the drawer is closed and opened without animation.
        // The drawer must still open and stay open.
        Fragment drawerFragment = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        activity.getSupportFragmentManager().beginTransaction().remove(drawerFragment).commitNow();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START, false);
        drawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue("a drawer opened after its fragment is gone is left alone", drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void staticPagesComeFromTheBundledAssetsBeforeASync() {
        // No sync has run, so the About and Terms texts must come from the bundled assets. The
        // static page hides the entry toolbar.
        MainActivity activity = startMain();
        activity.onStaticPageSelected("About");
        current(activity);
        assertTrue(webData(activity).contains("The handbook is an offline manual"));
        assertEquals(View.GONE, activity.findViewById(R.id.entry_toolbar).getVisibility());
        activity.onStaticPageSelected("Terms and Conditions");
        current(activity);
        assertTrue(webData(activity).contains("<h1>Terms and Conditions</h1>"));
    }
}

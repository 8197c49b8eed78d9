/*
 * Routes all navigation through one content area. Drawer and fragment callbacks each build a fresh
 * fragment, fill its argument Bundle and swap it into R.id.container through showFragment, which
 * puts every screen but the main menu on the back stack. Screens that must be reached again are
 * found by tag: the sync receiver looks up FragmentTag.SYNC and the logout dialog looks up
 * FragmentTag.LOGIN. Sync progress arrives by broadcast from the moment registerBroadcast runs
 * until onDestroy, and the dialogs lead back into the same navigation callbacks.
 */
package org.telmerel.eh;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.sync.SyncService;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.ui.adapter.MenuTopicAdapter;
import org.telmerel.eh.ui.adapter.SyncFragment;
import org.telmerel.eh.ui.fragment.EntryFragment;
import org.telmerel.eh.ui.fragment.FeedbackFragment;
import org.telmerel.eh.ui.fragment.InteractiveFragmentListener;
import org.telmerel.eh.ui.fragment.MenuFragment;
import org.telmerel.eh.ui.fragment.NavigationDrawerFragment;
import org.telmerel.eh.ui.fragment.NodeFragment;
import org.telmerel.eh.ui.fragment.account.ChangePasswordFragment;
import org.telmerel.eh.ui.fragment.account.LoginFragment;
import org.telmerel.eh.ui.fragment.account.MyAccountFragment;
import org.telmerel.eh.ui.fragment.account.NewUserFragment;
import org.telmerel.eh.ui.fragment.account.RecoverAccountFragment;

/**
 * Hosts every screen but the carousel: the main menu, topic lists, entries, search, backpack,
 * sync and the account screens, each under its FragmentTag, with a toolbar and the navigation
 * drawer. The "action" extra opens the login ("login") or sync ("sync") screen instead of the
 * main menu.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerCallback, InteractiveFragmentListener {

    /**
     * Intent action the receiver in registerBroadcast filters on, so progress broadcasts must use
     * this exact string to reach the sync screen.
     */
    public static final String PROGRESS_ACTION = "org.telmerel.eh.intent.action.PROGRESS_INCREMENTED";

    /**
     * Taken from the layout rather than created here; onBackPressed asks it whether the drawer is
     * open.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Non-null exactly while registered: set in registerBroadcast and cleared in onDestroy, which
     * is what turns a second registerBroadcast call into a no-op.
     */
    private BroadcastReceiver progressReceiver;
    /**
     * Kept so showSyncDialogIfNeeded can tell whether its dialog is still on screen and not stack
     * a second one.
     */
    private AlertDialog syncDialog;

    /**
     * Shows the offline toast for messages whose arg1 is ConnectionDetector.offlineToastTag. The
     * API adapter posts to it from its network threads.
     */
    public final Handler toastHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages with any other arg1 are dropped; the main looper makes the toast run on the
            // UI thread whatever thread sent the message.
            if (msg.arg1 == ConnectionDetector.offlineToastTag) {
                Toast.makeText(MainActivity.this, R.string.offline_toast, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setup(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        mNavigationDrawerFragment.setUserData();

        // Only on first creation: after a configuration change the fragment manager restores the
        // current screen and back stack itself, so adding the menu or reacting to the extra again
        // would stack duplicates.
        if (savedInstanceState == null) {
            showFragment(new MenuFragment(), FragmentTag.MAIN, false);
            // The extra is read once; e.g. an intent with action "sync" leaves the main menu at
            // the bottom of the stack with the sync screen above it, so back returns to the menu.
            String action = getIntent().getStringExtra("action");
            if ("login".equals(action)) {
                onUserSelected();
            } else if ("sync".equals(action)) {
                onSync();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (progressReceiver != null) {
            // A receiver still registered when the activity is destroyed would be leaked, so it is
            // removed here before the field is cleared.
            unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapsing first closes the search field before the results screen replaces the
                // content; returning true marks the submit as handled, so SearchView launches no
                // search intent of its own.
                searchItem.collapseActionView();
                onSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to SearchView's default handling; results appear
                // only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            onSync();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only otherwise pops the back stack or finishes the
        // activity.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Puts the fragment in the content container under its tag; all but the main menu can be left
     * with the back button.
     */
    private void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        // replace removes whatever fragment holds the container, so only one screen is attached
        // there at a time; the back stack entry is named after the tag.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit is asynchronous: the new fragment cannot be found by its tag until the
        // transaction has run.
        transaction.commit();
    }

    private void showFragment(Fragment fragment, String tag, Bundle arguments) {
        // Arguments must be set before the fragment is added; this overload always puts the screen
        // on the back stack.
        fragment.setArguments(arguments);
        showFragment(fragment, tag, true);
    }

    private Bundle nodeArguments(String viewMode) {
        Bundle arguments = new Bundle();
        // NodeFragment serves the browse, backpack and search screens; this mode string picks
        // between them, and callers add the topic id, query or tag id.
        arguments.putString(NodeFragment.ARG_VIEW_MODE, viewMode);
        return arguments;
    }

    @Override
    public void onUserSelected() {
        // Both account screens share FragmentTag.LOGIN, which is the tag showLogoutDialog looks up
        // to reach MyAccountFragment.
        if (User.getUserLoggedIn(this)) {
            showFragment(new MyAccountFragment(), FragmentTag.LOGIN, true);
        } else {
            showFragment(new LoginFragment(), FragmentTag.LOGIN, true);
        }
    }

    /**
     * Opens the topic with the icon and menu colour of the main topic it belongs to.
     */
    @Override
    public void onTopicSelected(long topicId) {
        DatabaseHelper helper = DatabaseHelper.getHelper(this);
        Topic rootTopic = helper.getTopicDao().getTopic(topicId);
        // Walks up parents until one whose parent id is 0, the main topic. E.g. topic 42 with
        // parent 7, whose parent is 0, ends at topic 7; if a lookup finds nothing, the walk stops
        // with null and the icon and colour are left out.
        while (rootTopic != null && rootTopic.getParentCategoryId() != 0) {
            rootTopic = helper.getTopicDao().getTopic(rootTopic.getParentCategoryId());
        }

        Bundle arguments = nodeArguments("browse");
        arguments.putLong(NodeFragment.ARG_TOPIC_ID, topicId);
        if (rootTopic != null) {
            arguments.putInt(NodeFragment.ARG_ROOT_TOPIC_ICON_ID, DatabaseHelper.getIconResourceIdForTopic(rootTopic, this));
            List<Topic> mainMenu = DatabaseHelper.getMainMenu(this);
            // indexOf relies on Topic.equals; a main topic missing from the list gives -1, which
            // Math.max turns into 0, so it takes the first row's colour. A main topic at position
            // 2 gets the colour for index 2.
            int position = mainMenu.indexOf(rootTopic);
            MenuTopicAdapter.MenuCellColor color = MenuTopicAdapter.MenuCellColor.colorFromCellRowIndex(Math.max(position, 0));
            arguments.putInt(NodeFragment.ARG_TOPIC_COLOR, ContextCompat.getColor(this, MenuTopicAdapter.colorFromMenuCellColor(color)));
        }
        showFragment(new NodeFragment(), FragmentTag.TOPIC, arguments);
    }

    @Override
    public void onEntrySelected(long entryId, long topicId) {
        Bundle arguments = new Bundle();
        // Entries and static pages share EntryFragment and FragmentTag.ENTRY; an entry is given by
        // its id plus a topic id, a page by its name, as in onStaticPageSelected.
        arguments.putLong(EntryFragment.ARG_ENTRY_ID, entryId);
        arguments.putLong(EntryFragment.ARG_ENTRY_TOPIC_ID, topicId);
        showFragment(new EntryFragment(), FragmentTag.ENTRY, arguments);
    }

    @Override
    public void onBackpackSelected() {
        showFragment(new NodeFragment(), FragmentTag.BACKPACK, nodeArguments("backpack"));
    }

    @Override
    public void onSync() {
        showFragment(new SyncFragment(), FragmentTag.SYNC, true);
    }

    @Override
    public void onStaticPageSelected(String page) {
        Bundle arguments = new Bundle();
        arguments.putString(EntryFragment.ARG_STATIC_PAGE_NAME, page);
        showFragment(new EntryFragment(), FragmentTag.ENTRY, arguments);
    }

    @Override
    public void onSearch(String text) {
        Bundle arguments = nodeArguments("search");
        // Same NodeFragment search mode as onTagSelected, told apart by carrying a query instead
        // of a tag id and kept under a different tag.
        arguments.putString(NodeFragment.ARG_QUERY, text);
        showFragment(new NodeFragment(), FragmentTag.SEARCH, arguments);
    }

    @Override
    public void onCreateAccount() {
        showFragment(new NewUserFragment(), FragmentTag.CREATE_ACCOUNT, true);
    }

    @Override
    public void onForgotPassword() {
        showFragment(new RecoverAccountFragment(), FragmentTag.FORGOT_PASSWORD, true);
    }

    @Override
    public void onChangePassword() {
        showFragment(new ChangePasswordFragment(), FragmentTag.CHANGE_PASSWORD, true);
    }

    @Override
    public void onFeedbackSelected() {
        showFragment(new FeedbackFragment(), FragmentTag.FEEDBACK, true);
    }

    @Override
    public void onTagSelected(long id) {
        Bundle arguments = nodeArguments("search");
        arguments.putLong(NodeFragment.ARG_TAG_ID, id);
        showFragment(new NodeFragment(), FragmentTag.TAG, arguments);
    }

    /**
     * A screen that cannot show itself sends the user back to the main menu.
     */
    @Override
    public void onCriticalFragmentException(Exception e) {
        // Popping with a null name and INCLUSIVE clears the whole back stack, so back from the
        // menu that follows finishes the activity instead of returning to the failed screen; the
        // pop is queued before the replace and runs first.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(new MenuFragment(), FragmentTag.MAIN, false);
    }

    /**
     * Listens to SyncService's progress for the sync screen: the bar follows each step, and the
     * last step shows the finished state, or lets the screen show its failed state.
     */
    public void registerBroadcast() {
        // Repeated calls keep a single registration.
        if (progressReceiver != null) {
            return;
        }
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentTag.SYNC);
                // Progress is dropped when the sync screen is not the one shown or its view is
                // gone, since the bar lives in that view.
                if (!(fragment instanceof SyncFragment) || fragment.getView() == null) {
                    return;
                }
                SyncFragment syncFragment = (SyncFragment) fragment;
                int progress = intent.getIntExtra(SyncService.PROGRESS, 0);
                syncFragment.setProgressBarProgress(progress);
                // The last step is reached when progress meets the bar's maximum; e.g. with a max
                // of 10, progress 10 ends the sync while 9 only moves the bar.
                if (progress >= syncFragment.getProgressBar().getMax()) {
                    // Whether a step failed is asked of DataSynchronizer; the broadcast itself
                    // carries only the progress count.
                    if (DataSynchronizer.getInstance(MainActivity.this).getDidSyncStepFail()) {
                        // the sync screen shows the failed state when it is shown again
                        getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
                        // commitNow runs each transaction at once, so the detach has torn the view
                        // down before the attach rebuilds it, all within this onReceive call.
                        getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
                    } else {
                        syncFragment.updateUiAfterSuccessfulSync();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(PROGRESS_ACTION);
        // With the default category in the filter, progress intents that carry that category still
        // match, and intents with no category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // RECEIVER_NOT_EXPORTED exists from Tiramisu on and keeps broadcasts from other apps out;
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(progressReceiver, filter);
        }
    }

    /**
     * Asks to synchronise while the initial sync has not been done.
     */
    public void showSyncDialogIfNeeded() {
        // The flag is read from the default shared preferences under a key taken from string
        // resources; until something stores true there, each call may ask again.
        boolean initialSyncDone = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.initial_sync_done), false);
        if (initialSyncDone || (syncDialog != null && syncDialog.isShowing())) {
            return;
        }
        syncDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.sync_dialog_message)
                .setPositiveButton(R.string.yes_button_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes opens the sync screen; the null listener on No just dismisses the
                        // dialog.
                        onSync();
                    }
                })
                .setNegativeButton(R.string.no_button_title, null)
                .show();
    }

    public void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.logout_dialog_message)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only MyAccountFragment can log out; if the login screen holds the tag
                        // instead, the confirmation does nothing.
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentTag.LOGIN);
                        if (fragment instanceof MyAccountFragment) {
                            ((MyAccountFragment) fragment).logoutUser();
                        }
                    }
                })
                .setNegativeButton(R.string.logout_dialog_cancel_button_title, null)
                .show();
    }

    public void showLoginToDownloadAttachmentDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.login_to_download_attachment)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onUserSelected picks the login screen or the account screen, so a user
                        // who is already logged in lands on the account screen.
                        onUserSelected();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void showNoProgramThatCanOpenFileDialog() {
        showMessageDialog(R.string.no_program_to_open_file);
    }

    public void showFailedToOpenEntryExportDialog() {
        showMessageDialog(R.string.failed_to_open_entry_export_warning);
    }

    /**
     * Shared by the plain warnings: a message with an OK button that only dismisses.
     */
    private void showMessageDialog(int messageId) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void setBlackStatusBarBackgroundColor(View view) {
        view.setBackgroundColor(Color.BLACK);
    }
}

/*
 * Builds a drawer panel holding an expandable list of topics from DatabaseHelper. A header offers
 * account and backpack entries, and a footer offers feedback, about and terms links. Each choice
 * is forwarded to the host's NavigationDrawerCallback. The host must call setup after the view
 * exists; it stores the DrawerLayout and panel view. Until then the guarded close calls are
 * skipped, while openDrawer, closeDrawer and onConfigurationChanged need setup to have run. The
 * selected group position survives recreation through the saved-instance bundle, and a preference
 * records whether the user has ever opened the drawer.
 */
package org.telmerel.eh.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.ui.adapter.NavigationExpandAdapter;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_GROUP_POSITION = "selected_navigation_drawer_group_position";
    private static final String STATE_SELECTED_CHILD_POSITION = "selected_navigation_drawer_child_position";

    private ExpandableListView expandableListView;
    private View headerView;
    private View footerView;

    private NavigationExpandAdapter adapter;

    /**
     * Shared preference flag tracking whether the user has opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Last selected positions; both start at 0, so a fresh drawer selects the first group.
     */
    private int currentSelectedGroupPosition = 0;
    private int currentSelectedChildPosition = 0;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallback mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    private DrawerLayout mDrawerLayout;
    /**
     * The drawer panel passed to every open and close call; set only by setup, as the parent of
     * the fragment's view.
     */
    private View mFragmentContainerView;

    /**
     * Mirrors PREF_USER_LEARNED_DRAWER; it becomes true and is persisted the first time the drawer
     * opens.
     */
    private boolean mUserLearnedDrawer;
    /**
     * Set when onCreate restores state from a bundle.
     */
    private boolean mFromSavedInstanceState;


    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated
        // awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Defaults to false when the preference has never been written.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Restores the selection only on recreation; the selectItem call at the end of
        // onCreateView applies it.
        if (savedInstanceState != null) {
            currentSelectedGroupPosition = savedInstanceState
                    .getInt(STATE_SELECTED_GROUP_POSITION);
            currentSelectedChildPosition = savedInstanceState
                    .getInt(STATE_SELECTED_CHILD_POSITION);
            mFromSavedInstanceState = true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        expandableListView = fragmentView
                .findViewById(R.id.expandableList);

        Activity activity = getActivity();
        // Only a MainActivity host is asked to color the status-bar strip at the top of the panel.
        if (activity != null && activity instanceof MainActivity) {

            View statusBarBackground = fragmentView
                    .findViewById(R.id.side_menu_status_bar_background);
            ((MainActivity) activity)
                    .setBlackStatusBarBackgroundColor(statusBarBackground);

        }

        // The same final list backs both the adapter and the group click handler, so a group
        // position maps to the topic at that index.
        final List<Topic> topics = DatabaseHelper
                .getNavigationDrawerTopics(getActivity()
                        .getApplicationContext());

        adapter = new NavigationExpandAdapter(topics);

        headerView = inflater.inflate(R.layout.navigation_header, container,
                false);
        footerView = inflater.inflate(R.layout.navigation_footer, container,
                false);
        // Header and footer are added before setAdapter, which older ListView versions require.
        expandableListView.addHeaderView(headerView);
        expandableListView.addFooterView(footerView);

        // Footer listeners are wired as soon as the footer exists; setUserData fills the header
        // later, when the drawer opens.
        setFooterLinks();

        expandableListView.setAdapter(adapter);

        expandableListView
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent,
                                                View v, int groupPosition, long id) {
                        // Returning true consumes the click, so the group is neither expanded nor
                        // collapsed. While detached the callback is null, and returning false lets
                        // the list handle the click normally.
                        if (mCallbacks != null) {
                            Topic topic = topics.get(groupPosition);
                            mCallbacks.onTopicSelected(topic.getId());
                            // A group tap always records child 0.
                            selectItem(groupPosition, 0);
                            return true;
                        }
                        return false;
                    }

                });

        // Select either the default item (0) or the last selected item.
        selectItem(currentSelectedGroupPosition, currentSelectedChildPosition);
        return fragmentView;
    }

    /**
     * Each link calls the host callback and then closes the drawer if setup has run. The static
     * pages are named by the literal titles passed.
     */
    private void setFooterLinks() {
        View feedbackLink = footerView.findViewById(R.id.feedback_link);

        feedbackLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCallbacks.onFeedbackSelected();
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
            }
        });

        View aboutLink = footerView.findViewById(R.id.about_link);

        aboutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCallbacks.onStaticPageSelected("About");

                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
            }
        });

        View termsLink = footerView
                .findViewById(R.id.terms_and_conditions_link);

        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pageName = "Terms and Conditions";

                mCallbacks.onStaticPageSelected(pageName);

                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
            }
        });

    }

    public boolean isDrawerOpen() {
        // Returns false before setup, when no DrawerLayout is known.
        return mDrawerLayout != null
                && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return mActionBarDrawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The panel is the parent of the view with fragmentId, so this must run after the activity
        // layout holding the fragment is inflated.
        mFragmentContainerView = (View) getActivity().findViewById(fragmentId)
                .getParent();
        mDrawerLayout = drawerLayout;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The status-bar color is set only while an activity is attached.
            mDrawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(activity, R.color.myPrimaryDarkColor));
        }
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
                mDrawerLayout, /* DrawerLayout object */ toolbar, R.string.drawer_open, /* "open drawer" description for accessibility */ R.string.drawer_close /* "close drawer" description for accessibility */) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Both callbacks re-enable the indicator before the isAdded check, so it is
                // restored even after the fragment is removed.
                mActionBarDrawerToggle.setDrawerIndicatorEnabled(true);
                if (!isAdded()) {

                    return;
                }

                // calls onPrepareOptionsMenu()
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                mActionBarDrawerToggle.setDrawerIndicatorEnabled(true);
                if (!isAdded()) {

                    return;
                }

                // The header is rebuilt on every open, so the login label and backpack count
                // reflect current data.
                setUserData();

                if (!mUserLearnedDrawer) {
                    // The user opened the drawer; remember it.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // apply writes the flag asynchronously; the field is already true, so later
                    // opens skip this block.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the layout's queue so the indicator syncs after the drawer has
                // restored its open or closed state.
                mActionBarDrawerToggle.syncState();
            }
        });

        // Registers the toggle to receive the drawer's open, close and slide events, replacing any
        // earlier listener.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
    }



    /**
     * Only records the positions and closes the drawer. When called from onCreateView, before
     * setup, the close is skipped because mDrawerLayout is still null.
     */
    private void selectItem(int groupSelection, int childPosition) {

        currentSelectedGroupPosition = groupSelection;
        currentSelectedChildPosition = childPosition;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Requires setup to have run, since mDrawerLayout is used without a null check.
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachLogic(activity);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachLogic(context);
    }

    /**
     * Both onAttach overloads reach this; a host lacking NavigationDrawerCallback fails with a
     * ClassCastException at attach time.
     */
    private void onAttachLogic(Context context) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mCallbacks = (NavigationDrawerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallback.");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the callback gone, group clicks fall back to the list's default handling while
        // detached.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persists the group position under the key onCreate reads back.
        outState.putInt(STATE_SELECTED_GROUP_POSITION,
                currentSelectedGroupPosition);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwarding relies on the toggle that setup creates.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Public so the host can also refresh the header. Each call reapplies the icons, shows login
     * or my_account by login state, and replaces both click listeners.
     */
    public void setUserData() {

        ImageView accountImageview = headerView
                .findViewById(R.id.my_account);
        accountImageview.setImageResource(R.drawable.icon_account);

        ImageView backpackImageView = headerView
                .findViewById(R.id.my_backpack);
        backpackImageView.setImageResource(R.drawable.favorites_icon_menu);

        TextView accountTextView = headerView
                .findViewById(R.id.txt_my_account);

        if (User.getUserLoggedIn(getActivity())) {
            accountTextView.setText(R.string.my_account);
        } else {
            accountTextView.setText(R.string.login);
        }

        TextView backpackTextView = headerView
                .findViewById(R.id.txt_my_backpack);
        String backpackTitle = getString(R.string.my_backpack);

        // Appends the backpack row count in parentheses; a count of 3 gives the my_backpack text
        // followed by ' (3)'.
        backpackTitle += " (" + DatabaseHelper.getHelper(getActivity())
                .getBackpackDao().getCount() + ")";
        backpackTextView.setText(backpackTitle);

        headerView.findViewById(R.id.my_account_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onUserSelected();

                    }
                });

        headerView.findViewById(R.id.my_backpack_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mCallbacks.onBackpackSelected();

                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(mFragmentContainerView);
                        }

                    }
                });

    }

    /**
     * Called by the header's account row; forwards to the host and closes the drawer if setup has
     * run.
     */
    public void onUserSelected() {

        mCallbacks.onUserSelected();

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }

    }

}

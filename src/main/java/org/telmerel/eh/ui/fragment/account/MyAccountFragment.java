/*
 * Shows the logged-in user's name details and drives logout. onCreateView fills the name views
 * from User.getUser and wires two controls: the change-password link goes to the
 * NavigationDrawerCallback, and the logout button goes to MainActivity.showLogoutDialog.
 * logoutUser shows progress and runs UserLogoutTask. That task clears the login flag and stored
 * names, logs out through DataSynchronizer, deletes protected attachments and empties the
 * backpack. It then hides progress and restarts MainActivity. onAttach requires the host to
 * implement NavigationDrawerCallback, and onResume sends a logged-out user to MainActivity with a
 * login action.
 */
package org.telmerel.eh.ui.fragment.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.ui.fragment.InteractiveFragmentListener;

/**
 * Expects mCallback to be assigned in onAttach before onCreateView runs, since it is called there.
 */
public class MyAccountFragment extends BaseAccountFragment {

    public InteractiveFragmentListener listener;

    /**
     * Holds the task started by logoutUser until its onPostExecute clears it.
     */
    private UserLogoutTask mLogoutTask = null;

    // Values for the user name, first name and last name of the logged in user.
    public static final String ARG_USER_NAME = "username";
    /**
     * Bundle keys for the three name strings saved in onSaveInstanceState.
     */
    public static final String ARG_FIRST_NAME = "first_name";
    public static final String ARG_LAST_NAME = "last_name";
    /**
     * These members are saved and restored, but the views are filled from User.getUser, not from
     * them.
     */
    String mUserName;
    String mFirstName;
    String mLastName;

    private View mLogoutFormView;
    private View mProgressView;

    View fragmentView;
    boolean mNeedToLogoutUser = false;

    public MyAccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Notifies the callback when no user is logged in, yet still goes on to inflate and return
        // the view.
        if (!User.getUserLoggedIn(getActivity())) {
            mCallback.onUserSelected();
        }
        // Saved names are restored only while still logged in, so values saved before a logout are
        // discarded.
        if (savedInstanceState != null && User.getUserLoggedIn(getActivity())) {
            mUserName = savedInstanceState.getString(ARG_USER_NAME);
            mFirstName = savedInstanceState.getString(ARG_FIRST_NAME);
            mLastName = savedInstanceState.getString(ARG_LAST_NAME);
        }

        fragmentView = inflater.inflate(R.layout.fragment_my_account, container, false);

        // With no stored user the fields keep their layout text and only the flag below is raised.
        User user = User.getUser(getActivity());
        if (user != null) {
            TextView tvField = fragmentView.findViewById(R.id.first_name);
            tvField.setText(user.getFirstName());

            tvField = fragmentView.findViewById(R.id.last_name);
            tvField.setText(user.getLastName());

            tvField = fragmentView.findViewById(R.id.username);
            tvField.setText(user.getUserName());
        } else {
            mNeedToLogoutUser = true;
        }

        TextView changePasswordLink = fragmentView.findViewById(R.id.change_password_link);
        changePasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onChangePassword();
            }
        });

        TextView logoutButton = fragmentView.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // Logout is offered only through MainActivity's dialog; under any other host the
                // button does nothing.
                if (activity != null && activity instanceof MainActivity) {
                    ((MainActivity)activity).showLogoutDialog();
                }
            }
        });

        mLogoutFormView = fragmentView.findViewById(R.id.logout_form);
        mProgressView = fragmentView.findViewById(R.id.logout_progress);

        return fragmentView;
    }

    /**
     * Both attach overloads route to onAttachLogic, so the cast check runs whichever one the
     * framework calls; running it twice just reassigns the same reference.
     */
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

    private void onAttachLogic(Context context) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (NavigationDrawerCallback) context;
        } catch (ClassCastException e) {
            // Fails at attach time, naming the host, so a host without the interface never reaches
            // code that uses mCallback.
            throw new ClassCastException(context.toString()
                    + " must implement NavigationDrawerCallback");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After a logout these are empty strings, because UserLogoutTask blanks them.
        outState.putString(ARG_USER_NAME, mUserName);
        outState.putString(ARG_FIRST_NAME, mFirstName);
        outState.putString(ARG_LAST_NAME, mLastName);
    }

    @Override
    public void onResume() {
        // Checked on every resume, before super.onResume; the redirect carries action "login", and
        // this fragment is not removed here.
        if (!User.getUserLoggedIn(getActivity())) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("action", "login");
            startActivity(intent);
        }

        super.onResume();
    }

    /**
     * Shows progress first and then starts a new task, since an AsyncTask instance cannot be
     * executed twice.
     */
    public void logoutUser() {
        showProgress(true);
        mLogoutTask = new UserLogoutTask();
        mLogoutTask.execute();
    }

    /**
     * Shows the progress UI and hides the logout form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // getResources needs an attached context, so while detached the animated branch does
            // nothing at all.
            if (isAdded()) {

                int shortAnimTime = getResources().getInteger(
                        android.R.integer.config_shortAnimTime);

                // Visibility is set before the fade and set again in onAnimationEnd to the same
                // value, so the view ends in the state that matches show.
                mLogoutFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                mLogoutFormView.animate().setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLogoutFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime)
                        .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Older platforms switch visibility directly, with no fade.
            mLogoutFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous task used to log the user out.
     */
    public class UserLogoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Clears the login flag and the cached names first, then does the network logout and local
         * cleanup only while an activity is attached. Any exception is printed and gives false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Logout the user
                User.setUserLoggedIn(getActivity(), false);
                mUserName = "";
                mFirstName = "";
                mLastName = "";

                // getActivity can return null on this worker thread if the fragment is detached
                // mid-task; then only the flag and names are cleared.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    DataSynchronizer.getInstance(activity).logout();

                    DatabaseHelper helper = DatabaseHelper.getHelper(activity);
                    // Protected attachments are deleted after the server logout and before the
                    // backpack is emptied.
                    helper.getAttachmentDao().deleteProtectedAttachments();

                    DataSynchronizer.getInstance(activity).emptyBackpack();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The result is not consulted: progress is hidden and MainActivity is started whether
            // or not logout succeeded. Unlike onResume, no "action" extra is added.
            showProgress(false);
            mLogoutTask = null;

            FragmentActivity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, MainActivity.class);
                startActivity(intent);
            }
        }
    }
}

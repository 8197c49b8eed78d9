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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.ui.NavigationDrawerCallback;

/**
 * Login screen. The host activity must implement NavigationDrawerCallback, and onAttachLogic
 * enforces this.
 */
public class LoginFragment extends BaseAccountFragment{

    // UI references.
    View fragmentView;
    private View mLoginFormView;
    private View mLoginButtonContainer;
    private View mProgressView;
    TextView tvDescription;

    /**
     * Keeps track of the running login task.
     */
    private UserLoginTask mAuthTask = null;

    // Values for user name and password at the time of the login attempt.
    public static final String ARG_USER_NAME = "username";
    public static final String ARG_PASSWORD = "password";
    String mUserName;
    String mPassword;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mUserName = savedInstanceState.getString(ARG_USER_NAME);
            mPassword = savedInstanceState.getString(ARG_PASSWORD);
        }

        fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

        // Get a reference to the view containing the login description, so we can eventually hide it.
        tvDescription = fragmentView.findViewById(R.id.login_text);
        // The description resource holds HTML markup, so it is rendered through Html.fromHtml
        // rather than set as plain text.
        tvDescription.setText(Html.fromHtml(getString(R.string.login_text)));

        // Set a listener on the login button
        TextView loginButton = fragmentView.findViewById(R.id.login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task reads mUserName and mPassword from the fragment in the background, so
                // both must be assigned before execute. The progress UI is shown first so the form
                // is hidden while the request runs.
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    showProgress(true);
                    TextView emailView = fragmentView.findViewById(R.id.email);
                    mUserName = emailView.getText().toString();

                    TextView passwordView = fragmentView.findViewById(R.id.password);
                    mPassword = passwordView.getText().toString();

                    mAuthTask = new UserLoginTask();
                    mAuthTask.execute((Void) null);
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        String message = activity.getString(R.string.login_connection_error);
                        showErrorMessage(message);
                    }
                }

            }
        });

        TextView forgetPasswordLink = fragmentView.findViewById(R.id.forgot_password_link);
        forgetPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on mCallback, which is assigned in onAttach and cleared in onDetach.
                mCallback.onForgotPassword();
            }
        });

        TextView createUserLink = fragmentView.findViewById(R.id.create_account_link);
        createUserLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onCreateAccount();
            }
        });


        mLoginFormView = fragmentView.findViewById(R.id.login_form);
        mProgressView = fragmentView.findViewById(R.id.login_progress);

        mLoginButtonContainer = fragmentView.findViewById(R.id.login_button_container);

        return fragmentView;
    }

    /**
     * Both onAttach overloads are overridden so the callback is captured whichever one the
     * framework invokes.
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

    /**
     * Fails at attach time with a ClassCastException naming the host, rather than later on the
     * first link click.
     */
    private void onAttachLogic(Context context) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (NavigationDrawerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationDrawerCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Restores the form via showProgress(false) and hides the description so the error text takes
     * its place.
     */
    private void showErrorMessage(String errorMessage) {
        showProgress(false);
        tvDescription.setVisibility(View.GONE);
        TextView tvError = fragmentView.findViewById(R.id.login_error);
        tvError.setText(errorMessage);
        tvError.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // getResources() requires an attached fragment. When detached, the views are left in
            // their current state.
            if (isAdded()) {

                int shortAnimTime = getResources().getInteger(
                        android.R.integer.config_shortAnimTime);

                // Visibility is set before the fade starts and set again when it ends, so each
                // view ends in the requested state.
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                mLoginButtonContainer.setVisibility(show ? View.GONE : View.VISIBLE);
                mLoginFormView.animate().setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
                mLoginButtonContainer.animate().setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoginButtonContainer.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                // The progress view always takes the opposite state of the form.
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
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mLoginButtonContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Evaluated when the task is constructed on the UI thread, so the fragment must be
         * attached at that point. This generic message is used unless a network failure is
         * detected below. The other strings are resolved here too, as the fragment may be
         * detached when the request fails.
         */
        private String errorMessage = getActivity().getString(R.string.error_login);
        private final String networkErrorMessage = getActivity().getString(R.string.error_network);
        private final String unableToConnectMessage = getActivity().getString(R.string.unable_to_connect);

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                DataSynchronizer synchronizer = DataSynchronizer.getInstance(getActivity());
                // A null result falls through to return false with the generic login error.
                User result = synchronizer.getUserDetails(mUserName, mPassword);

                if (result != null) {
                    // The user is stored and marked as logged in before the attachment reset and
                    // backpack sync. An exception from those later steps still reports failure,
                    // although the user is already marked as logged in.
                    User.setUser(result);
                    User.setUserLoggedIn(getActivity(), true);

                    DatabaseHelper helper = DatabaseHelper.getHelper(getActivity());
                    helper.getAttachmentDao().resetProtectedAttachmentsAccessibility();

                    synchronizer.syncBackpack(true);

                    return true;
                }
            } catch (Exception e) {
                // Probably a wrong user/password. Return false, but provide a different error message if the network
                // was not available.
                if (e.getCause() != null && networkErrorMessage.equals(e.getCause().getMessage())) {
                    errorMessage = unableToConnectMessage;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;

            FragmentActivity activity = getActivity();

            // On success the form is never restored. MainActivity is restarted with action "sync",
            // and nothing happens if the fragment is detached.
            if (success) {
                if (activity != null) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("action", "sync");
                    startActivity(intent);
                }
            } else {
                // showErrorMessage hides the progress UI and shows the form again so the user can
                // retry.
                showErrorMessage(errorMessage);
            }
        }
    }
}

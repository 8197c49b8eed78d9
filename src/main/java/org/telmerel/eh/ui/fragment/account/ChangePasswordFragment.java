/*
 * Lets the user change their password from a form with old, new and confirm fields. onCreateView
 * inflates the form and wires the button. When a connection is present, a click copies the three
 * inputs into member strings, hides the form and starts ChangePasswordTask, which calls
 * DataSynchronizer.changePassword on a worker thread. onPostExecute then passes the outcome to
 * updateUiWithMessage, which writes to the info view. Without a connection, the click only shows
 * an error message. The three strings are saved in onSaveInstanceState and read back in
 * onCreateView.
 */
package org.telmerel.eh.ui.fragment.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.telmerel.eh.R;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;

public class ChangePasswordFragment extends BaseAccountFragment {

    /**
     * Set to a fresh task on each connected click and reset to null in onPostExecute once the
     * result has been shown.
     */
    private ChangePasswordTask mChangePasswordTask = null;

    // UI references.
    View fragmentView;


    /**
     * Bundle keys under which onSaveInstanceState stores the three password strings and
     * onCreateView restores them.
     */
    public static final String ARG_OLD_PASSWORD = "old";
    public static final String ARG_NEW_PASSWORD = "new";
    public static final String ARG_CONFIRM_PASSWORD = "confirm";
    /**
     * The task reads these fields instead of the views, so the click handler must assign them
     * before execute is called.
     */
    String mOldPassword;
    String mNewPassword;
    String mConfirmPassword;

    public ChangePasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The bundle is null on first creation, so the fields stay null until the button is
        // pressed.
        if (savedInstanceState != null) {
            mOldPassword = savedInstanceState.getString(ARG_OLD_PASSWORD);
            mNewPassword = savedInstanceState.getString(ARG_NEW_PASSWORD);
            mConfirmPassword = savedInstanceState.getString(ARG_CONFIRM_PASSWORD);
        }

        fragmentView = inflater.inflate(R.layout.fragment_change_password, container, false);

        TextView changePasswordButton = fragmentView.findViewById(R.id.change_password_button);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection no input is hidden and no task starts; the error goes
                // straight to the info view.
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    TextView oldPasswordView = fragmentView.findViewById(R.id.old_password);
                    mOldPassword = oldPasswordView.getText().toString();
                    // Each input is read before it is hidden, because doInBackground later reads
                    // only the copied member strings.
                    oldPasswordView.setVisibility(View.GONE);

                    TextView newPasswordView = fragmentView.findViewById(R.id.new_password);
                    mNewPassword = newPasswordView.getText().toString();
                    newPasswordView.setVisibility(View.GONE);

                    TextView confirmPasswordView = fragmentView.findViewById(R.id.confirm_password);
                    mConfirmPassword = confirmPasswordView.getText().toString();
                    confirmPasswordView.setVisibility(View.GONE);

                    fragmentView.findViewById(R.id.change_password_button_container).setVisibility(View.GONE);

                    // An AsyncTask instance can execute only once, so every click builds a new
                    // one.
                    mChangePasswordTask = new ChangePasswordTask();
                    mChangePasswordTask.execute();
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        String message = activity.getString(R.string.change_password_connection_error);
                        // Passing false keeps this message as the text and, while attached, gives
                        // the info view the error background.
                        updateUiWithMessage(false, message);
                    }
                }

            }
        });

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values can still be null here if the button was never pressed; Bundle stores null
        // strings as is.
        outState.putString(ARG_OLD_PASSWORD, mOldPassword);
        outState.putString(ARG_NEW_PASSWORD, mNewPassword);
        outState.putString(ARG_CONFIRM_PASSWORD, mConfirmPassword);
    }

    /**
     * On success, the caller's message is replaced by the fixed confirmation string, or by "" if
     * the fragment is detached. On failure, the caller's text is kept and the background turns to
     * the error colour only while an activity is attached. fragmentView must already be inflated.
     */
    private void updateUiWithMessage(boolean success, String message) {
        TextView infoChangePassword = fragmentView.findViewById(R.id.info_change_password);
        Activity activity = getActivity();

        if (success) {
            if (activity != null) {
                message = activity.getString(R.string.info_password_changed);
            } else {
                message = "";
            }
        } else {
            if (activity != null) {
                infoChangePassword.setBackgroundColor(ContextCompat.getColor(activity, R.color.error_color));
            }
        }
        infoChangePassword.setText(message);
    }

    /**
     * Runs the password change off the UI thread and reports a Boolean result back on the UI
     * thread.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stays "" on success; on failure it holds the exception's message, which may itself be
         * null.
         */
        String errorMessage = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            // An exception from either getInstance or changePassword is treated as a failed
            // change.
            try {
                DataSynchronizer synchronizer = DataSynchronizer.getInstance(getActivity());
                synchronizer.changePassword(mOldPassword, mNewPassword, mConfirmPassword);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mChangePasswordTask = null;

            // On success the errorMessage argument is ignored, because updateUiWithMessage
            // substitutes its own text.
            updateUiWithMessage(success, errorMessage);
        }
    }
}

/*
 * Creates a new account from first name, last name and username. onCreateView inflates the form
 * and wires the create button. When a connection is present, a click copies the three inputs into
 * member strings, hides the form and starts CreateUserTask, which calls
 * DataSynchronizer.createUser on a worker thread. onPostExecute then hands the outcome to
 * updateUiWithMessage, which fills the info view. The three strings are saved in
 * onSaveInstanceState and restored in onCreateView.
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

public class NewUserFragment extends BaseAccountFragment {

    /**
     * Assigned on each connected click and reset to null in onPostExecute.
     */
    private CreateUserTask mCreateUserTask = null;

    // UI references.
    View fragmentView;

    /**
     * Bundle keys for the three account fields across recreation.
     */
    public static final String ARG_USER_NAME = "username";
    public static final String ARG_FIRST_NAME = "first_name";
    public static final String ARG_LAST_NAME = "last_name";
    /**
     * Read by CreateUserTask on a worker thread, so they must be set from the inputs before
     * execute.
     */
    String mUserName;
    String mFirstName;
    String mLastName;

    public NewUserFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation there is no bundle and the fields stay null.
        if (savedInstanceState != null) {
            mUserName = savedInstanceState.getString(ARG_USER_NAME);
            mFirstName = savedInstanceState.getString(ARG_FIRST_NAME);
            mLastName = savedInstanceState.getString(ARG_LAST_NAME);
        }

        fragmentView = inflater.inflate(R.layout.fragment_new_user, container, false);

        TextView createAccountButton = fragmentView.findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection nothing is hidden and no task runs; only the error message
                // is shown.
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    TextView firstNameView = fragmentView.findViewById(R.id.new_user_first_name);
                    mFirstName = firstNameView.getText().toString();
                    // Each value is copied before its view is hidden; the task uses only the
                    // copies.
                    firstNameView.setVisibility(View.GONE);

                    TextView lastNameView = fragmentView.findViewById(R.id.new_user_last_name);
                    mLastName = lastNameView.getText().toString();
                    lastNameView.setVisibility(View.GONE);

                    TextView usernameView = fragmentView.findViewById(R.id.new_user_username);
                    mUserName = usernameView.getText().toString();
                    usernameView.setVisibility(View.GONE);

                    fragmentView.findViewById(R.id.create_account_button_container).setVisibility(View.GONE);

                    // A fresh task per click, because an AsyncTask can execute only once.
                    mCreateUserTask = new CreateUserTask();
                    mCreateUserTask.execute();
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        String message = activity.getString(R.string.new_user_connection_error);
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
        outState.putString(ARG_USER_NAME, mUserName);
        outState.putString(ARG_FIRST_NAME, mFirstName);
        outState.putString(ARG_LAST_NAME, mLastName);
    }

    /**
     * On success the caller's text is replaced by the fixed confirmation, or "" if detached. On
     * failure, while attached, the caller's text is kept on the error background colour. If
     * detached on failure the text is blanked to "", so a lost activity never shows the exception
     * message.
     */
    private void updateUiWithMessage(boolean success, String message) {
        TextView infoCreateUser = fragmentView.findViewById(R.id.info_create_user);
        Activity activity = getActivity();

        if (success) {
            if (activity != null) {
                message = activity.getString(R.string.info_user_created);
            } else {
                message = "";
            }
        } else {
            if (activity != null) {
                infoCreateUser.setBackgroundColor(ContextCompat.getColor(activity, R.color.error_color));
            } else {
                message = "";
            }
        }
        infoCreateUser.setText(message);
    }

    public class CreateUserTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Remains "" on success; on failure it takes the exception's message, which may be null.
         */
        String errorMessage = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            // An exception from getInstance or createUser counts as failure.
            try {
                DataSynchronizer synchronizer = DataSynchronizer.getInstance(getActivity());
                synchronizer.createUser(mUserName, mFirstName, mLastName);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mCreateUserTask = null;

            // For success, updateUiWithMessage ignores errorMessage and shows its own confirmation
            // string.
            updateUiWithMessage(success, errorMessage);
        }
    }
}

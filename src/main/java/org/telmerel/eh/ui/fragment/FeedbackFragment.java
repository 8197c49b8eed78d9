/*
 * Collects a name, email and message from a form, checks them, and sends them as a Feedback
 * through DataSynchronizer on a background AsyncTask. The send button's listener checks
 * connectivity first, then copies the three fields into mFullName, mEmail and mMessage, which
 * FeedbackTask reads on its worker thread. showProgress swaps the form and button for a spinner
 * while the task runs. setError and showErrorMessage put the latest error into the single error
 * text. On success the fragment starts MainActivity; on failure it brings the form back with an
 * error.
 */
package org.telmerel.eh.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.model.Feedback;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;

public class FeedbackFragment extends Fragment {
	/**
	 * Bundle keys under which onCreateView looks for saved name, email and message values.
	 */
	public static final String ARG_NAME = "name";
	public static final String ARG_EMAIL = "email";
	public static final String ARG_MESSAGE = "message";

	// UI References.
	View fragmentView;
	/**
	 * Filled from the text views on each send and read by FeedbackTask on its background thread,
	 * so they must be set before execute.
	 */
	String mFullName;
	String mEmail;
	String mMessage;

	/**
	 * The running feedback task, if any.
	 */
	private FeedbackTask mFeedbackTask = null;

	private View mProgressView;
	private View mFeedbackFormView;
	private View mFeedbackButtonContainer;
	
	private TextView feedbackInfo;
	private TextView feedbackError;

	@Override
	public View onCreateView(LayoutInflater inflater,final ViewGroup container,
			Bundle savedInstanceState) {

		// Restores earlier values only when the fragment is recreated; a fresh start leaves them
		// null.
		if(savedInstanceState != null){
			mFullName = savedInstanceState.getString(ARG_NAME);
			mEmail = savedInstanceState.getString(ARG_EMAIL);
			mMessage = savedInstanceState.getString(ARG_MESSAGE);
			
		}
		
		fragmentView = inflater.inflate(R.layout.fragment_feedback, container,
				false);
		// A logged-in user gets the name and email fields prefilled from the stored User.
		if (User.getUserLoggedIn(getActivity())) {
			fillUserData();

		}

		TextView sendButton = fragmentView
				.findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Connectivity is checked before any validation, so an offline tap shows only
					// the connection error and never shows the spinner.
					boolean isConnected = ConnectionDetector.isConnectedToInternet(getActivity());
					if(!isConnected){
						Activity activity = getActivity();
						if(activity != null){
							String noInternetConnection = activity.getString(R.string.feedback_connection_error);
							showErrorMessage(noInternetConnection);
						}
					}else{
				// Progress is shown before validation, and any failed check hides it again through
				// showProgress(false).
				showProgress(true);

				// Read the form values.
				TextView fullNameView = fragmentView
						.findViewById(R.id.full_name);
				mFullName = fullNameView.getText().toString();

				TextView emailView = fragmentView
						.findViewById(R.id.email);
				mEmail = emailView.getText().toString();

				TextView messageView = fragmentView
						.findViewById(R.id.message);
				mMessage = messageView.getText().toString();

				// Every check runs even after one fails, and each failure overwrites the single
				// error text, so the last failure wins: an empty name and an empty message show
				// message_missing.
				boolean cancel = false;

				// Check for a valid name and email.
				if ((mFullName != null) && !TextUtils.isEmpty(mFullName)) {
					// Email is checked only inside the name-present branch, so an empty name
					// reports name_missing and skips both email checks.
					if (TextUtils.isEmpty(mEmail)) {
						setError(getString(R.string.email_missing));
						cancel = true;
					} else if (!isEmailValid(mEmail)) {
						
						setError(getString(R.string.error_invalid_email));
						cancel = true;
					}

				} else {
					
					setError(getActivity().getString(R.string.name_missing));
					cancel = true;
				}

				// Check for a valid message
				if ((mMessage == null) || TextUtils.isEmpty(mMessage)) {
					
					setError(getActivity().getString(
							R.string.message_missing));
					cancel = true;
				}

				if (cancel) {
					showProgress(false);
				} else {
					// A new task is created for each send because an AsyncTask instance can be
					// executed only once.
					mFeedbackTask = new FeedbackTask();
					mFeedbackTask.execute();
				}
					}
			}
		});

		mFeedbackFormView = fragmentView.findViewById(R.id.feedback_form);
		mProgressView = fragmentView.findViewById(R.id.feedback_progress);
		mFeedbackButtonContainer = fragmentView.findViewById(R.id.send_button_container);
		feedbackInfo = fragmentView.findViewById(R.id.feedback_info);
		feedbackError = fragmentView.findViewById(R.id.feedback_error);
		return fragmentView;
	}

	/**
	 * Accepts any string containing '@', so 'a@' passes and 'a.b' fails.
	 */
	private boolean isEmailValid(String email) {
		return email.contains("@");
	}

	/**
	 * Hides the info text and replaces the error text, so only one message shows at a time.
	 */
	private void setError(String errorMsg){
		feedbackInfo.setVisibility(View.GONE);
		feedbackError.setVisibility(View.VISIBLE);
		feedbackError.setText(errorMsg);
	}
	
	/**
	 * Full name is first name, a space, then last name; 'Ann' and 'Lee' give 'Ann Lee'. The email
	 * field gets the user name.
	 */
	private void fillUserData() {
		User user = User.getUser(getActivity());
		String name = user.getFirstName() + " " + user.getLastName();
		TextView fullNameView = fragmentView.findViewById(R.id.full_name);
		fullNameView.setText(name);
		TextView emailView = fragmentView.findViewById(R.id.email);
		emailView.setText(user.getUserName());
	}

	/**
	 * Hides the spinner first so the form is visible again next to the error.
	 */
	private void showErrorMessage(String errMsg) {
		showProgress(false);
		
		setError(errMsg);

	}

	/**
	 * Sends the feedback in the background.
	 */
	public class FeedbackTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Any exception while building or sending is caught and returned as false, which
		 * onPostExecute turns into the couldn_not_send_feedback message.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				Feedback feedback = new Feedback();

				feedback.setEmailFrom(mEmail);
				feedback.setFullName(mFullName);
				feedback.setMessage(mMessage);
				DataSynchronizer.getInstance(getActivity()).sendFeedback(feedback);

			} catch (Exception e) {
				System.out.println("full name: " + mFullName + ", email: "
						+ mEmail);
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mFeedbackTask = null;

			Activity activity = getActivity();
			if (success) {
				System.out.println("success");
				// The activity check skips navigation and error display if the fragment was
				// detached while the task ran.
				if (activity != null) {
					Intent restartIntent = new Intent(activity,
							MainActivity.class);
					startActivity(restartIntent);
				}
			} else {
				if (activity != null) {
					String errorMsg = activity
							.getString(R.string.couldn_not_send_feedback);
					showErrorMessage(errorMsg);
					
					
				}
			}
		}

	}

	
	
	/**
	 * Shows the progress UI and hides the feedback form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Each view gets its final visibility at once and is then faded; each end listener
			// sets the same visibility again, so the result matches the non-animated branch.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mFeedbackFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mFeedbackButtonContainer.setVisibility(show ? View.GONE : View.VISIBLE);
			mFeedbackFormView
					.animate()
					.setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mFeedbackFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			mFeedbackButtonContainer.animate().setDuration(shortAnimTime)
			.alpha(show ? 0 : 1)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mFeedbackButtonContainer.setVisibility(show ? View.GONE
							: View.VISIBLE);
				}
			});
			
			
			
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mFeedbackFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mFeedbackButtonContainer.setVisibility(show ? View.GONE : View.VISIBLE);
			}
	}

	}

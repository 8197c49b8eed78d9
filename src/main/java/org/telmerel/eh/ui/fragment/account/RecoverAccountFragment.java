/*
 * Lets a user request a password reset for a username typed on this screen. The button's click
 * handler checks connectivity, reads the username into mUserName, hides the input field and
 * button, and starts a ResetPasswordTask. That task calls DataSynchronizer.forgotPassword on a
 * background thread and then reports the result through updateUiWithMessage on the main thread.
 * mUserName is shared by the click handler and the task, and it is saved in the instance state so
 * it survives a screen rotation.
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

public class RecoverAccountFragment extends BaseAccountFragment {
	View fragmentView;        
	/**
	 * Set when a reset request starts and cleared in onPostExecute, so null means no request is in
	 * flight.
	 */
	private ResetPasswordTask mResetPasswordTask = null;
	/**
	 * Written on click before the task starts; the background task reads it from there.
	 */
	String mUserName;
	public static final String ARG_USER_NAME = "username";
	public static final String ARG_FIRST_NAME = "first_name";
	public static final String ARG_LAST_NAME = "last_name";
			
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
    	//set mUserName to username saved in bundle after screen rotate
    	if(savedInstanceState != null)
    		mUserName = savedInstanceState.getString(ARG_USER_NAME);
    	
        fragmentView = inflater.inflate(R.layout.fragment_recover_account, container, false);
        
        //check connection (result is not used here)
        ConnectionDetector.isConnectedToInternet(getActivity());
        
        TextView recoverButton = fragmentView.findViewById(R.id.recover_account_button);
        recoverButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// When offline, nothing is hidden and only an error message is shown, so the form
        		// stays usable for another try.
        		if(ConnectionDetector.isConnectedToInternet(getActivity())){
        			//recover account button was clicked
        			TextView usernameToRecover = fragmentView.findViewById(R.id.recover_account_username);
        			mUserName = usernameToRecover.getText().toString();
                    
            		//connection is OK, change visibility of username text field and button
                    usernameToRecover.setVisibility(View.GONE);
                    fragmentView.findViewById(R.id.recover_account_button_container).setVisibility(View.GONE);
                    
                    // kick off a background task to perform the password reset request
        			mResetPasswordTask = new RecoverAccountFragment.ResetPasswordTask();
        			// An AsyncTask instance can run only once, so each click creates a fresh task;
        			// doInBackground runs off the main thread and onPostExecute runs back on it.
        			mResetPasswordTask.execute();
        		}else{
        			Activity activity = getActivity();
                    // getActivity returns null once the fragment is detached, so the string lookup
                    // is skipped in that case.
                    if (activity != null) {
                        String message = activity.getString(R.string.recover_account_connection_error);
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
        // Read back in onCreateView when the fragment is recreated.
        outState.putString(ARG_USER_NAME, mUserName);            
    }    
	
	/**
	 * On success the passed message is replaced by the fixed confirmation text; on failure it is
	 * kept and the info view gets the error background colour. With no activity attached the text
	 * becomes empty in both cases. Example: failure with "User not found" while attached shows
	 * "User not found" on the error colour.
	 */
	private void updateUiWithMessage(boolean success, String message){
		TextView info = fragmentView.findViewById(R.id.info_recover_account);
		Activity activity = getActivity();
        if (success) {
            if (activity != null) {
                message = activity.getString(R.string.info_account_recover_request_sent);
            } else {
                message = "";
            }
        } else {
            if (activity != null) {
            	info.setBackgroundColor(ContextCompat.getColor(activity, R.color.error_color));
            } else {
                message = "";
            }
        }

        info.setText(message); 		
	}
	
    public class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays "" on success; on failure it holds the exception's message, which
         * Throwable.getMessage may return as null.
         */
        String errorMessage = "";
    	@Override
        protected Boolean doInBackground(Void... params) {

        	try{
    			// Any exception thrown by forgotPassword counts as a failure.
    			DataSynchronizer.getInstance(getActivity()).forgotPassword(mUserName);
    		}
    		catch(Exception e){
                errorMessage = e.getMessage();    			
    			return false;
    		}   		    		

            return true;        	
        }	

        @Override
        protected void onPostExecute(final Boolean success) {
            // Drops the reference to the finished task before the UI is updated.
            mResetPasswordTask = null;
            updateUiWithMessage(success, errorMessage);
        }
    }    

	
}

/*
 * Shows the result of a check for entries to update, lets the user choose which file kinds
 * (attachments, PDFs, EPUBs) get synced, and starts or cancels the sync service. onCreateView
 * builds the view and binds the three switches to shared preferences, and onResume then picks one
 * of three states: a failed sync, a finished sync or fresh entry check, or a sync still running.
 * checkEntries runs CheckNewEntriesTask, which asks DataSynchronizer for new entries in the
 * background and then posts a UI update. The fragment shares state with other code through the
 * static SyncService.isSyncActive flag and the EntriesForUpdate singleton, and keeps its own
 * isCheckActive and didStartSync flags.
 */
package org.telmerel.eh.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.sync.SyncService;

public class SyncFragment extends Fragment {


    /**
     * Cleared in onPostExecute, and only while the fragment is still added.
     */
    private CheckNewEntriesTask mCheckEntriesTask;
    private ProgressBar progressBar;

    private TextView textViewUpdatesFound;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment;
     * onPostExecute posts its UI update through it.
     */
    private Handler handler = new Handler();
    /**
     * True while a sync runs (set in onResume) so checkEntries won't start a check; cleared after
     * a successful check in the task and whenever onResume finds no sync running.
     */
    private boolean isCheckActive = false;
    /**
     * Set by startSynchronization and cleared by cancel or a failed sync; onResume uses it to
     * choose between showing a sync result and running a new check.
     */
    private boolean didStartSync = false;

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreateView.
     */
    public static String ARG_CHECK_ACTIVE = "check_active";
    public static String ARG_PROGRESS = "progress";
    public static String ARG_DID_START_SYNC = "did_start_sync";


    /**
     * barProgress is the last value given to setProgressBarProgress and is what gets saved;
     * savedProgress is the restored value, applied whenever the in-progress view is shown.
     */
    private int barProgress;
    private int savedProgress = 0;
    private SharedPreferences prefs;
    View fragmentView;
    Switch switchSyncPdf;
    Switch switchSyncEpub;
    Switch switchSyncAttachments;
    TextView toggleSyncButton;
    View syncActionButtons;

    /**
     * Cancels by clearing the static SyncService.isSyncActive flag and putting the view back in
     * its idle state, with the skip button relabelled OK so it leads to MainActivity.
     */
    public View.OnClickListener onclickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            didStartSync = false;
            v.setVisibility(View.GONE);
            View skipButtonView = fragmentView.findViewById(R.id.button_skip_sync);
            skipButtonView.setVisibility(View.VISIBLE);
            ((TextView) skipButtonView).setText(R.string.ok);

            SyncService.isSyncActive = false;
            toggleSyncInProgressViewState(false, R.string.sync_canceled);
            // Puts the start listener back on the same button, so tapping it again starts a new
            // sync rather than cancelling.
            v.setOnClickListener(startSyncOnclickListener);

        }
    };

    /**
     * Yes empties the PDF folder and only then stores false. No reads back the preference, which
     * is still true because turning the switch off never wrote it, so the switch turns back on.
     */
    DialogInterface.OnClickListener dialogClickListenerPdf =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Path is external storage, root folder, PDF folder, joined by
                            // File.separator, e.g. storage + "/" + root + "/" + pdf.
                            String completePdfPath = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.root_folder) + File.separator + getActivity().getString(R.string.pdf_folder);

                            DataSynchronizer.getInstance(getActivity()).deleteFilesInFolder(completePdfPath);
                            prefs.edit().putBoolean(getString(R.string.sync_pdf_key), false).apply();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // This setChecked(true) fires the switch listener with isChecked true,
                            // which writes true again, so the preference stays consistent.
                            switchSyncPdf.setChecked(prefs.getBoolean(getString(R.string.sync_pdf_key), false));
                            break;
                    }
                }
            };
    /**
     * Same Yes/No handling as the PDF listener, for the EPUB folder and preference.
     */
    DialogInterface.OnClickListener dialogClickListenerEpub =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            String completeEpubPath = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.root_folder) + File.separator + getActivity().getString(R.string.epub_folder);

                            DataSynchronizer.getInstance(getActivity()).deleteFilesInFolder(completeEpubPath);
                            prefs.edit().putBoolean(getString(R.string.sync_epub_key), false).apply();

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            switchSyncEpub.setChecked(prefs.getBoolean(getString(R.string.sync_epub_key), false));
                            break;
                    }
                }
            };

    /**
     * Same Yes/No handling as the PDF listener, for the attachment folder and preference.
     */
    DialogInterface.OnClickListener dialogClickListenerAttachments =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            String completeAttachmentPath = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.root_folder) + File.separator + getActivity().getString(R.string.attachment_folder);
                            DataSynchronizer.getInstance(getActivity()).deleteFilesInFolder(completeAttachmentPath);
                            prefs.edit().putBoolean(getString(R.string.sync_attachments_key), false).apply();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            switchSyncAttachments.setChecked(prefs.getBoolean(getString(R.string.sync_attachments_key), false));
                            break;
                    }
                }
            };


    /**
     * Only Yes starts the sync; the other button just closes the dialog and leaves the view idle.
     */
    DialogInterface.OnClickListener dialogClickListenerSyncWithoutAttachments =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            startSynchronization();
                            break;

                    }
                }
            };


    /**
     * Also re-attached by the cancel listener, so one button toggles between start and cancel.
     */
    View.OnClickListener startSyncOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkSyncPreferenceAndSyncIfPossible(v);
        }
    };


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SyncFragment() {
    }

    /**
     * Only builds the view and its idle "checking" state; the actual entry check or sync state is
     * chosen later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Null on first creation, when both flags stay false and progress starts at 0.
        if (savedInstanceState != null) {
            isCheckActive = savedInstanceState.getBoolean(ARG_CHECK_ACTIVE);
            didStartSync = savedInstanceState.getBoolean(ARG_DID_START_SYNC);
            savedProgress = savedInstanceState.getInt(ARG_PROGRESS);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        fragmentView = inflater.inflate(R.layout.fragment_sync, container, false);

        syncActionButtons = fragmentView.findViewById(R.id.sync_action_buttons);


        switchSyncAttachments = fragmentView.findViewById(R.id.switch_sync_attachments);
        // The switch is set from the preference before its listener is attached, so this initial
        // setChecked doesn't open the delete dialog.
        final Boolean isSyncWithAttachmentsEnabled = prefs.getBoolean(getString(R.string.sync_attachments_key), false);
        switchSyncAttachments.setChecked(isSyncWithAttachmentsEnabled);
        switchSyncAttachments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off only asks. The preference stays true until Yes deletes
                // the files, No or a dismissed dialog turns the switch back on, and turning it on
                // saves at once.
                if (!isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(buttonView.getContext());
                    builder.setMessage(getString(R.string.sync_fragment_message_delete_attachments)).setPositiveButton(getString(R.string.yes_button_title), dialogClickListenerAttachments)
                            .setNegativeButton(getString(R.string.no_button_title), dialogClickListenerAttachments)
                            .setOnCancelListener(dialog -> dialogClickListenerAttachments.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)).show();
                } else {

                    prefs.edit().putBoolean(getString(R.string.sync_attachments_key), isChecked).apply();
                }

            }
        });

        // The PDF switch follows the same ask-before-off rule as the attachment switch.
        switchSyncPdf = fragmentView.findViewById(R.id.switch_sync_pdf);
        final Boolean isSyncWithPdfsEnabled = prefs.getBoolean(getString(R.string.sync_pdf_key), false);
        switchSyncPdf.setChecked(isSyncWithPdfsEnabled);
        switchSyncPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (!isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(buttonView.getContext());
                    builder.setMessage(getString(R.string.sync_fragment_message_delete_pdfs)).setPositiveButton(getString(R.string.yes_button_title), dialogClickListenerPdf)
                            .setNegativeButton(getString(R.string.no_button_title), dialogClickListenerPdf)
                            .setOnCancelListener(dialog -> dialogClickListenerPdf.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)).show();
                } else {
                    prefs.edit().putBoolean(getString(R.string.sync_pdf_key), isChecked).apply();

                }


            }
        });

        // The EPUB switch follows the same ask-before-off rule as the attachment switch.
        switchSyncEpub = fragmentView.findViewById(R.id.switch_sync_epub);
        Boolean isSyncWithEpubEnabled = prefs.getBoolean(getString(R.string.sync_epub_key), false);
        switchSyncEpub.setChecked(isSyncWithEpubEnabled);
        switchSyncEpub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(buttonView.getContext());
                    builder.setMessage(getString(R.string.sync_fragment_message_delete_epubs)).setPositiveButton(getString(R.string.yes_button_title), dialogClickListenerEpub)
                            .setNegativeButton(getString(R.string.no_button_title), dialogClickListenerEpub)
                            .setOnCancelListener(dialog -> dialogClickListenerEpub.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)).show();
                } else {
                    prefs.edit().putBoolean(getString(R.string.sync_epub_key), isChecked).apply();

                }

            }
        });

        textViewUpdatesFound = fragmentView.findViewById(R.id.updates_found);

        // Hidden until onResume or the entry check decides which buttons apply.
        syncActionButtons.setVisibility(View.GONE);

        progressBar = fragmentView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        textViewUpdatesFound.setText(R.string.checking_updates);
        toggleSyncButton = fragmentView.findViewById(R.id.button_synchronise);
        toggleSyncButton.setOnClickListener(startSyncOnclickListener);


        // Opens MainActivity on top; this activity itself is not finished here.
        View buttonSkipSync = fragmentView.findViewById(R.id.button_skip_sync);
        buttonSkipSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainActivityIntent = new Intent(getActivity(), MainActivity.class);
                startActivity(mainActivityIntent);
            }
        });
        return fragmentView;
    }

    /**
     * Picks the view state. A failed sync this fragment started shows the failure with an OK
     * button. With no sync running, it shows success if this fragment's sync finished cleanly, or
     * else starts an entry check. A sync still running restores the cancel view.
     */
    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity currentActivity = getActivity();
        if (currentActivity != null) {
            DataSynchronizer dataSynchronizer = DataSynchronizer.getInstance(currentActivity);
            // Clearing didStartSync here means a later resume won't report the same failure again
            // and will run a fresh check.
            if (didStartSync && dataSynchronizer.getDidSyncStepFail()) {
                didStartSync = false;

                toggleSyncInProgressViewState(false, R.string.sync_failed);
                syncActionButtons.setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.button_synchronise).setVisibility(View.GONE);
                View skipButtonView = fragmentView.findViewById(R.id.button_skip_sync);
                skipButtonView.setVisibility(View.VISIBLE);
                ((TextView) skipButtonView).setText(R.string.ok);
                progressBar.setVisibility(View.GONE);
            } else if (!SyncService.isSyncActive) {
                // The sync that kept the entry check from starting is over.
                isCheckActive = false;
                if (didStartSync && !dataSynchronizer.getDidSyncStepFail()) {
                    updateUiAfterSuccessfulSync();
                } else {
                    checkEntries();
                }
            } else {
                // The sync is still running, for example after a rotation or return, so the
                // broadcast receiver is registered again to keep getting progress.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.registerBroadcast();
                }
                // Blocks checkEntries until a resume finds the sync over.
                isCheckActive = true;
                toggleSyncInProgressViewState(true, R.string.sync_active);

                if (fragmentView != null) {

                    syncActionButtons.setVisibility(View.VISIBLE);
                    TextView cancelButton = fragmentView.findViewById(R.id.button_synchronise);
                    cancelButton.setText(R.string.cancel);
                    cancelButton.setOnClickListener(onclickCancel);

                    View skipButton = fragmentView.findViewById(R.id.button_skip_sync);

                    skipButton.setVisibility(View.GONE);
                    // The skip button is now GONE, so the sync button's right margin drops to 0.
                    updateSyncButtonRightMarginIfNeeded();

                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields and any running task across configuration changes; onCreateView still
        // runs again and rebinds the views.
        setRetainInstance(true);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // didStartSync is not written here, so after recreation from a bundle its restored value
        // is false.
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_CHECK_ACTIVE, isCheckActive);
        outState.putInt(ARG_PROGRESS, barProgress);

    }


    /**
     * A null message leaves the current text of that view as it is. The button row is shown if
     * either button is visible, and hidden when both are gone.
     */
    private void updateUiAfterEntryCheck(String updatesMessage, String syncButtonMessage, int syncButtonVisibility, String skipButtonMessage, int skipButtonVisibility) {

        if (textViewUpdatesFound != null && updatesMessage != null) {
            textViewUpdatesFound.setText(updatesMessage);

        }
        // The row visibility is only updated while the EntriesForUpdate singleton exists.
        if (syncActionButtons != null && EntriesForUpdate.getInstance() != null) {
            int syncActionButtonsVisibility = View.GONE;
            if (syncButtonVisibility == View.VISIBLE || skipButtonVisibility == View.VISIBLE) {
                syncActionButtonsVisibility = View.VISIBLE;
            }
            syncActionButtons.setVisibility(syncActionButtonsVisibility);
        }
        if (fragmentView != null) {
            TextView syncButton = fragmentView.findViewById(R.id.button_synchronise);
            if (syncButtonMessage != null) {
                syncButton.setText(syncButtonMessage);
            }
            syncButton.setVisibility(syncButtonVisibility);

            TextView skipButton = fragmentView.findViewById(R.id.button_skip_sync);
            if (skipButtonMessage != null) {
                skipButton.setText(skipButtonMessage);
            }
            skipButton.setVisibility(skipButtonVisibility);

            updateSyncButtonRightMarginIfNeeded();

        }
    }


    /**
     * Gives the sync button a 2 px right gap (layout params are in pixels) only when the skip
     * button is also shown. Layout params are only reapplied when the value changes, which avoids
     * an extra layout pass.
     */
    private void updateSyncButtonRightMarginIfNeeded() {

        TextView syncButton = fragmentView.findViewById(R.id.button_synchronise);
        final TextView skipButton = fragmentView.findViewById(R.id.button_skip_sync);

        int syncButtonRightMargin = 0;
        if (skipButton.getVisibility() == View.GONE) {
            syncButtonRightMargin = 0;
        } else {
            syncButtonRightMargin = 2;
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) syncButton.getLayoutParams();

        if (params.rightMargin != syncButtonRightMargin) {
            params.rightMargin = syncButtonRightMargin;

            syncButton.setLayoutParams(params);
        }
    }

    /**
     * Shows the finished message and a single OK button that leads to MainActivity. It hides the
     * progress bar even when the activity is gone.
     */
    public void updateUiAfterSuccessfulSync() {
        final Activity currentActivity = getActivity();
        if (currentActivity != null) {
            textViewUpdatesFound.setText(currentActivity.getString(R.string.sync_finished));
            if (fragmentView != null) {
                fragmentView.findViewById(R.id.button_synchronise).setVisibility(View.GONE);
                View skipButtonView = fragmentView.findViewById(R.id.button_skip_sync);
                skipButtonView.setVisibility(View.VISIBLE);
                ((TextView) skipButtonView).setText(currentActivity.getString(R.string.ok));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Switches between the in-progress view (progress bar shown, switches disabled) and the idle
     * view. In both cases the status text is set from messageId.
     */
    private void toggleSyncInProgressViewState(boolean inProgress, int messageId) {
        if (textViewUpdatesFound != null) {
            final Activity currentActivity = getActivity();
            if (currentActivity != null) {
                textViewUpdatesFound.setText(currentActivity.getString(messageId));
            }
        }
        progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);


        if (inProgress) {
            setProgressBarProgress(savedProgress);
            // Max is the number of updated entries plus 4, so 10 updated entries give a max of 14.
            progressBar.setMax(EntriesForUpdate.getInstance().getUpdatedEntries().size() + 4);
        }

        // The switches are locked during a sync so the file-type preferences can't change while it
        // runs.
        switchSyncAttachments.setEnabled(!inProgress);
        switchSyncPdf.setEnabled(!inProgress);
        switchSyncEpub.setEnabled(!inProgress);

    }


    /**
     * Does nothing while a check or a sync is active. When offline, it shows the unable-to-connect
     * message with just an OK button and starts no task.
     */
    public void checkEntries() {
        if (!isCheckActive) {
            if (!SyncService.isSyncActive) {
                // The task reads its strings from this context in its constructor, so getActivity
                // must be non-null here.
                mCheckEntriesTask = new CheckNewEntriesTask(getActivity());
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    mCheckEntriesTask.execute();
                } else {
                    textViewUpdatesFound.setText(R.string.unable_to_connect);
                    syncActionButtons.setVisibility(View.VISIBLE);
                    fragmentView.findViewById(R.id.button_synchronise).setVisibility(View.GONE);
                    View skipButtonView = fragmentView.findViewById(R.id.button_skip_sync);
                    skipButtonView.setVisibility(View.VISIBLE);
                    ((TextView) skipButtonView).setText(R.string.ok);

                }
            }
        }
    }


    /**
     * Asks first only when attachments are off, there is at least one updated entry, and no sync
     * is running or was started here. For example, attachments off with 3 updated entries shows
     * the dialog, while attachments on starts the sync directly.
     */
    public void checkSyncPreferenceAndSyncIfPossible(View view) {
        final Boolean isSyncWithAttachmentsEnabled = prefs.getBoolean(getString(R.string.sync_attachments_key), false);
        if (!isSyncWithAttachmentsEnabled && EntriesForUpdate.getInstance().getUpdatedEntries().size() > 0 && !didStartSync && !SyncService.isSyncActive) {

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            builder.setMessage(getString(R.string.sync_fragment_message_sync_without_attachments))
                    .setPositiveButton(getString(R.string.ok), dialogClickListenerSyncWithoutAttachments)
                    .setNegativeButton(getString(R.string.logout_dialog_cancel_button_title), dialogClickListenerSyncWithoutAttachments).show();
        } else {
            startSynchronization();
        }
    }

    /**
     * The static flag is set before the service starts, so an onResume in between already sees a
     * running sync and shows the cancel view.
     */
    public void startSynchronization() {
        didStartSync = true;
        Intent serviceIntent = new Intent(getActivity(), SyncService.class);
        SyncService.isSyncActive = true;
        ((MainActivity) getActivity()).registerBroadcast();
        getActivity().startService(serviceIntent);
        toggleSyncInProgressViewState(true, R.string.sync_active);

        if (toggleSyncButton != null) {
            toggleSyncButton.setText(R.string.cancel);
            toggleSyncButton.setOnClickListener(onclickCancel);
        }

        // The skip button is hidden while syncing, which leaves cancel as the only action.
        View skipButtonView = fragmentView.findViewById(R.id.button_skip_sync);
        skipButtonView.setVisibility(View.GONE);

        updateSyncButtonRightMarginIfNeeded();

    }

    /**
     * barProgress is recorded even when the bar is null, so onSaveInstanceState still saves the
     * latest value.
     */
    public void setProgressBarProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        barProgress = progress;
    }
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * An inner class, so it reads and writes the fragment's fields directly: isCheckActive, prefs,
     * handler and the views.
     */
    public class CheckNewEntriesTask extends AsyncTask<Void, Void, Boolean> {


        Context context;
        private String message = "";
        private String nEntriesForUpdateFormatString;
        private String unableToConnectMessage;
        private String initialSyncDoneKey;
        private String noEntriesSyncButtonTitle;

        /**
         * Resource strings are read here on the calling thread, so onPostExecute can build its
         * messages without the context.
         */
        public CheckNewEntriesTask(Context aContext) {
            context = aContext;
            nEntriesForUpdateFormatString = context.getString(R.string.n_entries_for_update);
            unableToConnectMessage = context.getString(R.string.unable_to_connect);
            initialSyncDoneKey = context.getString(R.string.initial_sync_done);
            noEntriesSyncButtonTitle = context.getString(R.string.ok);

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                DataSynchronizer dataSynchronizer = DataSynchronizer.getInstance(activity);
                // If another check is already running, this one is skipped and returns true,
                // leaving message empty.
                if (!EntriesForUpdate.getInstance().isChecking()) {
                    try {

                        dataSynchronizer.checkEntries(activity);
                        dataSynchronizer.sendAddedEntriesIfNeededAndSyncBackpack();
                        // The count comes from the accessible entries, e.g. 5 accessible entries
                        // fill the format string with 5.
                        message = String.format(nEntriesForUpdateFormatString, EntriesForUpdate.getInstance().getAccessibleEntries().size());
                        // Written from the background thread; it is a plain, non-volatile field
                        // also read on the UI thread.
                        isCheckActive = false;
                        EntriesForUpdate.getInstance().setIsChecking(false);


                    } catch (Exception e) {
                        // Any exception becomes the unable-to-connect message; the counts shown
                        // afterwards come from whatever the singleton holds.
                        message = unableToConnectMessage;
                        return false;
                    }
                }
                return true;
            } else {
                // With the fragment detached there is no activity to pass to DataSynchronizer, so
                // no check runs.
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Skipped once the fragment is detached, so it makes no view or getString calls
            // without a host.
            if (isAdded()) {
                mCheckEntriesTask = null;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean initialSyncDone = prefs.getBoolean(initialSyncDoneKey, false);

                        // 0 when the singleton is missing, which hides the sync button.
                        int entriesCount = EntriesForUpdate.getInstance() != null ? EntriesForUpdate.getInstance().getAccessibleEntries().size() : 0;

                        int syncButtonVisibility = (entriesCount > 0) ? View.VISIBLE : View.GONE;
                        // The skip button is relabelled OK only after the initial sync with
                        // nothing to update. Otherwise null keeps its current label.
                        String skipButtonMessage = (!initialSyncDone || entriesCount != 0) ? null : noEntriesSyncButtonTitle;
                        // Before the initial sync the skip button stays hidden. With 0 entries as
                        // well, both buttons are GONE and so is their row; with 4 entries only the
                        // sync button shows.
                        int skipButtonVisibility = initialSyncDone ? View.VISIBLE : View.GONE;
                        updateUiAfterEntryCheck(message, null, syncButtonVisibility, skipButtonMessage, skipButtonVisibility);
                    }
                });
            }
        }
    }
}

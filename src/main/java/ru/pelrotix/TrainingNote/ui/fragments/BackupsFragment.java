/*
 * Runs the backup settings screen: it creates a local backup, restores one from a local file or a
 * Google Drive folder, and lets the user pick that Drive folder. Preference clicks open the nested
 * dialog classes, which call back into the attached fragment through the static sInstance rather
 * than holding a reference to it. Creating and restoring are handed to BackupService by intent,
 * while a progress dialog waits and then shows the result message. The Drive folder's id is stored
 * in the preferences under the Drive preference's key. The Drive picker reads that id, lists the
 * folder, downloads the chosen file to the temp folder and hands it to the same
 * restore-confirmation dialog a local pick uses.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.services.BackupService;
import ru.pelrotix.TrainingNote.tasks.BackupMakingTask;
import ru.pelrotix.TrainingNote.tasks.BackupRestoringTask;
import ru.pelrotix.TrainingNote.ui.dialogs.BackupProgressDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.BaseDialogFragment;
import ru.pelrotix.TrainingNote.ui.dialogs.BaseGDriveDialogFragment;
import ru.pelrotix.TrainingNote.ui.dialogs.GDriveSyncDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.MessageDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.ProgressDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.YesNoDialog;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;

/**
 * The fragment itself is the connection listener for every GoogleApiClient built by the Drive
 * preference, so onConnected and onConnectionFailed below always refer to the client held in
 * mGoogleApiClient.
 */
public class BackupsFragment extends BasePreferenceFragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Both codes come back through onActivityResult; its switch also has a case for
     * BaseGDriveDialogFragment.RESOLVE_CONNECTION_REQUEST_CODE, so all three values must differ or
     * the switch would not compile.
     */
    public static final int RESOLVE_CONNECTION_REQUEST_CODE = 1228;
    public static final int CHOOSE_FOLDER_REQUEST_CODE = 1229;

    /**
     * Static so the static nested dialogs can reach whichever BackupsFragment is currently
     * attached, including one recreated after a configuration change, instead of keeping a
     * reference to the instance that created them.
     */
    protected static BackupsFragment sInstance;

    private Preference mGDrivePreference;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Path of a backup waiting for the restore-confirmation dialog; it is set through
     * setRestoreFile and used once the view exists.
     */
    private String mRestoreFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.backup_options);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The newest attached instance always wins, so dialogs opened afterwards call into it.
        sInstance = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A new instance may attach before the old one detaches; clearing only our own reference
        // keeps the new instance reachable.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Override
    public void onDestroy() {
        // The client is only built on the first Drive preference click, so it may still be null
        // here.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each lookup may return null when the options XML has no preference with that key, hence
        // the null checks before the listeners are attached.
        Preference backupCreate = findPreference(getString(R.string.opt_key_backup_create));
        Preference backupRestore = findPreference(getString(R.string.opt_key_backup_restore));
        mGDrivePreference = findPreference(getString(R.string.opt_key_backup_gdrive));

        if (backupCreate != null) {
            backupCreate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // While a training is running, a backup is refused with a message instead of
                    // opening the name dialog.
                    if (AppModel.getInstance(getActivity()).isTrainingStarted()) {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessage(getString(R.string.active_training_dlg_failed_to_create_backup));
                        dialog.show(getChildFragmentManager(), MessageDialog.class.getName(), true);
                    } else {
                        // Get default backup name
                        String user = AppModel.getInstance(getActivity()).getActiveUser();
                        // Create folder if it not exists
                        FileUtils.createDir(AppFileUtils.getBackupsFolder());
                        // Show the dialog
                        BackupMakeDialog dialog = new BackupMakeDialog();
                        Bundle args = new Bundle();
                        // The dialog starts filled with a name derived from the active user; the
                        // user can edit it before pressing OK.
                        args.putString(BackupMakeDialog.ARG_FILE_NAME, Backups.getBackupFileName(user, false));
                        dialog.setArguments(args);
                        dialog.show(sInstance.getFragmentManager(), null, true);
                    }
                    return true;
                }
            });
        }

        if (backupRestore != null) {
            backupRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (AppModel.getInstance(getActivity()).isTrainingStarted()) {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessage(getString(R.string.active_training_dlg_failed_to_create_backup));
                        dialog.show(getChildFragmentManager(), MessageDialog.class.getName(), true);
                    } else {
                        // The picker is shown in the fragment manager of the attached instance,
                        // and its own rows call back through sInstance.
                        BackupPickerDialog backupPickerDialog = new BackupPickerDialog();
                        backupPickerDialog.show(sInstance.getFragmentManager(), null, true);
                    }
                    return true;
                }
            });
        }

        if (mGDrivePreference != null) {
            // The listener is passed through AppModel.wrapProClickListener, so whether the Drive
            // setup runs at all is decided by that wrapper.
            mGDrivePreference.setOnPreferenceClickListener(
                    AppModel.wrapProClickListener(getActivity(), getChildFragmentManager(), new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // A new client is built on every click, and the one of the click before
                            // is disconnected. connect() ends in either onConnected or
                            // onConnectionFailed.
                            if (mGoogleApiClient != null) {
                                mGoogleApiClient.disconnect();
                            }
                            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                                    .addApi(Drive.API)
                                    .addScope(Drive.SCOPE_FILE)
                                    .addConnectionCallbacks(BackupsFragment.this)
                                    .addOnConnectionFailedListener(BackupsFragment.this)
                                    .build();
                            mGoogleApiClient.connect();
                            return true;
                        }
                    }));
        }

        // A restore file handed in before the view was created is asked about here; clearing it
        // afterwards stops a later view creation from asking again.
        if (mRestoreFile != null){
        	showRestoreAccepDialog(mRestoreFile);
            mRestoreFile = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After the user resolves a failed Drive connection (for example by choosing an
            // account), the same client is connected again, and on success onConnected offers the
            // folder picker.
            case RESOLVE_CONNECTION_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;
            }
            case CHOOSE_FOLDER_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen folder's DriveId in the result intent.
                    DriveId driveId = data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
                    if (mGDrivePreference != null) {
                        // The id is stored encoded as a string under the Drive preference's own
                        // key, which is the same key onRestoreFromGoogleDrive checks and
                        // GDriveBackupPickerDialog.loadList decodes.
                        mGDrivePreference.getSharedPreferences().edit().putString(
                                mGDrivePreference.getKey(), driveId.encodeToString()).apply();

                        // Once a folder is saved, the sync dialog is shown straight away.
                        GDriveSyncDialog dialog = new GDriveSyncDialog();
                        dialog.show(getChildFragmentManager(), GDriveSyncDialog.class.getName(), true);
                    }
                }
                break;
            }
            case BaseGDriveDialogFragment.RESOLVE_CONNECTION_REQUEST_CODE: {
                // The Drive backup picker started the resolution through the activity.
                for (Fragment fragment : getChildFragmentManager().getFragments()) {
                    if (fragment instanceof BaseGDriveDialogFragment) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Lets the hosting code queue a backup path that onViewCreated will offer for restoring.
     */
    public void setRestoreFile(String file) {
        mRestoreFile = file;
    }

    protected void onBackupCreate(String fileName) {
        // Create and start backup service
        Intent intent = new Intent(getActivity(), BackupService.class);
        intent.putExtra(BackupService.EXTRA_COMMAND, BackupService.COMMAND_MAKE);
        intent.putExtra(BackupService.EXTRA_USER, AppModel.getInstance(getActivity()).getActiveUser());
        // The path is the backups folder and the file name joined by plain string concatenation,
        // e.g. the folder string followed by "week1" plus Backups.BACKUP_EXTENSION.
        intent.putExtra(BackupService.EXTRA_FILE, AppFileUtils.getBackupsFolder() + fileName);
        getActivity().startService(intent);

        // Create dialog to show creating backup progress
        BackupProgressDialog progressDialog = new BackupProgressDialogInner();
        Bundle args = new Bundle();
        args.putString(ProgressDialog.ARG_PORGRESS_ACTION, BackupMakingTask.ACTION_PROGRESS_NOTIFY);
        args.putString(ProgressDialog.ARG_PORGRESS_EXTRA, BackupMakingTask.EXTRA_PROGRESS);
        progressDialog.setArguments(args);
        progressDialog.setMessage(getString(R.string.backup_create_dlg_message));
        progressDialog.show(getChildFragmentManager(), null, true);
    }

    protected void onBackupRestore(String fileName) {
        // Create and start restoring service
        Intent intent = new Intent(getActivity(), BackupService.class);
        intent.putExtra(BackupService.EXTRA_COMMAND, BackupService.COMMAND_RESTORE);
        intent.putExtra(BackupService.EXTRA_USER, AppModel.getInstance(getActivity()).getActiveUser());
        intent.putExtra(BackupService.EXTRA_FILE, fileName);
        getActivity().startService(intent);

        // Create dialog to show restoring progress
        BackupProgressDialog progressDialog = new BackupProgressDialogInner();
        Bundle args = new Bundle();
        args.putString(ProgressDialog.ARG_PORGRESS_ACTION, BackupRestoringTask.ACTION_PROGRESS_NOTIFY);
        args.putString(ProgressDialog.ARG_PORGRESS_EXTRA, BackupMakingTask.EXTRA_PROGRESS);
        progressDialog.setArguments(args);
        progressDialog.setMessage(getString(R.string.backup_restore_dlg_message));
        progressDialog.show(getChildFragmentManager(), null, true);
    }

    /**
     * Local picks and Drive downloads both end here, so a restore always needs the user's
     * confirmation before BackupService is started.
     */
    protected void showRestoreAccepDialog(String file) {
        BackupRestoreAcceptDialog restoreDialog = new BackupRestoreAcceptDialog();
        Bundle args = new Bundle();
        args.putString(BackupRestoreAcceptDialog.FILE_NAME, file);
        restoreDialog.setArguments(args);
        restoreDialog.setTexts(getString(R.string.backup_restore_accept_dlg_title),
                getString(R.string.backup_restore_accept_dlg_message));
        restoreDialog.show(getChildFragmentManager(), null, true);
    }

    protected void onRestoreFromGoogleDrive() {
    	// The whole Drive restore runs only when AppModel.runIfProAvailable runs the Runnable.
    	AppModel.runIfProAvailable(getActivity(), getFragmentManager(), new Runnable() {
            @Override
            public void run() {
                // Check Google Drive saved backup location
                String prefKey = getString(R.string.opt_key_backup_gdrive);
                // The saved folder id exists only after a folder was picked through the Drive
                // preference; without it the user is told to set Drive up first, which also keeps
                // loadList from decoding a missing id.
                if (AppModel.getInstance(getActivity()).getPrefs().contains(prefKey)) {
                    GDriveBackupPickerDialog backupPickerDialog = new GDriveBackupPickerDialog();
                    backupPickerDialog.show(getChildFragmentManager(), null, true);
                } else {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessage(getString(R.string.backup_gdrive_dlg_not_setup_message));
                    messageDialog.show(getFragmentManager(), null, true);
                }
            }
        });
    }


    // /////////////////////////////////////////////////
    // Google Drive support
    // /////////////////////////////////////////////////

    @Override
    public void onConnected(Bundle bundle) {
        // Builds the launcher for Drive's file picker, limited to the folder MIME type so the user
        // can only pick a folder, bound to the now connected client.
        IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                .setMimeType(new String[] {
                        DriveFolder.MIME_TYPE
                }).build(mGoogleApiClient);

        Bundle args = new Bundle();
        args.putParcelable(ChooseGFolderMessageDialog.ARG_INTENT_SENDER, intentSender);

        // The picker is not launched at once: a message dialog explains the step and launches the
        // IntentSender from its click handler.
        ChooseGFolderMessageDialog dialog = new ChooseGFolderMessageDialog();
        dialog.setArguments(args);
        dialog.setMessage(getString(R.string.backup_gdrive_dlg_choose_folder_message));
        dialog.show(getFragmentManager(), ChooseGFolderMessageDialog.class.getName(), true);

        Log.d("GFILE", "onConnected: " + bundle);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("GFILE", "onConnectionSuspended: " + cause);

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure callback can arrive after the fragment has left its activity; without this
        // check getActivity() would be null below.
        if (isAdded()) {
            if (connectionResult.hasResolution()) {
                try {
                    // The resolution is started from the activity with
                    // RESOLVE_CONNECTION_REQUEST_CODE, and a RESULT_OK answer makes
                    // onActivityResult reconnect.
                    connectionResult.startResolutionForResult(getActivity(), RESOLVE_CONNECTION_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {

                }
            } else {
                // Without a resolution, Play services' own error dialog for the error code is
                // shown, with 0 as its request code.
                GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0)
                        .show();
            }
        }
    }

    /**
     * Message dialog whose button click launches the Drive folder picker passed in through
     * ARG_INTENT_SENDER.
     */
    public static class ChooseGFolderMessageDialog extends MessageDialog {

        public static final String ARG_INTENT_SENDER = "ChooseGFolderMessageDialog.ARG_INTENT_SENDER";

        @Override
        public void onClick(DialogInterface dialog, int which) {
            IntentSender intentSender = getArguments().getParcelable(ARG_INTENT_SENDER);
            try {
                // Started from the activity, so the result arrives with
                // CHOOSE_FOLDER_REQUEST_CODE, the case onActivityResult handles by saving the
                // folder id.
                getActivity().startIntentSenderForResult(intentSender, BackupsFragment.CHOOSE_FOLDER_REQUEST_CODE, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException ex) {
                ex.printStackTrace();
            }
        }
    }


	// /////////////////////////////////////////////////
	// Classes
	// /////////////////////////////////////////////////

    /**
     * Class used to pick backup file for restoring
     */
    public static class BackupPickerDialog extends BaseDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Lists the local backups with an extra first row for restoring from Google Drive.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.backup_restore_list_dlg_title);
            ArrayList<File> filesList = Backups.getBackupsList(getActivity());
            // The null at index 0 marks the Drive row; with two backups a and b the list becomes
            // [null, a, b], so row 0 opens Drive and row 2 picks b.
            filesList.add(0, null); // Add first special item
            builder.setAdapter(new FilesListAdapter(getActivity(), filesList), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The click index maps straight into filesList, which the adapter shows in the
                    // same order.
                    onPickFile(filesList.get(which));
                }
            });
            return builder.create();
        }

        private void onPickFile(File file) {
            // A real file goes to the restore confirmation with its absolute path; the null row
            // starts the Google Drive restore.
            if (file != null) {
                sInstance.showRestoreAccepDialog(file.getAbsolutePath());
            } else {
                sInstance.onRestoreFromGoogleDrive();
            }
        }

        private class FilesListAdapter extends ArrayAdapter<File> {

            private LayoutInflater mInflater;

            public FilesListAdapter(Context context, List<File> objects) {
                super(context, android.R.layout.simple_list_item_1, android.R.id.text1, objects);
                mInflater = LayoutInflater.from(context);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                File item = getItem(position);
                // The null row is labelled with the Drive text, every other row with the file's
                // name.
                if (item == null) {
                    ((TextView) convertView.findViewById(android.R.id.text1)).setText(R.string.backup_restore_from_gdrive_text);
                } else {
                    ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getName());
                }
                return convertView;
            }

        }
    }

    /**
     * Class used to ask user about backup name during backup making process
     */
    public static class BackupMakeDialog extends BaseDialogFragment {

        public static final String ARG_FILE_NAME = "file_name";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance is retained across configuration changes.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get view and restore it's values
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_backup_making, null);
            final EditText edText = (EditText) view.findViewById(R.id.edText);
            builder.setView(view);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The typed name gets the backup extension appended; onBackupCreate then
                    // prepends the backups folder, so "week1" becomes the folder followed by
                    // "week1" and the extension.
                    sInstance.onBackupCreate(edText.getText().toString() + Backups.BACKUP_EXTENSION);
                }
            });
            // Restore values
            Bundle args = getArguments();
            // The default name from the arguments fills the field; with no arguments or no name
            // the field stays empty.
            if (args != null) {
                String text = args.getString(ARG_FILE_NAME);
                if (text != null) {
                    edText.setText(text);
                }
            }

            return builder.create();
        }
    }

    /**
     * Class used to show user progress of backup making or restoring
     */
    public static class BackupProgressDialogInner extends BackupProgressDialog {
        @Override
        public boolean onComplete(int command, int resultCode) {
            super.onComplete(command, resultCode);

            if (isResumed()) {
                final MessageDialog message = new MessageDialog();
                message.setMessage(getMessage(getResources(), command, resultCode));
                message.show(getFragmentManager(), null, true);

                return true;
            } else {
                return false;
            }
        }

        /**
         * Turns a finished command and its result code into the text shown to the user; 0 means
         * success.
         */
        public static String getMessage(Resources res, int command, int resultCode) {
            String message = null;
            // A nonzero code is prefixed to the task's error text, e.g. a creation failing with
            // code 3 gives "Err:3. " followed by the string BackupMakingTask maps 3 to; a command
            // other than make or restore returns null.
            if (resultCode != 0) {
                switch (command) {
                    case BackupService.COMMAND_MAKE:
                        message = "Err:" + resultCode + ". " +
                                res.getString(BackupMakingTask.errorCodeToStringResource(resultCode));
                        break;
                    case BackupService.COMMAND_RESTORE:
                        message = "Err:" + resultCode + ". " +
                                res.getString(BackupRestoringTask.errorCodeToStringResource(resultCode));
                        break;
                }
            } else {
                switch (command) {
                    case BackupService.COMMAND_MAKE:
                        message = res.getString(R.string.dlg_backup_created);
                        break;
                    case BackupService.COMMAND_RESTORE:
                        message = res.getString(R.string.dlg_backup_restored);
                        break;
                }
            }
            return message;
        }
    }

    /**
     * Class used to ask user about agreement for backup restoring
     */
    public static class BackupRestoreAcceptDialog extends YesNoDialog {

        public static final String FILE_NAME = "BackupResoreAcceptDialog.FILE_NAME";

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button starts the restore; any other button does nothing, and the
            // path comes from the arguments set by showRestoreAccepDialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String backupFile = getArguments().getString(FILE_NAME);
                sInstance.onBackupRestore(backupFile);
            }
        }
    }

    /**
     * Class used to pick file from GDrive
     */
    public static class GDriveBackupPickerDialog extends BaseGDriveDialogFragment {

        /**
         * Null until onCreateDialog runs, which lets onConnected tell whether the list can be
         * filled yet.
         */
        private FilesListAdapter mAdapter;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.backup_restore_list_dlg_title);
            // The list starts empty and is filled asynchronously by loadList; the click handler
            // reads the same list the adapter shows.
            final ArrayList<Metadata> filesList = new ArrayList<Metadata>();
            mAdapter = new FilesListAdapter(getActivity(), filesList);
            builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPickFile(filesList.get(which));
                }
            });

            // Check if client already connected
            if (isConnected()){
            	loadList();
            }

            return builder.create();
        }

        @Override
        public void onConnected(Bundle bundle) {
        	super.onConnected(bundle);

        	
            // Handles the other order: a connection arriving before onCreateDialog made the
            // adapter is skipped here, and onCreateDialog loads the list since the client is then
            // connected.
            if (mAdapter != null) {
                loadList();
            }
        }
        
        private void loadList() {
        	// Get parent folder id
            String prefKey = getString(R.string.opt_key_backup_gdrive);
            String gdriveFolder = AppModel.getInstance(getActivity()).getPrefs().getString(prefKey, null);
            // The folder id was saved as an encoded string when the folder was chosen;
            // onRestoreFromGoogleDrive opens this dialog only when that preference exists.
            DriveId driveFolderId = DriveId.decodeFromString(gdriveFolder);
            // Load folder content
            DriveFolder driveFolder = Drive.DriveApi.getFolder(mGoogleApiClient, driveFolderId);
            // Show progress
            ProgressDialog progressDialog = new ProgressDialog();
            // The progress dialog closes when the local DISMISS_ACTION broadcast sent at the end
            // of onResult arrives.
            progressDialog.setDismissAction(ProgressDialog.DISMISS_ACTION);
            progressDialog.show(getChildFragmentManager(), null, true);
            // Start loading
            driveFolder.listChildren(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(DriveApi.MetadataBufferResult result) {
                    // A dialog gone while the list loaded (the screen turned) drops the result; the
                    // dialog made in its place loads the list again.
                    if (!isAdded()) {
                        return;
                    }
                    if (!result.getStatus().isSuccess()) {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage(result.getStatus().getStatusMessage());
                        messageDialog.show(getFragmentManager(), null, true);
                        dismiss();
                    } else {
                        // Only files are listed; subfolders of the backup folder are skipped.
                        for (Metadata m : result.getMetadataBuffer()) {
                            if (!m.isFolder()) {
                                // freeze() copies the metadata so the adapter items stay valid
                                // after the buffer is released below.
                                mAdapter.add(m.freeze());
                            }
                        }
                        // The metadata buffer holds its entries until released; it is released
                        // once every file has been copied out.
                        result.getMetadataBuffer().release();

                        // An empty folder shows a message and closes the picker instead of showing
                        // an empty list.
                        if (mAdapter.getCount() == 0) {
                            MessageDialog messageDialog = new MessageDialog();
                            messageDialog.setMessage(getString(R.string.backup_restore_from_gdrive_empty_messge));
                            messageDialog.show(getFragmentManager(), null, true);
                            dismiss();
                        } else {
                            mAdapter.notifyDataSetChanged();
                            Log.d("GFILE", "mAdapter.getCount() = " + mAdapter.getCount());
                        }
                    }
                    // Sent on failure and success alike, so the progress dialog never stays open
                    // after the listing returns.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(ProgressDialog.DISMISS_ACTION));
                }
            });
        }

        private void onPickFile(final Metadata file){
        	// The list click closes this dialog, so the fragment manager and the application
        	// context are taken now for the callbacks that run after it is gone.
        	final FragmentManager fragmentManager = getFragmentManager();
        	final Context context = getActivity().getApplicationContext();
        	// The pick outlives this dialog, so it takes the client over and disconnects it when done.
        	final GoogleApiClient client = mGoogleApiClient;
        	mGoogleApiClient = null;
        	
            ProgressDialog progressDialog = new ProgressDialog();
            progressDialog.setDismissAction(ProgressDialog.DISMISS_ACTION);
            progressDialog.setMessage(getString(R.string.backup_restore_from_gdrive_loading_message));
            // Shown in the parent fragment manager, not the child one, so the progress outlives
            // this closing dialog.
            progressDialog.show(getFragmentManager(), null, true);

            // Uses the client taken over above, since mGoogleApiClient is already null.
            DriveFile driveFile = Drive.DriveApi.getFile(client, file.getDriveId());
            driveFile.open(client, DriveFile.MODE_READ_ONLY, null)
                    .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                        @Override
                        public void onResult(DriveApi.DriveContentsResult result) {
                        	// Create folder to save backup locally
                            final File tempFolder = new File(AppFileUtils.getTempFolder());
                            tempFolder.mkdirs();
                            final File localFile = new File(tempFolder, file.getOriginalFilename());
                            if (localFile.exists()) {
                                localFile.delete();
                            }                            
                            // On failure the Drive status message is shown, the progress closed
                            // and the client disconnected, as the taken-over client is owned here
                            // now.
                            if (!result.getStatus().isSuccess()) {
                                MessageDialog messageDialog = new MessageDialog();
                                messageDialog.setMessage(result.getStatus().getStatusMessage());
                                messageDialog.show(fragmentManager, null, true);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProgressDialog.DISMISS_ACTION));
                                client.disconnect();
                            } else {
                                final DriveContents contents = result.getDriveContents();
                                // The copy of the Drive contents to the local file runs off the
                                // main thread; onPostExecute runs back on it to show dialogs.
                                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(Void... params) {
										return FileUtils.copy(contents.getInputStream(), localFile);
									}

									@Override
									protected void onPostExecute(Boolean result) {
										// A successful copy goes to the same restore confirmation
										// as a local pick; a failed one shows a short "Error"
										// toast instead.
										if (result){
											sInstance.showRestoreAccepDialog(localFile.getAbsolutePath());
										} else {
											Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
										}
										LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProgressDialog.DISMISS_ACTION));
										// The progress is closed and the client disconnected on
										// both outcomes, ending the takeover started in
										// onPickFile.
										client.disconnect();
									}
                                	
								};
								task.execute();
                            }
                        }
                    });
        }

        private class FilesListAdapter extends ArrayAdapter<Metadata> {

            private LayoutInflater mInflater;

            public FilesListAdapter(Context context, List<Metadata> objects) {
                super(context, android.R.layout.simple_list_item_1, android.R.id.text1, objects);
                mInflater = LayoutInflater.from(context);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                // Rows show the Drive title of each file rather than its original file name.
                Metadata item = getItem(position);
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getTitle());
                return convertView;
            }

        }
    }

}

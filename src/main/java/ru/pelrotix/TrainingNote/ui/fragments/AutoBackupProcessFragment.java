/*
 * Runs an automatic backup from a fragment with no visible UI. On its first view creation it makes
 * sure the backups folder exists and starts BackupService with a make command, the active user and
 * a target file path. It then shows a progress dialog that listens for the task's progress
 * broadcasts. The static isStarted flag is shared by every instance and keeps a recreated fragment
 * from launching a second backup. When the dialog reports completion it calls back into this
 * fragment, which trims auto backups on a zero result, finishes the host activity and clears the
 * flag.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.services.BackupService;
import ru.pelrotix.TrainingNote.tasks.BackupMakingTask;
import ru.pelrotix.TrainingNote.ui.dialogs.BackupProgressDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.ProgressDialog;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;

public class AutoBackupProcessFragment extends BaseFragment {

    /**
     * Static, so it outlives any single fragment instance; while true, onViewCreated starts
     * neither the service nor the dialog, and only notifyBackupIsCreated sets it back to false.
     */
    private static boolean isStarted = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A bare View is returned because the fragment only hosts the service start and its child
        // progress dialog.
        return new View(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isStarted) {
            // Done before the service starts, so the folder for the file path passed below already
            // exists.
            FileUtils.createDir(AppFileUtils.getBackupsFolder());

            // Start auto backup service
            Intent intent = new Intent(getActivity(), BackupService.class);
            intent.putExtra(BackupService.EXTRA_COMMAND, BackupService.COMMAND_MAKE);
            intent.putExtra(BackupService.EXTRA_USER, AppModel.getInstance(getActivity()).getActiveUser());
            // The file name is derived from the same active user that is sent as EXTRA_USER.
            intent.putExtra(BackupService.EXTRA_FILE, AppFileUtils.getBackupsFolder() +
                    Backups.getAutoBackupFileName(AppModel.getInstance(getActivity()).getActiveUser()));
            getActivity().startService(intent);

            // Show dialog
            BackupProgressDialogInner progressDialog = new BackupProgressDialogInner();
            Bundle args = new Bundle();
            // These keys tell the dialog which local broadcast action and extra carry progress,
            // matching those of BackupMakingTask.
            args.putString(ProgressDialog.ARG_PORGRESS_ACTION, BackupMakingTask.ACTION_PROGRESS_NOTIFY);
            args.putString(ProgressDialog.ARG_PORGRESS_EXTRA, BackupMakingTask.EXTRA_PROGRESS);
            progressDialog.setArguments(args);
            progressDialog.setMessage(getString(R.string.backup_create_dlg_message));
            // The child fragment manager makes this fragment the dialog's parent, which is how
            // BackupProgressDialogInner finds it again through getParentFragment.
            progressDialog.show(getChildFragmentManager(), null, true);
            // Set only after the service and the dialog have both been launched.
            isStarted = true;
        }
    }

    /**
     * The activity finishes on any outcome; after a made backup only the set count of auto backups
     * is kept.
     */
    protected void onBackupCreated(int result) {
        // Finish activity
        Activity activity = getActivity();
        if (activity != null) {
            // Only a result of 0 triggers trimming; any other code still finishes the activity.
            if (result == 0) {
                Backups.trimAutoBackups(activity);
            }
            activity.finish();
        }

        // Reset the started flag
        notifyBackupIsCreated();
    }

    /**
     * Public and static, so the flag can also be cleared from outside a fragment instance;
     * onBackupCreated calls it even when no activity is attached.
     */
    public static void notifyBackupIsCreated() {
        isStarted = false;
    }

    /**
     * A static nested dialog holds no reference to the fragment and reaches it only through
     * getParentFragment.
     */
    public static class BackupProgressDialogInner extends BackupProgressDialog {
        @Override
        public boolean onComplete(int command, int resultCode) {
            boolean result = false;
            Fragment fragment = getParentFragment();
            if (fragment instanceof AutoBackupProcessFragment) {
                ((AutoBackupProcessFragment) fragment).onBackupCreated(resultCode);
                result = true;
            }
            // The non-short-circuit | always runs super.onComplete, and the method returns true if
            // either this class or the base class handled the completion.
            return super.onComplete(command, resultCode) | result;
        }
    }
}

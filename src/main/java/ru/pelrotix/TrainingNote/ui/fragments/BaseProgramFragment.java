/*
 * Shared base for the active and archived program lists; the IsArchive argument switches the list
 * into archive mode, which turns off layout auto hiding. Its protected actions open
 * UserProgramEditFragment or UserTrainingsFragment in SimpleFragmentActivity, or show confirmation
 * and picker dialogs as child fragments. The nested static dialogs do the work once confirmed:
 * deleting a program together with the rows that reference it, stamping an archive date, or
 * preparing a training through TrainingUpdater before AppModel starts it. A training can start
 * only when none is active and the program has at least one exercise.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.tasks.TrainingUpdater;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.MessageDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.ProgressDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.TimePickerDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.YesNoDialog;

/**
 * Base programs fragment for current active programs and archive
 */
public class BaseProgramFragment extends ListFragmentDraggable {

    /**
     * Boolean argument key; when it is absent, isArchive treats the fragment as the active
     * programs list.
     */
    public static final String ARG_IS_ARCHIVE = "IsArchive";

    /**
     * Inflate layout
     *
     * @param inflater inflater to inflate a layout
     * @return inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Disable auto hiding for archive
        if (isArchive()) {
            autoHideLayout.setAutoHiding(false);
            // hide layout, if made visible previously
            autoHideLayout.hide(false);
        }

        return rootView;
    }

    /**
     * Fragment life cycle method. Called to do initial creation.
     *
     * @param savedInstanceState Previously saved instance state, or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu so that subclasses can add their own items.
        setHasOptionsMenu(true);
    }


    /**
     * Add new program
     */
    protected void addProgram() {
        // No argument bundle is passed, so ARG_ITEM_ID is absent, unlike in editProgram and
        // copyProgram.
        SimpleFragmentActivity.start(getActivity(),
                getString(R.string.activity_program_new),
                UserProgramEditFragment.class, null);
    }

    /**
     * Edit some program
     */
    protected void editProgram(long id) {
        Bundle args = new Bundle();
        args.putLong(UserProgramEditFragment.ARG_ITEM_ID, id);
        SimpleFragmentActivity.start(getActivity(),
                getString(R.string.activity_program_edit),
                UserProgramEditFragment.class, args);
    }

    /**
     * Copy program
     */
    protected void copyProgram(long id) {
        Bundle args = new Bundle();
        args.putLong(UserProgramEditFragment.ARG_ITEM_ID, id);
        // Same item id as in editProgram, plus ARG_MAKE_COPY, which asks the edit screen for a
        // copy of this program.
        args.putBoolean(UserProgramEditFragment.ARG_MAKE_COPY, true);
        SimpleFragmentActivity.start(getActivity(),
                getString(R.string.activity_program_copy),
                UserProgramEditFragment.class, args);
    }

    /**
     * Start training
     */
    protected boolean startTraining(long id) {
        // Check for active training
        if (AppModel.getInstance(getActivity()).isTrainingStarted()) {
            // Only one training may be active, so a message is shown and the method falls through
            // to return false without opening the picker.
            MessageDialog dialog = new MessageDialog();
            dialog.setMessage(getString(R.string.active_training_dlg_failed_to_edit_training));
            dialog.show(getChildFragmentManager(), MessageDialog.class.getName(), true);
        } else {
            // Check that this program is not empty
            if (isHasExercises(id)) {
                // Start training now or in future
                TrainingDatePickerDialog dialog = new TrainingDatePickerDialog();
                // The program id is stored on the dialog, where onTimePicked reads it back with
                // getItemId.
                dialog.setItemId(id);
                dialog.setLayout(R.layout.dialog_date_time_picker);
                // The picker's initial value is the current time.
                dialog.setTime(System.currentTimeMillis());
                dialog.setTitle(getString(R.string.programs_dlg_start_title));
                dialog.show(getChildFragmentManager(), "StartTraining", true);
                // This is the only path that returns true: the start picker was shown.
                return true;
            } else {
                MessageDialog dialog = new MessageDialog();
                dialog.setMessage(getString(R.string.programs_start_empty_error));
                dialog.show(getChildFragmentManager(), MessageDialog.class.getName(), true);
            }
        }
        return false;
    }

    /**
     * Show trainings for some program
     */
    protected void showTrainings(long id) {
        Bundle args = new Bundle();
        args.putLong(UserTrainingsFragment.ARG_PROGRAM_ID, id);
        SimpleFragmentActivity.start(getActivity(),
                getString(R.string.activity_trainings),
                UserTrainingsFragment.class, args);
    }

    /**
     * Move program to archive
     */
    protected void moveToArchive(long id) {
        // Only asks for confirmation; the archive date is written in
        // MoveProgramToArchiveDialog.onClick if the user agrees.
        YesNoDialog dialog = new MoveProgramToArchiveDialog();
        dialog.setItemId(id);
        dialog.setTexts(null, getString(R.string.programs_to_archive_message));
        dialog.show(getChildFragmentManager(), "ArchivateProgram", true);
    }

    /**
     * Delete program
     */
    protected void deleteProgram(long id) {
        YesNoDialog dialog = new DeleteProgramDialog();
        dialog.setItemId(id);
        dialog.setTexts(null, getString(R.string.programs_delete_message));
        dialog.show(getChildFragmentManager(), "DeleteProgram", true);
    }

    /**
     * Confirmation dialog for deleting program
     */
    public static class DeleteProgramDialog extends YesNoDialog {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any button other than the positive one leaves the data untouched.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Each of the five deletes uses the active user's table URI with id 0 and selects
                // rows by a column instead of by the URI id.
                String user = AppModel.getInstance(getActivity()).getActiveUser();
                // Tables are cleared one at a time in this order, and each child table is matched
                // on its own program id column.
                ContentResolver resolver = getActivity().getContentResolver();
                // Delete program
                resolver.delete(DB_UserTables.ProgramsTable.getUri(user, 0),
                        "_id = " + getItemId(), null);
                // Delete program exercises
                resolver.delete(DB_UserTables.ProgramExercisesTable.getUri(user, 0),
                        "program_id = " + getItemId(), null);
                // Delete trainings of this program
                resolver.delete(DB_UserTables.TrainingsTable.getUri(user, 0),
                        "training_program_id = " + getItemId(), null);
                // Delete training exercises of this program
                resolver.delete(DB_UserTables.TrainingExercisesTable.getUri(user, 0),
                        "training_exercise_program_id=" + getItemId(), null);
                // Delete training executions of this program
                resolver.delete(DB_UserTables.TrainingExecutionsTable.getUri(user, 0),
                        "training_program_id = " + getItemId(), null);
            }
        }
    }

    /**
     * Confirmation dialog for move program to archive
     */
    public static class MoveProgramToArchiveDialog extends YesNoDialog {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ContentValues values = new ContentValues();
                // Archiving only sets program_archive_date to the current time; the row itself
                // stays and is addressed here by item id in the URI rather than by a selection.
                values.put("program_archive_date", System.currentTimeMillis());
                getActivity().getContentResolver().update(
                        DB_UserTables.ProgramsTable.getUri(AppModel.getInstance(getActivity()).getActiveUser(), getItemId()),
                        values, null, null);
            }
        }
    }

    /**
     * Date and time picker whose chosen time becomes the training start; it shows a progress
     * dialog, runs TrainingUpdater on the program's start-training URI, and only after that starts
     * the training in AppModel.
     */
    public static class TrainingDatePickerDialog extends TimePickerDialog {

        /**
         * Local broadcast action shared by the progress dialog and the updater's onPostExecute,
         * which sends it to close that dialog.
         */
        private static final String DISMISS_ACTION = "BaseProgramFragment.TrainingDatePickerDialog.ProgressDialog.DISMISS_ACTION";

        @Override
        protected void onTimePicked(final long timeMillis) {
            // Held in final locals so the anonymous TrainingUpdater can still read them after this
            // method returns.
            final long programId = getItemId();

            // Show dialog
            ProgressDialog progressDialog = new ProgressDialog();
            progressDialog.setMessage(getString(R.string.programs_dlg_prepare_message));
            progressDialog.setDismissAction(DISMISS_ACTION);
            // Shown through getFragmentManager, not a child manager, so the progress dialog is not
            // a child of this picker dialog.
            progressDialog.show(getFragmentManager(), ProgressDialog.class.getName(), true);

            // Start updating
            TrainingUpdater starter = new TrainingUpdater(getActivity()) {
                @Override
                protected void onPostExecute(Void result) {
                    // Dismiss progress dialog
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(DISMISS_ACTION));
                    // Start training
                    AppModel.getInstance(getActivity()).startTraining(programId, timeMillis);
                }
            };
            // The updater runs asynchronously; AppModel.startTraining is reached only in
            // onPostExecute, after the progress dialog has been told to close.
            starter.execute(DB_UserTables.getStartTrainingUri(AppModel.getInstance(getActivity()).getActiveUser(), programId));
        }
    }

    /**
     * Check that program has exercises
     */
    protected boolean isHasExercises(long programId) {
        // Only the _id column is queried, because the number of rows is the only thing used.
        Cursor cursor = getActivity().getContentResolver()
                .query(DB_UserTables.ProgramExercisesTable.getUri(AppModel.getInstance(getActivity()).getActiveUser(), 0l),
                        new String[]{"_id"},
                        "program_id = " + programId, null, null);
        boolean isHasExercises = cursor.getCount() > 0;
        // Closed before returning, since only the count is needed.
        cursor.close();
        return isHasExercises;
    }

    //*********************************************************************************************
    // Other

    /**
     * Check if this fragment created to show archive items
     */
    public boolean isArchive() {
        Bundle args = getArguments();
        // Missing arguments and a missing key both yield false, which means the active programs
        // list.
        if (args != null && args.containsKey(ARG_IS_ARCHIVE)) {
            return args.getBoolean(ARG_IS_ARCHIVE);
        } else {
            return false;
        }
    }
}

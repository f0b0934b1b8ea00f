/*
 * Asks the user to confirm copying an exercise's executions from an earlier training into the
 * current one, and performs the copy on OK. The copy runs through the content provider in three
 * steps, in this order: delete the target exercise's current executions, ask the provider to copy
 * the history rows into it, then reset the target exercise row's completion flag, insert date and
 * comments. All ids, the date and the earlier comment come from the fragment arguments. When the
 * work is done, or an id is missing, the hosting activity is finished.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;

public class ExerciseHistoryCopyDialog extends BaseEditDialog implements DialogInterface.OnClickListener {
    public static final String ARG_TRAINING_ID = "ExerciseHistoryCopyDialog.ARG_TRAINING_ID";
    public static final String ARG_EXERCISE_ID = "ExerciseHistoryCopyDialog.ARG_EXERCISE_ID";
    public static final String ARG_TRAINING_DATE = "ExerciseHistoryCopyDialog.ARG_TRAINING_DATE";
    public static final String ARG_EXERCISE_COMMENT = "ExerciseHistoryCopyDialog.ARG_EXERCISE_COMMENT";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.measure_history_copy_dlg_title);
        dialog.setMessage(R.string.measure_history_copy_dlg_message);
        dialog.setPositiveButton(android.R.string.ok, this);
        dialog.setNegativeButton(android.R.string.cancel, null);

        return dialog.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cancel button has no listener, so only OK reaches this method.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Bundle args = getArguments();

            // Get arguments
            final long trainingExerciseId = args.getLong(ARG_ITEM_ID);
            final long trainingId = args.getLong(ARG_TRAINING_ID);
            final long historyExerciseId = args.getLong(ARG_EXERCISE_ID);
            final long trainingDate = args.getLong(ARG_TRAINING_DATE);
            final String exerciseComment = args.getString(ARG_EXERCISE_COMMENT);
            // All three ids are needed to build the delete and copy filters. If any is missing,
            // the activity closes without touching the database.
            if (trainingExerciseId == 0 || trainingId == 0 || historyExerciseId == 0) {
                getActivity().finish();
                return;
            }

            // Get user name
            final String userName = AppModel.getInstance(getActivity()).getActiveUser();

            // Start copy
            // DB operations
            ContentResolver cr = getActivity().getContentResolver();

            // Remove old exercise executions
            String where = "exercise_id" + "=" + trainingExerciseId;
            // The rows to delete are chosen by the where clause, not by the URI id. Deleting first
            // clears the target's existing executions before the copy adds the history rows.
            cr.delete(DB_UserTables.ATExecutionsTable.getUri(userName, 0), where, null);

            // Copy exercise from history
            Uri uri = DB_UserTables.ATExecutionsTable.getUriCopyFromHistory(userName, trainingExerciseId);
            where = "training_id" + "=" + trainingId
                    + " AND " + "training_exercise_id" + "=" + historyExerciseId;
            // Passing no values to the copy-from-history URI acts as the copy request. The where
            // clause picks the source rows: those of the history training that belong to the
            // history exercise.
            cr.update(uri, null, where, null);

            // Copy some data from exercise
            ContentValues values = new ContentValues();
            values.put("exercise_completed", false);
            values.put("at_exercise_insert_date", trainingDate);
            String oldComment;
            // A missing comment is stored as an empty string rather than null.
            if (exerciseComment == null) {
                oldComment = "";
            } else {
                oldComment = exerciseComment;
            }
            values.put("at_exercise_comment_old", oldComment);
            values.put("at_exercise_comment_new", "");

            uri = DB_UserTables.ATExercisesTable.getUri(userName, trainingExerciseId);
            cr.update(uri, values, null, null);
            getActivity().finish();
        }
    }
}

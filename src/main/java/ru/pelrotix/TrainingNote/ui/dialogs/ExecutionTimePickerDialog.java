/*
 * Time picker that writes the picked time to program_execution_timeout of the active user's
 * program exercise whose id is in the arguments, then runs TimePickerDialog's own handling.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.content.ContentValues;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.database.DB_UserTables;

public class ExecutionTimePickerDialog extends TimePickerDialog {

	@Override
	protected void onTimePicked(long timeMillis) {
		// Save exercise execution time
		AppModel model = AppModel.getInstance(getActivity());
		String userName = model.getActiveUser();
		
		ContentValues cv = new ContentValues();
        cv.put("program_execution_timeout", timeMillis);
        // The row is saved before super.onTimePicked is called, so the value is written before any
        // listener is told.
        getActivity().getContentResolver().update(DB_UserTables.ProgramExercisesTable.getUri(userName, getItemId()), cv, null, null);
		
		// Call listener
		super.onTimePicked(timeMillis);
	}
}

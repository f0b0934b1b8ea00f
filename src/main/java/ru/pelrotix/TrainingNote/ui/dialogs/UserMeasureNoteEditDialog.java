/*
 * Edits the note kept for one measure date of the active user. It prefills the text from a stored
 * row with that date, and OK inserts a row holding the date and the text through the content
 * resolver. The date comes from setMeasureDate's argument, else from today's measure date via
 * dateToMeasureDate.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;

public class UserMeasureNoteEditDialog extends BaseDialogFragment {
	private static final String ARG_DATE = "date";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read once when the dialog is built; the OK handler saves under this user.
		final String user = AppModel.getInstance(getActivity()).getActiveUser();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_measure_note_edit, null);
		final EditText edNote = (EditText) view.findViewById(R.id.edNote);

		builder.setTitle(R.string.measure_comment_edit_tile);
		builder.setView(view);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContentValues values = new ContentValues();
				// getMeasureDate is evaluated when OK is pressed, so with no date argument it uses
				// the measure date at that moment.
				values.put("measure_date", getMeasureDate());
				values.put("measure_note", edNote.getText().toString());
				
				// Writes to the same user URI that the query below reads from.
				getActivity().getContentResolver().insert(DB_UserTables.MeasureHistoryTable
						.getUri(user, 0L), values);
			}
		});
		
		// The selection is built from a long, so only a number enters the SQL text; only the first
		// matching row is read.
		Cursor cursor = getActivity().getContentResolver().query(
				DB_UserTables.MeasureHistoryTable.getUri(user, 0L),
				new String[] { "measure_note" },
				"measure_date = " + getMeasureDate(),
				null,
				null);

		// With a null cursor or no matching row, the field stays empty.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				edNote.setText(cursor.getString(cursor.getColumnIndex("measure_note")));
			}
			cursor.close();
		}
		
		return builder.create();
	}
	
	/**
	 * Stores the date in the arguments; call it before the dialog is added, since setArguments
	 * requires that.
	 */
	public void setMeasureDate(long date) {
		Bundle mArgs = getArguments();
		if(mArgs == null) {
			mArgs = new Bundle();
		}
		mArgs.putLong(ARG_DATE, date);
		setArguments(mArgs);
	}
	
	/**
	 * Does nothing when there are no arguments; afterwards getMeasureDate falls back to today's
	 * measure date.
	 */
	public void removeDate() {
		Bundle mArgs = getArguments();
		if(mArgs != null) {
			mArgs.remove(ARG_DATE);
			setArguments(mArgs);
		}
	}
	
	/**
	 * Falls back to today's measure date when the arguments hold no date, as after removeDate.
	 */
	public long getMeasureDate() {
		Bundle mArgs = getArguments();
		return mArgs != null && mArgs.containsKey(ARG_DATE) ? mArgs.getLong(ARG_DATE) : DB_UserTables.MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis()); 
	}
}

/*
 * Edits or creates a dimension record with a name and a short name. The item id from
 * BaseEditDialog selects the mode. A nonzero id preloads the fields from that dimension's row, and
 * OK then updates the row. Id 0 leaves the fields empty, and OK inserts a new row. Cancel discards
 * the edits.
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

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;

public class DimensionEditDialog extends BaseEditDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		
		// Inflate and set view
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.dialog_dimension_edit, null);
		
		// Get views
		final EditText edName = (EditText) rootView.findViewById(R.id.edName);
		final EditText edShortName = (EditText) rootView.findViewById(R.id.edLongName);
		
		alertDialogBuilder.setView(rootView);
		// The listener is empty; AlertDialog still closes itself when Cancel is pressed.
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Save dimension
				ContentValues cv = new ContentValues();
				cv.put("dim_name", edName.getText().toString());
				cv.put("dim_short_name", edShortName.getText().toString());
				// The id is read from the arguments again at click time, so it matches the one
				// used to load the fields.
				long idDimension = getItemId();
				if (idDimension != 0) {
					getActivity().getContentResolver().update(DbExTables.DimensionsTable.getUri(idDimension), cv, null, null);
				} else {
					getActivity().getContentResolver().insert(DbExTables.DimensionsTable.CONTENT_URI, cv);
				}
			}
		});
		
		// Load dimension
		long idDimension = getItemId();
		if (idDimension != 0) {
			// A null cursor or no matching row leaves both fields blank, yet OK still updates by
			// this id.
			Cursor dimension = getActivity().getContentResolver().query(DbExTables.DimensionsTable.getUri(idDimension), null, null, null, null);
			if (dimension != null) {
				if (dimension.moveToFirst()) {
					edName.setText(dimension.getString(dimension.getColumnIndex("dim_name")));
					edShortName.setText(dimension.getString(dimension.getColumnIndex("dim_short_name")));
				}
				dimension.close();
			}
		}
		
		return alertDialogBuilder.create();
	}
}

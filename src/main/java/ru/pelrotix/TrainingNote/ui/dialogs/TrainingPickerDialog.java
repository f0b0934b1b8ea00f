/*
 * Lists the active user's trainings, newest date first, in a list dialog. A tap hands the row's id
 * and a two-line text, the program name and formatted training date, to the parent fragment if it
 * implements OnTrainingPickListener. The cursor queried in onCreateDialog backs both the adapter
 * and the click handler. It is closed in onDestroy.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.ui.adapters.TrainingsListAdapter;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class TrainingPickerDialog extends BaseDialogFragment {
	/**
	 * Shared by the list adapter and the click handler, so it stays open until onDestroy.
	 */
	private Cursor mCursor;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_training_pick_title);
        
        // The id is requested qualified by table name but looked up later as "_id" in the click
        // handler.
        mCursor = getActivity().getContentResolver().query(
        		DB_UserTables.TrainingsTable.getRelatedUri(AppModel.getInstance(getActivity()).getActiveUser()),
        		new String[] {
        			"trainings._id",
        		    "program_name",
        		    "program_desc",
        		    "training_date",
        		    "training_time"
					}, 
        		null,
				null,
				"training_date DESC");
        TrainingsListAdapter mAdapter = new TrainingsListAdapter(getActivity(), mCursor, 0) {
        	@Override
        	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        		View view = super.newView(context, cursor, parent);
        		// Rows reuse the trainings list layout with its context-menu button hidden, so a
        		// tap on the row is the only action.
        		view.findViewById(R.id.btnContextMenu).setVisibility(View.GONE);
        		return view;
        	};
        };
        
        builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Fragment target = getParentFragment();
				if (target != null && target instanceof OnTrainingPickListener) {
					
					// The adapter maps list position i to cursor row i, so moving to which reaches
					// the tapped training.
					mCursor.moveToPosition(which);
					
					long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
					String info = mCursor
							.getString(mCursor.getColumnIndex("program_name"))
							+ "\n"
							+ TextUtils.dateToString(getActivity(), mCursor.getLong(mCursor.getColumnIndex("training_date")), true);
					
					((OnTrainingPickListener) target).onTrainingPick(id, info);
				}
			}
		});
        
        AlertDialog dialog = builder.create();
        // The list view exists only after create(), so dividers and background are set on the
        // built dialog.
        dialog.getListView().setDivider(null);
		dialog.getListView().setBackgroundColor(getActivity().getResources().getColor(R.color.light__app_back));
		
		return dialog;
	}

	@Override
	public void onDestroy() {
		// Null when onCreateDialog never ran.
		if (mCursor != null) mCursor.close();
		super.onDestroy();
	}
	
	/**
	 * Callback when training is pick
	 */
	public interface OnTrainingPickListener {
		void onTrainingPick(long trainingId, String trainingInfo);
	}
}

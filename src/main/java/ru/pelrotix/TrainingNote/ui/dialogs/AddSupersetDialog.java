/*
 * Lets the user pick two exercises and adds them to a training program as one superset entry.
 * setup() stores the program id, microperiod and dynamic-timeout flag in the fragment arguments
 * before the dialog is shown. Each exercise label starts a selection activity, and its result
 * comes back through onActivityResult into mExercise1Id or mExercise2Id, which updateValues() then
 * renders. On OK, DataBaseUtils supplies a superset id for the pair, and that id is inserted as a
 * new program exercise row placed last in the program. If either id is unset, a child message
 * dialog appears and this dialog stays open.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.fragments.ExercisesBaseFragment;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

public class AddSupersetDialog extends BaseDialogFragment {
	
	/**
	 * Request codes passed to the selection activity; onActivityResult uses them to decide which
	 * of the two slots receives the returned exercise id.
	 */
	public static final int REQUEST_SELECT_EXERCISE_1 = 1;
	public static final int REQUEST_SELECT_EXERCISE_2 = 2;
	
	/**
	 * Argument keys written by setup() and read back when OK is pressed; because they live in the
	 * fragment arguments, they survive recreation.
	 */
	public static final String ARG_PROGRAM_ID = "AddSupersetDialog.ARG_PROGRAM_ID";
	public static final String ARG_MICROPERIOD = "AddSupersetDialog.ARG_MICROPERIOD";
	public static final String ARG_DYNAMIC_TIMEOUT = "AddSupersetDialog.ARG_DYNAMIC_TIMEOUT";
	/**
	 * Saved-state keys for the two selected ids, read in onCreateDialog and written in
	 * onSaveInstanceState.
	 */
	private static final String STATE_EXERCISE_1 = "AddSupersetDialog.STATE_EXERCISE_1";
	private static final String STATE_EXERCISE_2 = "AddSupersetDialog.STATE_EXERCISE_2";
	
	/**
	 * A value of 0 means no exercise is selected yet. The OK button only saves when both ids are
	 * greater than 0. They are kept in the saved state across recreation.
	 */
	private long mExercise1Id;
	private long mExercise2Id;
	
	/**
	 * Labels that show each selected exercise name, or a centred placeholder while the slot is
	 * empty; clicking one opens exercise selection for that slot.
	 */
	private TextView mTextExercise1;
	private TextView mTextExercise2;

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.dlg_add_superset_title);
		// Restoring here, before the views exist, is enough because onResume calls updateValues()
		// later to fill the labels.
		if (savedInstanceState != null) {
			mExercise1Id = savedInstanceState.getLong(STATE_EXERCISE_1);
			mExercise2Id = savedInstanceState.getLong(STATE_EXERCISE_2);
		}
		
		// Inflate and set view
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.dialog_add_superset, null);
		alertDialogBuilder.setView(rootView);
		
		// Get Views
		mTextExercise1 = (TextView) rootView.findViewById(R.id.txtExercise1);
		mTextExercise2 = (TextView) rootView.findViewById(R.id.txtExercise2);
		
		// Setup buttons
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
		
		final Dialog dialog = alertDialogBuilder.create();
		// We override onShow() listener because we need to override default OnClick
		// listener for positive button. It's a trick to allow user control DialogFragment
		// dismiss.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Override positive button
				((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Check if exercises was selected
								if (mExercise1Id > 0 && mExercise2Id > 0) {
									// Insert superset into base
									Bundle args = getArguments();
									String userName = AppModel.getInstance(getActivity()).getActiveUser();
									
									// Create content values and insert it
									long superId = DataBaseUtils.getSuperId(getActivity(), mExercise1Id, mExercise2Id, true);
									ContentValues cv = new ContentValues();
									cv.put("program_exercise_id", superId);
									cv.put("program_id", args.getLong(ARG_PROGRAM_ID));
									cv.put("program_exercise_microperiod", args.getInt(ARG_MICROPERIOD));
									// The sort position equals the program's current exercise
									// count, so a program with 4 exercises gives the superset the
									// sort value 4.
									cv.put("program_exercise_sort", DataBaseUtils.getExercisesCount(getActivity(),
											userName,
											getArguments().getLong(ARG_PROGRAM_ID)));
									// Timeout and dimension columns start at -1 for the new entry;
									// only the dynamic-timeout flag comes from the arguments.
									cv.put("program_exercise_insert_mode", 0);
									cv.put("program_execution_timeout", -1);
									cv.put("program_exercise_timeout", -1);
									cv.put("program_exercise_dim_1", -1);
									cv.put("program_exercise_dim_2", -1);
									cv.put("program_execution_dynamic_timeout", args.getBoolean(ARG_DYNAMIC_TIMEOUT));
									
									// Inserted into the active user's program exercises table;
									// dismiss() is reached only after both ids passed the check,
									// so an incomplete selection keeps the dialog open.
									getActivity().getContentResolver().insert(DB_UserTables.ProgramExercisesTable.getUri(userName, 0), cv);
									dismiss();
								} else {
									// Shown as a child dialog with state loss allowed, so the
									// alert appears on top while this dialog keeps its selections.
									MessageDialog messageDialog = new MessageDialog();
									messageDialog.setMessage(getString(R.string.dlg_add_superset_empty_exercise_alert_message));
									messageDialog.show(getChildFragmentManager(), null, true);
								}
							}
						});
			}
		});
		
		// Setup onclick listeners
		mTextExercise1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startExerciseSelectActivity(REQUEST_SELECT_EXERCISE_1);
			}
		});
		mTextExercise2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startExerciseSelectActivity(REQUEST_SELECT_EXERCISE_2);
			}
		});
		
		return dialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume covers both first display and restoration from saved state.
		updateValues();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled selections or results without data fall through to the superclass and leave
		// the current ids unchanged.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
				case REQUEST_SELECT_EXERCISE_1:
				case REQUEST_SELECT_EXERCISE_2: {
					// Get selected exercise id
					if (requestCode == REQUEST_SELECT_EXERCISE_1) {
						// A result without the extra yields 0, which puts that slot back into the
						// empty state.
						mExercise1Id = data.getLongExtra(ExercisesBaseFragment.EXTRA_EXERCISE_ID, 0);
					} else {
						mExercise2Id = data.getLongExtra(ExercisesBaseFragment.EXTRA_EXERCISE_ID, 0);
					}
					
					// Update displayed values
					updateValues();
					
					// Returning here keeps handled requests from being passed on to the
					// superclass.
					return;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_EXERCISE_1, mExercise1Id);
		outState.putLong(STATE_EXERCISE_2, mExercise2Id);
	}
	
	/**
	 * Must be called before the dialog is shown; existing arguments are kept and only these three
	 * keys are overwritten, and OK reads them back from getArguments().
	 */
	public void setup(long programId, int microperiod, boolean isDynamicTimeoutChecked) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		
		args.putLong(ARG_PROGRAM_ID, programId);
		args.putInt(ARG_MICROPERIOD, microperiod);
		args.putBoolean(ARG_DYNAMIC_TIMEOUT, isDynamicTimeoutChecked);
		
		setArguments(args);
	}
	
	private void updateValues() {
		setExerciseName(mTextExercise1, mExercise1Id);
		setExerciseName(mTextExercise2, mExercise2Id);
	}
	
	private void setExerciseName(TextView textView, long exerciseId) {
		// A positive id shows the exercise name looked up in the database, left aligned; 0 or a
		// negative id shows the placeholder text centred.
		if (exerciseId > 0) {
			textView.setText(DataBaseUtils.getExerciseName(getActivity(), exerciseId));
			textView.setGravity(Gravity.LEFT);
		} else {
			textView.setText(R.string.dlg_add_superset_empty_exercise_text);
			textView.setGravity(Gravity.CENTER);
		}
	}

	private void startExerciseSelectActivity(int requestCode) {
		Bundle args = new Bundle();
		args.putBoolean(ExercisesBaseFragment.ARG_SELECT_MODE, true);
		// Started for result from this fragment in select mode, so the chosen exercise arrives in
		// this dialog's onActivityResult with the given request code.
		SimpleFragmentActivity.startForResult(this, getString(R.string.activity_exercise_base), ExercisesBaseFragment.class, args, requestCode);
	}
}

/*
 * Confirms completion of an exercise during an active training, with a comment, an adjustable rest
 * timeout and optional handling of its executions. The timeout starts from the arguments, survives
 * recreation in saved state, and changes when a child TimePickerDialog reports back through
 * onTimePicked. OK, or the comment field's done action, runs doOption when options are shown and
 * then onPositiveClick. onPositiveClick saves the program timeout if edited, marks the exercise
 * completed with its comment and timeout, and sends a local broadcast.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.BroadcastsList;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.TrainingNote.utils.DoneClickListener;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class ExerciseCompletionDialog extends BaseEditDialog implements DialogInterface.OnClickListener, TimePickerDialog.OnTimePickListener {
	
	/**
	 * Spinner positions: doOption maps position 0 to deleting new executions and position 1 to
	 * marking all executions completed.
	 */
	public static final int OPTION_DELETE = 0;
	public static final int OPTION_COMPLETE = 1;
	
	public static final String ARG_COMMENT = "ExerciseCompletionDialog.ARG_COMMENT";
	public static final String ARG_TIMEOUT = "ExerciseCompletionDialog.ARG_TIMEOUT";
	public static final String ARG_SHOW_OPTIONS = "ExerciseCompletionDialog.ARG_SHOW_OPTIONS";
	/**
	 * ARG_TIMEOUT serves as both the argument key and the saved-state key for mTimeout, alongside
	 * this key for the edit flag.
	 */
	private static final String ARG_IS_TIME_EDITED = "isTimeEdited";

	/**
	 * Set in onCreateDialog from ARG_SHOW_OPTIONS; when false, mOptionSpinner stays null, so
	 * doOption must run only when this is true.
	 */
	private boolean mShowOptions;
	
	private Spinner mOptionSpinner;
	private EditText mCommentEdit;
	private TextView mTxtTimeout;
	
	// Temporary save time for exercise
	private long mTimeout = 0;
	/**
	 * Becomes true only when the user picks a time in the child picker, and decides whether OK
	 * also writes the timeout back to the program exercise.
	 */
	private boolean isTimeEdited;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over the arguments, so a time picked before recreation is not
		// reset to the initial value.
		if (savedInstanceState != null) {
			mTimeout = savedInstanceState.getLong(ARG_TIMEOUT, 0);
			isTimeEdited = savedInstanceState.getBoolean(ARG_IS_TIME_EDITED, false);
		} else {
			// Load arguments
			Bundle arguments = getArguments();
			if (arguments != null) {
				mTimeout = arguments.getLong(ARG_TIMEOUT);
			}
			isTimeEdited = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(ARG_TIMEOUT, mTimeout);
		outState.putBoolean(ARG_IS_TIME_EDITED, isTimeEdited);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.dialog_exercise_completion, null);

		// Get arguments
		Bundle arguments = getArguments();

		// Options are shown only when the argument is explicitly true; otherwise the whole options
		// layout is hidden.
		if (arguments != null && arguments.getBoolean(ARG_SHOW_OPTIONS, false)) {
			mShowOptions = true;
			mOptionSpinner = (Spinner) rootView.findViewById(R.id.spinnerOption);
		} else {
			mShowOptions = false;
			rootView.findViewById(R.id.layoutOptions).setVisibility(View.GONE);
		}
		
		// Get edit comment view
		mCommentEdit = (EditText) rootView.findViewById(R.id.edComment);
		mTxtTimeout = (TextView) rootView.findViewById(R.id.edTime);

		// Setup comment
		if (arguments != null) {
			String comment = arguments.getString(ARG_COMMENT);
			if (comment != null) {
				mCommentEdit.setText(comment);
			}
		}

		// Setup edit text comment
		mCommentEdit.setOnKeyListener(new DoneClickListener() {
			@Override
			public void onDoneClick(View view) {
				ExerciseCompletionDialog.this.onClick(null, AlertDialog.BUTTON_POSITIVE);
				dismiss();
			}
		});

		// Setup edit time
		mTxtTimeout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shown as a child fragment starting at mTimeout, with the user's default timeout
				// as its default; this dialog implements OnTimePickListener to receive the picked
				// value.
				TimePickerDialog dlg = new TimePickerDialog();
				dlg.setTime(mTimeout);
				dlg.setDefTime(DataBaseUtils.getDefaultExerciseTimeout(getActivity(), AppModel.getInstance(getActivity()).getActiveUser()));
				dlg.setTitle(getString(R.string.program_exercise_settings_exer_time_dialog_title));
				dlg.show(getChildFragmentManager(), null, true);
			}
		});

		// Fills the time label right after it is found; a negative mTimeout shows as the default
		// timeout.
		updateTime();

		// Setup views
		builder.setView(rootView);
		builder.setTitle(R.string.active_training_dlg_exercise_completion_title);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel shares this listener and does nothing; only the positive button saves.
		if (which == AlertDialog.BUTTON_POSITIVE) {

			// The option runs first, so executions are already deleted or marked when the exercise
			// row is updated and the broadcast goes out.
			if (mShowOptions) {
				// Do selected option
				doOption();
			}

			// Mark exercise as completed
			onPositiveClick();
		}
	}
	
	private void doOption() {
		// Do selected option
		switch (mOptionSpinner.getSelectedItemPosition()) {
			case OPTION_DELETE: {
                // Delete all new exercise executions
				getActivity().getContentResolver().delete(DB_UserTables.ATExecutionsTable.getUri(AppModel.getInstance(getActivity()).getActiveUser(), 0),
						"exercise_edited = 0 AND exercise_id = " + getItemId(), null);
				break;
			}
            case OPTION_COMPLETE: {
				// Mark all executions of this exercise as completed
				getActivity().getContentResolver().update(
						DB_UserTables.ATExecutionsTable.getUriMarkAsCompleted(AppModel.getInstance(getActivity()).getActiveUser(), getItemId()),
						null, null, null);
				break;
			}
		}
	}
	
	public void onPositiveClick() {
		String userName = AppModel.getInstance(getActivity()).getActiveUser();

        // Save default timeout
		if (isTimeEdited) {
			ContentValues cv = new ContentValues();
			cv.put("program_exercise_timeout", mTimeout);
			getActivity().getContentResolver().update(DB_UserTables.ProgramExercisesTable.getUri(userName, getItemId()), cv, null, null);
		}

		// Set "exercise_completed" flag for this exercise
		ContentValues cv = new ContentValues();
		cv.put("_id", getItemId());
		cv.put("exercise_completed", 1);
		cv.put("at_exercise_comment_new", mCommentEdit.getText().toString()); // Save comment
        cv.put("at_exercise_timeout", getSelectedTimeout());                  // Save timeout
		getActivity().getContentResolver().update(DB_UserTables.ATExercisesTable.getUri(userName, 0), cv, "_id=" + getItemId(), null);

		// Notify about exercise completion
		Intent intent = new Intent(BroadcastsList.ACTION_EXERCISE_COMPLETED);
		// Receivers get the resolved timeout, the same value stored in at_exercise_timeout.
		intent.putExtra(BroadcastsList.EXTRA_EXERCISE_ID, getItemId());
		intent.putExtra(BroadcastsList.EXTRA_TIMEOUT, getSelectedTimeout());
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	@Override
	public void onTimePicked(long timeMillis, long itemId, int code) {
		// The picker's itemId and code are ignored; any pick counts as an edit, even one equal to
		// the previous value.
		isTimeEdited = true;
		setTimeout(timeMillis);
	}

	/**
	 * Public so the host can change the time; this does not set isTimeEdited, so such a value is
	 * not written back to the program exercise.
	 */
	public void setTimeout(long timeout) {
		mTimeout = timeout;
		updateTime();
	}

	private void updateTime() {
		// mTxtTimeout is null until onCreateDialog runs, so setTimeout may be called before the
		// view exists.
		if (mTxtTimeout != null) {
			mTxtTimeout.setText(TextUtils.timeToString(getSelectedTimeout()));
		}
	}

	private long getSelectedTimeout() {
		// A negative mTimeout falls back to the active user's default exercise timeout from the
		// database; for example -1 resolves to that default, while 0 or 90000 are returned
		// unchanged.
		return mTimeout < 0 ? DataBaseUtils.getDefaultExerciseTimeout(getActivity(), AppModel.getInstance(getActivity()).getActiveUser()) : mTimeout;
	}
}

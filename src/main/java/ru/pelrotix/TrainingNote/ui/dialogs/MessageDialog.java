package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with an OK button. The message is kept in the arguments, beside any the caller set.
 */
public class MessageDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

	private static final String ARG_MESSAGE = "MessageDialog.ARG_MESSAGE";

	public void setMessage(String message) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString(ARG_MESSAGE, message);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getArguments().getString(ARG_MESSAGE));
		builder.setPositiveButton(android.R.string.ok, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.pelrotix.TrainingNote.R;

/**
 * A question with Yes and No; subclasses act in onClick. The texts are kept in the arguments,
 * beside the item ids and any keys the caller set.
 */
public class YesNoDialog extends BaseEditDialog implements DialogInterface.OnClickListener {

	private static final String ARG_TITLE = "YesNoDialog.ARG_TITLE";
	private static final String ARG_MESSAGE = "YesNoDialog.ARG_MESSAGE";

	public void setTexts(String title, String message) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (args.getString(ARG_TITLE) != null) {
			builder.setTitle(args.getString(ARG_TITLE));
		}
		builder.setMessage(args.getString(ARG_MESSAGE));
		builder.setPositiveButton(R.string.dlg_btn_yes, this);
		builder.setNegativeButton(R.string.dlg_btn_no, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

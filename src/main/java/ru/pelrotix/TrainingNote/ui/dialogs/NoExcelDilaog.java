package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import ru.pelrotix.TrainingNote.R;

/**
 * Tells that no installed app opens the report file (.xls).
 */
public class NoExcelDilaog extends BaseDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dlg_no_excel_message);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}

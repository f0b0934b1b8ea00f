package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.services.GDriveSyncService;

/**
 * Shown when a Google Drive folder was chosen: backups go there after each backup, and Yes copies
 * the existing ones now.
 */
public class GDriveSyncDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.backup_gdrive_dlg_sync_message);
		builder.setPositiveButton(R.string.dlg_btn_yes, this);
		builder.setNegativeButton(R.string.dlg_btn_no, null);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		getActivity().startService(new Intent(getActivity(), GDriveSyncService.class));
	}
}

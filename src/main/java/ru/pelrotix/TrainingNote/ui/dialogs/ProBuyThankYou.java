package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.tasks.ProSyncTask;

/**
 * Thanks for a PRO purchase, which was just checked: tells the app so (the menu drops its Buy PRO
 * item).
 */
public class ProBuyThankYou extends BaseDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(ProSyncTask.ACTION_PRO_CHECKED));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dlg_available_only_for_pro_title);
		builder.setMessage(R.string.pro_buy_thank_you_message);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}

package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import ru.pelrotix.TrainingNote.BuildConfig;
import ru.pelrotix.TrainingNote.R;

/**
 * The app's name and version.
 */
public class AboutDialog extends BaseDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.about_dlg_version, BuildConfig.VERSION_NAME));
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}

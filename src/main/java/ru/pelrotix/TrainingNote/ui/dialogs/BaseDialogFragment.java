/*
 * Common base for the app's dialogs: it passes each destroyed dialog to the application's leak
 * watcher, and it adds a show overload that can commit with state loss allowed.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.pelrotix.TrainingNote.TNoteApplication;

public class BaseDialogFragment extends DialogFragment {

	@Override
	public void onDestroy() {
		super.onDestroy();

		TNoteApplication.watchLeaks(getActivity(), this);
	}

	public void show(FragmentManager fragmentManager, String tag, boolean allowingStateLoss) {

		if (allowingStateLoss) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(this, tag);
			// Lets the dialog be added even after the host saved its state; the addition is lost
			// if the host is later restored.
			transaction.commitAllowingStateLoss();
		} else {
			super.show(fragmentManager, tag);
		}
	}
}

package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.TNoteApplication;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;

/**
 * The support ListFragment with the app's leak watching and menu routing, as BaseFragment has.
 */
public class ListFragment extends android.support.v4.app.ListFragment {

	@Override
	public void onDestroy() {
		super.onDestroy();
		TNoteApplication.watchLeaks(getActivity(), this);
	}

	/**
	 * Pass the selected menu item to MainActivity, starting it if needed
	 */
	public void onMenuItemClick(int menuItemId) {
		Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof MainActivity) {
				((MainActivity) activity).onMenuSelected(menuItemId);
			} else {
				Intent intent = new Intent(activity, MainActivity.class);
				intent.putExtra(MainActivity.EXTRA_MENU_ITEM, menuItemId);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Also works with a custom content view that holds a TextView with id android:id/empty.
	 */
	@Override
	public void setEmptyText(CharSequence text) {
		View empty = getView() != null ? getView().findViewById(android.R.id.empty) : null;
		if (empty instanceof TextView) {
			((TextView) empty).setText(text);
			getListView().setEmptyView(empty);
		} else {
			super.setEmptyText(text);
		}
	}
}

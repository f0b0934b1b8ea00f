/*
 * Common base for the app's fragments: each destroyed fragment is handed to the application's leak
 * watcher, and menu selections are passed to MainActivity, either directly when it is the host or
 * by starting it with the chosen item id.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pelrotix.TrainingNote.TNoteApplication;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;

public class BaseFragment extends Fragment {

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
                // With CLEAR_TOP, an existing MainActivity is brought back and the activities
                // above it are dropped, instead of a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        }
    }
}

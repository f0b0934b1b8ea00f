/*
 * Preference fragment base that, like BaseFragment, hands each destroyed instance to the
 * application's leak watcher.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.support.v4.preference.PreferenceFragment;

import ru.pelrotix.TrainingNote.TNoteApplication;

public class BasePreferenceFragment extends PreferenceFragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        TNoteApplication.watchLeaks(getActivity(), this);
    }
}

// Temporary stand-in so the programs screens compile before the real ExercisesBaseItemFragment
// joins the build (exercises base issue). Delete this file when the real class leaves the pom's
// excludes. Only the members UserExerciseShowPagerFragment calls.
package ru.pelrotix.TrainingNote.ui.fragments;

import android.support.v4.app.Fragment;

public class ExercisesBaseItemFragment extends Fragment {

	public void setItemId(long id) {
	}

	public void hideTitle() {
	}
}

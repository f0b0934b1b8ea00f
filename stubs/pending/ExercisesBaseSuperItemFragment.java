// Temporary stand-in so the programs screens compile before the real ExercisesBaseSuperItemFragment
// joins the build (exercises base issue). Delete this file when the real class leaves the pom's
// excludes. Only the member UserExerciseShowPagerFragment calls.
package ru.pelrotix.TrainingNote.ui.fragments;

import android.support.v4.app.Fragment;

public class ExercisesBaseSuperItemFragment extends Fragment {

	public void setItemIds(long super1, long super2) {
	}
}

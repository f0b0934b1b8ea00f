// Temporary stand-in so the programs screens compile before the real GraphFragmentNew joins the build
// (exercises base / graphs issues). Delete this file when the real class leaves the pom's excludes.
package ru.pelrotix.TrainingNote.ui.fragments;

import android.support.v4.app.Fragment;

public class GraphFragmentNew extends Fragment {
}

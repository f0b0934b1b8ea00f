/*
 * Declares a fragment that adds no members to BaseFragment.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

public class GDriveSetupFragment extends BaseFragment {
}

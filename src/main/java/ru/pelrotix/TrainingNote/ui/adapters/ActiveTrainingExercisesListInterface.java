/*
 * List adapter contract for data held in a cursor array: swapping returns the previous array, and
 * getCursors reads the current cursors.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.database.Cursor;
import android.widget.ListAdapter;

public interface ActiveTrainingExercisesListInterface extends ListAdapter
{
    public Cursor[] swapCursors(Cursor cursors[]);
    public Cursor[] getCursors();
}

/*
 * Shows each measurement as a standard two-line list row, with measure_name in the first line and
 * dim_name in the second, mapped by column name.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

public class MeasurementsListAdapter extends SimpleCursorAdapter {
    public MeasurementsListAdapter(Context context, Cursor c, int flags) {
        super(
                context,
                android.R.layout.simple_list_item_2,
                c,
                new String[]{
                        "measure_name",
                        "dim_name"},
                new int[]{android.R.id.text1, android.R.id.text2},
                flags
        );
    }
}

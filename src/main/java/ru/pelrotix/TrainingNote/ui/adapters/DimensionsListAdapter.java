/*
 * Shows each dimension's dim_name column as one line of text in the platform's simple single-line
 * list item layout.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Dimensions items adapter.
 */
public class DimensionsListAdapter extends SimpleCursorAdapter {

    public DimensionsListAdapter(Context context, Cursor c, int flags) {
        super(context, android.R.layout.simple_list_item_1, c, new String[]{"dim_name"},
                new int[]{android.R.id.text1}, flags);
    }
}

/*
 * Shows a checkable list of measures and keeps a set of the selected measure ids. A click on a
 * row's checkbox toggles that id through onItemCheck and rebinds. getMeasuresNames searches the
 * cursor for each selected id to build a comma-separated list of names.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashSet;

import ru.pelrotix.TrainingNote.R;

public class MeasuresPickerListAdapter extends ContextualCursorAdapter<MeasuresPickerListAdapter.ViewHolder> {
    class ViewHolder {
        final TextView label;
        final CheckBox checkBox;

        public ViewHolder(View view) {
            label = (TextView) view.findViewById(R.id.text1);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }

    private int mNameIndex;
    /**
     * Holds the set passed in by the caller, not a copy, so toggles also change that set.
     */
    private HashSet<Long> mMeasures;

    public MeasuresPickerListAdapter(Context context, Cursor c, HashSet<Long> measures, int flags) {
        super(context, c, R.layout.list_item_label_pick, new int[]{R.id.checkbox}, flags);
        mMeasures = measures;
        // A null argument starts an empty selection instead of failing on the first lookup.
        if (mMeasures == null) {
            mMeasures = new HashSet<>();
        }
    }

    @Override
    protected void onCursorChanged(Cursor c) {
        super.onCursorChanged(c);
        if (c != null) {
            mNameIndex = c.getColumnIndex("measure_name");
        }
    }

    @Override
    ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    void bindHolder(ViewHolder holder, Cursor c) {
        holder.label.setText(c.getString(mNameIndex));
        // Checked when the row id read from mCursor is in the selected set.
        holder.checkBox.setChecked(mMeasures.contains(mCursor.getLong(mColumnIndexId)));
    }

    @Override
    protected void handleContextButtonClick(AdapterView<?> adapterView, View contextButton, int position, long id) {
        onItemCheck(id);
    }

    /**
     * Adds the id when absent and removes it when present, then rebinds so the checkboxes match
     * the set.
     */
    public void onItemCheck(long id) {
        if (!mMeasures.contains(id)) {
            mMeasures.add(id);
        } else {
            mMeasures.remove(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live set, so later clicks still change what the caller holds.
     */
    public HashSet<Long> getMeasures() {
        return mMeasures;
    }

    /**
     * For each selected id, scans the cursor from the start until a row has that id, then appends
     * that row's name; for selected ids {3, 7} and a cursor with ids 3 and 5, only the name of 3
     * is added. Names follow set iteration order.
     */
    public String getMeasuresNames() {
        final StringBuilder builder = new StringBuilder();
        boolean found;

        // Iterate over all measure ids from mMeasures set
        for (long id : mMeasures) {
            found = false;
            // Iterate over all cursor; an empty one holds no name
            if (mCursor.moveToFirst()) do {
                // If current id equals to the searched one - get name
                if (mCursor.getLong(mColumnIndexId) == id) {
                    found = true;
                }
            } while (!found && mCursor.moveToNext()); // Search finishes when the measure is found or the cursor ends

            if (found) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(mCursor.getString(mNameIndex));
            }
        }

        return builder.toString();
    }
}

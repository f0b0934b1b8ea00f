/*
 * Shows a checkable list of training labels, with a warm-up label always placed first, and tracks
 * which labels are selected. The constructor splits the incoming labels string into a set,
 * bindHolder checks each row whose text is in that set, and a click toggles the clicked label and
 * rebinds. getLabels turns the current set back into one string. Every cursor given to the
 * constructor or to swapCursor is first wrapped by getMergeCursor, so position 0 is always the
 * warm-up row.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashSet;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class LabelsPickerListAdapter extends ContextualCursorAdapter<LabelsPickerListAdapter.ViewHolder> {
    class ViewHolder {
        final TextView label;
        final CheckBox checkBox;

        public ViewHolder(View view) {
            label = (TextView) view.findViewById(R.id.text1);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }

    /**
     * Column index of label_text, refreshed in onCursorChanged whenever the cursor changes.
     */
    private int mLabelIndex;
    /**
     * Selected label texts; being a set, duplicate labels in the input string collapse into one
     * entry.
     */
    private HashSet<String> mLabels = new HashSet<>();

    public LabelsPickerListAdapter(Context context, Cursor c, String labels, int flags) {
        // The caller's cursor is wrapped before it reaches the base class, and R.id.checkbox is
        // the view whose clicks arrive in handleContextButtonClick.
        super(context, getMergeCursor(context, c), R.layout.list_item_label_pick, new int[]{R.id.checkbox}, flags);

        // Make hash of labels
        final String[] labelsArray = TextUtils.splitLabels(labels);
        for (String label : labelsArray) {
            mLabels.add(label);
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        return super.swapCursor(getMergeCursor(mContext, newCursor));
    }

    @Override
    protected void onCursorChanged(Cursor c) {
        super.onCursorChanged(c);

        if (c != null) {
            mLabelIndex = c.getColumnIndex("label_text");
        }
    }

    @Override
    ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    void bindHolder(ViewHolder holder, Cursor c) {
        final String label = c.getString(mLabelIndex);
        holder.label.setText(label);
        holder.checkBox.setChecked(mLabels.contains(label));
    }

    @Override
    protected void handleContextButtonClick(AdapterView<?> adapterView,
                                            View contextButton,
                                            int position,
                                            long id) {
        // Get label
        mCursor.moveToPosition(position);
        final String label = mCursor.getString(mLabelIndex);
        // Add or remove it from label list
        if (!mLabels.contains(label)) {
            mLabels.add(label);
        } else {
            mLabels.remove(label);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the result from the set, so label order follows set iteration rather than list order.
     */
    public String getLabels() {
        return TextUtils.compareLabels(mLabels.toArray(new String[mLabels.size()]));
    }

    private static Cursor getMergeCursor(Context context, Cursor cursor) {
        // Create MatrixCursor for Warmup label
        MatrixCursor warmUpCursor = new MatrixCursor(new String[]{
                "_id",
                "label_text"});
        // The warm-up row has id -1 and its text comes from a string resource.
        warmUpCursor.addRow(new String[]{"-1", context.getString(R.string.warm_up_label)});
        // Marge cursors. First - warm up label, seconds - cursor for labels.
        return new MergeCursor(new Cursor[]{warmUpCursor, cursor});
    }
}

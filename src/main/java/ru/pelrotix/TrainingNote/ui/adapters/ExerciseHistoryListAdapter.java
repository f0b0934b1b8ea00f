/*
 * Shows past executions of one exercise, with one section header per execution and the program
 * name and training date read from the item's first cursor. All cursors and the caption and
 * dimension lists go to the base adapter, which builds the items. This class changes only the
 * section layout and the header holder.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;
import ru.pelrotix.TrainingNote.utils.TextUtils;

/**
 * Shows histories (last executions) for a specific exercise in a list
 */
public class ExerciseHistoryListAdapter extends BaseExerciseDetailsListAdapter<ExerciseHistoryListAdapter.GroupViewHolder> {

    public ExerciseHistoryListAdapter(Context context, Cursor groupsCursor, ArrayList<Cursor[]> allExecutions, ArrayList<String[]> allAproachCaptions, ArrayList<ExerciseDimensions[]> allAproachDimensions) {
        super(context, groupsCursor, allExecutions, allAproachCaptions, allAproachDimensions);
    }

    /**
     * Fill data of the item
     *
     * @param holder - holder for data
     * @param item   - item for this view
     */
    @Override
    public void bindGroup(GroupViewHolder holder, Item item) {
        // The base binding runs first, and then the name and date are read from item.cursor[0],
        // which must be positioned and must have the program_name and training_date columns.
        super.bindGroup(holder, item);
        holder.name.setText(item.cursor[0].getString(item.cursor[0].getColumnIndex("program_name")));
        holder.date.setText(TextUtils.dateToString(mContext, item.cursor[0].getLong(item.cursor[0].getColumnIndex("training_date")), false));
    }

    @Override
    public GroupViewHolder getGroupViewHolder(View view) {
        return new GroupViewHolder(view);
    }

    @Override
    protected int getItemLayoutId(int type) {
        // Only SECTION rows use the history layout, and every other row type keeps the base
        // adapter's layout.
        if (type == SECTION) return R.layout.list_item_exercise_history;
        return super.getItemLayoutId(type);
    }

    public class GroupViewHolder extends BaseExerciseDetailsListAdapter.GroupViewHolder {

        /**
         * These widgets come from the history section layout, which must contain txtDate and
         * txtName.
         */
        public final TextView date;
        public final TextView name;

        public GroupViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.txtDate);
            name = (TextView) view.findViewById(R.id.txtName);
        }
    }
}

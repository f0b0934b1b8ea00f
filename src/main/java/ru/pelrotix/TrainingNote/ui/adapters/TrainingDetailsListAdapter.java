/*
 * Specializes the exercise-details expandable list for a recorded training. Each group header
 * shows the exercise name from the first cursor of the group, or the superset title when that row
 * references superset members. Section items get their own layout, and all other item types use
 * the base adapter's layouts.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;

public class TrainingDetailsListAdapter extends BaseExerciseDetailsListAdapter<TrainingDetailsListAdapter.GroupViewHolder> {


    public TrainingDetailsListAdapter(Context context, Cursor groupsCursor, ArrayList<Cursor[]> childCursors,
                                      ArrayList<String[]> names, ArrayList<ExerciseDimensions[]> childDimensions) {
        super(context, groupsCursor, childCursors, names, childDimensions);
    }

    @Override
    public GroupViewHolder getGroupViewHolder(View view) {
        return new GroupViewHolder(view);
    }

    @Override
    public void bindGroup(GroupViewHolder groupHolder, BaseExerciseDetailsListAdapter.Item item) {
        // The base binding runs first, and only the header text is set here.
        super.bindGroup(groupHolder, item);
        // Only cursor[0] is inspected, so that cursor must already sit on a row.
        if (isSuperset(item.cursor[0])) {
            groupHolder.text.setText(mContext.getString(R.string.program_exercises_superset_title));
        } else {
            groupHolder.text.setText(item.cursor[0].getString(
                    item.cursor[0].getColumnIndex("exercise_name")));
        }
    }

    @Override
    protected int getItemLayoutId(int type) {
        // Only SECTION is overridden, and every other type falls back to the base choice.
        if (type == SECTION) {
            return R.layout.list_item_training_details_exercise;
        } else {
            return super.getItemLayoutId(type);
        }
    }

    /**
     * Return if item is superset
     */
    private boolean isSuperset(Cursor cursor) {
        // Columns are looked up by name on each call. A nonzero id in either superset column marks
        // a superset.
        return cursor.getLong(
                cursor.getColumnIndex("exercise_base_super_1")) != 0 ||
                cursor.getLong(
                        cursor.getColumnIndex("exercise_base_super_2")) != 0;
    }

    public class GroupViewHolder extends BaseExerciseDetailsListAdapter.GroupViewHolder {

        public final TextView text;

        public GroupViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.txtName);
        }

    }

}

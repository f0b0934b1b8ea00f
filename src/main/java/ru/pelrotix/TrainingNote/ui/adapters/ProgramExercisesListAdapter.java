/*
 * Adapts a cursor of program exercises to list rows that show either one exercise name or the two
 * member names of a superset. Column indexes are cached in onCursorChanged and read by bindHolder
 * and by the position-based getters. Each getter moves the shared mCursor to the requested
 * position before it reads. Dragging a row ends in drop, which passes the moved row's _id to the
 * subclass hook onMoveItem.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.themes.view.LayoutAdditionalState;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

public abstract class ProgramExercisesListAdapter
        extends ContextualCursorAdapter<ProgramExercisesListAdapter.ViewHolder> {

    /**
     * Stored from the constructor; nothing in this class reads it.
     */
    private Uri mBindUri;

    /**
     * Cached column indexes, refreshed for each non-null cursor. Cursor.getColumnIndex gives -1
     * when a column is absent.
     */
    private int mNameIndex;
    private int mIsCompletedIndex;
    private int mBaseIdIndex;
    private int mSuper1Index;
    private int mSuper2Index;

    public ProgramExercisesListAdapter(Context context, Cursor c, int layout, Uri bindUri, int flags) {
        super(context, c, layout, new int[]{R.id.btnContextMenu}, flags);
        mBindUri = bindUri;
    }

    @Override
    void bindHolder(ViewHolder holder, Cursor cursor) {
        // isSuper repositions mCursor, not the cursor passed in, so the reads below use the passed
        // cursor's own row. The superset member names are looked up by their base ids through
        // DataBaseUtils.
        if (isSuper(cursor.getPosition())) {
            holder.setText2Visibility(View.VISIBLE);
            holder.text1.setText(DataBaseUtils.getExerciseName(mContext, cursor.getLong(mSuper1Index)));
            holder.text2.setText(DataBaseUtils.getExerciseName(mContext, cursor.getLong(mSuper2Index)));
        } else {
            holder.setText2Visibility(View.GONE);
            holder.text1.setText(cursor.getString(mNameIndex));
        }

        /** Set additional state */
        if (holder.view != null) {
            // A cursor without the exercise_completed column leaves the index at -1. The
            // additional state is then cleared instead of reading a missing column. A value of 1
            // marks the row active, and any other value marks it disabled.
            if (mIsCompletedIndex > -1) {
                if (cursor.getInt(mIsCompletedIndex) == 1) {
                    holder.view.setAdditionalState(LayoutAdditionalState.IS_ACTIVE);
                } else {
                    holder.view.setAdditionalState(LayoutAdditionalState.IS_DISABLED);
                }
            } else {
                holder.view.setAdditionalState(null);
            }
        }
    }

    @Override
    ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void onCursorChanged(Cursor newCursor) {
        super.onCursorChanged(newCursor);
        // A null cursor keeps the previous indexes.
        if (newCursor != null) {
            mNameIndex = newCursor.getColumnIndex("exercise_name");
            mIsCompletedIndex = newCursor.getColumnIndex("exercise_completed");
            mBaseIdIndex = newCursor.getColumnIndex("program_exercise_id");
            mSuper1Index = newCursor.getColumnIndex("exercise_base_super_1");
            mSuper2Index = newCursor.getColumnIndex("exercise_base_super_2");
        }
    }

    /**
     * Drop and move item
     */
    @Override
    public void drop(int from, int to) {
        super.drop(from, to);
        // The row's _id is read only if "from" is a valid position. onMoveItem receives that id
        // together with both positions.
        if (mCursor.moveToPosition(from)) {
            long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
            onMoveItem(id, from, to);
        }
    }

    /**
     * Get exercise base id from cursor
     */
    public long getExerciseBaseId(int position) {
        // The position must lie within the cursor, because the result of the move is not checked
        // before reading.
        mCursor.moveToPosition(position);
        return mCursor.getLong(mBaseIdIndex);
    }

    /**
     * Get super 1 from cursor
     */
    public long getSuper1(int position) {
        mCursor.moveToPosition(position);
        return mCursor.getLong(mSuper1Index);
    }

    /**
     * Get super 2 from cursor
     */
    public long getSuper2(int position) {
        mCursor.moveToPosition(position);
        return mCursor.getLong(mSuper2Index);
    }

    /**
     * Return if item is superset
     */
    public boolean isSuper(int position) {
        // A row is a superset when either member id is nonzero. For example, super_1 = 5 and
        // super_2 = 0 is a superset, while 0 and 0 is a single exercise.
        mCursor.moveToPosition(position);
        return mCursor.getLong(mSuper1Index) != 0 || mCursor.getLong(mSuper2Index) != 0;
    }

    /**
     * Get exercise name from cursor
     */
    public String getExerciseName(int position) {
        final String name;
        // A superset gets the generic superset title, not its members' names.
        if (isSuper(position)) {
            name = mContext.getString(R.string.program_exercises_superset_title);
        } else {
            mCursor.moveToPosition(position);
            name = mCursor.getString(mNameIndex);
        }
        return name;
    }

    /**
     * Views holder
     */
    class ViewHolder {
        /**
         * Null when the row root is not a LayoutAdditionalState, which makes bindHolder skip the
         * completed-state styling.
         */
        final LayoutAdditionalState view;
        final TextView text1;
        final TextView text2;
        private View text2Title;
        private View text2Separator;

        public ViewHolder(View view) {
            if (view instanceof LayoutAdditionalState) {
                this.view = (LayoutAdditionalState) view;
            } else {
                this.view = null;
            }
            text1 = (TextView) view.findViewById(R.id.text1);
            text2 = (TextView) view.findViewById(R.id.text2);
            text2Title = view.findViewById(R.id.text2_title);
            text2Separator = view.findViewById(R.id.text2_separator);
        }

        /**
         * Shows or hides the second name with its title and separator together. The layout must
         * contain all three ids.
         */
        public void setText2Visibility(int visibility) {
            text2.setVisibility(visibility);
            text2Title.setVisibility(visibility);
            text2Separator.setVisibility(visibility);
        }

    }

    protected abstract void onMoveItem(long id, int from, int to);

}

/*
 * Binds superset rows, where each cursor holds one exercise and the cursors are aligned by row
 * position. Each cursor's value goes to its own value holder, together with that exercise's title
 * and dimensions. The row's ids, labels, timeout and edited flag come from the last cursor. The
 * row count is the smallest cursor count, so only positions present in every cursor are shown. The
 * constructor computes once whether all exercises share the first and the second dimension, and
 * the binder receives these flags.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;

public class ActiveTrainingExercisesSuperListAdapter extends BaseContextualAdapter<ExecutionItemBinder.ItemViewHolder> implements ActiveTrainingExercisesListInterface
{
    /**
     * One entry per cursor, in the same order; the name array is parallel in the same way.
     */
    protected ExerciseDimensions[] mDimensions;
    private ExecutionItemBinder.ColumnIndexes[] mColumnIndexes;
    protected Cursor[] mCursors;
    protected String[] mName;
    /**
     * True when every exercise has the same dim1 id as the first one; passed to bindDimensions
     * together with the dim2 flag.
     */
    private boolean mDim1IsSameDim;
    private boolean mDim2IsSameDim;

    public ActiveTrainingExercisesSuperListAdapter(Context context, int layoutId, Cursor cursors[], String name[], ExerciseDimensions[] dimensions)
    {
        super(context, layoutId, new int[] {R.id.btnDelete});

        // Swapped in, so the cursors get the observers that the next swap takes off them
        swapCursors(cursors);
        this.mName = name;
        this.mDimensions = dimensions;

        this.mDim1IsSameDim = true;
        this.mDim2IsSameDim = true;
        // Each entry is compared with entry 0, so with a single exercise both flags stay true;
        // dim1 ids 2, 2 and 3 make mDim1IsSameDim false.
        for (int i = 1; i < this.mDimensions.length; i++)
        {
            this.mDim1IsSameDim = this.mDim1IsSameDim && (this.mDimensions[0].dim1.id == this.mDimensions[i].dim1.id);
            this.mDim2IsSameDim = this.mDim2IsSameDim && (this.mDimensions[0].dim2.id == this.mDimensions[i].dim2.id);
        }
    }

    @Override
    public ExecutionItemBinder.ItemViewHolder newHolder(View view)
    {
        // One value holder per cursor in the current array.
        return new ExecutionItemBinder.ItemViewHolder(view, this.mCursors.length);
    }

    @Override
    public void bindHolder(ExecutionItemBinder.ItemViewHolder holder, int position)
    {
        // Every cursor is moved to the same row; none are null-checked here, unlike in getCount.
        for (Cursor cur : this.mCursors)
        {
            cur.moveToPosition(position);
        }

        // Base data for the row is taken from the last cursor in the array.
        ExecutionItemBinder.bindBase(this.mContext, holder, this.mCursors[this.mCursors.length - 1], this.mColumnIndexes[this.mCursors.length - 1]);
        for (int i = 0; i < this.mCursors.length; i++)
        {
            ExecutionItemBinder.bindValue(this.mContext, holder.valueHolders[i], this.mCursors[i], this.mColumnIndexes[i], this.mDimensions[i]);
            // Title and dimensions fall back to null when their arrays are missing.
            ExecutionItemBinder.bindTitle(holder.valueHolders[i], this.mName != null ? this.mName[i] : null);
            ExecutionItemBinder.bindDimensions(holder.valueHolders[i], this.mDimensions != null ? this.mDimensions[i] : null, this.mDim1IsSameDim, this.mDim2IsSameDim);
        }

        Log.d("DEBUG", "Base id = " + this.mCursors[0].getLong(this.mCursors[0].getColumnIndex("base_exercise_id")));
        Log.d("DEBUG", "Real Base id = " + this.mCursors[0].getLong(this.mCursors[0].getColumnIndex("real_base_exercise_id")));
    }

    @Override
    public Cursor[] swapCursors(Cursor cursors[])
    {
        // The previous array is returned without closing any cursor in it.
        Cursor out[] = this.mCursors;

        if (this.mCursors != null)
        {
            for (Cursor cursor : this.mCursors)
            {
                if (cursor != null)
                {
                    cursor.unregisterContentObserver(this.mChangeObserver);
                    cursor.unregisterDataSetObserver(this.mMyDataSetObserver);
                }
            }
        }

        // Observers leave the old cursors before this assignment and are added to the new ones
        // after it.
        this.mCursors = cursors;

        if (this.mCursors != null)
        {
            for (Cursor cursor : this.mCursors)
            {
                if (cursor != null)
                {
                    cursor.registerContentObserver(this.mChangeObserver);
                    cursor.registerDataSetObserver(this.mMyDataSetObserver);
                }
            }
        }

        // Indexes are rebuilt before notifying, because bindHolder and getItemId read them.
        updateColumnIndexes();
        notifyDataSetChanged();

        return out;
    }

    @Override
    public int getCount()
    {
        int out = 0;

        if (this.mCursors != null)
        {
            // Starts from cursor 0's count and takes the minimum over the other non-null cursors,
            // so every bound row exists in each of them; counts 5, 4 and 6 give 4.
            out = this.mCursors[0].getCount();

            for (int i = 1; i < this.mCursors.length; i++)
            {
                if (this.mCursors[i] != null)
                {
                    out = Math.min(out, this.mCursors[i].getCount());
                }
            }
        }

        return out;
    }

    @Override
    public Object getItem(int position)
    {
        Object out = null;

        // Only cursor 0 is positioned, and the cursor itself is returned as the item.
        if ((this.mCursors != null) && (this.mCursors[0] != null) && (this.mCursors[0].getCount() > position))
        {
            this.mCursors[0].moveToPosition(position);
            out = this.mCursors[0];
        }

        return out;
    }

    @Override
    public long getItemId(int position)
    {
        long out = 0;

        if ((this.mCursors != null) &&
                (this.mCursors.length > 0) &&
                (this.mCursors[0] != null) &&
                (this.mColumnIndexes[0].mIdIndex >= 0) &&
                (this.mCursors[0].moveToPosition(position)))
        {
            // Ids come from cursor 0's _id column; the result is 0 when that column is absent or
            // the position is out of range.
            out = this.mCursors[0].getLong(this.mColumnIndexes[0].mIdIndex);
        }

        return out;
    }

    @Override
    public Cursor[] getCursors()
    {
        // Returns the whole array, unlike the alternative adapter's one-element array.
        return this.mCursors;
    }

    private void updateColumnIndexes()
    {
        if ((this.mCursors != null) && (this.mCursors.length > 0))
        {
            // One index set per cursor, rebuilt on each swap; each cursor in the array is read, so
            // none may be null here.
            this.mColumnIndexes = new ExecutionItemBinder.ColumnIndexes[this.mCursors.length];
            for (int i = 0; i < this.mCursors.length; i++)
            {
                this.mColumnIndexes[i] = new ExecutionItemBinder.ColumnIndexes(
                        this.mCursors[i].getColumnIndex("_id"),
                        this.mCursors[i].getColumnIndex("old_execution_id"),
                        this.mCursors[i].getColumnIndex("value_1"),
                        this.mCursors[i].getColumnIndex("old_value_1"),
                        this.mCursors[i].getColumnIndex("value_2"),
                        this.mCursors[i].getColumnIndex("old_value_2"),
                        this.mCursors[i].getColumnIndex("labels"),
                        this.mCursors[i].getColumnIndex("execution_timeout"),
                        this.mCursors[i].getColumnIndex("exercise_edited")
                );
            }
        }
    }

    /**
     * Content changes are delivered here but onChange has an empty body; refreshes come from the
     * data-set observer.
     */
    private ContentObserver mChangeObserver = new ContentObserver(new Handler())
    {
        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {

        }
    };

    /**
     * Forwards cursor data-set changes and invalidation to this adapter's own observers.
     */
    private DataSetObserver mMyDataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            ActiveTrainingExercisesSuperListAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            ActiveTrainingExercisesSuperListAdapter.this.notifyDataSetInvalidated();
        }
    };
}

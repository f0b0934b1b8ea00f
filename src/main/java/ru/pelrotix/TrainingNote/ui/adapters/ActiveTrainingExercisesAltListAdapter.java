/*
 * Shows the executions of one exercise as list rows, with extra value columns beside the base
 * values. Cursor 0 supplies each row's id, labels, timeout, edited flag and base value. Each
 * further cursor supplies only value_1 and value_2 for the same row position. The row count is the
 * longest cursor's count, and a cursor that runs out shows a placeholder. Every swap moves the
 * adapter's observers from the old cursors to the new ones and rebuilds the column indexes before
 * the list is notified.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;
import ru.pelrotix.TrainingNote.themes.view.LayoutAdditionalState;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class ActiveTrainingExercisesAltListAdapter extends BaseContextualAdapter<ActiveTrainingExercisesAltListAdapter.ItemViewHolderAlt> implements ActiveTrainingExercisesListInterface
{
    /**
     * Units used to convert stored base values for display, both in the base column and in every
     * extra column.
     */
    protected ExerciseDimensions mDimensions;
    /**
     * Column positions in cursor 0, rebuilt on each swap; an entry is -1 when getColumnIndex finds
     * no such column.
     */
    private ExecutionItemBinder.ColumnIndexes mColumnIndexesBase;
    /**
     * Slot i-1 belongs to cursor i; a slot stays null when that cursor is null.
     */
    private ColumnIndexesAlt[] mColumnIndexAlts;
    /**
     * The whole array as passed in; index 0 is the base cursor and the rest feed the extra
     * columns.
     */
    private Cursor mCursors[];
    /**
     * One-element array holding only cursor 0; getCursors returns this instead of the whole set.
     */
    private Cursor mActiveTrainingCursors[];

    public ActiveTrainingExercisesAltListAdapter(Context context, Cursor cursors[], ExerciseDimensions dimensions)
    {
        super(context, R.layout.list_item_act_train_execution_alt, new int[] {R.id.btnDelete});

        this.mDimensions = dimensions;

        // The given cursors are swapped in, so they get the observers that the next swap takes
        // off them. getCursors then returns a one-element array, not the full set passed in.
        swapCursors(cursors);
    }

    @Override
    public int getCount()
    {
        // Takes the largest count among non-null cursors, so a shorter cursor leaves trailing rows
        // that bindHolder fills with placeholders; counts 5, 3 and 7 give 7 rows.
        int count = 0;

        if (this.mCursors != null)
        {
            for (int i = 0; i < this.mCursors.length; i++)
            {
                if (this.mCursors[i] != null)
                {
                    count = Math.max(count, this.mCursors[i].getCount());
                }
            }
        }

        return count;
    }

    @Override
    public Object getItem(int position)
    {
        Cursor out = null;

        // Only cursor 0 is positioned, and the cursor itself is returned, so its position changes
        // with the next call that moves it.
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

        // Gives 0 when cursor 0 is missing, has no _id column, or has no row at this position;
        // otherwise the row's _id from cursor 0.
        if ((this.mCursors != null) &&
                (this.mCursors.length > 0) &&
                (this.mCursors[0] != null) &&
                (this.mColumnIndexesBase.mIdIndex >= 0) &&
                (this.mCursors[0].moveToPosition(position)))
        {
            out = this.mCursors[0].getLong(this.mColumnIndexesBase.mIdIndex);
        }

        return out;
    }

    @Override
    protected ItemViewHolderAlt newHolder(View view)
    {
        // One value holder for the base column; the extra columns are bound through the cursor
        // view holders instead.
        return new ItemViewHolderAlt(view, 1);
    }

    @Override
    protected void bindHolder(ItemViewHolderAlt holder, int position)
    {
        if ((this.mCursors != null) && (this.mCursors.length > 0))
        {
            Cursor cursor = this.mCursors[0];
            // When cursor 0 is shorter than getCount, the cursor becomes null for this row and the
            // binder calls below receive null.
            if ((cursor != null) && (!cursor.moveToPosition(position)))
            {
                cursor = null;
            }

            boolean flagEdited = false;
            // A row counts as edited when the cursor has no exercise_edited column (index -1) or
            // the column holds 1; with no base row it stays false, which disables the extra
            // columns below.
            if ((cursor != null) && ((this.mColumnIndexesBase.mIsEditedIndex == -1) || (cursor.getLong(this.mColumnIndexesBase.mIsEditedIndex) == 1)))
            {
                flagEdited = true;
            }

            ExecutionItemBinder.bindBase(this.mContext, holder, cursor, this.mColumnIndexesBase);
            ExecutionItemBinder.bindValue(this.mContext, holder.valueHolders[0], cursor, this.mColumnIndexesBase, this.mDimensions);
            // Row numbers shown are 1-based.
            holder.number.setText(Integer.toString(position + 1));

            // The background marks the first and last rows, and a single row gets the combined
            // state; with 3 rows, position 0 is first, 2 is last and 1 gets null.
            if ((position == 0) && (this.getCount() == 1))
            {
                holder.background.setAdditionalState(LayoutAdditionalState.IS_FIRST_LAST_STATE_SET);
            }
            else if (position == 0)
            {
                holder.background.setAdditionalState(LayoutAdditionalState.IS_FIRST_STATE_SET);
            }
            else if (position == (this.getCount() - 1))
            {
                holder.background.setAdditionalState(LayoutAdditionalState.IS_LAST_STATE_SET);
            }
            else
            {
                holder.background.setAdditionalState(null);
            }

            // Cursor i maps to view holder i-1; the holder has two, so for cursors past index 2
            // getCursorViewHolder returns null and they are skipped.
            for (int i = 1; i < this.mCursors.length; i++)
            {
                ItemViewHolderAlt.CursorViewHolder cVh = holder.getCursorViewHolder(i - 1);
                if (cVh != null)
                {
                    cursor = this.mCursors[i];
                    if ((cursor != null) && (!cursor.moveToPosition(position)))
                    {
                        cursor = null;
                    }

                    if (cursor != null)
                    {
                        // The stored value is read in base units and converted through dim1 before
                        // formatting; value2 goes through dim2 the same way.
                        float value1 = this.mDimensions.dim1.fromBaseValue(cursor.getFloat(this.mColumnIndexAlts[i - 1].mValue1Index));
                        cVh.value1.setText(TextUtils.formatCount(value1));

                        // When there is no second dimension, the second text is set to GONE so it
                        // takes no room in the row.
                        if (this.mDimensions.isHasSecondDim())
                        {
                            cVh.value2.setVisibility(View.VISIBLE);
                            float value2 = this.mDimensions.dim2.fromBaseValue(cursor.getFloat(this.mColumnIndexAlts[i - 1].mValue2Index));
                            cVh.value2.setText(TextUtils.formatCount(value2));
                        }
                        else
                        {
                            cVh.value2.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // A null cursor, or one with no row at this position, shows the
                        // placeholder instead.
                        cVh.setEmpty();
                    }

                    // The base row's edited flag sets the whole holder, including both extra
                    // pairs; the call runs once for each extra column that has a view holder.
                    holder.setEnabled(flagEdited);
                }
            }
        }
    }

    @Override
    public Cursor[] swapCursors(Cursor cursors[])
    {
        // The old array is returned without closing any cursor in it.
        Cursor out[] = this.mCursors;

        // Observers come off the old cursors first, so those cursors stop refreshing this adapter.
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

        this.mCursors = cursors;
        // Reads element 0, so a non-null array must hold at least one element.
        this.mActiveTrainingCursors = this.mCursors != null ? new Cursor[] {this.mCursors[0]} : null;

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

        // Indexes must be current before notifyDataSetChanged, because rebinding reads them.
        updateColumnIndexes();
        notifyDataSetChanged();

        return out;
    }

    public Cursor getCursor()
    {
        Cursor out = null;
        if ((this.mCursors != null) && (this.mCursors.length > 0))
        {
            out = this.mCursors[0];
        }

        return out;
    }

    @Override
    public Cursor[] getCursors()
    {
        return this.mActiveTrainingCursors;
    }

    private void updateColumnIndexes()
    {
        // When cursor 0 is null, mColumnIndexesBase keeps the indexes of the previous base cursor.
        if ((this.mCursors != null) && (this.mCursors.length > 0))
        {
            if (this.mCursors[0] != null)
            {
                Cursor cursor = this.mCursors[0];
                this.mColumnIndexesBase = new ExecutionItemBinder.ColumnIndexes(
                        cursor.getColumnIndex("_id"),
                        cursor.getColumnIndex("old_execution_id"),
                        cursor.getColumnIndex("value_1"),
                        cursor.getColumnIndex("old_value_1"),
                        cursor.getColumnIndex("value_2"),
                        cursor.getColumnIndex("old_value_2"),
                        cursor.getColumnIndex("labels"),
                        cursor.getColumnIndex("execution_timeout"),
                        cursor.getColumnIndex("exercise_edited")
                );
            }

            if (this.mCursors.length > 1)
            {
                // Rebuilt on each call, with one slot fewer than there are cursors.
                this.mColumnIndexAlts = new ColumnIndexesAlt[this.mCursors.length - 1];
                for (int i = 1; i < this.mCursors.length; i++)
                {
                    if (this.mCursors[i] != null)
                    {
                        this.mColumnIndexAlts[i - 1] = new ColumnIndexesAlt(
                                this.mCursors[i].getColumnIndex("value_1"),
                                this.mCursors[i].getColumnIndex("value_2")
                        );
                    }
                }
            }
        }
    }

    /**
     * Content changes are delivered here, including self notifications, but onChange has an empty
     * body, so list refreshes come only from the data-set observer below.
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
     * Passes each cursor's data-set change or invalidation on to this adapter's own observers, so
     * the list rebinds or clears.
     */
    private DataSetObserver mMyDataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            ActiveTrainingExercisesAltListAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            ActiveTrainingExercisesAltListAdapter.this.notifyDataSetInvalidated();
        }
    };

    /**
     * Positions of value_1 and value_2 in one extra cursor.
     */
    private static class ColumnIndexesAlt
    {
        public final int mValue1Index;
        public final int mValue2Index;

        public ColumnIndexesAlt(int value1Index, int value2Index)
        {
            this.mValue1Index = value1Index;
            this.mValue2Index = value2Index;
        }
    }

    public static class ItemViewHolderAlt extends ExecutionItemBinder.ItemViewHolder
    {
        private CursorViewHolder mCursorViewHolders[];

        public ItemViewHolderAlt(View view, int valuesCount)
        {
            super(view, valuesCount);
            // Fixed at two pairs, bound to the _2 and _3 text views, so at most two extra cursors
            // appear in a row.
            this.mCursorViewHolders = new CursorViewHolder[] {new CursorViewHolder(view, R.id.txtValue1_2, R.id.txtValue2_2), new CursorViewHolder(view, R.id.txtValue1_3, R.id.txtValue2_3)};
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            // The base views are enabled through super, and then each extra pair follows the same
            // flag.
            super.setEnabled(enabled);
            for (CursorViewHolder cVH : this.mCursorViewHolders)
            {
                cVH.setEnabled(enabled);
            }
        }

        public CursorViewHolder getCursorViewHolder(int id)
        {
            // Returns null for an index past the array, so bindHolder can skip cursors the layout
            // has no room for.
            return (this.mCursorViewHolders != null) && (this.mCursorViewHolders.length > id) ? this.mCursorViewHolders[id] : null;
        }

        public static class CursorViewHolder
        {
            public final TextView value1;
            public final TextView value2;

            public CursorViewHolder(View layout, int idValue1Text, int idValue2Text)
            {
                // Views are looked up once per holder; the casts require these ids to be TextViews
                // in the row layout.
                this.value1 = (TextView) layout.findViewById(idValue1Text);
                this.value2 = (TextView) layout.findViewById(idValue2Text);
            }

            public void setEnabled(boolean isEnabled)
            {
                this.value1.setEnabled(isEnabled);
                this.value2.setEnabled(isEnabled);
            }

            public void setEmpty()
            {
                // The second text is cleared so that a holder bound earlier shows no leftover
                // value next to the dash.
                this.value1.setText("-");
                this.value2.setText("");
            }
        }
    }
}

/*
 * Lists the exercises of the exercise base with an add button on each row, whose indicator
 * reflects a count taken from a shared map keyed by exercise id. newChildView connects each row's
 * button to the parent adapter's child button listener. bindChildView then looks up the row's _id
 * in the map and shows a plus, a check or an "xN" count. The map is stored by reference, so
 * changes the caller makes to it appear the next time rows are bound.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.themes.button.ButtonCircle;

/**
 * This class shows exercises of the "exercises base" in the list with check state indicators
 */
public class ExerciseBaseCheckListAdapter extends ExercisesBaseListAdapter{

    /**
     * Maps an exercise _id to how many times it has been checked. It may be null, in which case
     * every row shows the empty state.
     */
    LongSparseArray<Integer> mCheckedList;

    public ExerciseBaseCheckListAdapter(Cursor cursor, Context context, DbExTables.ExercisesBaseFilter filter, LongSparseArray<Integer> checkedList) {
        super(cursor, context, filter);
        mCheckedList = checkedList;
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view = super.newChildView(context, cursor, isLastChild, parent);
        // Add listeners
        Object someHolder = view.getTag();
        // The instanceof check also rules out null, and it skips rows whose tag holds some other
        // holder type.
        if (someHolder != null && someHolder instanceof ChildViewHolder) {
            ChildViewHolder holder = (ChildViewHolder) someHolder;
            if (holder.btnAdd != null) {
                holder.btnAdd.setOnClickListener(mChildContextButtonClickListener);
                // The button's tag is the holder, so the shared click listener can tell which row
                // was tapped.
                holder.btnAdd.setTag(holder);
                // The button and its icon are made non-focusable, so the list row itself can still
                // be selected.
                holder.btnAdd.setFocusable(false);
                holder.imgAddState.setFocusable(false);
            }
        }
        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        super.bindChildView(view, context, cursor, isLastChild);
        Object someHolder = view.getTag();
        if (someHolder != null && someHolder instanceof ChildViewHolder) {

            ChildViewHolder holder = (ChildViewHolder) someHolder;

            // Button with the checked count of the exercise
            if (mCheckedList != null) {
                // The count is looked up by the row's _id column, and a missing key gives null.
                Integer count = mCheckedList.get(cursor.getLong(cursor.getColumnIndex("_id")));
                if (count != null && count > 0) {
                    holder.imgAddState.setActive(true);
                    // A count of 1 shows a check icon with no text. A count of 5 clears the icon
                    // and shows "x5", and any count above 9, such as 12, shows "x9+".
                    if (count == 1) {
                        holder.txtAddState.setVisibility(View.GONE);
                        holder.imgAddState.setIcon(R.drawable.ic_check_small);
                    } else {
                        holder.imgAddState.setIcon(0);
                        holder.txtAddState.setText("x" + (count > 9 ? "9+" : count.toString()));
                        holder.txtAddState.setVisibility(View.VISIBLE);
                    }
                } else setEmptyState(holder);
            } else setEmptyState(holder);
        }
    }

    /**
     * Set empty state of the button indicator
     */
    private void setEmptyState(ChildViewHolder holder) {
        // The indicator is reset fully, because the holder may still show a count from another
        // exercise.
        holder.imgAddState.setActive(false);
        holder.imgAddState.setIcon(R.drawable.ic_plus_small);
        holder.txtAddState.setVisibility(View.GONE);
    }

    @Override
    int getChildViewLayoutId() {
        return R.layout.list_item_exercise_base_item_ch;
    }

    @Override
    ExercisesBaseListAdapter.ChildViewHolder newChildViewHolder(View view) {
        // This returns this subclass's holder, which newChildView and bindChildView require when
        // they check the view's tag.
        return new ChildViewHolder(view);
    }

    /**
     * Holder for the list item - exercise
     */
    class ChildViewHolder extends ExercisesBaseListAdapter.ChildViewHolder {

        public final FrameLayout btnAdd;
        public final ButtonCircle imgAddState;
        public final TextView txtAddState;

        public ChildViewHolder(View view) {
            super(view);
            btnAdd = (FrameLayout) view.findViewById(R.id.btnAdd);
            imgAddState = (ButtonCircle) view.findViewById(R.id.imgAddState);
            txtAddState = (TextView) view.findViewById(R.id.txtAddState);
        }
    }
}

/*
 * Cursor adapter for a drag-sort list whose rows carry contextual buttons. newView inflates one
 * layout, wraps the subclass holder and the parent list in a ContextHolder stored as the row tag,
 * and wires each listed button to one shared listener. bindView records the row's cursor position
 * and _id, then bindHolder fills the subclass holder. A button click reports that position and id
 * through handleContextButtonClick, which by default fires an item click on the list.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortCursorAdapter;

/**
 * Base cursor adapter with context buttons.
 * Manage with context button click.
 */
public abstract class ContextualCursorAdapter<Holder> extends DragSortCursorAdapter {

    private LayoutInflater mInflater;
    private int mLayoutId;
    private int[] mContextualButtons;

    /**
     * Index of _id in the current cursor. It is refreshed on each non-null cursor change and left
     * as it was when the cursor is null.
     */
    protected int mColumnIndexId;

    public ContextualCursorAdapter(Context context, Cursor cursor, int layout, int[] buttons, int flags) {
        super(context, cursor, flags);
        mInflater = LayoutInflater.from(context);
        mLayoutId = layout;
        mContextualButtons = buttons;
        // Works out the _id index for the initial cursor.
        onCursorChanged(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {
        View view = mInflater.inflate(mLayoutId, group, false);

        ContextHolder<Holder> contextHolder = new ContextHolder<Holder>();
        contextHolder.viewHolder = newHolder(view);
        if (group instanceof AdapterView) {
            contextHolder.list = (AdapterView<?>) group;
        }
        view.setTag(contextHolder);

        // Each listed id is looked up in the row, and ids missing from this layout are skipped.
        // The button's tag is the same ContextHolder as the row's, so the listener sees the
        // position and id from the latest bind.
        if (mContextualButtons != null) {
            for (int id : mContextualButtons) {
                View button = view.findViewById(id);
                if (button != null) {
                    button.setOnClickListener(mContextButtonClickListener);
                    button.setTag(contextHolder);
                    button.setSoundEffectsEnabled(false);
                    button.setFocusable(false);
                }
            }
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContextHolder<Holder> contextHolder = (ContextHolder<Holder>) view.getTag();
        if (cursor != null) {
            contextHolder.position = cursor.getPosition();
            contextHolder.id = cursor.getLong(mColumnIndexId);
        } else {
            contextHolder.position = -1;
            contextHolder.id = -1;
        }

        bindHolder(contextHolder.viewHolder, cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor res = super.swapCursor(cursor);
        // The index is refreshed after the swap so the next bindView reads _id from the new
        // cursor.
        onCursorChanged(cursor);
        return res;
    }

    protected void onCursorChanged(Cursor newCursor) {
        if (newCursor != null) {
            mColumnIndexId = newCursor.getColumnIndex("_id");
        }
    }

    /**
     * Get new holder.
     *
     * @param view parent view
     * @return object for fill by {@link #bindHolder(Object, android.database.Cursor)}
     */
    abstract Holder newHolder(View view);

    /**
     * Bind holder by current cursor.
     *
     * @param holder object
     * @param cursor cursor
     */
    abstract void bindHolder(Holder holder, Cursor cursor);

    /**
     * Manage click by context buttons.
     *
     * @param list list
     * @param view button
     * @param position position in list
     * @param id id of list item
     */
    protected void handleContextButtonClick(AdapterView<?> list, View view, int position, long id) {
        list.performItemClick(view, position, id);
    }

    private View.OnClickListener mContextButtonClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View view) {
            ContextHolder<Holder> holder = (ContextHolder<Holder>) view.getTag();
            if (holder != null) {
                // Clicks do nothing when the row's parent was not an AdapterView.
                if (holder.list != null) {
                    handleContextButtonClick(holder.list, view, holder.position, holder.id);
                }
            }
        }
    };

    private static class ContextHolder<T> {
        T viewHolder;
        AdapterView<?> list;
        int position;
        long id;
    }
}

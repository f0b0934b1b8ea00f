/*
 * Base for a draggable profile list: each row shows a profile's name. When a drag ends, the base
 * adapter's drop runs first, then the _id at the source position is handed to the subclass through
 * onMoveItem. Subclasses decide how a move is stored.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;

public abstract class ProfilesListAdapter extends ContextualCursorAdapter<ProfilesListAdapter.ViewHolder> {
    class ViewHolder {
        final TextView name;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.text1);
        }
    }

    public ProfilesListAdapter(Context context, Cursor c, int flags) {
        // Passes the draggable card layout, with R.id.btnContextMenu as the row's context-menu
        // button.
        super(context, c, R.layout.list_item_card_dragable_1, new int[]{R.id.btnContextMenu}, flags);
    }

    @Override
    ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    void bindHolder(ViewHolder holder, Cursor c) {
        holder.name.setText(c.getString(c.getColumnIndex("profile_name")));
    }

    @Override
    public void drop(int from, int to) {
        super.drop(from, to);
        // The id is read at position from of mCursor after the base drop has run; if that position
        // can't be reached, onMoveItem is not called.
        if (mCursor.moveToPosition(from)) {
            long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
            onMoveItem(id, from, to);
        }
    }

    /**
     * Receives the moved profile's id, its old position and its new position.
     */
    protected abstract void onMoveItem(long id, int position, int to);
}

/*
 * Binds active programs to draggable card rows showing name and description. Dropping a dragged
 * row reports the program's _id and its old and new positions to the subclass through onMoveItem.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;

public abstract class ProgramsListAdapter extends ContextualCursorAdapter<ProgramsListAdapter.ViewHolder> {

    public ProgramsListAdapter(Context context, Cursor c, int flags) {
        super(context, c, R.layout.list_item_card_dragable_2, new int[]{R.id.btnContextMenu}, flags);
    }

    @Override
    void bindHolder(ViewHolder holder, Cursor cursor) {
        holder.name.setText(cursor.getString(
                cursor.getColumnIndex("program_name")));

        String desc = cursor.getString(
                cursor.getColumnIndex("program_desc"));
        holder.desc.setText(desc);
        // The text is set before the visibility, and the view is hidden only when the description
        // equals "".
        holder.desc.setVisibility("".equals(desc) ? View.GONE : View.VISIBLE);
    }

    @Override
    ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Drop and move item
     */
    @Override
    public void drop(int from, int to) {
        super.drop(from, to);
        // The id is taken from the row at the old position, and only if that position exists in
        // the cursor.
        if (mCursor.moveToPosition(from)) {
            long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
            onMoveItem(id, from, to);
        }
    }

    class ViewHolder {
        final TextView name;
        final TextView desc;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.text1);
            desc = (TextView) view.findViewById(R.id.text2);
        }
    }

    protected abstract void onMoveItem(long id, int from, int to);

}

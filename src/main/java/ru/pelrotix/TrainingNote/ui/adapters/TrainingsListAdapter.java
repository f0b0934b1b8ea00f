/*
 * Binds past trainings to rows showing the program name, its description and the training date
 * followed by its time in parentheses. getProgramId lets callers map a list position back to the
 * training's program.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class TrainingsListAdapter extends ContextualCursorAdapter<TrainingsListAdapter.ViewHolder> {

    /**
     * Constructor
     */
    public TrainingsListAdapter(Context context, Cursor c, int flags) {
        super(context, c, R.layout.list_item_training, new int[]{R.id.btnContextMenu}, flags);
    }

    @Override
    void bindHolder(ViewHolder holder, Cursor cursor) {
        holder.name.setText(cursor.getString(
                cursor.getColumnIndex("program_name")));

        holder.desc.setText(cursor.getString(
                cursor.getColumnIndex("program_desc")));

        // Builds a label such as "<date> (<time>)" from two separate columns, each formatted by
        // TextUtils.
        holder.date.setText(
                TextUtils.dateToString(
                        mContext,
                        cursor.getLong(cursor.getColumnIndex(
                                "training_date")),
                        true) +
                        " (" +
                        TextUtils.timeToString(
                                mContext,
                                cursor.getLong(cursor.getColumnIndex(
                                        "training_time"))) +
                        ")"
        );
    }

    @Override
    ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Get program id from cursor
     */
    public long getProgramId(int position) {
        // Returns -1 when the position cannot be reached, so callers should treat -1 as no
        // program.
        return (mCursor.moveToPosition(position)) ?
                mCursor.getLong(
                        mCursor.getColumnIndex("training_program_id")) :
                -1;
    }

    /**
     * Views holder
     */
    class ViewHolder {
        final TextView name;
        final TextView desc;
        final TextView date;

        /**
         * Constructor
         */
        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.text1);
            desc = (TextView) view.findViewById(R.id.text2);
            date = (TextView) view.findViewById(R.id.txtDate);
        }
    }

}

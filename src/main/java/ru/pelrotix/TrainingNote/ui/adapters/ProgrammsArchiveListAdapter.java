/*
 * Binds archived programs to rows showing name, optional description and archive date, with a
 * context-menu button registered through the superclass. Columns are looked up by name on every
 * bind.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class ProgrammsArchiveListAdapter
        extends ContextualCursorAdapter<ProgrammsArchiveListAdapter.ViewHolder> {

    public ProgrammsArchiveListAdapter(Context context, Cursor c, int flags) {
        super(context, c, R.layout.list_item_program_archive, new int[]{R.id.btnContextMenu}, flags);
    }

    @Override
    void bindHolder(ViewHolder holder, Cursor cursor) {
        holder.name.setText(cursor.getString(
                cursor.getColumnIndex("program_name")));

        String descString = cursor.getString(
                cursor.getColumnIndex("program_desc"));
        // Only an exactly empty description hides the field.
        if ("".equals(descString)) {
            holder.desc.setVisibility(View.GONE);
        } else {
            holder.desc.setVisibility(View.VISIBLE);
            holder.desc.setText(descString);
        }

        long archiveDate = cursor.getLong(cursor.getColumnIndex(
                "program_archive_date"));
        // Dates at or below 10000 show "-". For example, an archive date of 0 prints "-" instead
        // of a formatted date.
        if (archiveDate > 10000L) {
            holder.date.setText(TextUtils.dateToString(mContext, archiveDate, true));
        } else {
            holder.date.setText("-");
        }
    }

    @Override
    ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    class ViewHolder {
        final TextView name;
        final TextView desc;
        final TextView date;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.text1);
            desc = (TextView) view.findViewById(R.id.text2);
            date = (TextView) view.findViewById(R.id.txtDate);
        }
    }

}

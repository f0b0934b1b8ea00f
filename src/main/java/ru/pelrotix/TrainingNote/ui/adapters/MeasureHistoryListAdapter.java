/*
 * Binds rows of measurement history: each row shows a formatted date, a note and, when the entry
 * has photos, a photo marker with the photo count. The base ContextualCursorAdapter receives the
 * row layout and the id of the row's context-menu button.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class MeasureHistoryListAdapter extends ContextualCursorAdapter<MeasureHistoryListAdapter.ViewHolder> {
    class ViewHolder {
        final TextView date;
        final TextView note;
        final TextView imageAmount;
        final View photoView;

        public ViewHolder(View view) {
            date = (TextView) view.findViewById(R.id.text1);
            note = (TextView) view.findViewById(R.id.text2);
            imageAmount = (TextView) view.findViewById(R.id.txtImageAmounth);
            photoView = view.findViewById(R.id.imgPhoto);
        }
    }

    public MeasureHistoryListAdapter(Context context, Cursor c, int flags) {
        super(context, c, R.layout.list_item_measure_history, new int[]{R.id.btnContextMenu}, flags);
    }

    @Override
    ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    void bindHolder(ViewHolder holder, Cursor c) {
        holder.note.setText(c.getString(c.getColumnIndex("measure_note")));

        long dateInMillis = c.getLong(c.getColumnIndex("measure_date"));
        long photoCount = c.getLong(c.getColumnIndex("_count"));

        holder.date.setText(TextUtils.measureDateToString(mContext, dateInMillis, false));
        // For a count of 3 the badge reads "+3"; with zero, both the icon and the badge are GONE
        // so they take no space.
        if (photoCount > 0) {
            holder.photoView.setVisibility(View.VISIBLE);
            holder.imageAmount.setVisibility(View.VISIBLE);
            holder.imageAmount.setText("+" + photoCount);
        } else {
            holder.photoView.setVisibility(View.GONE);
            holder.imageAmount.setVisibility(View.GONE);
        }
    }
}

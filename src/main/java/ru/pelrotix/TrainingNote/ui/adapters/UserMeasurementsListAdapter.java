/*
 * Binds user body measurements to rows showing the name, the latest value with its unit and the
 * date it was taken. bindView additionally styles the first and last rows of the list.
 * getMeasureNameForPosition resolves a position back to a name by moving the shared cursor.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.themes.view.LayoutAdditionalState;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class UserMeasurementsListAdapter extends ContextualCursorAdapter<UserMeasurementsListAdapter.ViewHolder> {

    public UserMeasurementsListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, R.layout.list_item_measure, new int[]{R.id.btnContextMenu}, flags);
    }

    @Override
    void bindHolder(ViewHolder holder, Cursor cursor) {
        /** Set measure name */
        holder.name.setText(
                cursor.getString(cursor.getColumnIndex("measure_name")));

        /** Set data */
        double value = cursor.getDouble(cursor.getColumnIndex("measure_value"));
        long measureDate =
                cursor.getLong(cursor.getColumnIndex("measure_history_date"));
        // A row counts as measured only when both value and date are nonzero. Otherwise the value
        // and unit are hidden and the "no date" text is shown.
        if (value != 0 && measureDate != 0) {
            holder.value.setVisibility(View.VISIBLE);
            holder.dimName.setVisibility(View.VISIBLE);

            holder.value.setText(TextUtils.formatCount(value));
            holder.dimName.setText(
                    cursor.getString(cursor.getColumnIndex("dim_short_name")));

            // Today's time is converted into the stored measure-date form so that both sides
            // compare in the same units.
            if (measureDate == DB_UserTables.MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis())) {
                holder.date.setText(R.string.measure_date_today);
            } else {
                holder.date.setText(mContext.getString(R.string.measure_date) + " " +
                        TextUtils.measureDateToString(mContext, measureDate, false));
            }
        } else {
            holder.value.setVisibility(View.GONE);
            holder.dimName.setVisibility(View.GONE);

            holder.date.setText(R.string.measure_date_none);
        }

        /** Set background layout */
        if (holder.background != null) {
            holder.background.setStateViaCursor(cursor);
        }
    }

    @Override
    ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Edge styling is applied after the superclass bind returns.
        super.bindView(view, context, cursor);

        LayoutAdditionalState background = (LayoutAdditionalState) view.findViewById(R.id.llBackground);
        if (background != null) {
            // A single-row cursor is both first and last, and it gets only the first-row state
            // because isFirst is checked first. Middle rows get no additional state.
            if (cursor.isFirst()) {
                background.setAdditionalState(LayoutAdditionalState.IS_FIRST_STATE_SET);
            } else if (cursor.isLast()) {
                background.setAdditionalState(LayoutAdditionalState.IS_LAST_STATE_SET);
            } else {
                background.setAdditionalState(null);
            }
        }
    }

    /**
     * Get measure name for position
     */
    public String getMeasureNameForPosition(int position) {
        // The position must be valid, because the move result is not checked.
        mCursor.moveToPosition(position);
        return mCursor.getString(mCursor.getColumnIndex("measure_name"));
    }

    /**
     * Views holder
     */
    class ViewHolder {
        public final LayoutAdditionalState background;
        public final TextView name;
        public final TextView date;
        public final TextView value;
        public final TextView dimName;

        public ViewHolder(View view) {
            background = (LayoutAdditionalState) view.findViewById(R.id.llBackground);
            name = (TextView) view.findViewById(R.id.txtName);
            date = (TextView) view.findViewById(R.id.txtDate);
            value = (TextView) view.findViewById(R.id.txtValue);
            dimName = (TextView) view.findViewById(R.id.txtDimName);
        }
    }

}

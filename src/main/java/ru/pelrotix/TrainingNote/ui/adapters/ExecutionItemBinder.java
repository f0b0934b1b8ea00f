/*
 * Static helpers that copy cursor data into the widgets of an execution list. The holder classes
 * look up their widgets once, and the bind methods then fill them. bindBase fills a row's number,
 * labels, background and timeout. bindValue fills one exercise value in one or two dimensions,
 * with an up or down status measured against an old value. bindDimensions sets the unit names, and
 * bindHeader and bindFooter read named columns for the execution header and footer. ColumnIndexes
 * carries the column positions that bindBase and bindValue share, and a null cursor in either of
 * them draws a placeholder row.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;
import ru.pelrotix.TrainingNote.themes.view.LayoutAdditionalState;
import ru.pelrotix.TrainingNote.utils.TextUtils;

/**
 * Helper functions to fill execution item
 */
public class ExecutionItemBinder {

    /**
     * Holder for Execution header
     */
    public static class ExecutionsHeaderHolder {

        public final View view;
        public final TextView comment;
        public final TextView date;

        /**
         * Both widgets are looked up by id once, and bindHeader later only sets their text and
         * visibility.
         */
        public ExecutionsHeaderHolder(View view) {
            this.view = view;
            this.comment = (TextView) view.findViewById(R.id.txtComment);
            this.date = (TextView) view.findViewById(R.id.txtDate);
        }
    }

    /**
     * Holder for Execution footer
     */
    public static class ExecutionsFooterHolder {

        public final View view;
        public final TextView comment;
        public final TextView time;

        /**
         * The footer layout must contain txtComment and txtTime, because bindFooter uses both
         * widgets without a null check.
         */
        public ExecutionsFooterHolder(View view) {
            this.view = view;
            this.comment = (TextView) view.findViewById(R.id.txtComment);
            this.time = (TextView) view.findViewById(R.id.txtTime);
        }
    }

    /**
     * Holder for exercise value (name, value, dimension)
     */
    public static class ValueViewHolder {

        final TextView title;
        // First dimension
        final TextView value1;
        final TextView valueDim1;
        final TextView value1StatusText;
        final ImageView value1StatusImage;
        // Second dimension
        final TextView value2;
        final TextView valueDim2;
        final TextView value2StatusText;
        final ImageView value2StatusImage;
        // Frame to hide
        final View value2Frame;

        /**
         * The number picks one of two id sets: 1 selects the ids ending in "_2" and any other
         * number selects the plain ids. For example, slots 0, 1 and 2 bind to the plain set, the
         * "_2" set and then the plain set again, so slots 0 and 2 share widgets.
         */
        public ValueViewHolder(View view, int number) {
            switch (number) {
                case 1:
                    title = (TextView) view.findViewById(R.id.txtName2);
                    value1 = (TextView) view.findViewById(R.id.txtValue1_2);
                    valueDim1 = (TextView) view.findViewById(R.id.txtDim1_2);
                    value1StatusText = (TextView) view.findViewById(R.id.txtStatus1_2);
                    value1StatusImage = (ImageView) view.findViewById(R.id.imgStatus1_2);
                    value2 = (TextView) view.findViewById(R.id.txtValue2_2);
                    valueDim2 = (TextView) view.findViewById(R.id.txtDim2_2);
                    value2StatusText = (TextView) view.findViewById(R.id.txtStatus2_2);
                    value2StatusImage = (ImageView) view.findViewById(R.id.imgStatus2_2);
                    value2Frame = view.findViewById(R.id.flSecondDim_2);
                    break;

                default:
                    title = (TextView) view.findViewById(R.id.txtName1);
                    value1 = (TextView) view.findViewById(R.id.txtValue1);
                    valueDim1 = (TextView) view.findViewById(R.id.txtDim1);
                    value1StatusText = (TextView) view.findViewById(R.id.txtStatus1);
                    value1StatusImage = (ImageView) view.findViewById(R.id.imgStatus1);
                    value2 = (TextView) view.findViewById(R.id.txtValue2);
                    valueDim2 = (TextView) view.findViewById(R.id.txtDim2);
                    value2StatusText = (TextView) view.findViewById(R.id.txtStatus2);
                    value2StatusImage = (ImageView) view.findViewById(R.id.imgStatus2);
                    value2Frame = view.findViewById(R.id.flSecondDim);
                    break;
            }
        }

        /**
         * Set visibility of value2 (or of its frame, if present)
         */
        public void setValue2Visible(int visible) {
            // The frame is optional in a layout, and when it is absent only the value TextView is
            // toggled, so value2 must exist in that case.
            if (value2Frame != null)
                value2Frame.setVisibility(visible);
            else
                value2.setVisibility(visible);
        }

        /**
         * Set visibility of dimension 1
         */
        public void setDim1Visibility(int visibility) {
            // The dimension label may be absent from a layout, so calls with a null label are
            // ignored.
            if (valueDim1 != null)
                valueDim1.setVisibility(visibility);
        }

        /**
         * Set visibility of dimension 2
         */
        public void setDim2Visibility(int visibility) {
            // This is guarded the same way as dimension 1, because the second label is optional
            // too.
            if (valueDim2 != null)
                valueDim2.setVisibility(visibility);
        }
    }

    /**
     * ViewHolder for execution item
     */
    public static class ItemViewHolder extends BaseItemViewHolder {
        /**
         * There is one holder per value slot, and slot i is built with number i, so the id set
         * follows the rule in ValueViewHolder.
         */
        final ValueViewHolder[] valueHolders;

        public ItemViewHolder(View view, int valueCount) {
            super(view);
            // valueCount sets the array length, so a count of 0 leaves the row with no value
            // holders.
            valueHolders = new ValueViewHolder[valueCount];
            for (int i = 0; i < valueCount; i++)
                valueHolders[i] = new ValueViewHolder(view, i);
        }
    }

    /**
     * ViewHolder for execution item header
     */
    public static class BaseItemViewHolder {

        /**
         * The row background takes an extra state that bindBase sets from the cursor, or clears
         * when there is no row.
         */
        public final LayoutAdditionalState background;
        final TextView number;
        final TextView labels;
        final View labelsContainer;
        final TextView timeout;
        final View btnDelete;
        final View valuesContainer;

        /**
         * These ids are looked up for every row type, and bindBase uses each of these fields
         * without a null check, so every item layout needs them.
         */
        public BaseItemViewHolder(View view) {
            background = (LayoutAdditionalState) view.findViewById(R.id.llBackground);
            number = (TextView) view.findViewById(R.id.txtNumber);
            labels = (TextView) view.findViewById(R.id.txtLabel);
            labelsContainer = view.findViewById(R.id.labels_container);
            timeout = (TextView) view.findViewById(R.id.txtTime);
            btnDelete = view.findViewById(R.id.btnDelete);
            valuesContainer = view.findViewById(R.id.values_container);
        }

        /**
         * Disable/enable elements of the item
         */
        public void setEnabled(boolean isEnabled) {
            // Only the two containers receive the flag, and whether their children look disabled
            // depends on those container views.
            valuesContainer.setEnabled(isEnabled);
            labelsContainer.setEnabled(isEnabled);
        }
    }

    /**
     * Column indexes for base values
     */
    public static class ColumnIndexes {
        /**
         * These are plain column positions that bindBase and bindValue pass to the cursor getters.
         * mIsEditedIndex is -1 when there is no edited column, and bindValue treats a negative
         * mValue1OldIndex or mValue2OldIndex as having no old value for a status.
         */
        public final int mIdIndex;
        public final int mOldIdIndex;
        public final int mValue1Index;
        public final int mValue1OldIndex;
        public final int mValue2Index;
        public final int mValue2OldIndex;
        public final int mLabelsIndex;
        public final int mTimeoutIndex;
        public final int mIsEditedIndex;

        public ColumnIndexes(
                int id, int oldId,
                int value1, int value1Old, int value2, int value2Old,
                int labels, int timeout, int isEdited) {
            mIdIndex = id;
            mOldIdIndex = oldId;
            mValue1Index = value1;
            mValue1OldIndex = value1Old;
            mValue2Index = value2;
            mValue2OldIndex = value2Old;
            mLabelsIndex = labels;
            mTimeoutIndex = timeout;
            mIsEditedIndex = isEdited;

        }
    }

    /**
     * Fill content of the item
     *
     * @param baseHolder  - holder for base values
     * @param baseCursor  - cursor for base values
     * @param baseIndexes - indexes of columns for base values
     */
    public static void bindBase(
            Context context, BaseItemViewHolder baseHolder,
            Cursor baseCursor, ColumnIndexes baseIndexes) {

        // A null cursor means the row has no stored data, and the else branch draws it as a
        // placeholder.
        if (baseCursor != null) {

            // The delete button shows only for real rows. The row number is the cursor position
            // plus one, so position 0 shows "1".
            baseHolder.btnDelete.setVisibility(View.VISIBLE);

            // Number, labels and timeout
            baseHolder.number.setText(Integer.toString(baseCursor.getPosition() + 1));
            // The labels text comes straight from the cursor, so a null string clears the view.
            baseHolder.labels.setText(baseCursor.getString(baseIndexes.mLabelsIndex));
            // The background reads its extra state from the same cursor, which must already be
            // positioned on this row.
            baseHolder.background.setStateViaCursor(baseCursor);
            // The timeout is stored as a long and is formatted by TextUtils.timeToString before
            // display.
            baseHolder.timeout.setText(TextUtils.timeToString(baseCursor.getLong(baseIndexes.mTimeoutIndex)));

            // If item isNot edited, we should disable all elements.
            // mIsEditedIndex can be -1, then the item is always enabled.
            boolean enabled = baseIndexes.mIsEditedIndex == -1 || baseCursor.getLong(baseIndexes.mIsEditedIndex) == 1;
            // Only a stored value of exactly 1 counts as edited, so 0 or 2 disable the containers,
            // while a -1 index keeps them enabled.
            baseHolder.setEnabled(enabled);

        } else {

            // setEnabled is not called in this branch, so a reused holder keeps whatever enabled
            // state its last binding gave it.
            baseHolder.btnDelete.setVisibility(View.GONE);

            // Number, labels and timeout
            baseHolder.number.setText("-");
            baseHolder.labels.setText("");
            baseHolder.background.setAdditionalState(null);
            baseHolder.timeout.setText("");
        }
    }

    /**
     * Fill content of the value holder
     *
     * @param valueHolder  - holder for the exercise value
     * @param valuesCursor  - cursor for the exercise
     * @param valuesIndexes - indexes of columns
     * @param dimensions    - dimensions of this value
     */
    public static void bindValue(
            Context context, ValueViewHolder valueHolder,
            Cursor valuesCursor, ColumnIndexes valuesIndexes,
            ExerciseDimensions dimensions) {

        // dimensions must be non-null, because it is read before the cursor is checked.
        boolean hasSecondDimension = dimensions.isHasSecondDim();

        if (valuesCursor != null) {

            float value1, value2;

            // If cursor is edited (or has no edited column) we show current values with status
            if (valuesIndexes.mIsEditedIndex == -1 || valuesCursor.getLong(valuesIndexes.mIsEditedIndex) == 1) {
                // The cursor stores values in a base unit, and fromBaseValue converts each one
                // into the unit that dimension displays.
                value1 = dimensions.dim1.fromBaseValue(valuesCursor.getFloat(valuesIndexes.mValue1Index));
                valueHolder.value1.setText(TextUtils.formatCount(value1));

                // Status
                if (valuesIndexes.mValue1OldIndex >= 0 && valuesCursor.getLong(valuesIndexes.mOldIdIndex) > 0) {
                    // The difference is taken in display units. For example, a current value of 10
                    // and an old value of 8 give a status of +2. When there is no old column, or
                    // the old id is 0 or less, the status is reset instead.
                    float oldValue1 = dimensions.dim1.fromBaseValue(valuesCursor.getFloat(valuesIndexes.mValue1OldIndex));
                    setStatus(context, valueHolder.value1StatusText, valueHolder.value1StatusImage, value1 - oldValue1);
                } else {
                    setStatusNew(valueHolder.value1StatusText, valueHolder.value1StatusImage);
                }

                // If second dimension isUsed we need to fill it
                if (hasSecondDimension) {
                    // The second value is made visible before it is filled, because a reused
                    // holder may have hidden it.
                    valueHolder.setValue2Visible(View.VISIBLE);
                    value2 = dimensions.dim2.fromBaseValue(valuesCursor.getFloat(valuesIndexes.mValue2Index));
                    valueHolder.value2.setText(TextUtils.formatCount(value2));

                    // Status
                    if (valuesIndexes.mValue2OldIndex >= 0 && valuesCursor.getLong(valuesIndexes.mOldIdIndex) > 0) {
                        // The old id check on mOldIdIndex also guards the second value, so both
                        // values of a row show a status or neither does, unless only one old
                        // column is present.
                        float oldValue2 = dimensions.dim2.fromBaseValue(valuesCursor.getFloat(valuesIndexes.mValue2OldIndex));
                        setStatus(context, valueHolder.value2StatusText, valueHolder.value2StatusImage, value2 - oldValue2);
                    } else {
                        setStatusNew(valueHolder.value2StatusText, valueHolder.value2StatusImage);
                    }

                } else valueHolder.setValue2Visible(View.GONE);
            }

            // If cursor isNot edited we need to show old values
            else {
                // A row that is not edited shows its old values with no status, so mValue1OldIndex
                // must be a valid column here.
                value1 = dimensions.dim1.fromBaseValue(valuesCursor.getFloat(valuesIndexes.mValue1OldIndex));
                valueHolder.value1.setText(TextUtils.formatCount(value1));
                hideStatus(valueHolder.value1StatusText, valueHolder.value1StatusImage);

                if (hasSecondDimension) {
                    valueHolder.setValue2Visible(View.VISIBLE);
                    // This reads mValue2OldIndex without a range check, so the column must exist
                    // whenever the second dimension is used.
                    value2 = dimensions.dim2.fromBaseValue(valuesCursor.getFloat(valuesIndexes.mValue2OldIndex));
                    valueHolder.value2.setText(TextUtils.formatCount(value2));
                    hideStatus(valueHolder.value2StatusText, valueHolder.value2StatusImage);
                } else valueHolder.setValue2Visible(View.GONE);
            }

        } else {
            // For the placeholder, value1 shows "-", value2 is left blank, and the second value's
            // space is still shown whenever the exercise has a second dimension.
            valueHolder.value1.setText("-");
            hideStatus(valueHolder.value1StatusText, valueHolder.value1StatusImage);
            valueHolder.value2.setText("");
            hideStatus(valueHolder.value2StatusText, valueHolder.value2StatusImage);

            // If second dimension isUsed we need to show it
            if (hasSecondDimension) valueHolder.setValue2Visible(View.VISIBLE);
            else valueHolder.setValue2Visible(View.GONE);
        }
    }

    /**
     * Fill title of the value
     */
    public static void bindTitle(ValueViewHolder holder, String title) {
        // A layout may have no title view, in which case the title is ignored.
        if (holder.title != null)
            holder.title.setText(title);
    }

    /**
     * Hides/shows dimensions
     *
     * @param holder             - dimension holder
     * @param hideSecondDim      - true to hide second dimension
     * @param dimensions         - dimensions
     * @param hideFirstDimension - true to hide first dimension
     */
    public static void bindDimensions(ValueViewHolder holder, ExerciseDimensions dimensions, boolean hideFirstDimension, boolean hideSecondDim) {

        // First dimension
        if (holder.valueDim1 != null) {

            // Hide?
            if (hideFirstDimension) {
                // A hidden label uses GONE, so it takes no space in the layout.
                holder.valueDim1.setVisibility(View.GONE);
            }
            // Update?
            else {
                // Name
                if (dimensions.dim1.shortName != null)
                    holder.valueDim1.setText(dimensions.dim1.shortName);
                else
                    holder.valueDim1.setText("");

                // Visibility is set again each time, because an earlier binding may have hidden
                // the label.
                holder.valueDim1.setVisibility(View.VISIBLE);
            }
        }

        // Second dimension
        if (holder.valueDim2 != null) {

            // Hide?
            if (hideSecondDim) {
                holder.valueDim2.setVisibility(View.GONE);
            }
            // Update?
            else {
                // dimensions.dim2 is only read when the second label exists and is not hidden, so
                // it may be unused for single-dimension exercises.
                String shortName = dimensions.dim2.shortName;
                if (shortName != null)
                    holder.valueDim2.setText(shortName);
                else
                    holder.valueDim2.setText("");

                holder.valueDim2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fill content of the header
     *
     * @param execHolder holder for execution content
     */
    public static void bindHeader(Context context, ExecutionsHeaderHolder execHolder, Cursor cursor) {

        // Comment
        String comment = cursor.getString(cursor.getColumnIndex("at_exercise_comment_old"));
        // A comment that is null, empty or only whitespace hides the view, while any other text is
        // shown unchanged.
        if (comment != null && !"".equals(comment.trim())) {
            execHolder.comment.setText(comment);
            execHolder.comment.setVisibility(View.VISIBLE);
        } else execHolder.comment.setVisibility(View.GONE);

        // Insert date
        long date = cursor.getLong(cursor.getColumnIndex("training_exercise_insert_date"));
        // The sign of the stored date picks what is shown: 0 hides the view, a positive value
        // shows the automatic title followed by the formatted date, and a negative value shows
        // only the plain title without a date.
        if (date == 0)
            execHolder.date.setVisibility(View.GONE);
        else {
            execHolder.date.setVisibility(View.VISIBLE);
            // If date > 0 then it has been insert automatically
            if (date > 0)
                execHolder.date.setText(context.getString(R.string.executions_header_insert_auto_title) + " " + TextUtils.dateToString(context, date, false));
            else
                execHolder.date.setText(R.string.executions_header_insert_plane_title);
        }
    }

    /**
     * Fill content of the footer
     *
     * @param execHolder holder for execution content
     */
    public static void bindFooter(Context context, ExecutionsFooterHolder execHolder, Cursor cursor) {

        // Completed
        boolean completed = true;
        // If the cursor has no completed column, the execution counts as completed and the timeout
        // is shown.
        int completedIndex = cursor.getColumnIndex("exercise_completed");
        // Any stored value of 1 or more counts as completed, and 0 or below hides the timeout.
        if (completedIndex >= 0) completed = cursor.getInt(completedIndex) >= 1;

        // Comment
        String comment = cursor.getString(cursor.getColumnIndex("training_exercise_comment"));
        if (comment != null && !"".equals(comment.trim())) {
            execHolder.comment.setText(comment);
            execHolder.comment.setVisibility(View.VISIBLE);
        } else execHolder.comment.setVisibility(View.GONE);

        // Timeout
        long timeout = cursor.getLong(cursor.getColumnIndex("training_exercise_timeout"));
        // The timeout is read even when it is not shown, so the timeout column must exist in every
        // footer cursor.
        if (completed) {
            execHolder.time.setVisibility(View.VISIBLE);
            execHolder.time.setText(context.getString(R.string.execution_timeout_title) + " " + TextUtils.timeToString(timeout));
        } else {
            execHolder.time.setVisibility(View.GONE);
        }
    }

    /**
     * Set status of the TextView
     *
     * @param value difference between new value and old value
     */
    private static void setStatus(Context context, TextView statusText, ImageView statusImage, float value) {
        // Layouts without status widgets pass nulls here, and nothing is changed in that case.
        if (statusText == null || statusImage == null) return;

        // A difference of exactly 0 hides the status. For example, 10 and 10 hide it, while 10 and
        // 9.5 show +0.5 as formatted by formatCount.
        if (value == 0) hideStatus(statusText, statusImage);
        else {
            statusText.setVisibility(View.VISIBLE);
            statusImage.setVisibility(View.VISIBLE);

            // Down?
            if (value < 0) {
                // Negative differences are passed to formatCount as they are, with the down colour
                // and the down arrow.
                statusText.setText(TextUtils.formatCount(value));
                statusText.setTextColor(context.getResources().getColor(R.color.text_status_down));
                statusImage.setImageResource(R.drawable.arrow_down);
            }
            // Up
            else {
                // The plus sign is added here, so a difference of 2 is shown as "+" followed by
                // the formatted 2.
                statusText.setText("+" + TextUtils.formatCount(value));
                statusText.setTextColor(context.getResources().getColor(R.color.text_status_up));
                statusImage.setImageResource(R.drawable.arrow_up);
            }
        }
    }

    /**
     * Set status of the TextView to 'New'
     */
    private static void setStatusNew(TextView statusText, ImageView statusImage) {
        // The "new" status currently hides the status widgets, the same as hideStatus.
        if (statusText == null || statusImage == null) return;
        hideStatus(statusText, statusImage);
    }

    /**
     * Hides status text and image
     */
    private static void hideStatus(TextView statusText, ImageView statusImage) {
        // Both widgets must be present, otherwise neither is touched.
        if (statusText == null || statusImage == null) return;
        statusText.setVisibility(View.GONE);
        statusImage.setVisibility(View.GONE);
    }
}

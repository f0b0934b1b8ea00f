/*
 * Edits one measurement value of the active user for a single day. The dialog is built from a
 * layout and prefilled with the last recorded value for this measure up to that day. The unit
 * short name goes next to the field and the measurement name becomes the title. OK records a
 * history entry for the day, then inserts a log row with the parsed value. The day comes from the
 * fragment arguments through setMeasureDate and removeDate, and falls back to today when absent.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class UserMeasurementEditDialog extends BaseEditDialog {
    /**
     * Arguments key for the measurement day; without it getMeasureDate uses the current time.
     */
    private static final String ARG_DATE = "date";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The user is read once here, so the prefill queries and the save on OK both use this same
        // user.
        final String user = AppModel.getInstance(getActivity()).getActiveUser();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_user_measurement_edit, null);
        final TextView value = (TextView) view.findViewById(R.id.edValue);
        TextView dimName = (TextView) view.findViewById(R.id.txtDimName);

        builder.setView(view);

        // The empty listener only lets Cancel dismiss the dialog without writing anything.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The day is read from the arguments again at click time rather than reused from
                // dialog creation.
                long date = getMeasureDate();
                // A history entry for this user and day is requested first; the log row below
                // carries the same day in measure_history_date.
                DataBaseUtils.createMeasureHistory(getActivity(), user, date);

                ContentValues values = new ContentValues();
                values.put("measure_id", getItemId());
                values.put("measure_history_date", date);
                values.put("measure_value", TextUtils.parseStringToDouble(value.getText().toString()));
                // The row holds the measure id, the day and the value, and is inserted through the
                // log table URI built with id 0.
                getActivity().getContentResolver().insert(DB_UserTables.MeasureLogTable.getUri(user, 0), values);
            }
        });

        long id = getItemId();
        long date = getMeasureDate();
        // Prefill reads the latest record up to the day for this measure id; only the first row is
        // used, and with no row the field keeps its inflated text.
        Cursor cursor = getActivity().getContentResolver().query(DB_UserTables.MeasureLogTable.getLastRecordUri(user, date),
                new String[] { "measure_value" }, "measure_id = " + id, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int valueInd = cursor.getColumnIndex("measure_value");
                double currValue = cursor.getDouble(valueInd);
                value.setText(TextUtils.formatCount(currValue));
            }
            cursor.close();
        }

        // The measurement row by id supplies the unit and the title; the title must be set here,
        // before builder.create(), to show on the dialog.
        cursor = getActivity().getContentResolver().query(DbExTables.MeasurementsTable.getUri(id),
                new String[] { "dim_short_name", "measure_name" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                dimName.setText(cursor.getString(cursor.getColumnIndex("dim_short_name")));
                builder.setTitle(cursor.getString(cursor.getColumnIndex("measure_name")));
            }
            cursor.close();
        }

        return builder.create();
    }

    /**
     * The existing arguments bundle is reused when present, so other entries already in it are
     * kept alongside the day.
     */
    public void setMeasureDate(long date) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putLong(ARG_DATE, date);
        setArguments(args);
    }

    /**
     * Удаляет из аргументов информацию о дате измарений. После вызова этого метода будет использоваться текущая дата.
     */
    public void removeDate() {
        Bundle args = getArguments();
        if (args != null) {
            args.remove(ARG_DATE);
            setArguments(args);
        }
    }

    /**
     * A stored day is returned as is; otherwise the current time is passed through
     * dateToMeasureDate to get today in the same form.
     */
    public long getMeasureDate() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_DATE)) {
            return args.getLong(ARG_DATE);
        } else {
            return DB_UserTables.MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis());
        }
    }
}

/*
 * Creates or edits one measurement, made of a name and a dimension chosen through
 * DimensionSelectDialog. The instance is retained across configuration changes, so a picked
 * dimension id kept in mDimId survives re-creation. On OK, the values are written with update when
 * getItemId() is nonzero and with insert otherwise. When editing, the stored row fills the
 * controls. Its dimension is used only if none has been picked yet.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

public class MeasurementEditDialog extends BaseEditDialog {
    /**
     * 0 means no dimension has been chosen or loaded. It is saved as dim_id as it stands, even if
     * still 0.
     */
    private long mDimId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment object keeps mDimId across rotation. The name field is restored
        // by the dialog's own view state instead.
        setRetainInstance(true);
    }

    @Override
    @SuppressWarnings("Convert2Lambda")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get view
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_measurement_edit, null);

        // Get controls
        // EditTexts
        final EditText edName = (EditText) view.findViewById(R.id.edName);
        final TextView edDimId = (TextView) view.findViewById(R.id.txtDimName);
        // Buttons
        view.findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
            // The selected dimension's row id is stored in mDimId and its name is shown.
            private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The id is the row id the list reports for the tapped item. It is also used
                    // to look up the dimension's name for display.
                    mDimId = id;
                    edDimId.setText(DataBaseUtils.getDimensionName(getActivity(), id));
                }
            };

            @Override
            public void onClick(View v) {
                DimensionSelectDialog dialog = new DimensionSelectDialog();
                dialog.setOnItemSelectedListener(itemClickListener);

                dialog.show(getFragmentManager(), DimensionSelectDialog.class.getName(), true);
            }
        });

        // Setup dialog
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Get values
                ContentValues values = new ContentValues();
                values.put("measure_name", edName.getText().toString());
                values.put("dim_id", mDimId);

                // Update or insert measurement
                long itemId = getItemId();
                // A nonzero item id means an existing row, which is updated through its own URI.
                // Zero inserts a new row into the table URI.
                if (itemId != 0) {
                    getActivity().getContentResolver().update(DbExTables.MeasurementsTable.getUri(itemId), values, null, null);
                } else {
                    getActivity().getContentResolver().insert(DbExTables.MeasurementsTable.CONTENT_URI, values);
                }
            }
        });

        // Restore saved state
        long itemId = getItemId();
        // This runs on each onCreateDialog. The name is put back by the dialog's saved state, and a
        // dimension the retained instance already holds is kept.
        if (itemId != 0) {
            // Select data from DB
            Cursor cursor = getActivity().getContentResolver().query(DbExTables.MeasurementsTable.getUri(itemId), null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Restore controls state
                    if (mDimId == 0) {
                        // A dimension picked before a re-creation is nonzero here, so it is not
                        // overwritten by the stored value.
                        mDimId = cursor.getLong(cursor.getColumnIndex("dim_id"));
                    }
                    edName.setText(cursor.getString(cursor.getColumnIndex("measure_name")));
                    // This shows the current dimension id as a number.
                    edDimId.setText(Long.toString(mDimId));
                }
                cursor.close();
            }
        }

        return builder.create();
    }

}

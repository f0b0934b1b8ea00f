/*
 * Shows every measurement from the content provider as a single-choice list built directly on a
 * cursor. A tap moves that cursor to the chosen row and sends a local broadcast carrying the
 * measurement's _id under EXTRA_ID, so any receiver registered for
 * BROADCAST_GRAPH_MEASURE_SELECTED learns the choice. The cursor is kept in a field so that
 * onDestroy can close it.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;

public class GraphSetMeasureDialog extends BaseDialogFragment {
    public static final String BROADCAST_GRAPH_MEASURE_SELECTED = "ru.pelrotix.trainingnote.action.GRAPH_MEASURE_SELECTED";
    public static final String EXTRA_ID = "ru.pelrotix.trainingnote.extra.MEASURE_ID";

    private Cursor mMeasuresList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get measures list
        final Cursor measuresList = getActivity().getContentResolver().query(
                DbExTables.MeasurementsTable.getUri(0),
                new String[]{"_id", "measure_name"}, null, null, null);
        mMeasuresList = measuresList;

        // Setup dialog
        builder.setTitle(R.string.graph_dlg_set_measure_title);
        // The cursor stays open after this call because the click listener below still reads from
        // it; onDestroy closes it.
        builder.setCursor(measuresList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list was built from this same cursor, so the clicked position is also the
                // row position.
                measuresList.moveToPosition(which);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_GRAPH_MEASURE_SELECTED);
                broadcastIntent.putExtra(EXTRA_ID, measuresList.getLong(measuresList.getColumnIndex("_id")));
                // The broadcast is local, so only receivers in this app process registered through
                // LocalBroadcastManager get it.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
            }
        }, "measure_name");

        return builder.create();
    }

    @Override
    public void onDestroy() {
        if (mMeasuresList != null) {
            mMeasuresList.close();
        }
        super.onDestroy();
    }
}

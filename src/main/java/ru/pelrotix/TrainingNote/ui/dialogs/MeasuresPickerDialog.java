/*
 * Lets the user pick several measurements and returns both their ids and names. The starting
 * selection is a HashSet<Long> of ids, taken from saved state when present, otherwise from the
 * arguments under ARG_MEASURES. On OK, a parent fragment that implements OnMeasuresPickListener
 * receives the adapter's current id set and names string. The adapter holds the list cursor.
 * onDestroy detaches the cursor and closes it.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashSet;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.ui.adapters.MeasuresPickerListAdapter;

public class MeasuresPickerDialog extends BaseDialogFragment {
    public static final String ARG_MEASURES = "measures";

    // ////////////////
    // Inner classes
    // ////////////////
    public interface OnMeasuresPickListener {
        void onMeasuresPick(HashSet<Long> measures, String measuresNames);
    }

    // ////////////////////////
    // Variables and objects
    // ////////////////////////
    private MeasuresPickerListAdapter mAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_measure_pick_title);

        // Create adapter
        ContentResolver cr = getActivity().getContentResolver();
        // The _id column is written table-qualified in the projection. The other column is plain.
        Cursor cursor = cr.query(DbExTables.MeasurementsTable.CONTENT_URI, new String[] { "dict.measurements._id", "measure_name" },
                null, null, null);
        // The set may be null when neither saved state nor arguments hold one.
        mAdapter = new MeasuresPickerListAdapter(getActivity(), cursor, getMeasuresSet(savedInstanceState), 0);

        // Add list
        builder.setAdapter(mAdapter, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Fragment parent = getParentFragment();
                // Only a parent fragment that implements the listener gets the result. Otherwise
                // OK just closes the dialog.
                if (parent != null && parent instanceof OnMeasuresPickListener) {
                    ((OnMeasuresPickListener) parent).onMeasuresPick(mAdapter.getMeasures(), mAdapter.getMeasuresNames());
                }
            }
        });

        return builder.create();
    }

    /* ---------- Lifecycle ---------- */
    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            // swapCursor hands back the old cursor without closing it, so it is closed explicitly
            // here.
            Cursor cursor = mAdapter.swapCursor(null);
            if (cursor != null) {
                cursor.close();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mAdapter != null) {
            // The set is saved under the same key as the arguments, and getMeasuresSet checks
            // saved state first.
            bundle.putSerializable(ARG_MEASURES, mAdapter.getMeasures());
        }
    }

    // /////////////////////////////
    // Measures getters
    // /////////////////////////////
    private HashSet<Long> getMeasuresSet(Bundle savedInstanceState) {
        HashSet<Long> measures;
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_MEASURES)) {
            measures = (HashSet<Long>) savedInstanceState.getSerializable(ARG_MEASURES);
        } else {
            Bundle args = getArguments();
            // This is null when there are no arguments or the key is absent. The cast is
            // unchecked, so a value of another type would fail later, where it is used as a set.
            measures = (args != null) ? (HashSet<Long>) args.getSerializable(ARG_MEASURES) : null;
        }
        return measures;
    }
}

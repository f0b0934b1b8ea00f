/*
 * Lets the user pick several labels of the active user and reports the result as a single string.
 * The starting selection comes from saved state when present, otherwise from the arguments set
 * through setLabels. It is also split and passed to the provider's selection-list query. On OK, a
 * parent fragment that implements OnLabelsPickListener receives the adapter's current labels
 * string. The adapter is kept in a field, so getLabels and onSaveInstanceState can read the live
 * selection.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.ui.adapters.LabelsPickerListAdapter;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class LabelsPickerDialog extends BaseDialogFragment {
    private static final String ARG_LABELS = "labels";

    // ////////////////
    // Inner classes
    // ////////////////
    public interface OnLabelsPickListener {
        void onLabelsPick(String labels);
    }

    // ////////////////////////
    // Variables and objects
    // ////////////////////////
    private LabelsPickerListAdapter mAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_label_pick_title);

        // Create adapter
        ContentResolver cr = getActivity().getContentResolver();
        String userName = AppModel.getInstance(getActivity()).getActiveUser();
        Uri uri = DB_UserTables.LabelsTable.getUriForSelectionList(userName);

        // The split labels go to the provider as selection arguments. getLabels reads them from
        // the adapter if one already exists, otherwise from the arguments.
        Cursor cursor = cr.query(uri, new String[] { "_id", "label_text" }, null,
                TextUtils.splitLabels(getLabels()), null);

        // The adapter is given the starting selection, preferring saved state over arguments, so
        // checks made before a re-creation survive it.
        mAdapter = new LabelsPickerListAdapter(getActivity(), cursor, getInnerLabels(savedInstanceState), 0);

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
                // Only a parent fragment receives the result. If the dialog has no parent
                // fragment, or the parent does not implement the interface, OK just closes it.
                if (parent != null && parent instanceof OnLabelsPickListener) {
                    ((OnLabelsPickListener) parent).onLabelsPick(mAdapter.getLabels());
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the labels cursor; the checked labels stay in the adapter.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mAdapter != null) {
            // The selection is saved under the same key the arguments use, and getInnerLabels
            // reads saved state first.
            bundle.putString(ARG_LABELS, mAdapter.getLabels());
        }
    }

    /**
     * onCreateDialog reads these labels from the arguments, so this must be called before the
     * dialog is created. An existing arguments bundle is reused, so its other keys are kept.
     */
    public void setLabels(String labels) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(ARG_LABELS, labels);
        setArguments(args);
    }

    /**
     * Before the adapter exists, this returns the argument labels. After that, it returns the
     * adapter's live selection.
     */
    public String getLabels() {
        if (mAdapter != null) {
            return mAdapter.getLabels();
        } else {
            return getInnerLabels(null);
        }
    }

    private String getInnerLabels(Bundle savedInstanceState) {
        String labels;
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_LABELS)) {
            labels = savedInstanceState.getString(ARG_LABELS);
        } else {
            Bundle args = getArguments();
            // This gives null when arguments exist without the key, and an empty string only when
            // there are no arguments at all.
            labels = (args != null) ? args.getString(ARG_LABELS) : "";
        }

        return labels;
    }
}

/*
 * Builds an AlertDialog with no title, message, buttons or content. onViewCreated only forwards to
 * the base class.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

public class GraphSettingsDialog extends BaseDialogFragment {

    /**
     * The fragment framework needs a public no-argument constructor to re-create the dialog.
     */
    public GraphSettingsDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}

/*
 * Asks whether to save changes and leaves both answers to subclasses: Yes calls onSaveClick and No
 * calls onDoNotSaveClick. The class is abstract, so each use supplies both actions.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.pelrotix.TrainingNote.R;

public abstract class SaveChangesDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dlg_save_changes_message);
        builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSaveClick();
            }
        });
        builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDoNotSaveClick();
            }
        });
        return builder.create();
    }

    protected void onCancelClick() {

    }

    /**
     * Runs when Yes is tapped, and the dialog then closes.
     */
    protected abstract void onSaveClick();

    /**
     * Runs when No is tapped, and the dialog then closes.
     */
    protected abstract void onDoNotSaveClick();
}

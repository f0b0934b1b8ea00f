/*
 * Tells the user a feature is limited to the pro version and offers to buy it. The message is a
 * string resource id taken from ARG_MESSAGE, with a built-in default. The buy button opens
 * MainActivity with BUY_PRO as the requested menu item. Cancel only closes the dialog.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment;

public class ProDenideDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String ARG_MESSAGE = "ProDenideDialog.ARG_MESSAGE";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int messageId = R.string.dlg_available_only_for_pro_message;
        Bundle args = getArguments();
        if(args != null){
            // The outer default covers missing arguments, and this default covers arguments
            // without the key.
            messageId = args.getInt(ARG_MESSAGE,
                    R.string.dlg_available_only_for_pro_message);
        }
        builder.setMessage(messageId);
        builder.setTitle(R.string.dlg_available_only_for_pro_title);
        builder.setPositiveButton(R.string.dlg_available_only_for_pro_btn_buy, this);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // The cancel button has no listener.
            case DialogInterface.BUTTON_POSITIVE:
                // Open main activity with the requested menu item
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // MainActivity reads EXTRA_MENU_ITEM to decide which menu item to open.
                intent.putExtra(MainActivity.EXTRA_MENU_ITEM, SlidingMenuFragment.MenuItemId.BUY_PRO);
                startActivity(intent);
                break;
        }
    }
}

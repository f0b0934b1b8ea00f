/*
 * Lists the available themes and applies the one tapped. The list is an ArrayAdapter over
 * Theme.THEMES, which shows each item's toString. A tap stores the chosen theme's id through
 * Theme.set and then restarts the current activity so the theme takes effect.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.themes.Theme;

public class ThemChooseDialog extends BaseDialogFragment {

    @NonNull
    @Override
    @SuppressWarnings("Convert2Lambda")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Setup title
        builder.setTitle(R.string.theme_choose_dlg_title);

        // Create dialog adapter
        ArrayAdapter<Theme.ThemeItem> adapter =
                new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                Theme.THEMES);

        // Setup dialog content
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set theme
                Theme.ThemeItem item = Theme.THEMES[which];
                Theme.set(getActivity(), item.id);

                // Restart activity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getActivity().recreate();
                } else {
                    ThemChooseDialog.this.startActivity(getActivity().getIntent());
                    getActivity().finish();
                }
            }
        });

        return builder.create();
    }
}

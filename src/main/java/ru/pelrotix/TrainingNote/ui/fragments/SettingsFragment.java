/*
 * Builds the settings screen from the pref_options XML, then adds behaviour in code. Two entries
 * open dialogs in the child fragment manager, and the volume slider drives the shared
 * SoundManager. The slider's range comes from the manager's maximum volume. Moving it sets the
 * volume, a sample plays at the start and end of each drag, and closing the slider's dialog stops
 * playback.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.SeekBar;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.ui.dialogs.AboutDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.ThemChooseDialog;
import ru.pelrotix.TrainingNote.ui.view.SeekBarPreference;
import ru.pelrotix.TrainingNote.utils.SoundManager;

public class SettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // The preferences must be loaded here, before onViewCreated looks them up by key; without
        // this, findPreference would return null and wiring the listeners would fail.
        addPreferencesFromResource(R.xml.pref_options);
    }

    @Override
    public void onViewCreated(View view, Bundle saveInstanceState) {
        super.onViewCreated(view, saveInstanceState);

        // Тема приложения (диалог выбора)
        Preference prefTheme = findPreference(getString(R.string.opt_key_common_theme_settings));
        prefTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ThemChooseDialog dialog = new ThemChooseDialog();
                // Shown through the child fragment manager so the dialog is hosted by this
                // fragment; returning true marks the click as handled.
                dialog.show(getChildFragmentManager(), ThemChooseDialog.class.getName(), true);
                return true;
            }
        });

        // "О приложении" - запуск диалога
        Preference prefAbout = findPreference(getString(R.string.opt_key_common_about));
        prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AboutDialog dialog = new AboutDialog();
                dialog.show(getChildFragmentManager(), AboutDialog.class.getName(), true);
                return true;
            }
        });

        // Громкость звука
        final SoundManager soundManager = SoundManager.getInstance(getActivity());
        // The cast holds only if the pref_options entry under this key is a SeekBarPreference.
        SeekBarPreference prefVolume = (SeekBarPreference) findPreference(getString(R.string.opt_key_sound_volume));

        // Остановка проигрывателя при закрытии диалога
        prefVolume.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                soundManager.stopSound();
            }
        });

        // При изменении уровня громкости
        prefVolume.setChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                soundManager.playSound();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                soundManager.playSound();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, whether from the user or not, is applied to the volume at
                // once; the sample itself plays only from the drag start and stop callbacks.
                soundManager.setVolume(progress);
            }
        });
        // Caps the slider at the manager's maximum so that progress values map straight onto
        // volume levels.
        prefVolume.setMaxValue(soundManager.getMaxVolume());
    }
}

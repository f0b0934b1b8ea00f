package ru.pelrotix.TrainingNote.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Preference that stores an int, chosen in a dialog with a seek bar from 0 to the max value.
 * Unset, it shows the max value. Each move is stored at once (so a preview reading the preference
 * hears it) and passed on to the change listener; the dismiss listener hears the dialog close.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private int mMaxValue = 100;
    private SeekBar.OnSeekBarChangeListener mChangeListener;
    private DialogInterface.OnDismissListener mDismissListener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNegativeButtonText(null);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    public void setChangeListener(SeekBar.OnSeekBarChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    @Override
    protected View onCreateDialogView() {
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(mMaxValue);
        seekBar.setProgress(getPersistedInt(mMaxValue));
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        persistInt(progress);
        if (mChangeListener != null) {
            mChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mChangeListener != null) {
            mChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mChangeListener != null) {
            mChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
}

/*
 * Keeps the value only as the preference's persisted int. onSetInitialValue seeds it from the XML
 * default, and onCreateDialogView builds a new SeekBar from it for each dialog. onProgressChanged
 * writes it back on every move and forwards all three seek bar callbacks to the optional change
 * listener. onDismiss passes the dialog's close on after the base class has handled it.
 */
package ru.pelrotix.TrainingNote.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Preference that stores an int, chosen in a dialog with a seek bar from 0 to the max value
 * (android:max or setMaxValue). Unset and with no default, it shows the max value. Each move is
 * stored at once (so a preview reading the preference hears it) and passed on to the change
 * listener; the dismiss listener hears the dialog close.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Namespace of the android: attributes, so the constructor reads android:max from the XML.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int mMaxValue;
    private SeekBar.OnSeekBarChangeListener mChangeListener;
    private DialogInterface.OnDismissListener mDismissListener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without android:max in the XML, the max is 100.
        mMaxValue = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        // A null text hides the negative button; every move is already stored, so there is nothing
        // left to cancel back to.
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
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an int, 0 when it is not set.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue) {
            // Runs only when there is no stored value to restore; the default is written so later
            // getPersistedInt calls find it.
            persistInt((Integer) defaultValue);
        }
    }

    @Override
    protected View onCreateDialogView() {
        SeekBar seekBar = new SeekBar(getContext());
        // The max is set before the progress, because setProgress clamps to the current max. With
        // max 200 and a stored 150, the reverse order would show 100, the SeekBar's own default
        // max. The listener is attached last, so setting the initial progress neither stores it
        // again nor reaches the change listener.
        seekBar.setMax(mMaxValue);
        seekBar.setProgress(getPersistedInt(mMaxValue));
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Stored on every change, not only on user drags, and before the change listener hears of
        // it.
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

package ru.pelrotix.TrainingNote.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A dialog preference with a SeekBar from 0 to android:max that stores an int. The summary shows
 * the stored value.
 */
public class SeekBarPreference extends DialogPreference {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int mMaxValue;
    private int mValue;
    private SeekBar mSeekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxValue = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected View onCreateDialogView() {
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setMax(mMaxValue);
        mSeekBar.setProgress(mValue);
        return mSeekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && callChangeListener(mSeekBar.getProgress())) {
            setValue(mSeekBar.getProgress());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
    }

    private void setValue(int value) {
        mValue = value;
        persistInt(value);
        setSummary(String.valueOf(value));
    }
}

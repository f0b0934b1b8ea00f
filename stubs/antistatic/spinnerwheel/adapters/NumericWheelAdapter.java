// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), which is not served: only what the app calls.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

/**
 * Items are the whole numbers minValue..maxValue; item 0 is minValue.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private int mMinValue;
	private int mMaxValue;
	/** String.format pattern for a value, or null for plain digits. */
	private String mFormat;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		mMinValue = minValue;
		mMaxValue = maxValue;
		mFormat = format;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
		notifyDataChangedEvent();
	}

	@Override
	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = mMinValue + index;
			return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
		}
		return null;
	}
}

/*
 * Shows a dialog of wheels for year, month, day, hours, minutes and seconds, and reports the
 * chosen time in milliseconds to the parent fragment. The inflated layout may omit any of these
 * wheels. Arguments set through the setters before showing supply the layout, title, starting
 * time, default time and a code, and saved state overrides the starting time. When a year wheel is
 * present the wheels map onto a Calendar date. Without one they map to hours, minutes and seconds
 * counted from zero. A default checkbox, shown only when a non-negative default time was given,
 * makes OK report -1, and scrolling any wheel unchecks it.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelClickedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import java.util.Calendar;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.ui.view.carved.CarvedTextView;

public class TimePickerDialog extends BaseEditDialog {
	/**
	 * The seconds wheel moves in steps of this many seconds: wheel index i stands for i * 5
	 * seconds, so index 7 means 35 s, and any time is rounded down to a multiple of 5.
	 */
	private static final int SECONDS_STEP = 5;
	/**
	 * The year wheel index is the year minus this value, so 2024 sits at index 24; the wheel
	 * offers 2000 through MAX_YEAR_VALUE.
	 */
	private static final int MIN_YEAR_VALUE = 2000;
	private static final int MAX_YEAR_VALUE = 2100;

	/** key for arguments; value - resID for layout */
	private static final String ARG_LAYOUT = "Layout";
	/** key for arguments; value - dialog title */
	private static final String ARG_TITLE = "Title";
	/** key for arguments; value - time in ms */
	private static final String ARG_TIME = "Time";
	/** key for arguments; value - default time in ms */
	private static final String ARG_DEF_TIME = "DefTime";
	/** key for arguments; value - some code for fragment which add dialog */
	private static final String ARG_CODE = "Code";

	/**
	 * Null when the layout has no year wheel, which makes getSelectedTime and setSelectedTime
	 * treat the wheels as a duration instead of a calendar date.
	 */
	private AbstractWheel mWheelYear;
	private AbstractWheel mWheelMonth;
	private AbstractWheel mWheelDay;

	private AbstractWheel mWheelHours;
	private AbstractWheel mWheelMinuts;
	private AbstractWheel mWheelSeconds;

	/**
	 * Row holding the default checkbox; it is hidden unless mDefaultTime is zero or more.
	 */
	private View mLayoutDefault;
	private CheckBox mCbDefault;

	/**
	 * Default time from ARG_DEF_TIME, or -1 when none was given; while it is negative the checkbox
	 * never forces the result to -1.
	 */
	private long mDefaultTime;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// May be null when no setter was called, so every read below checks it first.
		final Bundle mArgs = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final int mTextSize = (int) getResources().getDimension(R.dimen.time_picker_text_size);
		int layoutId = R.layout.dialog_time_picker;
		if (mArgs != null) {
			layoutId = mArgs.getInt(ARG_LAYOUT, layoutId);
		}

		View mView = LayoutInflater.from(getActivity()).inflate(layoutId, null);

		// Paints a white-to-light-grey vertical gradient with square corners behind the whole
		// layout.
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffffffff, 0xffeeeeee });
		drawable.setCornerRadius(0f);
		mView.setBackgroundDrawable(drawable);

		mWheelYear = (AbstractWheel) mView.findViewById(R.id.wheelYear);
		if (mWheelYear != null) {
			CustomWheelAdapter  mWheelYearAdapter = new CustomWheelAdapter (getActivity(), MIN_YEAR_VALUE, MAX_YEAR_VALUE){
				@Override
				public View getItem(int index, View cachedView, ViewGroup parent) {
					View view = super.getItem(index, cachedView, parent);
					((TextView) view).setGravity(Gravity.LEFT);
					return view;
				}
			};
			mWheelYearAdapter.setTextSize(mTextSize);

			mWheelYear.setViewAdapter(mWheelYearAdapter);
			// Not cyclic, so scrolling past the last year does not wrap back to the first.
			mWheelYear.setCyclic(false);

			setupWheel(mWheelYear);
		}

		mWheelMonth = (AbstractWheel) mView.findViewById(R.id.wheelMonth);
		if (mWheelMonth != null) {
			// Index 0..11 matches Calendar.MONTH, which is zero-based, while the label shows
			// 01..12.
			NumericWheelAdapter mWheelMonthAdapter = new CustomWheelAdapter(getActivity(), 1, 12, "%02d") {
				@Override
				public View getItem(int index, View cachedView, ViewGroup parent) {
					View view = super.getItem(index, cachedView, parent);
					((TextView) view).setGravity(Gravity.CENTER);
					return view;
				}
			};
			mWheelMonthAdapter.setTextSize(mTextSize);

			mWheelMonth.setViewAdapter(mWheelMonthAdapter);
			mWheelMonth.setCyclic(true);

			setupWheel(mWheelMonth);
		}

		mWheelDay = (AbstractWheel) mView.findViewById(R.id.wheelDay);
		if (mWheelDay != null) {
			// Index is day of month minus one; the adapter is final so the listener below can
			// shrink its maximum.
			final NumericWheelAdapter mWheelDayAdapter = new CustomWheelAdapter(getActivity(), 1, 31, "%02d") {
				@Override
				public View getItem(int index, View cachedView, ViewGroup parent) {
					View view = super.getItem(index, cachedView, parent);
					((TextView) view).setGravity(Gravity.RIGHT);
					return view;
				}
			};
			mWheelDayAdapter.setTextSize(mTextSize);

			mWheelDay.setViewAdapter(mWheelDayAdapter);
			mWheelDay.setCyclic(true);

			setupWheel(mWheelDay);

			// Recomputes how many days the selected month has: year index 24 with month index 1 is
			// February 2024, whose actual maximum is 29, so the day adapter's top becomes 29. The
			// day is set to 1 first so that today's day, e.g. the 31st, cannot roll a short month
			// over into the next one before the maximum is read.
			OnWheelChangedListener mOnChangedDayListener = new OnWheelChangedListener() {
				@Override
				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
					Calendar mCal = Calendar.getInstance();
					mCal.set(Calendar.YEAR, mWheelYear.getCurrentItem() + MIN_YEAR_VALUE);
					mCal.set(Calendar.MONTH, mWheelMonth.getCurrentItem());
					mCal.set(Calendar.DAY_OF_MONTH, 1);
					mWheelDayAdapter.setMaxValue(mCal.getActualMaximum(Calendar.DATE));
				}
			};

			// Registered on month and year only, because a change of day never alters the month
			// length; it reads both wheels, so it depends on both being present.
			mWheelMonth.addChangingListener(mOnChangedDayListener);
			mWheelYear.addChangingListener(mOnChangedDayListener);
		}

		mWheelHours = (AbstractWheel) mView.findViewById(R.id.wheelHours);
		if (mWheelHours != null) {
			// Values 0..23, not cyclic, so midnight and 23 are not adjacent.
			NumericWheelAdapter mWheelHoursAdapter = new CustomWheelAdapter(getActivity(), 0, 23) {
				@Override
				public View getItem(int index, View cachedView, ViewGroup parent) {
					View view = super.getItem(index, cachedView, parent);
					((TextView) view).setGravity(Gravity.RIGHT);
					return view;
				}
			};
			mWheelHoursAdapter.setTextSize(mTextSize);
			
			mWheelHours.setViewAdapter(mWheelHoursAdapter);
			mWheelHours.setCyclic(false);

			setupWheel(mWheelHours);
		}

		mWheelMinuts = (AbstractWheel) mView.findViewById(R.id.wheelMinutes);
		if (mWheelMinuts != null) {
			// Minutes wrap around only when an hour wheel exists, and are centred between hours
			// and seconds or right-aligned when they are the first wheel.
			NumericWheelAdapter mWheelMinutsAdapter = new CustomWheelAdapter(getActivity(), 0, 59, "%02d") {
				@Override
				public View getItem(int index, View cachedView, ViewGroup parent) {
					View view = super.getItem(index, cachedView, parent);
					((TextView) view).setGravity(mWheelHours != null ? Gravity.CENTER
							: Gravity.RIGHT);
					return view;
				}
			};
			mWheelMinutsAdapter.setTextSize(mTextSize);
			
			mWheelMinuts.setViewAdapter(mWheelMinutsAdapter);
			mWheelMinuts.setCyclic(mWheelHours != null);

			setupWheel(mWheelMinuts);
		}
		
		mWheelSeconds = (AbstractWheel) mView.findViewById(R.id.wheelSeconds);
		if (mWheelSeconds != null) {
			// Seconds come from a fixed list of twelve multiples of SECONDS_STEP instead of a
			// numeric range.
			AbstractWheelTextAdapter mWheelSecondsAdapter = getSecondsAdapter(getActivity());
			mWheelSecondsAdapter.setTextSize(mTextSize);
			
			mWheelSeconds.setViewAdapter(mWheelSecondsAdapter);
			mWheelSeconds.setCyclic(true);

			setupWheel(mWheelSeconds);
		}
		
		mLayoutDefault = mView.findViewById(R.id.llDefault);
		mCbDefault = (CheckBox) mView.findViewById(R.id.cbDefault);

		builder.setView(mView);
		// OK sends getSelectedTime(), which may be -1 for the default, to the parent fragment
		// through onTimePicked.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onTimePicked(getSelectedTime());
			}
		});
		// Cancel reports nothing; the dialog just closes.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Starting time is chosen by priority: now, then ARG_TIME, then the value saved in
		// onSaveInstanceState, which may be -1 if the default was chosen before recreation.
		long time = System.currentTimeMillis();
		mDefaultTime = -1;
		if (mArgs != null) {
			builder.setTitle(mArgs.getString(ARG_TITLE));
			time = mArgs.getLong(ARG_TIME, time);
			mDefaultTime = mArgs.getLong(ARG_DEF_TIME, -1);
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(ARG_TIME)) {
				time = savedInstanceState.getLong(ARG_TIME);
			}
		}

		if (mLayoutDefault != null) {
			if (mDefaultTime < 0) {
				mLayoutDefault.setVisibility(View.GONE);
			}
			else {
				mLayoutDefault.setVisibility(View.VISIBLE);
			}
		}

		if (mCbDefault != null) {
			// A negative starting time, such as a saved -1, means the default was chosen, so the
			// box starts checked.
			mCbDefault.setChecked(time < 0);
			// Checking the box moves the wheels to the default time with animation; unchecking
			// leaves the wheels where they are.
			mCbDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						setSelectedTime(mDefaultTime, true);
					}
					mCbDefault.setChecked(isChecked);
				}
			});
		}
		
		// Positions the wheels without animation: on the default time when the box is checked and
		// a default exists, otherwise on the starting time.
		setSelectedTime(time, mDefaultTime, mCbDefault != null && mCbDefault.isChecked(), false);

		return builder.create();
	}
	
	@Override
	public void onDestroyView() {
		// Runs before super.onDestroyView, which for a DialogFragment dismisses the dialog; with
		// the dismiss message cleared that dismissal sends no dismiss callback.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Delivers the time only when the parent fragment implements OnTimePickListener, passing
	 * getItemId() and ARG_CODE, which is 0 when unset; otherwise the result is dropped.
	 */
	protected void onTimePicked(long time) {
		final Fragment target = getParentFragment();
		if (target != null && target instanceof OnTimePickListener) {
			// get code
			int code = 0;
			Bundle mArgs = getArguments();
			if (mArgs != null) {
				code = mArgs.getInt(ARG_CODE, 0);
			}
			((OnTimePickListener) target).onTimePicked(time, getItemId(), code);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current wheel position, or -1 when the default is chosen, so recreation
		// restores it over ARG_TIME.
		outState.putLong(ARG_TIME, getSelectedTime());
	}

	/**
	 * This and the setters below add their value to the existing argument bundle or a new one;
	 * Fragment.setArguments must run before the dialog is added, so call them before showing it.
	 */
	public void setLayout(int layout) {
		Bundle mArgs = getArguments();
		if (mArgs == null) {
			mArgs = new Bundle();
		}
		mArgs.putInt(ARG_LAYOUT, layout);
		setArguments(mArgs);
	}

	public void setTitle(String title) {
		Bundle mArgs = getArguments();
		if (mArgs == null) {
			mArgs = new Bundle();
		}
		mArgs.putString(ARG_TITLE, title);
		setArguments(mArgs);
	}

	public void setTime(long time) {
		Bundle mArgs = getArguments();
		if (mArgs == null) {
			mArgs = new Bundle();
		}
		mArgs.putLong(ARG_TIME, time);
		setArguments(mArgs);
	}
	
	public void setDefTime(long time) {
		Bundle mArgs = getArguments();
		if (mArgs == null) {
			mArgs = new Bundle();
		}
		mArgs.putLong(ARG_DEF_TIME, time);
		setArguments(mArgs);
	}

	public void setCode(int code) {
		Bundle mArgs = getArguments();
		if (mArgs == null) {
			mArgs = new Bundle();
		}
		mArgs.putInt(ARG_CODE, code);
		setArguments(mArgs);
	}

	/**
	 * Returns -1 when a default exists and its box is checked. In duration mode the wheels are
	 * summed: hours 1, minutes 30 and seconds index 2 give 3600000 + 1800000 + 10000 = 5410000 ms.
	 * In date mode a Calendar starting at now has its fields overwritten, so absent wheels and the
	 * milliseconds keep the current values.
	 */
	private long getSelectedTime() {
		if (mDefaultTime >= 0 && mCbDefault != null && mCbDefault.isChecked()) {
			return -1;
		}

		long time = 0;
		if (mWheelYear == null) {
			if (mWheelSeconds != null) {
				time += mWheelSeconds.getCurrentItem() * 1000 * SECONDS_STEP;
			}
			if (mWheelMinuts != null) {
				time += mWheelMinuts.getCurrentItem() * 60 * 1000;
			}
			if (mWheelHours != null) {
				time += mWheelHours.getCurrentItem() * 60 * 60 * 1000;
			}
		} else {
			Calendar mCal = Calendar.getInstance();

			mCal.set(Calendar.YEAR, mWheelYear.getCurrentItem() + MIN_YEAR_VALUE);
			if (mWheelMonth != null) {
				mCal.set(Calendar.MONTH, mWheelMonth.getCurrentItem());
			}

			if (mWheelDay != null) {
				mCal.set(Calendar.DAY_OF_MONTH, mWheelDay.getCurrentItem() + 1);
			}
			if (mWheelHours != null) {
				mCal.set(Calendar.HOUR_OF_DAY, mWheelHours.getCurrentItem());
			}
			if (mWheelMinuts != null) {
				mCal.set(Calendar.MINUTE, mWheelMinuts.getCurrentItem());
			}
			if (mWheelSeconds != null) {
				mCal.set(Calendar.SECOND, mWheelSeconds.getCurrentItem() * SECONDS_STEP);
			}

			time = mCal.getTimeInMillis();
		}
		return time;
	}
	
	/**
	 * Uses defTime only when it is non-negative and isDefault is set; mark is passed on as the
	 * wheels' animate flag.
	 */
	private void setSelectedTime(long time, long defTime, boolean isDefault, boolean mark) {
		if (defTime >= 0 && isDefault) {
			// set default time
			setSelectedTime(defTime, mark);
		}
		else {
			// set current time
			setSelectedTime(time, mark);
		}
	}

	/**
	 * In duration mode the value is split into hours, minutes and seconds: 5410000 ms is 5410 s,
	 * giving seconds 10, minutes 90 % 60 = 30, hours 1, and wheel indices 2, 30 and 1. Whole days
	 * are dropped by the % 24.
	 */
	private void setSelectedTime(long time, boolean mark) {
		if (mWheelYear == null) {
			// convert time to hours:minutes:seconds
			time = time / 1000;
			int seconds = (int) (time % 60);
			time = time / 60;
			int minuts = (int) (time % 60);
			time = time / 60;
			int hours = (int) (time % 24);

			if (mWheelSeconds != null) {
				mWheelSeconds.setCurrentItem(seconds / SECONDS_STEP, mark);
			}
			if (mWheelMinuts != null) {
				mWheelMinuts.setCurrentItem(minuts, mark);
			}
			if (mWheelHours != null) {
				mWheelHours.setCurrentItem(hours, mark);
			}
		} else {
			// set time
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);

			// Index is the year minus MIN_YEAR_VALUE; unlike the other wheels this uses the
			// one-argument setCurrentItem, ignoring mark.
			mWheelYear.setCurrentItem(calendar.get(Calendar.YEAR) - MIN_YEAR_VALUE);
			if (mWheelMonth != null) {
				mWheelMonth.setCurrentItem(calendar.get(Calendar.MONTH), mark);
			}

			if (mWheelDay != null) {
				// Day wheel index is zero-based, hence the minus one.
				mWheelDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1, mark);
			}
			if (mWheelHours != null) {
				mWheelHours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY), mark);
			}
			if (mWheelMinuts != null) {
				mWheelMinuts.setCurrentItem(calendar.get(Calendar.MINUTE), mark);
			}
			if (mWheelSeconds != null) {
				// Seconds are floored to the step: 37 s gives index 7, shown as 35.
				mWheelSeconds.setCurrentItem(calendar.get(Calendar.SECOND) / SECONDS_STEP, mark);
			}
		}
	}

	/**
	 * Tapping an item scrolls the wheel to it with animation.
	 */
	private OnWheelClickedListener wheelClickListener = new OnWheelClickedListener() {
		@Override
		public void onItemClicked(AbstractWheel wheel, int itemIndex) {
			wheel.setCurrentItem(itemIndex, true);
		}
	};

	/**
	 * Scrolling any wheel unchecks the default box when a default exists, so OK then reports the
	 * wheel values instead of -1.
	 */
	private OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(AbstractWheel wheel) {
			if (mDefaultTime >= 0 && mCbDefault != null) {
				mCbDefault.setChecked(false);
			}
		}

		@Override
		public void onScrollingFinished(AbstractWheel wheel) {
		}
	};

	private void setupWheel(AbstractWheel wheel) {
		wheel.addClickingListener(wheelClickListener);
		wheel.addScrollingListener(wheelScrollListener);
	}

	/**
	 * Builds 0, 5, ..., 55: twelve entries of SECONDS_STEP cover one minute, matching the index
	 * arithmetic in getSelectedTime and setSelectedTime.
	 */
	private CustomWheelSecondsAdapter getSecondsAdapter(Context context) {
		Integer[] intArray = new Integer[12];
		for (int i = 0; i < intArray.length; i++) {
			intArray[i] = i * SECONDS_STEP;
		}

		return new CustomWheelSecondsAdapter(context, intArray);
	}

	/**
	 * Numeric adapter that draws each item in a CarvedTextView with grey text; the three-argument
	 * constructor passes a null format to the library adapter.
	 */
	private class CustomWheelAdapter extends NumericWheelAdapter {

		public CustomWheelAdapter(Context context, int minValue, int maxValue) {
			this(context, minValue, maxValue, null);
		}

		public CustomWheelAdapter(Context context, int minValue, int maxValue, String format) {
			super(context, minValue, maxValue, format);
			setTextColor(0xff555555);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Creates a new view only when there is none to recycle, then lets the library fill in
			// the text.
			if (cachedView == null) {
				cachedView = new CarvedTextView(context);
			}
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Text adapter over a fixed Integer array: an index outside the array yields null text, and a
	 * null entry yields an empty string.
	 */
	private class CustomWheelSecondsAdapter extends AbstractWheelTextAdapter {
		private Integer[] items;

		public CustomWheelSecondsAdapter(Context context, Integer[] items) {
			super(context);
			this.items = items;
			setTextColor(0xff555555);
		}

		@Override
		public CharSequence getItemText(int index) {
			// Values are shown zero-padded to two digits, so 5 appears as 05.
			if (index >= 0 && index < items.length) {
				Integer item = items[index];
				return (item != null) ? String.format("%02d", item) : "";
			}
			return null;
		}

		@Override
		public int getItemsCount() {
			return items.length;
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			if (cachedView == null) {
				cachedView = new CarvedTextView(context);
			}
			View view = super.getItem(index, cachedView, parent);
			((TextView) view).setGravity(Gravity.LEFT);
			return view;
		}
	}

	public interface OnTimePickListener {
		/**
		 * Called with -1 if shall be set default value of time.
		 * Code can be set with {@link TimePickerDialog#setCode(int)}
		 */
		void onTimePicked(long time, long dialogId, int code);
	}
}

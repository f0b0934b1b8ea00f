// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), which is not served: only what the app calls.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter that shows each item as one line of text in a TextView.
 */
public abstract class AbstractWheelTextAdapter {
	private static final int DEFAULT_TEXT_COLOR = 0xff101010;
	private static final int DEFAULT_TEXT_SIZE_SP = 24;

	protected Context context;

	private int mTextColor = DEFAULT_TEXT_COLOR;
	/** In pixels. */
	private int mTextSize;

	private final DataSetObservable mObservable = new DataSetObservable();

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
	}

	public abstract int getItemsCount();

	/**
	 * @return the text of the item, or null when there is none
	 */
	protected abstract CharSequence getItemText(int index);

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	/**
	 * @param textSize size in pixels
	 */
	public void setTextSize(int textSize) {
		// The size is taken as pixels. The library's adapter hands it to
		// TextView.setTextSize(float), which reads it as sp.
		mTextSize = textSize;
	}

	/**
	 * Fills cachedView (a TextView) with the item's text, or a new TextView when it is null.
	 */
	public View getItem(int index, View cachedView, ViewGroup parent) {
		TextView view = cachedView != null ? (TextView) cachedView : new TextView(context);
		CharSequence text = getItemText(index);
		view.setText(text != null ? text : "");
		view.setTextColor(mTextColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		view.setGravity(Gravity.CENTER);
		// No typeface is set, where the library's adapter makes item text bold sans-serif.
		view.setSingleLine(true);
		return view;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}

	/**
	 * Tells the wheels showing this adapter that its items changed.
	 */
	protected void notifyDataChangedEvent() {
		mObservable.notifyChanged();
	}
}

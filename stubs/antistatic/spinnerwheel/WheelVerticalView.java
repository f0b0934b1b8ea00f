// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), which is not served: only what the app calls.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Vertical wheel that dims the items beside the current one while it rests. It reads no XML
 * attributes.
 */
public class WheelVerticalView extends AbstractWheel {
	private static final int DEFAULT_DIMMED_ALPHA = 0x60;

	/** Alpha (0..0xff) of the items beside the current one while the wheel rests; 0xff dims nothing. */
	protected int mItemsDimmedAlpha = DEFAULT_DIMMED_ALPHA;

	private float mSelectorPaintCoeff;

	public WheelVerticalView(Context context) {
		this(context, null);
	}

	public WheelVerticalView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelVerticalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The side items go from mItemsDimmedAlpha at 0 to opaque at 1.
	 */
	@Override
	protected void setSelectorPaintCoeff(float coeff) {
		mSelectorPaintCoeff = coeff;
		applyDimming();
	}

	@Override
	protected boolean rebuildItems() {
		if (super.rebuildItems()) {
			applyDimming();
			return true;
		}
		return false;
	}

	/**
	 * The side items are dimmed by setting each view's alpha, and no selection divider is drawn,
	 * while the library's vertical wheel paints one.
	 */
	private void applyDimming() {
		float sideAlpha = (mItemsDimmedAlpha + (0xff - mItemsDimmedAlpha) * mSelectorPaintCoeff) / 0xff;
		for (int i = 0; i < mItemsLayout.getChildCount(); i++) {
			mItemsLayout.getChildAt(i).setAlpha(i == mItemsAbove ? 1f : sideAlpha);
		}
	}
}

// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), which is not served: only what the app calls.
package antistatic.spinnerwheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

/**
 * Vertical wheel: the current item sits in the middle with one neighbour above and one below.
 * Drags and flings move it item by item and it comes to rest on a whole item; a tap reports the
 * tapped item to the click listeners. The item views come from the adapter and sit in
 * mItemsLayout, which is shifted by the scroll offset.
 */
public abstract class AbstractWheel extends ViewGroup {
	/** The current item and one on each side. */
	private static final int VISIBLE_ITEMS = 3;
	private static final int SCROLL_DURATION = 400;
	private static final int SETTLE_DURATION = 200;
	private static final int FLING_LIMIT = Integer.MAX_VALUE / 2;

	protected LinearLayout mItemsLayout;

	/** Number of views in mItemsLayout above the current item's view (0 at the top of a non-cyclic wheel). */
	int mItemsAbove;

	private AbstractWheelTextAdapter mViewAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private int mItemHeight;
	/** Shift of the items from their rest place in px; above 0 moves them down. */
	private int mScrollingOffset;

	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();

	private final Scroller mScroller;
	private int mLastScrollerY;
	private boolean mAnimating;
	private boolean mSettling;
	/** The user is moving the wheel and the scroll listeners were told so. */
	private boolean mScrolling;

	private VelocityTracker mVelocityTracker;
	private float mDownY;
	private float mLastTouchY;
	private boolean mDragging;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;

	/**
	 * The library's wheel only redraws its items when the data changes. This one also moves the
	 * current item onto the last item of a shorter list and tells the change listeners. It does
	 * the same from setViewAdapter.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A shorter list moves the current item onto its last item.
			setCurrent(Math.min(mCurrentItem, Math.max(0, getItemsCount() - 1)));
		}
	};

	private final Runnable mAnimationStep = new Runnable() {
		@Override
		public void run() {
			if (!mAnimating) {
				return;
			}
			if (mScroller.computeScrollOffset()) {
				int y = mScroller.getCurrY();
				if (doScroll(y - mLastScrollerY)) {
					mScroller.forceFinished(true);
				}
				mLastScrollerY = y;
			}
			if (!mScroller.isFinished()) {
				postOnAnimation(this);
			} else if (mScrollingOffset != 0 && !mSettling) {
				settle();
			} else {
				mAnimating = false;
				mScrollingOffset = 0;
				layoutItems();
				invalidate();
				finishScrolling();
			}
		}
	};

	/**
	 * attrs and defStyle reach only the ViewGroup, so the wheel always shows three items. The
	 * library's wheel reads its visible item count and cyclic flag from XML and lets callers
	 * change the count.
	 */
	public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		addView(mItemsLayout);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * @param coeff 1 while the user scrolls the wheel, 0 when it rests
	 */
	protected abstract void setSelectorPaintCoeff(float coeff);

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		if (mViewAdapter != null) {
			mViewAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mViewAdapter = viewAdapter;
		if (mViewAdapter != null) {
			mViewAdapter.registerDataSetObserver(mDataObserver);
		}
		mDataObserver.onChanged();
		requestLayout();
	}

	/**
	 * A cyclic wheel goes on from its last item to its first one and back.
	 */
	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		updateItems();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Indexes outside the items are moved onto the first or last item. An animated change scrolls
	 * the wheel there (the short way round on a cyclic wheel); the change listeners hear of every
	 * item passed.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Indexes outside the items are moved onto the first or last item even on a cyclic wheel.
		// The library's wheel wraps such an index round on a cyclic wheel and ignores it on a
		// non-cyclic one.
		index = Math.max(0, Math.min(index, count - 1));
		if (animated && mItemHeight > 0 && isAttachedToWindow()) {
			int shift = index - mCurrentItem;
			if (mCyclic) {
				if (shift > count / 2) {
					shift -= count;
				} else if (shift < -count / 2) {
					shift += count;
				}
			}
			int distance = -shift * mItemHeight - mScrollingOffset;
			if (distance != 0) {
				stopAnimation();
				mScroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
				// startAnimation(false) never calls startScrolling, so the scroll listeners hear
				// nothing of this scroll. The library's wheel reports the start and finish of a
				// scroll it begins from code.
				startAnimation(false);
			}
		} else {
			stopAnimation();
			mScrollingOffset = 0;
			setCurrent(index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	/**
	 * Refills mItemsLayout with the views of the current item and its neighbours.
	 *
	 * @return false when there is no adapter
	 */
	protected boolean rebuildItems() {
		if (mViewAdapter == null) {
			return false;
		}
		int count = mViewAdapter.getItemsCount();
		View[] cached = new View[mItemsLayout.getChildCount()];
		for (int i = 0; i < cached.length; i++) {
			cached[i] = mItemsLayout.getChildAt(i);
		}
		mItemsLayout.removeAllViews();
		mItemsAbove = 0;
		int added = 0;
		for (int i = -(VISIBLE_ITEMS / 2); i <= VISIBLE_ITEMS / 2 && count > 0; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			if (i < 0) {
				mItemsAbove++;
			}
			View view = mViewAdapter.getItem(index, added < cached.length ? cached[added] : null, mItemsLayout);
			added++;
			mItemsLayout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int innerWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
		mItemsLayout.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.getMode(widthMeasureSpec)),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		if (mItemsLayout.getChildCount() > 0) {
			mItemHeight = mItemsLayout.getChildAt(0).getMeasuredHeight();
		}
		setMeasuredDimension(resolveSize(mItemsLayout.getMeasuredWidth() + horizontalPadding, widthMeasureSpec),
				resolveSize(mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stopAnimation();
				mDownY = y;
				mLastTouchY = y;
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
					mDragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
					startScrolling();
				}
				if (mDragging) {
					int dy = (int) (y - mLastTouchY);
					doScroll(dy);
					mLastTouchY += dy;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
					int velocity = (int) mVelocityTracker.getYVelocity();
					if (Math.abs(velocity) > mMinFlingVelocity) {
						mScroller.fling(0, 0, 0, velocity, 0, 0, -FLING_LIMIT, FLING_LIMIT);
						startAnimation(false);
					}
				} else {
					onTap(y);
				}
				endTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				break;
		}
		return true;
	}

	private int getItemsCount() {
		return mViewAdapter != null ? mViewAdapter.getItemsCount() : 0;
	}

	/**
	 * Reports the item under y to the click listeners. When they scroll the wheel, that counts as
	 * a scroll by the user.
	 */
	private void onTap(float y) {
		if (mItemHeight == 0) {
			return;
		}
		float center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		int item = mCurrentItem + Math.round((y - center - mScrollingOffset) / mItemHeight);
		int count = getItemsCount();
		if (mCyclic) {
			item = (item % count + count) % count;
		} else if (item < 0 || item >= count) {
			return;
		}
		for (OnWheelClickedListener listener : new ArrayList<>(mClickingListeners)) {
			listener.onItemClicked(this, item);
		}
		if (mAnimating) {
			startScrolling();
		}
	}

	private void endTouch() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mDragging = false;
		if (!mAnimating) {
			if (mScrollingOffset != 0) {
				settle();
			} else {
				finishScrolling();
			}
		}
	}

	/**
	 * Shifts the items by dy px, stepping the current item each time it passes half an item.
	 *
	 * @return true when a non-cyclic wheel hit its first or last item
	 */
	private boolean doScroll(int dy) {
		int count = getItemsCount();
		if (mItemHeight == 0 || count == 0) {
			mScrollingOffset = 0;
			return true;
		}
		mScrollingOffset += dy;
		int item = mCurrentItem;
		while (mScrollingOffset > mItemHeight / 2 && (mCyclic || item > 0)) {
			mScrollingOffset -= mItemHeight;
			item--;
		}
		while (mScrollingOffset < -mItemHeight / 2 && (mCyclic || item < count - 1)) {
			mScrollingOffset += mItemHeight;
			item++;
		}
		boolean atEnd = !mCyclic && ((item == 0 && mScrollingOffset > 0) || (item == count - 1 && mScrollingOffset < 0));
		if (atEnd) {
			mScrollingOffset = 0;
		}
		if (mCyclic) {
			item = (item % count + count) % count;
		}
		if (item != mCurrentItem) {
			setCurrent(item);
		} else {
			layoutItems();
			invalidate();
		}
		return atEnd;
	}

	private void setCurrent(int index) {
		int old = mCurrentItem;
		mCurrentItem = index;
		updateItems();
		if (old != index) {
			for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
	}

	private void updateItems() {
		rebuildItems();
		layoutItems();
		invalidate();
	}

	/**
	 * Places mItemsLayout so that the current item's view is in the middle, moved by the scroll
	 * offset.
	 */
	private void layoutItems() {
		int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
		mItemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		if (mItemsLayout.getChildCount() > 0) {
			mItemHeight = mItemsLayout.getChildAt(0).getMeasuredHeight();
		}
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int top = getPaddingTop() + (innerHeight - mItemHeight) / 2 - mItemsAbove * mItemHeight + mScrollingOffset;
		mItemsLayout.layout(getPaddingLeft(), top, getPaddingLeft() + width, top + mItemsLayout.getMeasuredHeight());
	}

	private void startScrolling() {
		if (!mScrolling) {
			mScrolling = true;
			setSelectorPaintCoeff(1);
			for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (mScrolling) {
			mScrolling = false;
			setSelectorPaintCoeff(0);
			for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
	}

	/**
	 * Runs the scroller's movement frame by frame.
	 */
	private void startAnimation(boolean settling) {
		mSettling = settling;
		mLastScrollerY = 0;
		mAnimating = true;
		removeCallbacks(mAnimationStep);
		postOnAnimation(mAnimationStep);
	}

	/** Brings the wheel to rest on the nearest whole item. */
	private void settle() {
		mScroller.startScroll(0, 0, 0, -mScrollingOffset, SETTLE_DURATION);
		startAnimation(true);
	}

	private void stopAnimation() {
		mScroller.forceFinished(true);
		mAnimating = false;
		removeCallbacks(mAnimationStep);
	}
}

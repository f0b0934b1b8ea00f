/*
 * Turns vertical drags on another view into hiding or showing this layout, by being set as that
 * view's touch listener. Finger movement since ACTION_DOWN is summed in mDelta. Once the sum
 * passes a density-scaled threshold, an upward drag hides the layout and a downward drag shows it,
 * at most once per gesture. Every auto-hide posts mShowTask, which shows the layout again after
 * HIDE_TIMEOUT unless a new touch removes it first. Each event then goes to the view's own
 * onTouchEvent and to an optional wrapped listener.
 */
package ru.pelrotix.TrainingNote.themes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Layout with ability to hide via scroll.
 *
 */
public class AutoHideLayout extends HideableLayout implements View.OnTouchListener {

    /**
     * Delay in msec after hiding before the layout is shown again.
     */
    private static final long HIDE_TIMEOUT = 3000;

    /**
     * Scroll distance in pixels that changes the visibility.
     */
    private float mScrollDistance;
    /**
     * When false, onTouch tracks no gestures and hide() schedules no re-show.
     */
    private boolean isAutoHided = true;
    /**
     * The scroll delta accumulated since the touch started.
     */
    private int mDelta;
    /**
     * Last scroll-position.
     */
    private float mScrollPosition;
    /**
     * Class for safe calling {@link #show(boolean)} after some time.
     */
    private Runnable mShowTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread because it is queued through postDelayed on this view.
            show(true);
        }
    };
    /**
     * Scroll distance in dp that changes the visibility.
     */
    private static final int MAX_DELTA = 40;
    /**
     * Set once the threshold is crossed so one gesture triggers a single hide or show. It is
     * cleared on ACTION_DOWN, ACTION_UP and ACTION_CANCEL.
     */
    private boolean isActivated;
    /**
     * Called after the touched view's own onTouchEvent; its result is ORed into the returned
     * value.
     */
    private OnTouchListener mWrappedTouchListener;

    public AutoHideLayout(Context context) {
        super(context);
    }

    public AutoHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // With a density of 2.0 the threshold is 40 * 2.0 = 80 pixels. mScrollDistance has no
        // field initializer, so this value, set while the superclass constructor runs, is not
        // overwritten afterwards.
        mScrollDistance = MAX_DELTA * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isAutoHided) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (!isActivated) {
                        // A finger moving up gives a positive step; the compound assignment
                        // truncates it into the int sum. With a threshold of 40, moving from y=500
                        // to 470 adds 30 and then to 455 adds 15, giving 45 > 40, so the layout
                        // hides.
                        mDelta += mScrollPosition - event.getY();
                        if (Math.abs(mDelta) > mScrollDistance) {
                            isActivated = true;
                            if (mDelta > 0) {
                                hide(true);
                            } else {
                                show(true);
                            }
                        }
                        // Updated only before activation, so moves after the single hide/show are
                        // ignored until the next ACTION_DOWN.
                        mScrollPosition = event.getY();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mDelta = 0;
                    isActivated = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // A new touch removes any pending re-show and restarts the sum from the
                    // current finger position.
                    removeCallbacks(mShowTask);
                    mScrollPosition = event.getY();
                    mDelta = 0;
                    isActivated = false;
                    break;
            }
        }
        // The touched view still handles the event itself, so its scrolling keeps working.
        boolean isHandled = v.onTouchEvent(event);
        if (mWrappedTouchListener != null) {
            isHandled |= mWrappedTouchListener.onTouch(v, event);
        }
        return isHandled;
    }

    @Override
    public void hide(boolean animate) {
        super.hide(animate);
        if (isAutoHided) {
            // The re-show is queued after every hide while auto-hiding is on, including hides not
            // started by a gesture.
            postDelayed(mShowTask, HIDE_TIMEOUT);
        }
    }

    /**
     * Turning auto-hiding on also shows the layout; turning it off leaves visibility as it is. In
     * either case, or with no change, any pending re-show is removed.
     */
    public void setAutoHiding(boolean value) {
        if (isAutoHided != value) {
            isAutoHided = value;
            if (isAutoHided) {
                show(true);
            }
        }
        removeCallbacks(mShowTask);
    }

    public void setWrappedTouchListener(OnTouchListener onTouchListener) {
        mWrappedTouchListener = onTouchListener;
    }

    public OnTouchListener getWrappedTouchListener() {
        return mWrappedTouchListener;
    }
}

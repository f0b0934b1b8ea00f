/*
 * Treats open or closed as nothing but the content view's visibility. onFinishInflate hides the
 * content and makes a handle click toggle it. isOpened, animateOpen and animateClose only read or
 * set that visibility, calling the matching listener after each change. GONE takes the content out
 * of layout, so the closed drawer is only as tall as its handle.
 */
package ru.pelrotix.TrainingNote.ui.view.slidingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.pelrotix.TrainingNote.R;

/**
 * A drawer with the members of android.widget.SlidingDrawer (handle child R.id.handle, content
 * child R.id.content) that wraps its height: a tap on the handle shows or hides the content below
 * it.
 */
public class CustomSlidingDrawer extends LinearLayout {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private View mContent;
    private OnDrawerOpenListener mOnDrawerOpenListener;
    private OnDrawerCloseListener mOnDrawerCloseListener;

    public CustomSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children stack top to bottom.
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both R.id.content and R.id.handle must be among the inflated children; findViewById
        // would give null otherwise and these calls would fail.
        mContent = findViewById(R.id.content);
        mContent.setVisibility(GONE);
        findViewById(R.id.handle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpened()) {
                    animateClose();
                } else {
                    animateOpen();
                }
            }
        });
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        mOnDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        mOnDrawerCloseListener = listener;
    }

    public boolean isOpened() {
        return mContent.getVisibility() == VISIBLE;
    }

    public void animateOpen() {
        // Shows the content at once, with no animation; the open listener is called even if the
        // drawer was already open.
        mContent.setVisibility(VISIBLE);
        if (mOnDrawerOpenListener != null) {
            mOnDrawerOpenListener.onDrawerOpened();
        }
    }

    public void animateClose() {
        // Hides the content at once and always calls the close listener, even when already closed.
        mContent.setVisibility(GONE);
        if (mOnDrawerCloseListener != null) {
            mOnDrawerCloseListener.onDrawerClosed();
        }
    }
}

package ru.pelrotix.TrainingNote.themes.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose drawable state can carry extra states, such as first or last position in a
 * list.
 */
public class FrameLayoutAdditionalState extends FrameLayout implements LayoutAdditionalState {

    private int[] mAdditionalState;

    public FrameLayoutAdditionalState(Context context) {
        this(context, null);
    }

    public FrameLayoutAdditionalState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutAdditionalState(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;
        if (mAdditionalState != null && mAdditionalState.length > 0) {
            // Reserves room for the extra states so the merge has free slots. For example, two
            // extra states add 2 to extraSpace.
            drawableState = super.onCreateDrawableState(extraSpace + mAdditionalState.length);
            mergeDrawableStates(drawableState, mAdditionalState);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;

    }

    @Override
    public void setAdditionalState(int[] additionalState) {
        mAdditionalState = additionalState;
        refreshDrawableState();
    }

    @Override
    public void setStateViaCursor(Cursor cursor) {
        // A single-row cursor is both first and last, so this case must be checked before the
        // single checks. Middle rows clear the extra state.
        if (cursor.isFirst() && cursor.isLast()) {
            setAdditionalState(IS_FIRST_LAST_STATE_SET);
        } else if (cursor.isFirst()) {
            setAdditionalState(IS_FIRST_STATE_SET);
        } else if (cursor.isLast()) {
            setAdditionalState(IS_LAST_STATE_SET);
        } else {
            setAdditionalState(null);
        }
    }
}

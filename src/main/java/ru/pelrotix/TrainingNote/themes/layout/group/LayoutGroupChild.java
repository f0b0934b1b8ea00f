/*
 * A FrameLayout, styled by groupChildStyle, that can add the platform state_last to its drawable
 * state. State-selector backgrounds can then draw the last child of a group differently. Callers
 * toggle the flag with setLast, which triggers a rebuild of the drawable state.
 */
package ru.pelrotix.TrainingNote.themes.layout.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.pelrotix.TrainingNote.themes.R;

public class LayoutGroupChild extends FrameLayout {

    private static final int[] IS_LAST_STATE_SET = {android.R.attr.state_last};
    private boolean isLast;

    public LayoutGroupChild(Context context) {
        this(context, null);
    }

    public LayoutGroupChild(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.groupChildStyle);
    }

    public LayoutGroupChild(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.groupChildStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] result;

        if (isLast) {
            // Extra slots are reserved first, and mergeDrawableStates writes into that spare room.
            // For example, extraSpace 0 with isLast true asks for one slot, for state_last.
            result = super.onCreateDrawableState(extraSpace +
                    IS_LAST_STATE_SET.length);
            mergeDrawableStates(result, IS_LAST_STATE_SET);
        } else {
            result = super.onCreateDrawableState(extraSpace);
        }

        return result;
    }

    public void setLast(boolean last) {
        // Refreshing only on a real change avoids rebuilding the drawable state when the flag is
        // already set.
        if (isLast != last) {
            isLast = last;
            refreshDrawableState();
        }
    }
}

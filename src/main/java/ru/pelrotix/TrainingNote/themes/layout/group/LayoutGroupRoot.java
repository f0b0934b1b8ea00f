/*
 * A FrameLayout, styled by groupRootStyle, that can add the platform state_expanded to its
 * drawable state. State-selector backgrounds can then show a group header as open or closed.
 * Callers toggle the flag with setExpanded, and the new state is applied through
 * refreshDrawableState.
 */
package ru.pelrotix.TrainingNote.themes.layout.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.pelrotix.TrainingNote.themes.R;

public class LayoutGroupRoot extends FrameLayout {

    private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    private boolean isExpanded;

    public LayoutGroupRoot(Context context) {
        this(context, null);
    }

    public LayoutGroupRoot(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.groupRootStyle);
    }

    public LayoutGroupRoot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.groupRootStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] result;

        if (isExpanded) {
            // Room for state_expanded is reserved before merging. If it were not,
            // mergeDrawableStates would have no free slot to write into.
            result = super.onCreateDrawableState(extraSpace +
                    GROUP_EXPANDED_STATE_SET.length);
            mergeDrawableStates(result, GROUP_EXPANDED_STATE_SET);
        } else {
            result = super.onCreateDrawableState(extraSpace);
        }

        return result;
    }

    public void setExpanded(boolean expanded) {
        // Drawable state is rebuilt only when the flag actually changes.
        if (isExpanded != expanded) {
            isExpanded = expanded;
            refreshDrawableState();
        }
    }
}

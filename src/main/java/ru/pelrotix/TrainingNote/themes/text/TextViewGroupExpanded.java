/*
 * A TextViewGroup whose drawable state always includes LayoutAdditionalState.IS_EXPANDED, with no
 * flag to turn it off. Shadow and other state-dependent colors are therefore always chosen as for
 * that state.
 */
package ru.pelrotix.TrainingNote.themes.text;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelrotix.TrainingNote.themes.R;
import ru.pelrotix.TrainingNote.themes.view.LayoutAdditionalState;

public class TextViewGroupExpanded extends TextViewGroup {

    public TextViewGroupExpanded(Context context) {
        this(context, null);
    }

    public TextViewGroupExpanded(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.textStyleGroup);
    }

    public TextViewGroupExpanded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.textStyleGroup);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slots equal the length of IS_EXPANDED, so the merge below has exactly enough
        // room.
        final int[] drawableState = super.onCreateDrawableState(
                extraSpace + LayoutAdditionalState.IS_EXPANDED.length);

        mergeDrawableStates(drawableState, LayoutAdditionalState.IS_EXPANDED);

        return drawableState;
    }
}

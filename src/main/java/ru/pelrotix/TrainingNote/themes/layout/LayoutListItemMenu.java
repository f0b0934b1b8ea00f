/*
 * A FrameLayoutAdditionalState subclass that takes its default look from the listItemMenuStyle
 * theme attribute.
 */
package ru.pelrotix.TrainingNote.themes.layout;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelrotix.TrainingNote.themes.R;
import ru.pelrotix.TrainingNote.themes.view.FrameLayoutAdditionalState;

public class LayoutListItemMenu extends FrameLayoutAdditionalState {

    public LayoutListItemMenu(Context context) {
        this(context, null);
    }

    public LayoutListItemMenu(Context context, AttributeSet attrs) {
        // Both constructors that take attrs pass listItemMenuStyle to super, and defStyle is not
        // used.
        super(context, attrs, R.attr.listItemMenuStyle);
    }

    public LayoutListItemMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.listItemMenuStyle);
    }
}

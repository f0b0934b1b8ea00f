/*
 * A FrameLayoutAdditionalState subclass that takes its default look from the listItem2Style theme
 * attribute.
 */
package ru.pelrotix.TrainingNote.themes.layout;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelrotix.TrainingNote.themes.R;
import ru.pelrotix.TrainingNote.themes.view.FrameLayoutAdditionalState;

public class LayoutListItem2 extends FrameLayoutAdditionalState {

    public LayoutListItem2(Context context) {
        this(context, null);
    }

    public LayoutListItem2(Context context, AttributeSet attrs) {
        // Both constructors that take attrs pass listItem2Style to super, and defStyle is not
        // used.
        super(context, attrs, R.attr.listItem2Style);
    }

    public LayoutListItem2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.listItem2Style);
    }
}

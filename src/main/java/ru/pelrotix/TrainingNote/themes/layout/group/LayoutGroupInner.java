/*
 * A FrameLayout that takes its default look from the groupInnerStyle theme attribute.
 */
package ru.pelrotix.TrainingNote.themes.layout.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.pelrotix.TrainingNote.themes.R;

public class LayoutGroupInner extends FrameLayout {

    public LayoutGroupInner(Context context) {
        this(context, null);
    }

    public LayoutGroupInner(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.groupInnerStyle);
    }

    public LayoutGroupInner(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor ends here, and the style always comes from groupInnerStyle, whatever
        // defStyle holds.
        super(context, attrs, R.attr.groupInnerStyle);
    }

}

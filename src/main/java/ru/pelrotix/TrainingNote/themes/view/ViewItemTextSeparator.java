/*
 * A plain View whose look comes from the theme's listItemTextSeparator style attribute.
 */
package ru.pelrotix.TrainingNote.themes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.pelrotix.TrainingNote.themes.R;

/**
 * Separator for list item text.
 */
public class ViewItemTextSeparator extends View {

    public ViewItemTextSeparator(Context context) {
        this(context, null);
    }

    public ViewItemTextSeparator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewItemTextSeparator(Context context, AttributeSet attrs, int defStyle) {
        // The defStyle argument is ignored; R.attr.listItemTextSeparator is always passed as the
        // default style attribute.
        super(context, attrs, R.attr.listItemTextSeparator);
    }
}

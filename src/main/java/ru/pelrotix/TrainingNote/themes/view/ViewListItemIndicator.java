/*
 * A plain View whose look comes from the theme's listItemIndicatorStyle attribute.
 */
package ru.pelrotix.TrainingNote.themes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.pelrotix.TrainingNote.themes.R;

/**
 * Indicator view for list items.
 */
public class ViewListItemIndicator extends View {

	public ViewListItemIndicator(Context context) {
		this(context, null);
	}

	public ViewListItemIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewListItemIndicator(Context context, AttributeSet attrs, int defStyle) {
        // The defStyle argument is ignored; R.attr.listItemIndicatorStyle is always passed as the
        // default style attribute.
        super(context, attrs, R.attr.listItemIndicatorStyle);
    }
}

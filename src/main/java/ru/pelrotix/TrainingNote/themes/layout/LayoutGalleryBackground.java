/*
 * A FrameLayout that takes its default look from the galleryBackground theme attribute.
 */
package ru.pelrotix.TrainingNote.themes.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.pelrotix.TrainingNote.themes.R;

public class LayoutGalleryBackground extends FrameLayout {

    public LayoutGalleryBackground(Context context) {
        this(context, null);
    }

    public LayoutGalleryBackground(Context context, AttributeSet attrs) {
        // This calls super directly rather than chaining to the three-argument constructor, but
        // both use galleryBackground.
        super(context, attrs, R.attr.galleryBackground);
    }

    public LayoutGalleryBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.galleryBackground);
    }

}

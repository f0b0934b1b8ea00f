/*
 * Adds no behaviour of its own: both constructors only forward to the library widget. The nested
 * interface lets layouts and adapters refer to the app's own package.
 */
package ru.pelrotix.TrainingNote.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List whose section rows stay pinned at the top: the served de.halfbit widget under the name the
 * app uses.
 */
public class PinnedSectionListView extends de.halfbit.pinnedsection.PinnedSectionListView {

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface PinnedSectionListAdapter extends de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter {
    }
}

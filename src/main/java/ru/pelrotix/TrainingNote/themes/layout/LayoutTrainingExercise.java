/*
 * A FrameLayout that takes its default look from the listItemExerciseTitleStyle theme attribute.
 */
package ru.pelrotix.TrainingNote.themes.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.pelrotix.TrainingNote.themes.R;

public class LayoutTrainingExercise extends FrameLayout {

    public LayoutTrainingExercise(Context context) {
        this(context, null);
    }

    public LayoutTrainingExercise(Context context, AttributeSet attrs) {
        // Both constructors that take attrs pass listItemExerciseTitleStyle to super, and defStyle
        // is not used.
        super(context, attrs, R.attr.listItemExerciseTitleStyle);
    }

    public LayoutTrainingExercise(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.listItemExerciseTitleStyle);
    }
}

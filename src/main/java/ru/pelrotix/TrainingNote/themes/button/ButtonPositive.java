/*
 * A Button that takes its default look from the positiveButtonStyle theme attribute.
 */
package ru.pelrotix.TrainingNote.themes.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import ru.pelrotix.TrainingNote.themes.R;

public class ButtonPositive extends Button {

    public ButtonPositive(Context context) {
        this(context, null);
    }

    public ButtonPositive(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.positiveButtonStyle);
    }

    public ButtonPositive(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor ends here, and the style always comes from positiveButtonStyle,
        // whatever defStyle holds.
        super(context, attrs, R.attr.positiveButtonStyle);
    }
}

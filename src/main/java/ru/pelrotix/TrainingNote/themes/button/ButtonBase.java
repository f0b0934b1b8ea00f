/*
 * A Button that takes its default look from the baseButtonStyle theme attribute.
 */
package ru.pelrotix.TrainingNote.themes.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import ru.pelrotix.TrainingNote.themes.R;

public class ButtonBase extends Button {

    public ButtonBase(Context context) {
        this(context, null);
    }

    public ButtonBase(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.baseButtonStyle);
    }

    public ButtonBase(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor ends here, and the style always comes from baseButtonStyle, whatever
        // defStyle holds.
        super(context, attrs, R.attr.baseButtonStyle);
    }
}

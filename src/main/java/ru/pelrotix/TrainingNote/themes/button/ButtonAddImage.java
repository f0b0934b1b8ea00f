/*
 * A FrameLayout that takes its default look from the buttonAddImageStyle theme attribute.
 */
package ru.pelrotix.TrainingNote.themes.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.pelrotix.TrainingNote.themes.R;

public class ButtonAddImage extends FrameLayout {

    public ButtonAddImage(Context context) {
        this(context, null);
    }

    public ButtonAddImage(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonAddImageStyle);
    }

    public ButtonAddImage(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor ends here, and the style always comes from buttonAddImageStyle,
        // whatever defStyle holds.
        super(context, attrs, R.attr.buttonAddImageStyle);
    }
}

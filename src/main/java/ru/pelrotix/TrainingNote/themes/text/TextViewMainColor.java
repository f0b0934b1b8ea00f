/*
 * A TextView that takes its default look from the stylisedTextStyle theme attribute.
 */
package ru.pelrotix.TrainingNote.themes.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.themes.R;

public class TextViewMainColor extends TextView {

    public TextViewMainColor(Context context) {
        this(context, null);
    }

    public TextViewMainColor(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.stylisedTextStyle);
    }

    public TextViewMainColor(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor ends here, and the style always comes from stylisedTextStyle, whatever
        // defStyle holds.
        super(context, attrs, R.attr.stylisedTextStyle);
    }
}

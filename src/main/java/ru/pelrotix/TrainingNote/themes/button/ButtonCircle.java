/*
 * A floating action button that switches between two color pairs taken from the current theme.
 * init resolves the normal, pressed, active and active-pressed colors once, at construction.
 * setActive then chooses which pair the button shows, and the button starts with the inactive
 * pair.
 */
package ru.pelrotix.TrainingNote.themes.button;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.getbase.floatingactionbutton.FloatingActionButton;

import ru.pelrotix.TrainingNote.themes.R;

public class ButtonCircle extends FloatingActionButton {

    /**
     * These colors are read only in init, so a theme change is not reflected until the view is
     * recreated.
     */
    private int mColorNormal;
    private int mColorActiveNormal;
    private int mColorPressed;
    private int mColorActivePressed;

    public ButtonCircle(Context context) {
        this(context, null);
    }

    public ButtonCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init runs after super, so its setColorNormal and setColorPressed calls replace whatever
        // colors the superclass set up.
        init(context);
    }

    public void setActive(boolean isActive) {
        if (isActive) {
            setColorNormal(mColorActiveNormal);
            setColorPressed(mColorActivePressed);
        } else {
            setColorNormal(mColorNormal);
            setColorPressed(mColorPressed);
        }
    }

    private void init(Context context) {
        // One TypedValue is reused, and each resolveAttribute call overwrites it, so data is read
        // right after each call. Passing true resolves references, so data holds the final color.
        TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = context.getTheme();

        theme.resolveAttribute(R.attr.colorsAppMain, typedValue, true);
        mColorNormal = typedValue.data;

        theme.resolveAttribute(R.attr.colorsAppMainPressed, typedValue, true);
        mColorPressed = typedValue.data;

        theme.resolveAttribute(R.attr.colorsAppMainActive, typedValue, true);
        mColorActiveNormal = typedValue.data;

        theme.resolveAttribute(R.attr.colorsAppMainActivePressed, typedValue, true);
        mColorActivePressed = typedValue.data;

        setColorNormal(mColorNormal);
        setColorPressed(mColorPressed);
    }

}

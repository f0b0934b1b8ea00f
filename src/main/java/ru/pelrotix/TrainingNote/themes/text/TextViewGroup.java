/*
 * A TextView whose text shadow color follows its drawable state. The constructor loads a color
 * state list from colorGroupTextShadow and reads the shadow radius and offsets from dimension
 * resources. drawableStateChanged then reapplies the shadow with the color that matches the
 * current state.
 */
package ru.pelrotix.TrainingNote.themes.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.themes.R;

public class TextViewGroup extends TextView {

    private ColorStateList mShadowColors;
    private float mShadowRadius;
    private float mShadowDx;
    private float mShadowDy;

    public TextViewGroup(Context context) {
        this(context, null);
    }

    public TextViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.textStyleGroup);
    }

    public TextViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.textStyleGroup);

        // In the layout editor preview this block is skipped, so no shadow is set there.
        if (!isInEditMode()) {
            // Load theme colors
            final TypedValue typedValue = new TypedValue();

            if (context.getTheme().resolveAttribute(R.attr.colorGroupTextShadow, typedValue, true)) {
                // resourceId is used, so the attribute must refer to a color state list resource.
                // If resolution fails, mShadowColors stays null and no shadow is ever applied.
                mShadowColors = context.getResources().getColorStateList(typedValue.resourceId);
            }

            // Load resources parameters
            Resources res = context.getResources();
            mShadowRadius = res.getDimension(R.dimen.group_text_shadow_radius);
            mShadowDx = res.getDimension(R.dimen.group_text_shadow_dx);
            mShadowDy = res.getDimension(R.dimen.group_text_shadow_dy);

            // Apply the initial shadow color
            if (mShadowColors != null) {
                updateShadowColor();
            }
        }
    }

    protected void updateShadowColor() {
        if (mShadowColors != null) {
            // 0 is the color used when no entry in the list matches the current state, which gives
            // a fully transparent shadow.
            setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColors.getColorForState(getDrawableState(), 0));
            invalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        // super runs first so that getDrawableState already reflects the new state. The null check
        // in updateShadowColor covers any call that arrives before the colors are loaded.
        super.drawableStateChanged();
        updateShadowColor();
    }
}

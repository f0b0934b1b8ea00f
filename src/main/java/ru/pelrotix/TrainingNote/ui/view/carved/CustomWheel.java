/*
 * A vertical spinner wheel whose visible items are recolored from one fixed gray, with one item
 * kept opaque and the others faded by an amount given through setSelectorPaintCoeff. The last
 * coefficient is stored so rebuildItems can apply it again to newly created item views.
 */
package ru.pelrotix.TrainingNote.ui.view.carved;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;

public class CustomWheel extends WheelVerticalView {
    private static final int TEXT_COLOR = 0xff555555;
    private static final float MAX_ALPHA = 150;

    private float mLastSelectorPaintCoeff;

    /* CONSTRUCTOR */
    public CustomWheel(Context pContext) {
        super(pContext);
        mItemsDimmedAlpha = 0xff;
    }

    public CustomWheel(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        mItemsDimmedAlpha = 0xff;
    }

    public CustomWheel(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
        mItemsDimmedAlpha = 0xff;
    }

    @Override
    public void setSelectorPaintCoeff(float pKoeff) {
        mLastSelectorPaintCoeff = pKoeff;
        // Coefficient 1 gives alpha 255, 0 gives 255 - 150 = 105, and 0.5 gives 255 - 75 = 180.
        int alpha = 0xff - (int) (MAX_ALPHA * (1 - pKoeff));

        if (mItemsLayout != null) {
            // Each child must be a CarvedTextView or the cast throws. With three children the
            // middle one stays opaque, with two the first one does, and any other count is left as
            // it is.
            if (mItemsLayout.getChildCount() == 3) {
                setAlpha((CarvedTextView) mItemsLayout.getChildAt(0), alpha);
                setAlpha((CarvedTextView) mItemsLayout.getChildAt(1), 0xff);
                setAlpha((CarvedTextView) mItemsLayout.getChildAt(2), alpha);
            } else if (mItemsLayout.getChildCount() == 2){
                setAlpha((CarvedTextView) mItemsLayout.getChildAt(0), 0xff);
                setAlpha((CarvedTextView) mItemsLayout.getChildAt(1), alpha);
            }
        }
    }

    /* PRIVATE METHODS */
    private void setAlpha(TextView pTextView, int pAlpha) {
        pTextView.setTextColor(Color.argb(
                pAlpha,
                Color.red(TEXT_COLOR),
                Color.green(TEXT_COLOR),
                Color.blue(TEXT_COLOR)));
    }

    @Override
    protected boolean rebuildItems() {
        if (super.rebuildItems()) {
            setSelectorPaintCoeff(mLastSelectorPaintCoeff);
            return true;
        } else {
            return false;
        }
    }
}

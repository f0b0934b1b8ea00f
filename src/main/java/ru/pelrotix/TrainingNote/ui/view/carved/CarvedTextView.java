/*
 * Draws text that looks carved into its background by giving it a light-colored text shadow cast
 * along a light direction; it can also build a cached bitmap of a dark inner shadow. The angle set
 * by setLightAngle is stored as the vector mLightX, mLightY, which both the text shadow layer and
 * the inner shadow offset read. The inner shadow bitmap is built lazily from the current layout
 * and dropped on every invalidate, so any change of color or angle rebuilds it the next time it is
 * drawn.
 */
package ru.pelrotix.TrainingNote.ui.view.carved;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CarvedTextView extends TextView {
    private Bitmap mShadowBitmap;
    private TextPaint mShadowPaint;
    private TextPaint mMaskPaint;

    private static final float OFFSET_KOEF = 20;
    private static final float SHADOW_RADIUS_KOEF = 40;
    /**
     * Scales the unit vector from setLightAngle so that an angle of pi/4 gives about 0.707 times
     * 1.414 on each axis, which is 1 and 1, the same as the default mLightX and mLightY.
     */
    private static final float MAX_LIGHT = (float) Math.sqrt(2);

    private int mShadowColor = 0x77000000;
    private int mLightColor = 0x99ffffff;

    private float mLightX = 1;
    private float mLightY = 1;
    private float mLightAngle;

    /* CONSTRUCTOR */
    public CarvedTextView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
        init();
    }

    public CarvedTextView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        init();
    }

    public CarvedTextView(Context pContext) {
        this(pContext, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mShadowBitmap != null) {
            mShadowBitmap.recycle();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas pCanvas) {
        super.onDraw(pCanvas);
    }

    @Override
    public void invalidate() {
        // Dropping the cached bitmap forces drawTopShadow to rebuild it with the current colors,
        // light vector and text.
        if (mShadowBitmap != null) {
            mShadowBitmap.recycle();
            mShadowBitmap = null;
        }
        super.invalidate();
    }

    /* PUBLIC METHODS */
    public void setShadowColor(int pColor){
        if (mShadowColor != pColor) {
            mShadowColor = pColor;

            mShadowPaint.setColor(mShadowColor);
            invalidate();
        }
    }

    @Override
    public int getShadowColor(){
        return mShadowColor;
    }

    public void setLightColor(int pColor){
        if (mLightColor != pColor) {
            mLightColor = pColor;

            updateBottomShadow();
            invalidate();
        }
    }

    public int getLightColor(){
        return mLightColor;
    }

    public void setLightAngle(float pAngle){
        mLightAngle = pAngle;
        // The angle is in radians, since Math.cos and Math.sin take radians.
        mLightX = (float) Math.cos(mLightAngle) * MAX_LIGHT;
        mLightY = (float) Math.sin(mLightAngle) * MAX_LIGHT;

        updateBottomShadow();
        invalidate();
    }

    public float getLightAngle(){
        return mLightAngle;
    }

    /* PRIVATE METHODS */
    private void init() {
        updateBottomShadow();

        mShadowPaint = new TextPaint();
        mShadowPaint.setColor(mShadowColor);
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setAntiAlias(true);

        mMaskPaint = new TextPaint();
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mMaskPaint.setAntiAlias(true);
    }

    private void updateBottomShadow() {
        // Uses radius 2 and an offset of twice the light vector, in the light color, so the
        // default vector (1, 1) puts the lighter copy 2 px right and 2 px down.
        setShadowLayer(2, 2 * mLightX, 2 * mLightY, mLightColor);
    }

    private void drawTopShadow(Canvas pCanvas) {
        if (mShadowBitmap == null) {
            // The bitmap matches the canvas size and is reused until invalidate clears it;
            // getLayout must already return a layout at this point.
            mShadowBitmap = Bitmap.createBitmap(pCanvas.getWidth(), pCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas shadowCanvas = new Canvas(mShadowBitmap);

            Layout originLayout = getLayout();

            preparePaint(mShadowPaint, originLayout.getPaint());
            preparePaint(mMaskPaint, originLayout.getPaint());

            // Both layouts copy the original's width, alignment and spacing, and preparePaint
            // copied its size, alignment and typeface, so their lines break and place glyphs the
            // same way as the view's own text.
            StaticLayout maskLayout = new StaticLayout(
                    originLayout.getText(), mMaskPaint, originLayout.getWidth(), originLayout.getAlignment(), originLayout.getSpacingMultiplier(),
                    originLayout.getSpacingAdd(), true);
            StaticLayout shadowLayout = new StaticLayout(
                    getLayout().getText(), mShadowPaint, originLayout.getWidth(), originLayout.getAlignment(), originLayout.getSpacingMultiplier(),
                    originLayout.getSpacingAdd(), true);

            // For text size 40 the offset is 2 and the blur radius is 1.
            float offset = getLayout().getPaint().getTextSize() / OFFSET_KOEF;
            mMaskPaint.setMaskFilter(new BlurMaskFilter(getLayout().getPaint().getTextSize() / SHADOW_RADIUS_KOEF, BlurMaskFilter.Blur.NORMAL));
            shadowLayout.draw(shadowCanvas);
            shadowCanvas.save();
            // The mask paint uses CLEAR with a blur filter, so drawing it shifted along the light
            // vector erases the shadow text except for a rim on the side facing away from the
            // shift; with the default vector and offset 2 it moves 2 px right and down.
            shadowCanvas.translate(offset * mLightX, offset * mLightY);
            maskLayout.draw(shadowCanvas);
            shadowCanvas.restore();
        }
        pCanvas.drawBitmap(mShadowBitmap, 0, 0, null);
    }

    private void preparePaint(Paint pPaint, Paint pOriginPaint) {
        pPaint.setTextSize(pOriginPaint.getTextSize());
        pPaint.setTextAlign(pOriginPaint.getTextAlign());
        pPaint.setTypeface(pOriginPaint.getTypeface());
    }
}

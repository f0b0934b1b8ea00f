/*
 * Clips the image to a rounded rectangle the size of the view and fills it with white behind the
 * picture. It then outlines the shape with a semi-transparent black stroke. The corner radius and
 * stroke width come from dimension resources read once at construction.
 */
package ru.pelrotix.TrainingNote.themes.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.pelrotix.TrainingNote.themes.R;

/**
 * Same as {@link ImageView} but with rounded corners and a stroke around them.
 *
 */
public class ImageViewRounded extends ImageView {

    // Round radius
    private float mRadius;
    // Paint for draw stroke
    private Paint mBoundsPaint;

    public ImageViewRounded(Context context) {
        super(context);
        init(context);
    }

    public ImageViewRounded(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewRounded(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        // getDimension returns pixels already scaled for the screen density.
        mRadius = res.getDimension(R.dimen.image_miniature_corner_round_radius);

        mBoundsPaint = new Paint();
        mBoundsPaint.setStyle(Paint.Style.STROKE);
        // ARGB colour: 0x66 alpha over black.
        mBoundsPaint.setColor(0x66000000);
        mBoundsPaint.setStrokeWidth(res.getDimension(R.dimen.image_miniature_bounds_size));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean isHardwareAccelerated;
        // Hardware acceleration is checked only on API 15; on every other version the clipping and
        // stroke are always drawn.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            isHardwareAccelerated = canvas.isHardwareAccelerated();
        } else {
            isHardwareAccelerated = false;
        }
        // On API 15 with hardware acceleration the rounding and the stroke are skipped
        Path path = null;
        if (!isHardwareAccelerated) {
            path = new Path();
            // The full view bounds are used, ignoring padding.
            RectF rect = new RectF(0, 0, getWidth(), getHeight());
            path.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);
            canvas.clipPath(path);
        }
        // Drawn after clipping, so only the rounded area turns white and transparent parts of the
        // image show white.
        canvas.drawColor(0xFFFFFFFF);
        super.onDraw(canvas);
        if (!isHardwareAccelerated) {
            // The stroke is centred on the path and the canvas is still clipped to it, so only the
            // inner half of the stroke width is visible.
            canvas.drawPath(path, mBoundsPaint);
        }
    }
}

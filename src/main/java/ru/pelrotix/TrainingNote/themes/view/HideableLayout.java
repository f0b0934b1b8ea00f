/*
 * Slides this FrameLayout down out of view and back with two translate animations.
 * isShouldBeVisible holds the requested state and isAnimated marks a running animation. An
 * animated hide() or show() starts an animation only when none is running. During an animation the
 * call just changes the requested state, and the running animation's end listener then starts the
 * opposite animation to reach it. Without animation the visibility is set directly.
 */
package ru.pelrotix.TrainingNote.themes.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Simple layout for showing with animation.
 *
 */
public class HideableLayout extends FrameLayout {

    /**
     * Значение, на которое двигаются кнопки при появлении и исчезновении.
     */
    private static final float TRANSLATE_DELTA = 1.5f;

    /**
     * Anim duration.
     */
    private static final long TRANSLATE_DURATION = 500;

    /**
     * Moves the layout from its place down by TRANSLATE_DELTA times its own height.
     */
    private Animation mHideAnimation;
    private Animation mShowAnimation;
    /**
     * The requested state, changed by every hide/show call even while an animation runs; isVisible
     * returns this rather than the actual visibility.
     */
    private boolean isShouldBeVisible = true;
    /**
     * True from an animation's start until the last chained animation ends in the requested state.
     */
    private boolean isAnimated = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public HideableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init is overridable and runs inside the constructor, so a subclass override sees its own
        // fields before their initializers run.
        init(context);
    }

    public HideableLayout(Context context) {
        this(context, null);
    }

    public HideableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        // For a layout 100 px tall, Y goes from 0 to 1.5 * 100 = 150 px below its position; X
        // never changes.
        mHideAnimation = new TranslateAnimation(
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.RELATIVE_TO_SELF,
                TRANSLATE_DELTA);

        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimated = true;
                // Made visible so a layout that was GONE can be drawn while it animates.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // show() was called during the hide, so the layout slides back instead of going
                // GONE.
                if (isShouldBeVisible) {
                    startAnimation(mShowAnimation);
                } else {
                    isAnimated = false;
                    // A translate animation does not move the layout itself, so without GONE it
                    // would reappear in place when the animation ends.
                    setVisibility(View.GONE);
                }
            }

        });
        mHideAnimation.setDuration(TRANSLATE_DURATION);

        // The reverse of the hide animation: it starts 1.5 heights below and ends at the layout's
        // position.
        mShowAnimation = new TranslateAnimation(
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.RELATIVE_TO_SELF,
                TRANSLATE_DELTA,
                Animation.ABSOLUTE,
                0
        );
        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimated = true;
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isShouldBeVisible) {
                    // hide() was called during the show, so the layout slides out again.
                    startAnimation(mHideAnimation);
                } else {
                    isAnimated = false;
                }
            }
        });

        mShowAnimation.setDuration(TRANSLATE_DURATION);
    }

    /**
     * Hide layout.
     *
     * @param animate true - with animation
     */
    public void hide(boolean animate) {
        // Example: a show animation is running and hide(true) is called, so nothing starts here.
        // Only the requested state becomes false, and the show listener then starts the hide
        // animation.
        if (!this.isAnimated || !animate) {
            // Animating only from a visible requested state, so hiding an already hidden layout
            // does not replay the slide.
            if (isShouldBeVisible && animate) {
                startAnimation(mHideAnimation);
            } else {
                setVisibility(View.GONE);
                this.isAnimated = false;
            }
        }
        isShouldBeVisible = false;
    }

    /**
     * Show layout.
     *
     * @param animate true - with animation
     */
    public void show(boolean animate) {
        if (!this.isAnimated || !animate) {
            // Same rule as hide(): the show slide plays only when the requested state was hidden.
            if (!isShouldBeVisible && animate) {
                startAnimation(mShowAnimation);
            } else {
                setVisibility(View.VISIBLE);
                this.isAnimated = false;
            }
        }
        isShouldBeVisible = true;
    }

    /**
     * Reports the requested state, which can differ from getVisibility() while an animation runs.
     */
    public boolean isVisible() {
        return isShouldBeVisible;
    }
}

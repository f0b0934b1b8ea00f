/*
 * Wraps a caller's content view together with an inflated progress indicator and switches between
 * the two with fade animations. The constructor adds the progress view first and the content view
 * second, with the content hidden, so the indicator shows until showView is called. showProgress
 * does the reverse switch, and the two calls can alternate any number of times.
 */
package ru.pelrotix.TrainingNote.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import ru.pelrotix.TrainingNote.R;

public class ProgressLayout extends LinearLayout {
    private View mRootView;
    private View mProgressView;

    /* CONSTRUCTOR */
    public ProgressLayout(Context pContext, View pRootView){
        super(pContext);

        // Init view
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        // Init and add progress view
        mProgressView = LayoutInflater.from(pContext).inflate(R.layout.view_progress, this, false);
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        addView(mProgressView, progressParams);

        // Init and add root view
        mRootView = pRootView;
        LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // pRootView must not already have a parent, since addView throws IllegalStateException for
        // a view that is still attached elsewhere.
        addView(mRootView, rootParams);
        mRootView.setVisibility(GONE);
    }

    /* PUBLIC METHODS */
    public void showView(){
        mProgressView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        mRootView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        mProgressView.setVisibility(GONE);
        mRootView.setVisibility(VISIBLE);
    }

    public void showProgress(){
        mProgressView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        mRootView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        mRootView.setVisibility(GONE);
        mProgressView.setVisibility(VISIBLE);
    }
}

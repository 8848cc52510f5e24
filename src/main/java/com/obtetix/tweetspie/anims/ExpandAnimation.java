/*
 * Slides a view by animating its top margin inside a RelativeLayout, from its current value to the
 * card size minus the standard margin, over ANIM_DURATION milliseconds. The constructor captures
 * both ends and the live layout params, and applyTransformation rewrites that same params object
 * each frame, so the view moves by relayout rather than by a drawing transform.
 */
package com.obtetix.tweetspie.anims;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.obtetix.tweetspie.R;

import static com.obtetix.tweetspie.utils.Const.ANIM_DURATION;

@SuppressLint("NewApi")
public class ExpandAnimation extends Animation {

    private final View mAnimatedView;
    private final RelativeLayout.LayoutParams mViewLayoutParams;
    private final int mMarginStart, mMarginEnd;

    public ExpandAnimation(View view, int cardSizeInPixels) {
        setDuration(ANIM_DURATION);
        mAnimatedView = view;
        // The view must already sit in a RelativeLayout, or this cast throws ClassCastException.
        mViewLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        int offset_margin = view.getContext().getResources().getDimensionPixelSize(R.dimen.margin_standard);
        mMarginStart = mViewLayoutParams.topMargin;
        mMarginEnd = cardSizeInPixels - offset_margin;

        setAnimationListener(new AnimationListener() {

        	@Override
        	public void onAnimationEnd(Animation animation) {}
        	@Override
        	public void onAnimationRepeat(Animation animation) {}
        	@Override
        	public void onAnimationStart(Animation animation) {
        		// The view is made visible only when the animation starts, so callers can keep it
        		// hidden until it begins to slide.
        		mAnimatedView.setVisibility(View.VISIBLE);
        	}
        });
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (interpolatedTime <= 1.0f) {
            // Linear interpolation: a start of 0 and an end of 284 (a 300px card less a 16px
            // margin) give 142 at time 0.5.
            mViewLayoutParams.topMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
            mAnimatedView.requestLayout();
        }
    }
}

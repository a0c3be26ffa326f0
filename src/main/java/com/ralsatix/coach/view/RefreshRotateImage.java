/*
 * Image that spins while a refresh is running. Each constructor loads the animation resource once
 * and gives it a linear interpolator. startRotate and stopRotate then start and clear that same
 * Animation object, so it can be restarted any number of times.
 */
package com.ralsatix.coach.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.ralsatix.coach.R;

public class RefreshRotateImage extends ImageView {
    private Animation refreshIngAnimation;

    public RefreshRotateImage(Context context) {
        super(context);
        intiVariable(context);
    }

    public RefreshRotateImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        intiVariable(context);
    }

    public RefreshRotateImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        intiVariable(context);
    }

    private void intiVariable(Context context) {
        refreshIngAnimation = AnimationUtils.loadAnimation(context, R.anim.pull_to_refresh_ing);
        // Replaces any interpolator set in the resource, so the animation runs at a constant rate
        // with no easing at the start or end of each cycle.
        refreshIngAnimation.setInterpolator(new LinearInterpolator());
    }

    public void startRotate() {
        startAnimation(refreshIngAnimation);
    }

    public void stopRotate() {
        // clearAnimation stops the animation on this view and detaches it. The loaded Animation is
        // kept for the next startRotate.
        clearAnimation();
    }
}

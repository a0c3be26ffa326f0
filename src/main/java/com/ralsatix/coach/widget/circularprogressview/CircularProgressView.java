/*
 * startAnimation runs an endless 1.2 s ValueAnimator whose updates store phase and redraw, and
 * onDraw turns phase into a start angle and a sweep. The animator is cancelled when this view
 * stops being visible or is detached, and only startAnimation creates a new one. Until then the
 * indeterminate arc stays at phase 0: a 30° arc starting at the top.
 */
package com.ralsatix.coach.widget.circularprogressview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading ring. Indeterminate (the default): an arc that turns round and grows and shrinks while
 * the animation runs. Otherwise a full static ring.
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean indeterminate = true;
    private ValueAnimator animator;
    /** Animation phase, 0..1 per turn. */
    private float phase;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The 3dp stroke is drawn centred on the arc's path.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.parseColor("#0288ce"));
    }

    public void setCapRound(boolean round) {
        paint.setStrokeCap(round ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    /** Starts (or restarts) the turning animation. */
    public void startAnimation() {
        // Cancelling the old animator leaves only one updating phase.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only a change to this view's own visibility cancels.
        if (changedView == this && visibility != VISIBLE && animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the whole stroke inside the padding.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (indeterminate) {
            // The sweep is 30° at phase 0, 270° at 0.5 and 30° again at 1, so the arc grows and
            // then shrinks once per cycle.
            float sweep = 30 + 240 * (float) Math.abs(Math.sin(Math.PI * phase));
            // Starts at −90°, which is 12 o'clock, and goes round twice per cycle.
            canvas.drawArc(bounds, 360 * phase * 2 - 90, sweep, false, paint);
        } else {
            canvas.drawArc(bounds, 0, 360, false, paint);
        }
    }
}

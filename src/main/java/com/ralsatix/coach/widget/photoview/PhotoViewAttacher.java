/*
 * Touches on the ImageView go to two detectors: ScaleDragDetector turns them into onScale, onDrag
 * and onFling calls on this object, and the framework GestureDetector handles single tap, double
 * tap and long press. Every gesture changes only suppMatrix; checkAndDisplay then corrects its
 * translation and sets base followed by supp as the image matrix. update must run after the
 * drawable or the view size changes, and it resets the zoom. scrollEdge, written by
 * checkAndDisplay, is what onDrag reads to decide whether the parent may take over the touch.
 */
package com.ralsatix.coach.widget.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.ralsatix.coach.widget.photoview.gestures.GestureDetector;
import com.ralsatix.coach.widget.photoview.gestures.OnGestureListener;

/**
 * Makes an ImageView zoomable. The drawable is fitted (centred) into the view by a base matrix;
 * the user's pinch, double tap (1x, 1.75x, 3x, back to 1x), drag and fling go into a second
 * matrix, kept inside the view's bounds. While the image can still move in the drag direction
 * the parent (a ViewPager) is kept from taking the touches; at an edge it may page.
 * A single tap on the photo reports where it hit as fractions of the photo's width and height.
 */
public class PhotoViewAttacher implements OnGestureListener, View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * x and y are fractions from 0 to 1 of the photo's displayed width and height.
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    /**
     * Scales are those of suppMatrix, so 1 means the fitted size.
     */
    private static final float MIN_SCALE = 1f, MID_SCALE = 1.75f, MAX_SCALE = 3f;
    /**
     * Which horizontal edge of the photo lies on the view's edge: BOTH when the photo is no wider
     * than the view, NONE when it overhangs both sides.
     */
    private static final int EDGE_NONE = -1, EDGE_LEFT = 0, EDGE_RIGHT = 1, EDGE_BOTH = 2;

    private final ImageView imageView;
    /**
     * baseMatrix fits the drawable, suppMatrix holds the user's zoom and pan, and drawMatrix is
     * reused to combine them.
     */
    private final Matrix baseMatrix = new Matrix(), suppMatrix = new Matrix(), drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final GestureDetector scaleDragDetector;
    private final android.view.GestureDetector tapDetector;
    private OnPhotoTapListener photoTapListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Starts as BOTH so the parent may page before the first check.
     */
    private int scrollEdge = EDGE_BOTH;
    /**
     * The fling now running; replacing or nulling it ends the frame loop of the previous one.
     */
    private OverScroller flingScroller;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // MATRIX scale type is needed for setImageMatrix to take effect.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        // Layout changes refit the image when the view's size changes.
        imageView.addOnLayoutChangeListener(this);
        Context context = imageView.getContext();
        scaleDragDetector = new ScaleDragDetector(context);
        scaleDragDetector.setOnGestureListener(this);
        tapDetector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF r = getDisplayRect();
                if (photoTapListener != null && r != null && r.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                            (e.getX() - r.left) / r.width(), (e.getY() - r.top) / r.height());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // Cycles by current scale: 1.2 goes to 1.75, 2 goes to 3, and 3 goes back to 1,
                // zooming about the tap point.
                zoomTo(scale < MID_SCALE ? MID_SCALE : scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longClickListener != null) {
                    longClickListener.onLongClick(PhotoViewAttacher.this.imageView);
                }
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    /** Refits the drawable into the view and drops any zoom; call after the drawable or size changes. */
    public void update() {
        Drawable d = imageView.getDrawable();
        int vw = imageView.getWidth(), vh = imageView.getHeight();
        baseMatrix.reset();
        // Before layout or without a sized drawable the base matrix stays identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            // CENTER scales uniformly to fit inside the view and centres; a 2000×1000 drawable in
            // a 1000×1000 view gets scale 0.5 and a downward shift of 250.
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        suppMatrix.reset();
        checkAndDisplay();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a size change refits, so moving the view keeps the zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (imageView.getDrawable() == null) {
            // Without a drawable the event is left to the view.
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = imageView.getParent();
                if (parent != null) {
                    // The parent is blocked from intercepting at the start of each touch; onDrag
                    // unblocks it at an edge.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (flingScroller != null) {
                    // A finger down stops the running fling.
                    flingScroller.forceFinished(true);
                    flingScroller = null;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A pinch can end below 1; on release it animates back to 1 about the view centre.
                if (getScale() < MIN_SCALE) {
                    zoomTo(MIN_SCALE, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
                }
                break;
        }
        // Both detectors see every event; returning true consumes it, so the ImageView's own
        // onTouchEvent never runs and taps and long presses come only from tapDetector.
        scaleDragDetector.onTouchEvent(ev);
        tapDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        if (scaleDragDetector.isScaling()) {
            // Drag deltas are ignored while a pinch is in progress.
            return;
        }
        // Translate first, then checkAndDisplay pulls the photo back inside the bounds and updates
        // scrollEdge.
        suppMatrix.postTranslate(dx, dy);
        checkAndDisplay();
        ViewParent parent = imageView.getParent();
        // At the left edge a rightward drag of at least 1px cannot move the photo, so the parent
        // may take the touch, and likewise at the right edge for a leftward drag; with BOTH it
        // always may, and with NONE it stays blocked.
        if (parent != null && (scrollEdge == EDGE_BOTH || (scrollEdge == EDGE_LEFT && dx >= 1f)
                || (scrollEdge == EDGE_RIGHT && dx <= -1f))) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    /** velocityX/Y: finger speed in px/s; the photo keeps moving that way and slows down. */
    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        RectF r = getDisplayRect();
        if (r == null) {
            return;
        }
        // Scroll position is how far the photo's top-left lies beyond the view's; it can range
        // from 0 to the overhang on an axis where the photo is larger and is pinned otherwise.
        // Example: a photo 3000 wide at left −500 in a 1000 view gives sx 500 and a range of 0 to
        // 2000.
        final int sx = Math.round(-r.left), sy = Math.round(-r.top);
        int minX = sx, maxX = sx, minY = sy, maxY = sy;
        if (r.width() > imageView.getWidth()) {
            minX = 0;
            maxX = Math.round(r.width() - imageView.getWidth());
        }
        if (r.height() > imageView.getHeight()) {
            minY = 0;
            maxY = Math.round(r.height() - imageView.getHeight());
        }
        final OverScroller scroller = new OverScroller(imageView.getContext());
        // The scroll position moves opposite to the finger, so the velocities are negated.
        scroller.fling(sx, sy, -Math.round(velocityX), -Math.round(velocityY), minX, maxX, minY, maxY);
        flingScroller = scroller;
        imageView.postOnAnimation(new Runnable() {
            int lastX = sx, lastY = sy;

            @Override
            public void run() {
                // The loop ends when the fling finishes or another fling or touch replaces it.
                if (flingScroller != scroller || !scroller.computeScrollOffset()) {
                    return;
                }
                int x = scroller.getCurrX(), y = scroller.getCurrY();
                // A scroll increase of 10 moves the photo 10 to the left.
                suppMatrix.postTranslate(lastX - x, lastY - y);
                checkAndDisplay();
                lastX = x;
                lastY = y;
                imageView.postOnAnimation(this);
            }
        });
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // Scaling is refused only when at or past the maximum and growing, or at or below the
        // minimum and shrinking. One step can still pass a bound, e.g. 2.9 × 1.1 gives 3.19.
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE || scaleFactor > 1f)) {
            suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkAndDisplay();
        }
    }

    private void zoomTo(float target, final float focusX, final float focusY) {
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Dividing by the current scale makes the post-scale land exactly on the animated
                // value; from 1.75 to a value of 2.0 the factor is about 1.143.
                float factor = (Float) animation.getAnimatedValue() / getScale();
                suppMatrix.postScale(factor, factor, focusX, focusY);
                checkAndDisplay();
            }
        });
        animator.start();
    }

    private float getScale() {
        suppMatrix.getValues(values);
        // suppMatrix only gets uniform scales and translations, so MSCALE_X is the zoom.
        return values[Matrix.MSCALE_X];
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        // Base is applied first and supp after it, so supp works in view coordinates and touch
        // focus points apply directly.
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    /** The drawable's bounds on screen (view coordinates), or null without a sized drawable. */
    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        // displayRect is reused, so the returned rect changes on the next call and callers read it
        // at once.
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return displayRect;
    }

    /** Centres a photo smaller than the view, keeps a larger one covering it, then shows the matrix. */
    private void checkAndDisplay() {
        RectF r = getDisplayRect();
        if (r != null) {
            float vw = imageView.getWidth(), vh = imageView.getHeight(), dx = 0, dy = 0;
            // Example: view height 1000, photo height 500 with top at 100 gives dy = 250 − 100 =
            // 150, centring it.
            if (r.height() <= vh) {
                dy = (vh - r.height()) / 2 - r.top;
            } else if (r.top > 0) {
                dy = -r.top;
            } else if (r.bottom < vh) {
                dy = vh - r.bottom;
            }
            if (r.width() <= vw) {
                dx = (vw - r.width()) / 2 - r.left;
                scrollEdge = EDGE_BOTH;
            } else if (r.left > 0) {
                dx = -r.left;
                scrollEdge = EDGE_LEFT;
            } else if (r.right < vw) {
                dx = vw - r.right;
                scrollEdge = EDGE_RIGHT;
            } else {
                scrollEdge = EDGE_NONE;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        // Applied even without a drawable, so the view always shows base followed by supp.
        imageView.setImageMatrix(getDrawMatrix());
    }

    /** Pinch through ScaleGestureDetector; one-finger drag past the touch slop, and fling on release. */
    private static class ScaleDragDetector implements GestureDetector {
        private final ScaleGestureDetector scaleDetector;
        private final float touchSlop, minFlingVelocity;
        private OnGestureListener listener;
        private VelocityTracker velocityTracker;
        /**
         * −1 means no pointer is being tracked.
         */
        private int activePointerId = -1;
        /**
         * Only updated while dragging, so the slop distance is measured from the down point.
         */
        private float lastX, lastY;
        private boolean dragging;

        ScaleDragDetector(Context context) {
            ViewConfiguration vc = ViewConfiguration.get(context);
            touchSlop = vc.getScaledTouchSlop();
            minFlingVelocity = vc.getScaledMinimumFlingVelocity();
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float factor = detector.getScaleFactor();
                    // A degenerate factor is skipped rather than passed to the matrix.
                    if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                        return false;
                    }
                    listener.onScale(factor, detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }

        @Override
        public boolean isScaling() {
            return scaleDetector.isInProgress();
        }

        @Override
        public boolean isDragging() {
            return dragging;
        }

        @Override
        public void setOnGestureListener(OnGestureListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The scale detector sees each event first, so isScaling reflects this event.
            scaleDetector.onTouchEvent(ev);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = ev.getPointerId(0);
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                    lastX = ev.getX();
                    lastY = ev.getY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    int i = ev.findPointerIndex(activePointerId);
                    // The tracked pointer is not in this event.
                    if (i < 0) break;
                    float x = ev.getX(i), y = ev.getY(i), dx = x - lastX, dy = y - lastY;
                    if (!dragging) {
                        // Example: with a slop of 24, moves of 10 and then 20 more total 30, so
                        // dragging starts and the first onDrag gets the full 30.
                        dragging = Math.hypot(dx, dy) >= touchSlop;
                    }
                    if (dragging) {
                        listener.onDrag(dx, dy);
                        lastX = x;
                        lastY = y;
                    }
                    if (velocityTracker != null) velocityTracker.addMovement(ev);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    int up = ev.getActionIndex();
                    if (ev.getPointerId(up) == activePointerId) {
                        // When the tracked finger lifts, tracking moves to the other of the first
                        // two pointers and its position is reread so the next drag delta does not
                        // jump.
                        int other = up == 0 ? 1 : 0;
                        activePointerId = ev.getPointerId(other);
                        lastX = ev.getX(other);
                        lastY = ev.getY(other);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    if (dragging && velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                        // Velocity in pixels per second; a fling starts only if either axis
                        // reaches the system's minimum fling speed.
                        velocityTracker.computeCurrentVelocity(1000);
                        float vx = velocityTracker.getXVelocity(), vy = velocityTracker.getYVelocity();
                        if (Math.max(Math.abs(vx), Math.abs(vy)) >= minFlingVelocity) {
                            listener.onFling(lastX, lastY, vx, vy);
                        }
                    }
                    // fall through
                case MotionEvent.ACTION_CANCEL:
                    // Reset for both up and cancel; the tracker goes back to its pool.
                    activePointerId = -1;
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
            }
            return true;
        }
    }
}

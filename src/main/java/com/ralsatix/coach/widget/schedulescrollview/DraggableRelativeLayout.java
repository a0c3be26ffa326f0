/*
 * Holds fixed-height child views inside a RelativeLayout and positions each one by its top margin.
 * A new view is placed at the given top margin at once, and a view already held slides there with
 * a short animation. Each item view is paired with its own ValueAnimator by list index, and each
 * add and removal keeps the two lists in step. initContainer must run first: it creates the lists
 * and sets the layout's own height, so this layout needs layout params by then.
 */
package com.ralsatix.coach.widget.schedulescrollview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class DraggableRelativeLayout extends RelativeLayout {
    protected int mMainHeight;
    protected int mItemHeight;

    /**
     * Parallel to mItemAnimators: the animator at index i moves the view at index i, so both lists
     * are added to and removed from together.
     */
    protected List<View> mItemViews;
    protected List<ValueAnimator> mItemAnimators;


    public DraggableRelativeLayout(Context context) {
        super(context);
    }

    public DraggableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Call after this layout has a parent, because getLayoutParams is used to set the height. Call
     * it before addOrMoveItem or removeItem, which read the lists it creates.
     */
    protected void initContainer(int mainHeight, int itemHeight) {
        this.mMainHeight = mainHeight;
        this.mItemHeight = itemHeight;

        mItemViews = new ArrayList<View>();
        mItemAnimators = new ArrayList<ValueAnimator>();

        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = mainHeight;
        setLayoutParams(lp);
    }


    /**
     * A view already held animates from its current top margin to marginTop, and a view not yet
     * held is added and placed at marginTop with no animation. So the first call for a view snaps
     * it into place, and later calls animate it.
     */
    public void addOrMoveItem(final View view, final int marginTop) {
        if (mItemViews.contains(view)) {
            beginAnimator(view, marginTop);
        } else {
            addItem(view);
            // The cast holds because addView with a width and height gives the child this
            // RelativeLayout's own LayoutParams type.
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            lp.topMargin = marginTop;
            view.setLayoutParams(lp);
        }
    }

    protected void addItem(View view) {
        mItemViews.add(view);
        // Every item gets the fixed item height; only topMargin sets its vertical position. A view
        // whose posted removal has not run yet is still attached here and stays.
        if (view.getParent() != this) {
            addView(view, LayoutParams.MATCH_PARENT, mItemHeight);
        }

        // Each item gets one animator, reused for every later move; beginAnimator sets its start
        // and end values.
        ValueAnimator va = new ValueAnimator();
        // Each move takes 70 ms and slows toward its end.
        va.setDuration(70);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new OnItemMoveAnimatorUpdateListener(view));
        mItemAnimators.add(va);
    }

    /**
     * 删除一个子view
     */
    public void removeItem(final View view) {
        if (mItemViews.contains(view)) {
            // The animator is found by the view's index before either list changes, so the pairing
            // stays intact.
            ValueAnimator va = mItemAnimators.get(mItemViews.indexOf(view));
            // A running move is cancelled so it stops writing top margins to a view that is
            // leaving.
            if (va.isRunning()) {
                va.cancel();
            }
            mItemAnimators.remove(va);
            mItemViews.remove(view);
            // The view leaves the lists at once, but it is detached from the layout only on a
            // later message-loop pass, and not if it was added again by then.
            post(new Runnable() {
                @Override
                public void run() {
                    if (!mItemViews.contains(view)) {
                        DraggableRelativeLayout.this.removeView(view);
                    }
                }
            });
        }
    }

    public void clearItems() {
        if (mItemViews != null) {
            View view;
            // Walks from the end because removeItem shrinks mItemViews; walking forward would skip
            // each item that slides into a removed slot.
            for (int i = mItemViews.size() - 1; i >= 0; --i) {
                view = mItemViews.get(i);
                removeItem(view);
            }
        }
    }

    /**
     * @param view      要移动的子View
     * @param marginTop 要移动到的marginTop
     */
    private void beginAnimator(View view, int marginTop) {
        // The running move is cancelled first and topMargin is read afterwards, so an interrupted
        // move starts where the view stopped. Example: a view at 180 partway through a move from
        // 120 to 240, sent to 60, animates from 180 to 60.
        ValueAnimator va = mItemAnimators.get(mItemViews.indexOf(view));
        if (va.isRunning()) {
            va.cancel();
        }
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        va.setIntValues(lp.topMargin, marginTop);
        va.start();
    }


    /**
     * Bound to one item view. Writes each animated integer as that view's top margin and sets the
     * params again so the layout is redone.
     */
    class OnItemMoveAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private View mItemView;

        OnItemMoveAnimatorUpdateListener(View itemView) {
            this.mItemView = itemView;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The value is an Integer because beginAnimator gives the animator int values.
            int value = (Integer) animation.getAnimatedValue();
            LayoutParams lp = (LayoutParams) mItemView.getLayoutParams();
            lp.topMargin = value;
            mItemView.setLayoutParams(lp);
        }
    }

}

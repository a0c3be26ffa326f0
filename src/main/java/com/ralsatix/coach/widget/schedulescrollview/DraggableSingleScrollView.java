/*
 * Scroll view whose one child is a DraggableRelativeLayout created by initContainer. Adding,
 * moving, removing and clearing items are passed straight to that container. Until initContainer
 * runs, the container is null and those calls do nothing.
 */
package com.ralsatix.coach.widget.schedulescrollview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DraggableSingleScrollView extends ObservableScrollView {
    protected int mMainHeight;
    protected int mItemHeight;

    protected DraggableRelativeLayout mContainerView;
    protected List<View> mItemViews;
    protected List<ValueAnimator> mItemAnimators;


    public DraggableSingleScrollView(Context context) {
        super(context);
    }

    public DraggableSingleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableSingleScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Padding goes on this scroll view, not on the container. Because the parent constructors turn
     * off clipping to padding, items still draw inside the padded area while scrolling.
     */
    protected void initContainer(int paddingTop, int paddingBottom, int mainHeight, int itemHeight) {
        this.mMainHeight = mainHeight;
        this.mItemHeight = itemHeight;

        mItemViews = new ArrayList<View>();
        mItemAnimators = new ArrayList<ValueAnimator>();

        // 下面是ScrollView中只能有一个子View的hack处理
        mContainerView = new DraggableRelativeLayout(getContext());
        // The container is added before its own initContainer is called, because that method reads
        // its layout params, which are null until it has a parent.
        addView(mContainerView);

        setPadding(0, paddingTop, 0, paddingBottom);

        this.mContainerView.initContainer(mainHeight, itemHeight);
    }


    public void addOrMoveItem(View view, int marginTop) {
        if (mContainerView != null) {
            mContainerView.addOrMoveItem(view, marginTop);
        }
    }

    public void removeItem(final View view) {
        if (mContainerView != null) {
            mContainerView.removeItem(view);
        }
    }

    public void clearItems() {
        if (mContainerView != null) {
            mContainerView.clearItems();
        }
    }
}

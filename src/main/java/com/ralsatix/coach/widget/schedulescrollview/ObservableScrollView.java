/*
 * Scroll view that keeps the latest vertical scroll offset and reports each scroll change to one
 * optional listener. Each constructor turns off clipping to padding, so content is still drawn
 * inside the padded area.
 */
package com.ralsatix.coach.widget.schedulescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    protected int mCurrentScrolledY;
    protected ScrollListener mScrollListener;

    public ObservableScrollView(Context context) {
        super(context);
        setClipToPadding(false);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipToPadding(false);
    }


    public interface ScrollListener {
        void onScrollChanged(ObservableScrollView scrollView, int t, int oldt);
    }


    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnScrollChangedListener(ScrollListener onScrollListener) {
        this.mScrollListener = onScrollListener;
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The offset is stored before the listener runs, so a listener that reads it sees the new
        // value.
        this.mCurrentScrolledY = t;
        if (mScrollListener != null) {
            mScrollListener.onScrollChanged(this, t, oldt);
        }
    }

}

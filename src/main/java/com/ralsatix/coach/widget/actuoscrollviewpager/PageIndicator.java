/*
 * Declares a page indicator that binds to a ViewPager, gets its page-change callbacks, and accepts
 * a separate page-change listener.
 */
package com.ralsatix.coach.widget.actuoscrollviewpager;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}

/*
 * Feeds a ViewPager from a fixed list of prebuilt views, where each page's object is the view
 * itself. instantiateItem adds the view at that position to the container, and destroyItem removes
 * it again. The list is kept by reference, so the caller's list decides the page count.
 */
package com.ralsatix.coach.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One welcome page per view.
 */
public class AdapterWelcomePage extends PagerAdapter {

    private List<View> mViews;

    public AdapterWelcomePage(List<View> views) {
        this.mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity comparison is enough to
        // match a view to its page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

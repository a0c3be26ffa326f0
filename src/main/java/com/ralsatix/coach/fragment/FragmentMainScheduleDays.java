/*
 * Hosts a ScrollableViewPager of day pages driven by AdapterMainScheduleDays and relays calls both
 * ways. The parent FragmentMainSchedule asks it to jump to today, scroll, refresh or finish
 * sending, and those calls are forwarded to the adapter. Day pages report day changes, ask about
 * the sending state and hand data to send up to the parent. onResume refreshes the shown page and
 * onStop calls leaveThisPage, so each visit starts with a refresh and ends with the page's leave
 * handling.
 */
package com.ralsatix.coach.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterMainScheduleDays;
import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.widget.schedulescrollview.ObservableScrollView;
import com.ralsatix.coach.widget.schedulescrollview.ScrollableViewPager;

public class FragmentMainScheduleDays extends BaseFragment
        implements ViewPager.OnPageChangeListener{
    private View mView;
    private AdapterMainScheduleDays mAdapter;
    private FragmentManager mFragmentManager;
    /**
     * True while the pager sits between two pages. Set in onPageScrolled and read through
     * getIsViewPagerScrolling.
     */
    private boolean mIsViewPagerScrolling;

    private ScrollableViewPager vpDays;
    private FragmentMainSchedule mParent;

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_main_schedule_days, null);
        // Order matters: initView needs mFragmentManager from initVariable, and initListener needs
        // the vpDays that initView finds.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCurrentPage();
    }

    @Override
    public void onStop() {
        super.onStop();
        leaveThisPage();
    }

    private void initVariable() {
        mParent = (FragmentMainSchedule) getParentFragment();
        mFragmentManager = getChildFragmentManager();
    }

    private void initView() {
        vpDays = (ScrollableViewPager) mView.findViewById(R.id.vp_main_schedule_days);
        // The adapter gets the pager itself as well as the child fragment manager, so the day
        // pages are nested under this fragment.
        mAdapter = new AdapterMainScheduleDays(mFragmentManager, vpDays);
    }

    private void initListener() {
        vpDays.addOnPageChangeListener(this);
    }

    private void bindData() {
    }

    public void changedPageDay(long dayStartTime) {
        mParent.changedPageDay(dayStartTime);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Any non-zero offset, e.g. 0.3 mid-swipe, means a swipe is in progress; the flag goes
        // back to false once the pager settles exactly on a page.
        mIsViewPagerScrolling = positionOffset != 0;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void backToToday() {
        mAdapter.backToToday();
    }

    public long getCurrentDayStartTime() {
        return mAdapter.getCurrentDayStartTime();
    }

    public void setViewPagerScrollable(boolean scrollable) {
        vpDays.setScrollable(scrollable);
    }

    public boolean getIsViewPagerScrolling() {
        return mIsViewPagerScrolling;
    }

    public void refreshCurrentPage() {
        mAdapter.refreshCurrentPage();
    }

    public void leaveThisPage() {
        mAdapter.leaveThisPage();
    }

    public void scrollTo(ObservableScrollView scrollView, int y) {
        mAdapter.scrollTo(scrollView, y);
    }

    public void sendSingleScheduleSuccess(ItemMainScheduleSendData item, boolean isSuccess) {
    }

    public void sendingFinish() {
        mAdapter.sendingFinish();
    }

    public boolean isSending() {
        return mParent.isSending();
    }

    public void sendData(long mThisDayStartTimeMillis, String data) {
        // true marks the data as day data; FragmentMainScheduleWeeks passes false to the same
        // parent call.
        mParent.sendData(true, mThisDayStartTimeMillis, data);
    }
}

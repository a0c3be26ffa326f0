/*
 * Hosts a ScrollableViewPager of week pages driven by AdapterMainScheduleWeeks and relays between
 * them and the parent FragmentMainSchedule. Week pages report their start time, ask about the
 * sending state and hand data to send upward. Jump-to-today, scroll sync, refresh and
 * sending-finished calls go down to the adapter. onResume refreshes the shown week, and onStop
 * calls leaveThisPage so its changes can be sent.
 */
package com.ralsatix.coach.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterMainScheduleWeeks;
import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.widget.schedulescrollview.ObservableScrollView;
import com.ralsatix.coach.widget.schedulescrollview.ScrollableViewPager;

public class FragmentMainScheduleWeeks extends BaseFragment {
    private View mView;
    private AdapterMainScheduleWeeks mAdapter;
    private FragmentManager mFragmentManager;

    private ScrollableViewPager vpWeeks;
    private FragmentMainSchedule mParent;

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_main_schedule_weeks, null);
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
        // Week pages are managed through the child fragment manager, which is how each week page
        // reaches this fragment with getParentFragment.
        mFragmentManager = getChildFragmentManager();
    }

    private void initView() {
        vpWeeks = (ScrollableViewPager) mView.findViewById(R.id.vp_main_schedule_weeks);
        mAdapter = new AdapterMainScheduleWeeks(mFragmentManager, vpWeeks);
    }

    private void initListener() {
    }

    private void bindData() {
    }

    public void changedPageWeek(long weekStartTime) {
        // Forwards the week a page reported together with the adapter's current week start.
        mParent.changedPageWeek(weekStartTime, mAdapter.getCurrentWeekStartTime());
    }

    public void backToToday() {
        mAdapter.backToToday();
    }

    public long getThisWeekStartTime() {
        return mAdapter.getThisWeekStartTime();
    }

    public void setViewPagerScrollable(boolean scrollable) {
        // Called by a week page to stop swipes between weeks while an item is dragged, and to
        // allow them again on release.
        vpWeeks.setScrollable(scrollable);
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

    public void sendData(long thisWeekStartTimeMillis, String data) {
        // false marks this as week data; the day fragment passes true.
        mParent.sendData(false, thisWeekStartTimeMillis, data);
    }
}

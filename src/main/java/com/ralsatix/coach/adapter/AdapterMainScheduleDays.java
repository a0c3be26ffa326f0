/*
 * Drives a five-page ViewPager of day fragments as an endless day carousel: pages 1 to 3 show real
 * days, and pages 0 and 4 only act as edges. mThisDayStartTime holds the start of the current
 * page's day and moves by one day per page step in onPageSelected. Once scrolling stops on an edge
 * page, onPageScrollStateChanged jumps without animation to page 3 or 1, and the day shifts as if
 * the user had stepped on. A page gets a new time through setTime only when the time differs from
 * mLastSetTime, and the page being left is told first.
 */
package com.ralsatix.coach.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.fragment.FragmentMainScheduleDay;
import com.ralsatix.coach.utils.TimeUtils;

/**
 * 教练课程表 Day类型
 */
public class AdapterMainScheduleDays extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private FragmentMainScheduleDay[] mFragments;
    private FragmentManager mFragmentManager;
    /**
     * 显示的每一天的开始时间
     */
    private long mThisDayStartTime;
    /**
     * Day start last passed to a page through setTime. A move that ends on the same day skips
     * reloading.
     */
    private long mLastSetTime;
    /**
     * Page last settled on. It stays -1 until the first selection, and backToToday resets it so
     * the next selection of page 2 reads today afresh.
     */
    private int mLastPosition = -1;
    /**
     * Set when an edge page is selected, so the idle scroll state triggers the jump back into
     * pages 1 to 3.
     */
    private boolean mIsChanged;

    public AdapterMainScheduleDays(FragmentManager fm, ViewPager page) {

        super(fm);

        mFragmentManager = fm;

        mViewPager = page;

        // Five slots, matching getCount, filled by getItem or instantiateItem.
        mFragments = new FragmentMainScheduleDay[5];

        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(this);
        // A limit above the page count keeps all five fragments alive, so the array entries stay
        // usable.
        mViewPager.setOffscreenPageLimit(1000);

        // Selecting page 2 while mLastPosition is still -1 lets onPageSelected load today on the
        // middle page. scrollTo then reaches all five fragments.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {

                mThisDayStartTime = TimeUtils.getTodayStartTimeMillis();
                mViewPager.setCurrentItem(2, false);
                scrollTo(null, -1);
            }
        }, 500);
    }

    @Override
    public FragmentMainScheduleDay getItem(int positon) {

        // -1 is the unset mLastPosition. Returning null lets refreshCurrentPage do nothing before
        // the first selection.
        if (positon == -1) return null;

        // After the activity is recreated the fragment manager holds the pages it restored, under
        // the tags FragmentPagerAdapter gives them; a page selected before the pager's first
        // layout is taken from there, not made anew.
        if (mFragments[positon] == null){

            mFragments[positon] = (FragmentMainScheduleDay) mFragmentManager.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + positon);
        }

        if (mFragments[positon] == null){

            mFragments[positon] = FragmentMainScheduleDay.getFragment(positon);
        }

        return mFragments[positon];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A restored page is given back here without getItem, so it is kept in the array too.
        mFragments[position] = (FragmentMainScheduleDay) super.instantiateItem(container, position);
        return mFragments[position];
    }

    @Override
    public int getCount() {

        return 5;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // 处于第一页
        if (position == 1) {

            // 当移动到最后一页
            if (mLastPosition == 3){

                // Coming from 3 means edge page 4 was hit and the pager jumped here, so the day
                // moves one forward and pages 2 and 3 are cleared.
                getItem(2).clearData();
                getItem(3).clearData();
                mThisDayStartTime += 86400000;
            }
            else if (mLastPosition == 2){

                // 非靠边时
                getItem(3).clearData();
                // A step left from page 2 moves one day back, and page 3 is cleared.
                mThisDayStartTime -= 86400000;
            }
        }
        // 处于中间页面
        else if (position == 2){

            // 当是第一次设置数据时
            if (mLastPosition == -1) {

                // First selection, from the constructor or after backToToday reset mLastPosition.
                mThisDayStartTime = TimeUtils.getTodayStartTimeMillis();
            }
            else {

                // From page 1 this adds one day and from page 3 it subtracts one: 86400000 * (2 -
                // 1) and 86400000 * (2 - 3).
                mThisDayStartTime += (86400000 * (2 - mLastPosition));
            }
        }
        // 处于最后一页
        else if (position == 3){

            if (mLastPosition == 1){

                // Coming from 1 means edge page 0 was hit and the pager jumped here, so the day
                // moves one back and pages 1 and 2 are cleared.
                getItem(1).clearData();
                getItem(2).clearData();
                mThisDayStartTime -= 86400000;
            }
            else if (mLastPosition == 2){

                getItem(1).clearData();
                mThisDayStartTime += 86400000;
            }
        }
        // 滑到边缘页, 等滑动停止后再跳转
        else {

            // mLastPosition is left unchanged, so when the jump to page 3 or 1 follows, the
            // branches above see the page the user came from.
            mIsChanged = true;
            return;
        }

        // Only a new day triggers a reload. The previous page is told it is being left before the
        // new page gets its time.
        if (mLastSetTime != mThisDayStartTime) {

            if (mLastPosition != -1){

                mFragments[mLastPosition].leaveThePage();
            }

            getItem(position).setTime(mThisDayStartTime);
            mLastSetTime = mThisDayStartTime;
        }

        mLastPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        if (mIsChanged){

            if (state == ViewPager.SCROLL_STATE_IDLE){

                int position = mViewPager.getCurrentItem();

                switch (position) {

                    case 0:

                        leaveThisPage();
                        // setCurrentItem raises onPageSelected(3) while mLastPosition still holds
                        // 1, which moves the day one back.
                        mViewPager.setCurrentItem(3, false);
                        break;

                    case 4:

                        leaveThisPage();
                        // Lands on page 1 while mLastPosition still holds 3, so onPageSelected
                        // moves the day one forward.
                        mViewPager.setCurrentItem(1, false);
                        break;

                    default:

                        if (mLastSetTime != mThisDayStartTime) {

                            leaveThisPage();
                            getItem(position).setTime(mThisDayStartTime);
                            mLastSetTime = mThisDayStartTime;
                        }

                        mLastPosition = position;
                        break;
                }
            }
        }
    }

    /**
     * 获取当前页面开始时间
     */
    public long getCurrentDayStartTime(){

        return mThisDayStartTime;
    }

    /**
     * 回到今天
     */
    public void backToToday(){

        // 先判断是否为预加载的日期
        long mTodayStartTime = TimeUtils.getTodayStartTimeMillis();

        for (int i = 1; i <= 3; i ++){

            // Page i shows the day (i - current) days from mThisDayStartTime; on page 2, for
            // example, page 1 shows one day earlier. If today is there, a smooth move lets
            // onPageSelected load it.
            long time = mThisDayStartTime - ((mViewPager.getCurrentItem() - i) * 24 * 3600 * 1000);

            if (time == mTodayStartTime) {

                mViewPager.setCurrentItem(i, true);
                return;
            }
        }

        // 没有找到进行处理
        leaveThisPage();
        // Today is not among the loaded days, so every page is cleared and the carousel restarts
        // from today.
        mFragments[0].clearData();
        mFragments[1].clearData();
        mFragments[2].clearData();
        mFragments[3].clearData();
        mFragments[4].clearData();

        mThisDayStartTime = mTodayStartTime;

        // Selecting the page that is already current raises no onPageSelected, so page 2 is given
        // the time directly.
        if (mLastPosition == 2){

            // 直接设置数据, 不需要设置currentItem
            getItem(2).setTime(mThisDayStartTime);
        }
        else {

            // 改变currentItem, 内部会设置数据
            mLastPosition = -1;
            mViewPager.setCurrentItem(2, false);
        }
    }

    public void  refreshCurrentPage() {

        // Reloads the current page with the same day, bypassing the mLastSetTime check.
        FragmentMainScheduleDay fragment = getItem(mLastPosition);

        if (fragment != null) {

            fragment.setTime(mThisDayStartTime);
        }
    }

    public void scrollTo(ScrollView scrollView, int position){

        // Through getItem: a pager hidden since the activity was recreated has not laid out, so
        // instantiateItem has not yet put its restored pages in the array.
        for (int i = 0; i < mFragments.length; i ++){

            getItem(i).scrollTo(scrollView, position);
        }
    }

    public void sendSingleScheduleSuccess(ItemMainScheduleSendData itemData, boolean isSuccess) {

        // Forwarded only when the item's start time equals the current day's start, and only to
        // the current page.
        if (itemData.startTime == mThisDayStartTime){

            mFragments[mLastPosition].sendSingleScheduleSuccess(itemData, isSuccess);
        }
    }

    public void sendingFinish(){

        // mLastPosition is -1 until the first selection, which then loads the page itself.
        if (mLastPosition != -1){

            mFragments[mLastPosition].sendingFinish();
        }
    }

    public void leaveThisPage(){

        // Tells the current page it is being left, and does nothing before the first selection.
        if (mLastPosition != -1){

            mFragments[mLastPosition].leaveThePage();
        }
    }
}

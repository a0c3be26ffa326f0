/*
 * Runs the same five-page carousel as the day schedule, but over weeks: pages 1 to 3 show real
 * weeks, and pages 0 and 4 are edges that jump without animation to page 3 or 1 once scrolling
 * stops. mThisWeekStartTime holds the start of the Sunday of the shown week and moves by seven
 * days per page step in onPageSelected. A page is given that time through setTime only when it
 * differs from mLastSetTime, after the page being left is told through leaveThisPage.
 * getCurrentWeekStartTime anchors the first selection and backToToday.
 */
package com.ralsatix.coach.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.fragment.FragmentMainSchedule;
import com.ralsatix.coach.fragment.FragmentMainScheduleWeek;
import com.ralsatix.coach.utils.TimeUtils;

import java.util.Calendar;
import java.util.Date;

public class AdapterMainScheduleWeeks extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private FragmentMainScheduleWeek[] mFragments;
    private FragmentManager mFragmentManager;
    private ViewPager mViewPager;
    /**
     * Stays -1 until the first selection. backToToday resets it so the next selection of page 2
     * reads the current week afresh.
     */
    private int mLastPosition = -1;
    /** 这周的开始时间 */
    private long mThisWeekStartTime;
    /**
     * Week start last given to a page. A move that ends on the same week skips reloading.
     */
    private long mLastSetTime;
    /**
     * Set when an edge page is selected, so the idle scroll state triggers the jump.
     */
    private boolean mIsChanged;

    public AdapterMainScheduleWeeks(FragmentManager fm, ViewPager viewPager) {

        super(fm);

        mFragmentManager = fm;

        mViewPager = viewPager;

        mFragments = new FragmentMainScheduleWeek[5];

        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(this);
        // A limit above the page count keeps all five fragments alive.
        mViewPager.setOffscreenPageLimit(1000);

        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Selecting page 2 while mLastPosition is still -1 lets onPageSelected load the
                // current week. For the dialog call that follows, page 0's fragment must sit two
                // parent levels under a FragmentMainSchedule, or the cast fails.
                mThisWeekStartTime = getCurrentWeekStartTime();
                mViewPager.setCurrentItem(2, false);
                scrollTo(null, -1);
                ((FragmentMainSchedule)getItem(0).getParentFragment().getParentFragment()).showWaitDialog(false);
            }
        }, 500);
    }

    @Override
    public FragmentMainScheduleWeek getItem(int position) {

        // -1 is the unset mLastPosition. Returning null lets refreshCurrentPage do nothing before
        // the first selection.
        if (position == -1) return null;

        // After the activity is recreated the fragment manager holds the pages it restored, under
        // the tags FragmentPagerAdapter gives them; a page selected before the pager's first
        // layout is taken from there, not made anew.
        if (mFragments[position] == null){

            mFragments[position] = (FragmentMainScheduleWeek) mFragmentManager.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
        }

        if (mFragments[position] == null){

            mFragments[position] = FragmentMainScheduleWeek.getFragment(position);
        }

        return mFragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A restored page is given back here without getItem, so it is kept in the array too.
        mFragments[position] = (FragmentMainScheduleWeek) super.instantiateItem(container, position);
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

                getItem(2).clearData();
                getItem(3).clearData();
                // Coming from 3 means edge page 4 was hit and the pager jumped here, so the week
                // moves one forward (7 * 86400000 ms) and pages 2 and 3 are cleared.
                mThisWeekStartTime += 86400000 * 7;
            }
            else if (mLastPosition == 2){

                // 非靠边时
                getItem(3).clearData();
                // A step left from page 2 moves one week back, and page 3 is cleared.
                mThisWeekStartTime -= 86400000 * 7;
            }
        }
        // 处于中间页面
        else if (position == 2){

            // 当是第一次设置数据时
            if (mLastPosition == -1) {

                mThisWeekStartTime = getCurrentWeekStartTime();
            }
            else {

                // From page 1 this adds a week and from page 3 it subtracts one. 86400000 * 7 =
                // 604800000 still fits in an int.
                mThisWeekStartTime += (86400000 * 7 * (2 - mLastPosition));
            }
        }
        // 处于最后一页
        else if (position == 3){

            if (mLastPosition == 1){

                // Coming from 1 means edge page 0 was hit and the pager jumped here, so the week
                // moves one back and pages 1 and 2 are cleared.
                getItem(1).clearData();
                getItem(2).clearData();
                mThisWeekStartTime -= 86400000 * 7;
            }
            else if (mLastPosition == 2){

                getItem(1).clearData();
                mThisWeekStartTime += 86400000 * 7;
            }
        }
        // 滑到边缘页, 等滑动停止后再跳转
        else {

            // mLastPosition is kept, so the follow-up jump is judged against the page the user
            // came from.
            mIsChanged = true;
            return;
        }

        // Only a new week triggers a reload. The previous page is told it is being left before the
        // new page gets its time.
        if (mLastSetTime != mThisWeekStartTime){

            leaveThisPage();
            getItem(position).setTime(mThisWeekStartTime);
            mLastSetTime = mThisWeekStartTime;
        }

        mLastPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        // 如果预加载页面改变, 则需要进行数据更新
        if (mIsChanged){

            if (state == ViewPager.SCROLL_STATE_IDLE){

                int position = mViewPager.getCurrentItem();

                switch (position){

                    // 移动到最左边时
                    case 0:

                        leaveThisPage();
                        // setCurrentItem raises onPageSelected(3) while mLastPosition still holds
                        // 1, which moves one week back.
                        mViewPager.setCurrentItem(3, false);
                        break;

                    // 移动到最右边时
                    case 4:

                        leaveThisPage();
                        // Lands on page 1 while mLastPosition still holds 3, so onPageSelected
                        // moves one week forward.
                        mViewPager.setCurrentItem(1, false);
                        break;


                    // 其余的直接设置数据
                    default:

                        // 移动时当前Position 与 上一个移动到此页的 Position 不一样时, 直接设置数据
                        if (mLastSetTime != mThisWeekStartTime){

                            leaveThisPage();
                            getItem(position).setTime(mThisWeekStartTime);
                            mLastSetTime = mThisWeekStartTime;
                        }

                        mLastPosition = position;
                        break;
                }
            }
        }
    }

    /**
     * 获取当前时间  周 开始时间戳（周日时间戳）
     */
    public long getCurrentWeekStartTime(){

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so betweenDays is 0 to 6.
        // Wednesday (4), for example, gives 3, and the result is today's start minus 3 days.
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
        //按照一周一开始计算，周日距离当前日期的天数
        int betweenDays = (day_of_week - 1) % 7;

        long todayStartTime = TimeUtils.getTodayStartTimeMillis();
        // The largest offset, 6 * 24 * 3600 * 1000 = 518400000, still fits in an int.
        return todayStartTime - betweenDays * 24 * 3600 * 1000;
    }

    /**
     * 回到本周
     */
    public void backToToday(){

        // 先判断是否为预加载的日期
        long thisWeekTime = getCurrentWeekStartTime();

        for (int i = 1; i <= 3; i ++){

            // Page i shows the week (i - current) weeks from mThisWeekStartTime.
            long time = mThisWeekStartTime - ((mViewPager.getCurrentItem() - i) * 7 * 24 * 3600 * 1000L);

            // A match means the current week is already loaded on page i, and the smooth move lets
            // onPageSelected select it.
            if (time == thisWeekTime) {

                mViewPager.setCurrentItem(i, true);
                return;
            }
        }

        // 没有找到进行处理
        leaveThisPage();
        // The current week is not among the loaded pages, so every page is cleared and the
        // carousel restarts from it.
        mFragments[0].clearData();
        mFragments[1].clearData();
        mFragments[2].clearData();
        mFragments[3].clearData();
        mFragments[4].clearData();

        mThisWeekStartTime = getCurrentWeekStartTime();

        // Selecting the page that is already current raises no onPageSelected, so page 2 is given
        // the time directly.
        if (mLastPosition == 2){

            // 直接设置数据, 不需要设置currentItem
            getItem(2).setTime(mThisWeekStartTime);
        }
        else {

            // 改变currentItem, 内部会设置数据
            mLastPosition = -1;
            mViewPager.setCurrentItem(2, false);
        }
    }

    /**
     * 获取当前页面开始时间
     */
    public long getThisWeekStartTime(){

        return mThisWeekStartTime;
    }

    public void refreshCurrentPage(){

        // Reloads the current page with the same week, bypassing the mLastSetTime check.
        FragmentMainScheduleWeek fragment = getItem(mLastPosition);

        if (fragment != null){

            fragment.setTime(mThisWeekStartTime);
        }
    }

    public void scrollTo(ScrollView scrollView, int position){

        // Through getItem: a pager hidden since the activity was recreated has not laid out, so
        // instantiateItem has not yet put its restored pages in the array.
        for (int i = 0; i < mFragments.length; i ++) {
            getItem(i).scrollTo(scrollView, position);
        }
    }

    public void sendSingleScheduleSuccess(ItemMainScheduleSendData itemData, boolean isSuccess) {

        // Forwarded only when the item's start time equals the shown week's start, and only to the
        // current page.
        if (itemData.startTime == mThisWeekStartTime){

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

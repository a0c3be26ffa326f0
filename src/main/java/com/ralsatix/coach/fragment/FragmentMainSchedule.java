/*
 * Hosts the schedule screen, switching between a day view and a week view held as child fragments,
 * and keeps the title bar in step with whichever is visible. Both children stay added and are
 * shown or hidden rather than replaced. After recreation they are found again by the tags days and
 * weeks, and mIsDayFragment records which one is showing. Public methods let the children set the
 * title text for their current page, and they route sending results and refresh or leave calls to
 * the visible child. Sending itself is delegated to the hosting ActivityMain, so this fragment has
 * to be attached to that activity.
 */
package com.ralsatix.coach.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityMain;
import com.ralsatix.coach.activity.ActivityNewAddScheduleCourse;
import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.utils.TimeUtils;

public class FragmentMainSchedule extends BaseFragment implements View.OnClickListener {

    private View mView;
    /**
     * Cast in initVariable; attaching this fragment to any other activity fails there with a
     * ClassCastException.
     */
    private ActivityMain mActivity;

    private View layTitleDay;
    private TextView tvTitleDayTime;
    private TextView tvTitleDayOfWeek;
    private View layTitleDaySwitch;

    private View layTitleWeek;
    private TextView tvTitleWeekTime;
    private TextView tvTitleWeekBackToday;
    private View layTitleWeekSwitch;

    private View layTitleAdd;
    private View dialogWait;

    /**
     * True while the day view is shown; set by switchToDays and switchToWeeks and read to route
     * calls to exactly one child.
     */
    private boolean mIsDayFragment;
    private FragmentManager mFragmentManager;
    private FragmentMainScheduleDays mFragmentDays;
    private FragmentMainScheduleWeeks mFragmentWeeks;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initVariable must run first so the child manager and any restored children are known
        // before bindData switches to the day view.
        mView = inflater.inflate(R.layout.fragment_main_schedule, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityMain) getActivity();
        mFragmentManager = getChildFragmentManager();
        // After the activity is recreated the child manager has the day and week views back.
        mFragmentDays = (FragmentMainScheduleDays) mFragmentManager.findFragmentByTag("days");
        mFragmentWeeks = (FragmentMainScheduleWeeks) mFragmentManager.findFragmentByTag("weeks");
    }

    private void initView() {
        layTitleDay = mView.findViewById(R.id.lay_main_schedule_title_day);
        tvTitleDayTime = (TextView) mView.findViewById(R.id.tv_main_schedule_title_day_time);
        tvTitleDayOfWeek = (TextView) mView.findViewById(R.id.tv_main_schedule_title_day_of_week);
        layTitleDaySwitch = mView.findViewById(R.id.lay_main_schedule_title_switch_day);
        layTitleWeek = mView.findViewById(R.id.lay_main_schedule_title_week);
        tvTitleWeekTime = (TextView) mView.findViewById(R.id.tv_main_schedule_title_week_time);
        tvTitleWeekBackToday = (TextView) mView.findViewById(R.id.tv_main_schedule_title_week_back_to_today);
        layTitleWeekSwitch = mView.findViewById(R.id.lay_main_schedule_title_switch_week);
        layTitleAdd = mView.findViewById(R.id.lay_main_schedule_title_add);
        dialogWait = mView.findViewById(R.id.lay_main_schedule_wait);
    }

    private void initListener() {
        layTitleDaySwitch.setOnClickListener(this);
        tvTitleDayOfWeek.setOnClickListener(this);
        tvTitleDayTime.setOnClickListener(this);
        layTitleWeekSwitch.setOnClickListener(this);
        tvTitleWeekBackToday.setOnClickListener(this);
        tvTitleWeekTime.setOnClickListener(this);
        layTitleAdd.setOnClickListener(this);
        // dialogWait is given this listener but has no branch in onClick, so while it is visible
        // it takes taps that would otherwise reach the views beneath it.
        dialogWait.setOnClickListener(this);
    }

    private void bindData() {
        // The day view is the starting mode each time the view is created.
        switchToDays();
    }

    private void switchToDays() {
        mIsDayFragment = true;
        layTitleDay.setVisibility(View.VISIBLE);
        layTitleWeek.setVisibility(View.GONE);
        layTitleDaySwitch.setVisibility(View.VISIBLE);
        layTitleWeekSwitch.setVisibility(View.GONE);
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        // The outgoing view is told it is leaving before it is hidden. Fragments are hidden rather
        // than replaced, so each keeps its state across switches. A view restored with the activity
        // has no pages yet and is not resumed; it refreshes itself when it resumes.
        if (mFragmentWeeks != null) {
            if (mFragmentWeeks.isResumed()) mFragmentWeeks.leaveThisPage();
            fragmentTransaction.hide(mFragmentWeeks);
        }
        // The day view is created only on first use; an existing one gets refreshCurrentPage only
        // when it is already resumed.
        if (mFragmentDays == null) {
            mFragmentDays = new FragmentMainScheduleDays();
            fragmentTransaction.add(R.id.lay_main_schedule, mFragmentDays, "days");
        } else if (mFragmentDays.isResumed()) {
            mFragmentDays.refreshCurrentPage();
        }
        // commitAllowingStateLoss lets the switch go through even after the state has been saved,
        // at the cost of this change being lost if that saved state is later restored.
        fragmentTransaction.show(mFragmentDays).commitAllowingStateLoss();
    }

    private void switchToWeeks() {
        mIsDayFragment = false;
        layTitleDay.setVisibility(View.GONE);
        layTitleWeek.setVisibility(View.VISIBLE);
        layTitleDaySwitch.setVisibility(View.GONE);
        layTitleWeekSwitch.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        if (mFragmentDays != null) {
            mFragmentDays.leaveThisPage();
            fragmentTransaction.hide(mFragmentDays);
        }
        if (mFragmentWeeks == null) {
            // The wait overlay covers the first creation of the week view; this class never hides
            // it, so it stays until some caller passes false to showWaitDialog.
            showWaitDialog(true);
            mFragmentWeeks = new FragmentMainScheduleWeeks();
            fragmentTransaction.add(R.id.lay_main_schedule, mFragmentWeeks, "weeks");
        } else {
            mFragmentWeeks.refreshCurrentPage();
        }
        fragmentTransaction.show(mFragmentWeeks).commitAllowingStateLoss();
    }

    public void changedPageDay(long dayStartTimeMillis) {
        tvTitleDayTime.setText(TimeUtils.formatDate(dayStartTimeMillis, "yyyy年MM月dd日"));

        // Whole days between the page and the start of today, truncated toward zero; a page three
        // days ahead gives 259200000 / 86400000 = 3.
        int dayOffset = (int) ((dayStartTimeMillis - TimeUtils.getTodayStartTimeMillis()) / 86400000L);
        String offsetStr = "(";
        // Offsets from -2 to 2 get a word (today, tomorrow, the day after, yesterday, the day
        // before). Others read as N days later or N days ago, so 3 gives (3天后) and -5 gives (5天前).
        if (dayOffset == 0) {
            offsetStr += "今天";
        } else if (dayOffset == 1) {
            offsetStr += "明天";
        } else if (dayOffset == 2) {
            offsetStr += "后天";
        } else if (dayOffset == -1) {
            offsetStr += "昨天";
        } else if (dayOffset == -2) {
            offsetStr += "前天";
        } else if (dayOffset > 0) {
            offsetStr += dayOffset + "天后";
        } else if (dayOffset < 0) {
            offsetStr += -dayOffset + "天前";
        }
        offsetStr += (")");

        // The weekday name from TimeUtils is followed directly by the bracketed offset.
        tvTitleDayOfWeek.setText(String.format("%s%s", TimeUtils.getWeek(dayStartTimeMillis, false), offsetStr));
    }

    public void changedPageWeek(long weekStartTimeMillis, long currentWeekStartTimeMillis) {
        // The range runs from the start date with its year to the date six days later without a
        // year.
        tvTitleWeekTime.setText(TimeUtils.formatDate(weekStartTimeMillis, "yyyy年MM月dd日") + " - " + TimeUtils.formatDate(weekStartTimeMillis + 6 * 86400000L, "MM月dd日"));
        // Labels the button with this week, or with the whole weeks apart: a page starting
        // 1209600000 ms before the current week gives 1209600000 / 604800000 = 2, shown as back to
        // this week (2 weeks ago).
        if (currentWeekStartTimeMillis == weekStartTimeMillis) {
            tvTitleWeekBackToday.setText("本周");
        } else if (currentWeekStartTimeMillis > weekStartTimeMillis) {
            tvTitleWeekBackToday.setText("返回本周(" + (currentWeekStartTimeMillis - weekStartTimeMillis) / 604800000L + "周前)");
        } else if (weekStartTimeMillis > currentWeekStartTimeMillis) {
            tvTitleWeekBackToday.setText("返回本周(" + (weekStartTimeMillis - currentWeekStartTimeMillis) / 604800000L + "周后)");
        }
    }

    @Override
    public void onClick(View v) {
        // The visible switch moves to the other mode; tapping either title text jumps the visible
        // child back to today.
        if (v == layTitleDaySwitch) {
            switchToWeeks();
        } else if (v == layTitleWeekSwitch) {
            switchToDays();
        } else if (v == tvTitleDayOfWeek || v == tvTitleDayTime) {
            mFragmentDays.backToToday();
        } else if (v == tvTitleWeekBackToday || v == tvTitleWeekTime) {
            mFragmentWeeks.backToToday();
        } else if (v == layTitleAdd) {
            // New course defaults to 10:00 of the chosen day
            if (mIsDayFragment && mFragmentDays != null) {
                ActivityNewAddScheduleCourse.redirectToActivity(mActivity, mFragmentDays.getCurrentDayStartTime() + 10 * 3600000L);
            } else if (!mIsDayFragment && mFragmentWeeks != null) {
                ActivityNewAddScheduleCourse.redirectToActivity(mActivity, TimeUtils.getTodayStartTimeMillis() + 10 * 3600000L);
            }
        }
    }

    public void sendSingleScheduleSuccess(ItemMainScheduleSendData item, boolean success) {
        // A result is forwarded only when its type matches the visible mode, 0 for day and 1 for
        // week; any other result is dropped.
        if (mIsDayFragment && mFragmentDays != null && item.type == 0) {
            mFragmentDays.sendSingleScheduleSuccess(item, success);
        } else if (!mIsDayFragment && mFragmentWeeks != null && item.type == 1) {
            mFragmentWeeks.sendSingleScheduleSuccess(item, success);
        }
    }

    public void sendingFinish() {
        // Only the visible child is told that sending has finished.
        if (mIsDayFragment && mFragmentDays != null) {
            mFragmentDays.sendingFinish();
        } else if (!mIsDayFragment && mFragmentWeeks != null) {
            mFragmentWeeks.sendingFinish();
        }
    }

    public boolean isSending() {
        // The sending state is kept by ActivityMain, not by either child.
        return mActivity.isSendingSchedule();
    }

    public void sendData(boolean isDay, long startTimeMillis, String scheduleIds) {
        // Passes the request up to ActivityMain, which does the sending.
        mActivity.sendScheduleData(isDay, startTimeMillis, scheduleIds);
    }

    public void refreshCurrentPage() {
        // Only the visible child is refreshed, and only if it is resumed; otherwise nothing
        // happens.
        if (mIsDayFragment) {
            if (mFragmentDays != null && mFragmentDays.isResumed()) {
                mFragmentDays.refreshCurrentPage();
            }
        } else {
            if (mFragmentWeeks != null && mFragmentWeeks.isResumed()) {
                mFragmentWeeks.refreshCurrentPage();
            }
        }
    }

    public void leaveThisPage() {
        // Same routing as refreshCurrentPage: only a resumed, visible child is told it is leaving.
        if (mIsDayFragment) {
            if (mFragmentDays != null && mFragmentDays.isResumed()) {
                mFragmentDays.leaveThisPage();
            }
        } else {
            if (mFragmentWeeks != null && mFragmentWeeks.isResumed()) {
                mFragmentWeeks.leaveThisPage();
            }
        }
    }

    public void showWaitDialog(boolean isShow) {
        dialogWait.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}

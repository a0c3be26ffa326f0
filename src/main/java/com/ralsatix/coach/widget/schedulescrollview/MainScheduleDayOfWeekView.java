/*
 * Shows one week as seven day columns, each holding a date text and a day text from an inflated
 * layout. initDate fills in the day of the month for seven consecutive days from a week start. It
 * styles the day that contains the current time as today, gives Saturday and Sunday a weekend
 * color, and records today's column. clearData returns every column to the plain style with empty
 * dates.
 */
package com.ralsatix.coach.widget.schedulescrollview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatix.coach.R;

import java.util.Calendar;
import java.util.Date;

public class MainScheduleDayOfWeekView extends LinearLayout {

    private LinearLayout mView;
    private LinearLayout[] layDays;
    private TextView[] tvDates, tvDays;
    /**
     * Holds today's column index, 0 to 6. It is -1 when the shown week does not contain the
     * current time, and also after clearData.
     */
    private int mTodayPosition = -1;

    public MainScheduleDayOfWeekView(Context context) {
        super(context);
        init();
    }

    public MainScheduleDayOfWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainScheduleDayOfWeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        layDays = new LinearLayout[7];
        tvDates = new TextView[7];
        tvDays = new TextView[7];

        // The inflated layout must have at least seven LinearLayout children in column order, each
        // with the date TextView first and the day TextView second; otherwise the casts and
        // lookups fail.
        mView = (LinearLayout) inflate(getContext(), R.layout.view_main_schedule_day_of_week, null);
        addView(mView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        for (int i = 0; i < 7; i++) {
            layDays[i] = (LinearLayout) mView.getChildAt(i);
            tvDates[i] = (TextView) layDays[i].getChildAt(0);
            tvDays[i] = (TextView) layDays[i].getChildAt(1);
        }
    }


    /**
     * weekStartTime is taken as the start of column 0, and each later column starts 86400000 ms
     * (24 hours) after the one before.
     */
    public void initDate(long weekStartTime) {
        mTodayPosition = -1;
        long dayStartTime = weekStartTime;
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            calendar.setTime(new Date(dayStartTime));
            tvDates[i].setText(String.valueOf(calendar.get(Calendar.DATE)));
            // Today is tested before the weekend case, so a weekend day that is also today gets
            // the today style. Example: for a week starting Monday 00:00, with the current time
            // Wednesday 10:00, the match is at i = 2.
            if (dayStartTime <= currentTime && currentTime < (dayStartTime + 86400000L)) {
                layDays[i].setBackgroundColor(Color.parseColor("#f0661f"));
                tvDates[i].setTextColor(Color.parseColor("#ffffff"));
                tvDays[i].setTextColor(Color.parseColor("#ffffff"));
                mTodayPosition = i;
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                    || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                layDays[i].setBackgroundColor(Color.parseColor("#00000000"));
                tvDates[i].setTextColor(Color.parseColor("#f0661f"));
                tvDays[i].setTextColor(Color.parseColor("#f0661f"));
            } else {
                layDays[i].setBackgroundColor(Color.parseColor("#00000000"));
                tvDates[i].setTextColor(Color.parseColor("#4b4b4b"));
                tvDays[i].setTextColor(Color.parseColor("#4b4b4b"));
            }
            dayStartTime += 86400000L;
        }
    }


    public void clearData() {
        for (int i = 0; i < 7; i++) {
            layDays[i].setBackgroundColor(Color.parseColor("#00000000"));
            tvDays[i].setTextColor(Color.parseColor("#4b4b4b"));
            tvDates[i].setTextColor(Color.parseColor("#4b4b4b"));
            tvDates[i].setText("");
            mTodayPosition = -1;
        }
    }


    public int getTodayPosition() {
        return mTodayPosition;
    }
}

/*
 * Draws the time ruler for the week view: 49 rows alternating between hour marks and half-hour
 * markers, like the day ruler. The row height here comes from the caller, and the first and last
 * hours use their own end layouts. init clears the container before rebuilding, so it can be
 * called again with a new height.
 */
package com.ralsatix.coach.widget.schedulescrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralsatix.coach.R;

import java.text.DecimalFormat;

public class ScheduleTimeWeekScrollView extends DraggableSingleScrollView {

    public ScheduleTimeWeekScrollView(Context context) {
        super(context);
    }

    public ScheduleTimeWeekScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleTimeWeekScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(int height) {
        clearItems();

        initContainer(height, height, height * 49, height);

        View item;
        for (int i = 0; i < 49; i++) {
            if (i % 2 == 0) {
                item = getShapeHourView(i / 2);
            } else {
                item = getHalfHourView();
            }
            // Row i sits at i × height; with a height of 30, hour 5 (i = 10) is placed at 300.
            addOrMoveItem(item, height * i);
        }
    }

    @SuppressLint("InflateParams")
    private View getShapeHourView(int hour) {
        View view;
        // Hours 0 and 24 use the top and bottom layouts and get no label text; hours 1 to 23 show
        // a two-digit hour followed by a space.
        if (hour == 0) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_main_schedule_week_time_shape_top, null);
        } else if (hour == 24) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_main_schedule_week_time_shape_bottom, null);
        } else {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_main_schedule_week_time_sharp, null);
            TextView tvClock = view.findViewById(R.id.tv_main_schedule_day_time_item_clock);
            tvClock.setText(String.format("%s ", new DecimalFormat("00").format(hour)));
        }
        return view;
    }

    @SuppressLint("InflateParams")
    private View getHalfHourView() {
        return LayoutInflater.from(getContext())
                .inflate(R.layout.item_main_schedule_week_time_half, null);
    }
}

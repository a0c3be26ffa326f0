/*
 * Draws the fixed time ruler for the day view: 49 rows, each one half-hour slot (24dp) high,
 * alternating hour labels from 00 to 24 with plain half-hour markers.
 */
package com.ralsatix.coach.widget.schedulescrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.utils.ScreenUtils;

import java.text.DecimalFormat;

public class ScheduleTimeDayScrollView extends DraggableSingleScrollView {

    public ScheduleTimeDayScrollView(Context context) {
        super(context);

        init();
    }

    public ScheduleTimeDayScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ScheduleTimeDayScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        int halfHourHeight = ScreenUtils.dip2px(getContext(), 24.0F);
        // The 49 rows include both the 00 and 24 labels, so the content is 49 slots tall.
        initContainer(halfHourHeight, halfHourHeight, halfHourHeight * 49, halfHourHeight);

        View item;
        for (int i = 0; i < 49; i++) {
            // Even rows hold hours, so i = 6 is labelled 03 and sits 6 slots down.
            if (i % 2 == 0) {
                item = getShapeHourView(i / 2);
            } else {
                item = getHalfHourView();
            }
            addOrMoveItem(item, halfHourHeight * i);
        }
    }

    @SuppressLint("InflateParams")
    private View getShapeHourView(int hour) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.item_main_schedule_day_time_sharp, null);
        TextView tvClock = view.findViewById(R.id.tv_main_schedule_day_time_item_clock);
        // Two-digit hour followed by a space, so hour 7 becomes "07 ".
        tvClock.setText(String.format("%s ", new DecimalFormat("00").format(hour)));
        return view;
    }

    @SuppressLint("InflateParams")
    private View getHalfHourView() {
        return LayoutInflater.from(getContext())
                .inflate(R.layout.item_main_schedule_day_time_half, null);
    }
}

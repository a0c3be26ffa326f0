/*
 * Supplies the fixed time column of the single-day schedule: 49 rows alternating between a
 * whole-hour layout and a half-hour layout, chosen by view type. Only hour rows get text, their
 * label taken from the position. Half-hour rows are left as inflated.
 */
package com.ralsatix.coach.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsatix.coach.R;

import java.text.DecimalFormat;

/**
 * 课程表单天显示页面
 */
public class AdapterMainScheduleDayTime extends RecyclerView.Adapter {

    private final int TYPE_SHARP = 0;
    private final int TYPE_HALF = 1;

    public AdapterMainScheduleDayTime() {


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return viewType == TYPE_SHARP ? new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_schedule_day_time_sharp, parent, false)) :
                new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_schedule_day_time_half, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Position p on an hour row shows p / 2 padded to two digits, so 14 shows "07" and 48
        // shows "24".
        if (getItemViewType(position) == TYPE_SHARP) {

            ((Holder) holder).tvClock.setText(new DecimalFormat("00").format(position / 2));
        }
    }

    @Override
    public int getItemCount() {

        // Hours 0 to 24 on even positions plus the 24 half-hour rows between them give 25 + 24 =
        // 49.
        return 49;
    }

    @Override
    public int getItemViewType(int position) {

        // Parity picks the layout, so rows 0 and 48 are both hour rows.
        return position % 2 == 0 ? TYPE_SHARP : TYPE_HALF;
    }

    private class Holder extends RecyclerView.ViewHolder {

        TextView tvClock;

        public Holder(View itemView) {

            super(itemView);

            tvClock = (TextView) itemView.findViewById(R.id.tv_main_schedule_day_time_item_clock);
        }
    }
}

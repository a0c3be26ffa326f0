/*
 * Lists students for the day schedule, each row showing the student's remark and the count held in
 * studentNumberOfNotManageCourse. A row is disabled while it is the one being dragged, as set by
 * setDraggingItem, or when that count is zero. changeStudentUnManageCourseCount changes counts in
 * place without redrawing, so a later notify is needed for the new count to show.
 */
package com.ralsatix.coach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemStudent;

import java.util.ArrayList;
import java.util.List;

public class AdapterMainScheduleDayStudent extends BaseAdapter {

    private Context mContext;
    private List<ItemStudent> mItems;
    /**
     * -1 means no row is being dragged, so no row is disabled for dragging.
     */
    private int mDraggingPosition = -1;

    public AdapterMainScheduleDayStudent(Context context) {

        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {

        return mItems.size();
    }

    @Override
    public ItemStudent getItem(int position) {

        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Ids are student ids, so they stay tied to the student rather than to the row position.
        return  getItem(position).studentId;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Holder holder;

        if (view == null) {

            view = LayoutInflater.from(mContext).inflate(R.layout.item_main_schedule_student, null);
            holder = new Holder();
            holder.layItem = view.findViewById(R.id.lay_main_schedule_day_student);
            holder.tvName = (TextView) view.findViewById(R.id.tv_main_schedule_day_student_name);
            holder.tvCourseCount = (TextView) view.findViewById(R.id.tv_main_schedule_day_student_course_count);

            view.setTag(holder);
        }
        else {


            holder = (Holder) view.getTag();
        }

        ItemStudent item = getItem(position);

        holder.tvName.setText(item.studentRemark);
        holder.tvCourseCount.setText("未排(" + item.studentNumberOfNotManageCourse + ")节");

        // Enabled is set on both paths because a recycled row may carry the disabled state of
        // another student.
        if (position == mDraggingPosition || item.studentNumberOfNotManageCourse == 0) {

            holder.layItem.setEnabled(false);
        }
        else {

            holder.layItem.setEnabled(true);
        }

        return view;
    }

    /**
     * Adds changeNumber, which may be negative, to the first student with that id. An unknown id
     * changes nothing. Example: count 3 with change -1 gives 2.
     */
    public void changeStudentUnManageCourseCount(int studentId, int changeNumber) {

        for (ItemStudent item : mItems) {

            if (item.studentId == studentId) {

                item.studentNumberOfNotManageCourse += changeNumber;
                break;
            }
        }
    }

    public void setDraggingItem(int position) {

        // Redraws all rows so both the newly dragged row and the previous one get their enabled
        // state recomputed.
        mDraggingPosition = position;

        notifyDataSetChanged();
    }

    /**
     * This overload replaces the list contents before notifying. The super call reaches the
     * BaseAdapter method, not this overload.
     */
    public void notifyDataSetChanged(List<ItemStudent> items) {

        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    class Holder {

        View layItem;
        TextView tvName;
        TextView tvCourseCount;
    }
}

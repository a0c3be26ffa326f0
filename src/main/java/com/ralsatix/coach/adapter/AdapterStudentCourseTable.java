/*
 * Shows course-table rows in a ListView, grouped by day, with a date header only on the first row
 * of each day. getView binds each ItemMainTasksCourse: the unscheduled-hours text through
 * StudentCourseCountCacheUtils using this adapter's Volley queue, the remark name and course type
 * through database helpers, the time range, and a selected icon state. All rows share one click
 * listener. It reads the row position from the view tag and opens either the schedulable-course
 * detail or the student course detail. The two notify methods either replace the data or append a
 * further page of it.
 */
package com.ralsatix.coach.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityLookStudentCourseTable;
import com.ralsatix.coach.activity.ActivityMainTaskCourseDetail;
import com.ralsatix.coach.activity.ActivityStudentCourseDetail;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.entity.ItemCourseTime;
import com.ralsatix.coach.entity.ItemMainTasksCourse;
import com.ralsatix.coach.tools.StudentCourseCountCacheUtils;
import com.ralsatix.coach.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *  个人课表条目Adapter
 */
public class AdapterStudentCourseTable extends BaseAdapter {

    class ViewHolder {
        View allCourseItem;
        TextView tvStudentName;
        TextView tvCourseType;
        TextView tvCourseTime;
        TextView tvStudentUnScheduleCourseCount;//未排课课时
        ImageView ivCourseType;
        TextView tvItemHeader;
    }

    private Context mContext;
    private List<ItemMainTasksCourse> mItems;
    private OnCourseItemClickListener mCourseItemListener;
    /**
     * A separate Volley queue is created per adapter instance and is used only for the
     * unscheduled-count lookups.
     */
    private RequestQueue mQueue;

    public AdapterStudentCourseTable(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
        mQueue = Volley.newRequestQueue(mContext);
        mCourseItemListener = new OnCourseItemClickListener();
    }

    /** Stops the adapter's request queue; its owner calls this when it is destroyed. */
    public void stopQueue() {
        mQueue.stop();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMainTasksCourse getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ItemMainTasksCourse itemChapterTable = getItem(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_main_task_course_list_normal, null);
            holder.allCourseItem = convertView.findViewById(R.id.ly_course_item);
            holder.tvStudentName = (TextView) convertView.findViewById(R.id.tv_student_name);
            holder.tvCourseType = (TextView) convertView.findViewById(R.id.tv_courser_type);
            holder.tvCourseTime = (TextView) convertView.findViewById(R.id.tv_course_time);
            holder.tvStudentUnScheduleCourseCount = (TextView) convertView.findViewById(R.id.tv_student_not_schedule_course_count);
            holder.ivCourseType = (ImageView) convertView.findViewById(R.id.iv_course_type);
            holder.tvItemHeader = (TextView) convertView.findViewById(R.id.tv_course_schedule_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every item must have at least one entry in studentsList, because only the first
        // student's id is used here and in the click listener.
        StudentCourseCountCacheUtils.setStudentNotManageCourseCount(mQueue,
                itemChapterTable.studentsList.get(0).studentId, holder.tvStudentUnScheduleCourseCount);

        DBStudentCourseCountsUtils.getInstance().setStudentRemarkNameText(String.valueOf(itemChapterTable.studentsList.get(0).studentId),
                itemChapterTable.studentName, holder.tvStudentName);

        DBCourseTypeUtils.getInstance().setCourseTypeTxt(String.valueOf(itemChapterTable.courseSpeciesId), holder.tvCourseType);

        // Shows start and end as hours and minutes, e.g. "09:00-10:30".
        holder.tvCourseTime.setText(TimeUtils.getStringByFormat(itemChapterTable.courseStartTime, "HH:mm") + "-" +
                TimeUtils.getStringByFormat(itemChapterTable.courseEndTime, "HH:mm"));

        //当前时间在今天，未来，显示现在图标
        long currentTime = System.currentTimeMillis();
        // The condition reduces to currentTime <= courseEndTime. For a 9:00–10:00 course the icon
        // is selected at 8:00 and at 9:30, but not at 10:01.
        holder.ivCourseType.setSelected(currentTime >= itemChapterTable.courseStartTime && currentTime <= itemChapterTable.courseEndTime
                || currentTime < itemChapterTable.courseStartTime);

        // The position goes into the tag so the shared listener can find the item; it is reset on
        // each bind because rows are recycled.
        holder.allCourseItem.setTag(position);
        holder.allCourseItem.setOnClickListener(mCourseItemListener);

        // 如果不是第一条，与上一条比较时间，相同隐藏抬头，否则显示抬头
        if (position != 0) {
            // Compares calendar days with the previous item. Headers group correctly only when
            // courses of one day are adjacent, as in a list ordered by start time. Both branches
            // set visibility because recycled rows keep their old state.
            if (TimeUtils.getStringByFormat(itemChapterTable.courseStartTime, "yyyy-MM-dd")
            .equals(TimeUtils.getStringByFormat(getItem(position-1).courseStartTime, "yyyy-MM-dd"))) {
                holder.tvItemHeader.setVisibility(View.GONE);
            } else {
                holder.tvItemHeader.setVisibility(View.VISIBLE);
                // The header is month and day followed by the weekday from TimeUtils.getWeek.
                holder.tvItemHeader.setText(TimeUtils.getStringByFormat(itemChapterTable.courseStartTime, "MM月dd日 ") +
                        TimeUtils.getWeek(itemChapterTable.courseStartTime, false));
            }
        } else {
            // 是第一条，显示抬头
            holder.tvItemHeader.setVisibility(View.VISIBLE);
            holder.tvItemHeader.setText(TimeUtils.getStringByFormat(itemChapterTable.courseStartTime, "MM月dd日 ") +
                    TimeUtils.getWeek(itemChapterTable.courseStartTime, false));
        }

        return convertView;
    }

    /**
     * 点击上课记录条目监听事件
     */
    private class OnCourseItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The tag holds the position set in getView, so this is the position at the time of
            // the last bind.
            int position = (int) v.getTag();
            final ItemMainTasksCourse itemMainTasksCourse = getItem(position);

            // 区分排课/非排课课程，分别跳转至各自详情
            if (itemMainTasksCourse.courseScheduleStatus == 1) {
                // 可排课课程详情
                ItemCourseTime itemCourseTime = ItemCourseTime.parserCanManageCourseTime(mItems, itemMainTasksCourse.courseStartTime);

                ActivityMainTaskCourseDetail.redirectToActivity(mContext, itemMainTasksCourse, itemCourseTime, ActivityLookStudentCourseTable.REQUEST_CODE);
            } else {

                // The remark name is read through a callback, and navigation happens only inside
                // it; an empty remark falls back to the item's studentName.
                DBStudentCourseCountsUtils.getInstance().getStudentRemarkName(String.valueOf(itemMainTasksCourse.studentsList.get(0).studentId),
                        new DBHelper.GetDbData() {
                            @Override
                            public void getData(String text) {
                                ActivityStudentCourseDetail.redirectToActivity(mContext, TextUtils.isEmpty(text) ? itemMainTasksCourse.studentName : text,
                                        itemMainTasksCourse.courseStartTime, itemMainTasksCourse.courseEndTime,
                                        DBCourseTypeUtils.getInstance().getData(String.valueOf(itemMainTasksCourse.courseSpeciesId)),
                                        itemMainTasksCourse.courseScheduleStatus);
                            }
                        });
            }
        }
    }

    public void notifySetDataChange(List<ItemMainTasksCourse> list) {
        // The list must not be null; the contents are replaced, not appended.
        mItems.clear();
        mItems.addAll(list);
        this.notifyDataSetChanged();
    }

    public void notifyMoreDataChange(List<ItemMainTasksCourse> itemCourseList) {
        // A null or empty page adds nothing, but the adapter still notifies.
        if (itemCourseList != null && itemCourseList.size() > 0) {
            mItems.addAll(itemCourseList);
        }
        this.notifyDataSetChanged();
    }

}

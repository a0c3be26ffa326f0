/*
 * A list adapter that shows one row per student: avatar, remark name, real name, course counts and
 * the latest attended course time. Rows are recycled through a ViewHolder stored as the row's tag.
 * A shared flag picks where the name and counts come from: in cache mode they are looked up
 * through the local database and cache helpers, otherwise they are read from the item fields and
 * the item is written to the database. The notify methods set that flag before refreshing. A row
 * click opens the student's info screen.
 */
package com.ralsatix.coach.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityStudentInfo;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.tools.StudentCourseCountCacheUtils;
import com.ralsatix.coach.utils.NetWorkUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.widget.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterMainStudent extends BaseAdapter {
    private Context mContext;
    private RequestQueue mQueue;
    private List<ItemStudent> mItems;
    private OnStudentItemListener mStudentItemListener;
    /**
     * True means the name and counts are filled from the local store rather than the item; it is
     * read by every getView call after a notify method sets it.
     */
    private boolean isGetStudentDataFromCache;

    public AdapterMainStudent(Context context) {
        mContext = context;
        // One queue per adapter, handed to the course-count cache helper in cache mode; stopQueue
        // stops it.
        mQueue = Volley.newRequestQueue(mContext);
        mItems = new ArrayList<>();
        mStudentItemListener = new OnStudentItemListener();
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
    public ItemStudent getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ItemStudent itemStudent = getItem(position);

        // Views are inflated and looked up only for a new row; recycled rows reuse the holder
        // already in their tag.
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = View.inflate(mContext, R.layout.item_main_student_list, null);
            holder.studentAllItem = convertView.findViewById(R.id.ly_student_all_item);

            holder.rvAvatar = (RoundedImageView) convertView.findViewById(R.id.rv_student_avatar);

            holder.tvStudentRemarkName = (TextView) convertView.findViewById(R.id.tv_student_real_name);

            holder.tvStudentNickName = (TextView) convertView.findViewById(R.id.tv_student_nick_name);

            holder.tvNumberOfNotManageCourse = (TextView) convertView.findViewById(R.id.tv_number_of_not_manage_course);

            holder.tvNumberOfAllCourse = (TextView) convertView.findViewById(R.id.tv_number_of_all_course);

            holder.tvNumberOfRemainCourse = (TextView) convertView.findViewById(R.id.tv_number_of_remain_course);

            holder.tvStudentLatestGoCourseTime = (TextView) convertView.findViewById(R.id.tv_student_latest_go_course_time);

            convertView.setTag(holder);
        }

        holder = (ViewHolder) convertView.getTag();

        ImageUtils.loadImage(mContext, itemStudent.studentAvatar, holder.rvAvatar,
                R.drawable.ic_default_avatar, true, null);

        // The flag is shared by all rows, so one refresh shows every row from the same source.
        if (isGetStudentDataFromCache) {

            DBStudentCourseCountsUtils.getInstance().setStudentRemarkNameText(String.valueOf(itemStudent.studentId),
                    null, holder.tvStudentRemarkName);
            StudentCourseCountCacheUtils.setStudentAllCourseCount(mQueue, itemStudent.studentId, holder.tvNumberOfNotManageCourse,
                    holder.tvNumberOfAllCourse, holder.tvNumberOfRemainCourse);

        } else {

            // The remark is written and the item saved only when the shown text differs from the
            // item's remark.
            if (!holder.tvStudentRemarkName.getText().toString().equals(itemStudent.studentRemark)) {
                holder.tvStudentRemarkName.setText(itemStudent.studentRemark);
                DBStudentCourseCountsUtils.getInstance().saveStudentData(itemStudent);
            }

            if (!holder.tvNumberOfNotManageCourse.getText().toString().equals(itemStudent.studentNumberOfNotManageCourse)) {
                holder.tvNumberOfNotManageCourse.setText("未排课:" + itemStudent.studentNumberOfNotManageCourse);
                DBStudentCourseCountsUtils.getInstance().saveStudentData(itemStudent);
            }

            // The total is the sum of all three counts, e.g. 3 not scheduled + 5 scheduled + 2
            // finished gives 10.
            holder.tvNumberOfAllCourse.setText("总课时:" + (itemStudent.studentNumberOfNotManageCourse
                    + itemStudent.studentNumberOfHasManageCourse + itemStudent.studentNumberOfOverCourse));

            // Remaining counts only not-yet-finished courses; with the numbers above, 3 + 5 = 8,
            // which is below 10, so the course_status_normal color is used.
            long remainCourseCount = itemStudent.studentNumberOfNotManageCourse +
                    itemStudent.studentNumberOfHasManageCourse;
            holder.tvNumberOfRemainCourse.setText(String.valueOf(remainCourseCount));
            holder.tvNumberOfRemainCourse.setTextColor(remainCourseCount < 10 ?
                    mContext.getResources().getColor(R.color.course_status_normal) :
                    mContext.getResources().getColor(R.color.course_remain_normal));
        }

        // The real name is shown in parentheses, or left blank when it is null or empty.
        holder.tvStudentNickName.setText(TextUtils.isEmpty(itemStudent.studentRealName) ? "" : "(" + itemStudent.studentRealName + ")");

        // Only the year is formatted here, for the epoch check below.
        String latestGoCourseTime = TimeUtils.getStringByFormat(
                itemStudent.studentLatestGoCourseTime, "yyyy");

        // A zero or epoch-year time means no course has been attended yet
        if (itemStudent.studentLatestGoCourseTime == 0 || latestGoCourseTime.equals("1970")) {

            holder.tvStudentLatestGoCourseTime.setText("—");

        } else {

            holder.tvStudentLatestGoCourseTime.setText(TimeUtils.formatDescriptionTime(itemStudent.studentLatestGoCourseTime));
        }

        // The position tag lets the single shared click listener find this row's item.
        holder.studentAllItem.setTag(position);
        holder.studentAllItem.setOnClickListener(mStudentItemListener);
        return convertView;
    }


    /**
     * Keeps the current items and only switches rendering to cache mode before redrawing.
     */
    public void notifySetDataFromCache() {

        isGetStudentDataFromCache = true;
        notifyDataSetChanged();
    }

    public void notifySetDataChange(List<ItemStudent> listData) {

        // With no network the rows are drawn from the local store.
        isGetStudentDataFromCache = !NetWorkUtils.isNetworkConnected(mContext);

        mItems.clear();
        mItems.addAll(listData);
        notifyDataSetChanged();
    }

    /**
     * Appends a further page of items to the end of the list.
     */
    public void notifySetMoreDataChange(List<ItemStudent> listData) {

        isGetStudentDataFromCache = !NetWorkUtils.isNetworkConnected(mContext);

        // The flag is already updated, but a null or empty page leaves the list unchanged and
        // skips the refresh.
        if (listData == null || listData.size() <= 0) return;
        mItems.addAll(listData);
        notifyDataSetChanged();
    }

    private class OnStudentItemListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The tag is the position set in getView, so it indexes into the current items.
            int position = (int) v.getTag();
            ActivityStudentInfo.redirectToActivity(mContext, getItem(position).studentId);
        }
    }

    class ViewHolder {

        View studentAllItem;
        RoundedImageView rvAvatar;
        TextView tvStudentRemarkName, tvStudentNickName, tvNumberOfNotManageCourse, tvNumberOfAllCourse,
                tvNumberOfRemainCourse, tvStudentLatestGoCourseTime;
    }
}

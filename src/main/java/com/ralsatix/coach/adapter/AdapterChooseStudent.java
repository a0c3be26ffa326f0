/*
 * Backs a list of students grouped by a sort key. Each row shows the group's key as a header and
 * lays out one ChooseStudentEachItemView per student of that group in a FlowLayout. Tapping a
 * student builds a result intent with the student's id, remark and course counts, sets it on the
 * hosting activity with the choose-student result code, and finishes that activity, so the context
 * passed in must be an Activity. The list is replaced through notifyDataSetChanged(List).
 */
package com.ralsatix.coach.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityNewAddScheduleCourse;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.view.ChooseStudentEachItemView;
import com.ralsatix.coach.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class AdapterChooseStudent extends BaseAdapter {

    private Context mContext;
    private List<ItemStudent> mItems;

    /**
     * One listener is shared by every student view; it finds the student from the view's tag.
     */
    private OnEachStudentListener mOnEachStudentListener;

    public AdapterChooseStudent(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemStudent>();

        mOnEachStudentListener = new OnEachStudentListener();
    }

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

        final ItemStudent itemStudent = getItem(position);

        if (convertView == null) {
            ViewHolder holder = new ViewHolder();

            convertView = View.inflate(mContext, R.layout.item_choose_student, null);
            holder.tvStudentsNameFirstLetters = (TextView) convertView.findViewById(R.id.tv_choose_student_first_letters);
            holder.flowLayoutStudent = (FlowLayout) convertView.findViewById(R.id.fl_student_sort_with_letters);

            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.tvStudentsNameFirstLetters.setText(itemStudent.sortKey);

        List<ItemStudent> eachClassifyStudents = itemStudent.studentsNamesClassifyPinyin;
        // Rows are recycled, so the chips from the previous binding are removed before this
        // group's students are added.
        holder.flowLayoutStudent.removeAllViews();

        ChooseStudentEachItemView chooseStudentEachItemView;
        for (int i = 0; i < eachClassifyStudents.size(); i++) {
            ItemStudent eachStudent = eachClassifyStudents.get(i);
            chooseStudentEachItemView = new ChooseStudentEachItemView(mContext);
            holder.flowLayoutStudent.addView(chooseStudentEachItemView);

            // The label is the remark followed by the count of not-managed courses; for example, a
            // remark R with 3 such courses is shown as R(3).
            chooseStudentEachItemView.initView(eachStudent.studentRemark + "(" + eachStudent.studentNumberOfNotManageCourse + ")", eachStudent.studentAvatar);

            // The tag encodes the group index and child index as position&i, so 4&2 means the
            // third student of the fifth row; onClick decodes it.
            chooseStudentEachItemView.setTag(position + "&" + i);
            chooseStudentEachItemView.setOnClickListener(mOnEachStudentListener);
        }

        return convertView;
    }

    public void notifyDataSetChanged(List<ItemStudent> listData) {
        mItems.clear();
        mItems.addAll(listData);
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView tvStudentsNameFirstLetters;
        FlowLayout flowLayoutStudent;
    }

    private class OnEachStudentListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Splits the tag back into the row index and the index within that row's group; both
            // are resolved against mItems at click time.
            String tag = (String) v.getTag();
            String[] tags = tag.split("&");
            int parentPosition = Integer.parseInt(tags[0]);
            int childPosition = Integer.parseInt(tags[1]);

            ItemStudent childItem = mItems.get(parentPosition).studentsNamesClassifyPinyin.get(childPosition);

            Intent intent = new Intent();
            intent.putExtra("intent_student_id", childItem.studentId);
            intent.putExtra("intent_student_remark_name", childItem.studentRemark);
            intent.putExtra("intent_student_not_manage_course_count", "" + childItem.studentNumberOfNotManageCourse);
            // Total courses is the sum of not-managed, managed and over counts; for example, 3 + 5
            // + 2 is sent as the string 10. Both counts travel as strings rather than ints.
            intent.putExtra("intent_student_total_course_count", ""
                    + (childItem.studentNumberOfNotManageCourse + childItem.studentNumberOfHasManageCourse + childItem.studentNumberOfOverCourse));

            ((Activity) mContext).setResult(ActivityNewAddScheduleCourse.RESULT_CODE_CHOOSE_STUDENT, intent);
            ((Activity) mContext).finish();
        }
    }
}

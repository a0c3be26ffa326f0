/*
 * Shows one student's single course as read-only text. A static launcher packs the student name,
 * start and end times, course type name and status into intent extras. onCreate reads them back,
 * finds the views and fills them, in that order. The back view is the only click target and it
 * closes the screen.
 */
package com.ralsatix.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.utils.TimeUtils;

/**
 * 课程详情
 */
public class ActivityStudentCourseDetail extends BaseActivity implements View.OnClickListener {

    private View backView;
    private TextView tvTitle, tvCourseDate, tvCourseWeek, tvCourseTime, tvCourseTypeName, tvCourseStatus;

    private String mStudentName;
    private long mCourseStartDate, mCourseEndDate , mCourseStatus;
    private String mCourseTypeName;

    /**
     * Extra keys shared by redirectToActivity and initVariable. Both sides must use the same key
     * for each value, or the read falls back to its default.
     */
    private static String INTENT_KEY_STUDENT_NAME = "intent_key_student_name";
    private static String INTENT_KEY_START_DATE = "intent_key_start_date";
    private static String INTENT_KEY_END_DATE = "intent_key_end_date";
    private static String INTENT_KEY_COURSE_TYPE = "intent_key_course_type";
    private static String INTENT_KEY_COURSE_STATUS = "intent_key_course_status";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
     * activity. Start and end times travel as longs, and TimeUtils formats them later in bindData.
     */
    public static void redirectToActivity(Context context, String studentName, long courseStartDate, long courseEndDate, String courseTypeName, long courseStatus) {
        Intent intent = new Intent(context, ActivityStudentCourseDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_KEY_STUDENT_NAME, studentName);
        intent.putExtra(INTENT_KEY_START_DATE, courseStartDate);
        intent.putExtra(INTENT_KEY_END_DATE, courseEndDate);
        intent.putExtra(INTENT_KEY_COURSE_TYPE, courseTypeName);
        intent.putExtra(INTENT_KEY_COURSE_STATUS, courseStatus);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_course_detail);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    /**
     * A missing extra leaves the strings null and the longs 0. A missing status therefore shows
     * the label for 0, and missing times are formatted from 0.
     */
    private void initVariable() {
        mStudentName = getIntent().getStringExtra(INTENT_KEY_STUDENT_NAME);
        mCourseStartDate = getIntent().getLongExtra(INTENT_KEY_START_DATE ,0);
        mCourseEndDate = getIntent().getLongExtra(INTENT_KEY_END_DATE , 0);
        mCourseTypeName = getIntent().getStringExtra(INTENT_KEY_COURSE_TYPE);
        mCourseStatus = getIntent().getLongExtra(INTENT_KEY_COURSE_STATUS, 0);
    }

    private void initView() {
        backView = findViewById(R.id.ly_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvCourseDate = (TextView) findViewById(R.id.tv_course_detail_course_date_time);
        tvCourseWeek = (TextView) findViewById(R.id.tv_course_detail_course_week_time);
        tvCourseTime = (TextView) findViewById(R.id.tv_course_detail_course_hour_time);
        tvCourseTypeName = (TextView) findViewById(R.id.tv_course_detail_course_type);
        tvCourseStatus = (TextView) findViewById(R.id.tv_course_detail_course_status);
    }

    private void initListener() {
        backView.setOnClickListener(this);
    }

    private void bindData(){
        tvTitle.setText(mStudentName + "的课程");
        tvCourseDate.setText(TimeUtils.getStringByFormat(mCourseStartDate, "yyyy年MM月dd日"));
        tvCourseWeek.setText(TimeUtils.getWeek(mCourseStartDate, false));
        // The time row is the start and end formatted as hours and minutes, for example
        // 09:00-10:30. The date and weekday rows use the start time only.
        tvCourseTime.setText(TimeUtils.getStringByFormat(mCourseStartDate, "HH:mm") + "-" + TimeUtils.getStringByFormat(mCourseEndDate, "HH:mm"));
        tvCourseTypeName.setText(mCourseTypeName);
        // Only status codes 0, 3 and 6 have a label; any other value leaves the status text empty.
        String courseStatus = "";
        if (mCourseStatus == 0) {
            courseStatus = "未排课";
        } else if (mCourseStatus == 3) {
            courseStatus = "完成";
        } else if (mCourseStatus == 6){
            courseStatus = "未上课";
        }
        tvCourseStatus.setText(courseStatus);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

}

/*
 * Shows one scheduled course for a student and lets the coach mark it attended or missed, delete
 * it, or change its date, start time and course type. An Intent from redirectToActivity carries
 * the course and its time options. onCreate runs initVariable, initView, initListener and bindData
 * in that order, since each reads fields the step before it set. Edits collect in mYear, mMonth,
 * mDay, mHour and mCourseTypeId until the title's right-hand text sends them through
 * setCourseStatus. Each successful server call sets a result for FragmentMainTask and finishes the
 * screen, while an error shows the server's message and leaves the screen open.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.entity.ItemCourseTime;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemMainTasksCourse;
import com.ralsatix.coach.fragment.FragmentMainTask;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityMainTaskCourseDetail extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {


    /**
     * Extra keys shared by redirectToActivity, which writes them, and initVariable, which reads
     * them back.
     */
    private static String INTENT_ITEM_MAIN_TASK_COURSE = "itemMainTaskCourse";
    private static String INTENT_ITEM_COURSE_TIME = "intent_item_course_time";
    /**
     * Request code used to open ActivityEditCourseType; onActivityResult reacts only to this
     * value.
     */
    private static final int REQUEST_CODE = 100;

    private Activity mActivity;
    private Dialog mWaitDialog;
    private RequestQueue mQueue;
    private TextView tvCourseDetailDateTime;
    private TextView tvCourseDetailWeekTime;
    private TextView tvCourseDetailHourTime;
    private TextView tvCourseDetailCourseType;
    private TextView tvCourseDetailCourseStatus;
    private Button btnHasGoClass;
    private Button btnNotGoClass;
    private Button btnDeleteManageCourse;

    private ItemMainTasksCourse mItem;
    private ItemCourseTime mItemCourseTime;

    private View timeSetView;
    private View dateSetView;
    private View courseTypeView;
    private TextView tvTitle;

    /**
     * Chosen start time in milliseconds; only its hour and minute are used when saving, because
     * the date comes from mYear, mMonth and mDay.
     */
    private long mHour;
    private int mYear;
    /**
     * Zero-based month as DatePickerDialog expects, so 0 is the first month; 1 is added back
     * whenever a date string is built.
     */
    private int mMonth;
    private int mDay;
    /**
     * Course type picked on the type screen; it stays 0 until a pick is made, and 0 leaves the
     * type out of the save request.
     */
    private long mCourseTypeId;
    private View hasDueView;

    /**
     * Starts this screen for a result. The context must be an Activity because of the cast, and
     * both items are read back with getSerializableExtra in initVariable.
     */
    public static void redirectToActivity(Context context, ItemMainTasksCourse item, ItemCourseTime itemCourseTime, int requestCode) {

        Intent intent = new Intent(context, ActivityMainTaskCourseDetail.class);
        intent.putExtra(INTENT_ITEM_MAIN_TASK_COURSE, item);
        intent.putExtra(INTENT_ITEM_COURSE_TIME, itemCourseTime);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Reads the type picked in ActivityEditCourseType; a missing id gives 0, which
                    // leaves the type out of the next save. The label changes only when a
                    // non-empty name comes back.
                    String courseTypeName = data.getStringExtra("courseTypeName");
                    mCourseTypeId = data.getLongExtra("courseTypeId", 0);

                    if (!TextUtils.isEmpty(courseTypeName)) {
                        tvCourseDetailCourseType.setText(courseTypeName);
                    }
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_task_course_detail);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so that Volley dispatches no further callbacks for requests still
        // pending once the screen is gone.
        mQueue.stop();
    }

    private void initVariable() {

        mActivity = this;

        mQueue = Volley.newRequestQueue(mActivity);
        // Both items come from the launching Intent, and later steps read mItem without null
        // checks, so this screen depends on redirectToActivity having supplied them.
        mItem = (ItemMainTasksCourse) getIntent().getSerializableExtra(INTENT_ITEM_MAIN_TASK_COURSE);
        mItemCourseTime = (ItemCourseTime) getIntent().getSerializableExtra(INTENT_ITEM_COURSE_TIME);

        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);

    }

    private void initView() {

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvCourseDetailDateTime = (TextView) findViewById(R.id.tv_course_detail_course_date_time);
        tvCourseDetailWeekTime = (TextView) findViewById(R.id.tv_course_detail_course_week_time);
        tvCourseDetailHourTime = (TextView) findViewById(R.id.tv_course_detail_course_hour_time);
        tvCourseDetailCourseType = (TextView) findViewById(R.id.tv_course_detail_course_type);
        tvCourseDetailCourseStatus = (TextView) findViewById(R.id.tv_course_detail_course_status);
        btnHasGoClass = (Button) findViewById(R.id.btn_course_detail_has_go_class);
        btnNotGoClass = (Button) findViewById(R.id.btn_course_detail_not_go_class);
        btnDeleteManageCourse = (Button) findViewById(R.id.btn_delete_manage_course);

        timeSetView = findViewById(R.id.ly_main_task_detail_time);
        dateSetView = findViewById(R.id.ly_main_task_course_date);
        courseTypeView = findViewById(R.id.ly_main_task_course_detail_course_type);
        hasDueView = findViewById(R.id.ly_main_task_course_detail_has_due);

        // The right-hand title text acts as the save button, handled in onClick.
        findViewById(R.id.tv_title_right).setVisibility(View.VISIBLE);
    }

    private void initListener() {

        findViewById(R.id.ly_title_back).setOnClickListener(this);
        findViewById(R.id.tv_title_right).setOnClickListener(this);

        btnHasGoClass.setOnClickListener(this);
        btnNotGoClass.setOnClickListener(this);
        btnDeleteManageCourse.setOnClickListener(this);
        timeSetView.setOnClickListener(this);
        dateSetView.setOnClickListener(this);
        courseTypeView.setOnClickListener(this);

    }

    private void bindData() {

        // Finishes every other instance of this screen on the shared activity stack, so only the
        // newest course detail stays open.
        for (Activity activity : ActivitiesContainer.getInstance().getActivityStack()) {
            if (activity instanceof ActivityMainTaskCourseDetail) {
                if (activity != this) {
                    activity.finish();
                }
            }
        }
        // Uses the first student in the list for the title; the list must hold at least one
        // student, here and in every server callback below.
        DBStudentCourseCountsUtils.getInstance().setStudentRemarkNameText(String.valueOf(mItem.studentsList.get(0).studentId), "的课程", tvTitle);

        // The date and weekday come from the end time, while the hour range and the picker fields
        // below come from the start time.
        tvCourseDetailDateTime.setText(TimeUtils.getStringByFormat(mItem.courseEndTime, "yyyy年MM月dd日"));
        tvCourseDetailWeekTime.setText(TimeUtils.getWeek(mItem.courseEndTime, false));
        tvCourseDetailHourTime.setText(TimeUtils.getStringByFormat(mItem.courseStartTime, "HH:mm") + "-" + TimeUtils.getStringByFormat(mItem.courseEndTime, "HH:mm"));
        mHour = mItem.courseStartTime;

        DBCourseTypeUtils.getInstance().setCourseTypeTxt(String.valueOf(mItem.courseSpeciesId), tvCourseDetailCourseType);

        // Seeds the date picker from the start time; the month is shifted down by one, so a
        // formatted 05 becomes 4.
        mYear = Integer.parseInt(TimeUtils.getStringByFormat(mItem.courseStartTime, "yyyy"));
        mMonth = Integer.parseInt(TimeUtils.getStringByFormat(mItem.courseStartTime, "MM")) - 1;
        mDay = Integer.parseInt(TimeUtils.getStringByFormat(mItem.courseStartTime, "dd"));

        String couserStatusTxt = "";
        // Status codes 0, 1, 3 and 6 each map to a label; any other code leaves the label empty.
        if (mItem.courseScheduleStatus == 0) {

            couserStatusTxt = "未排课";
        } else if (mItem.courseScheduleStatus == 1) {

            couserStatusTxt = "已排课";
        } else if (mItem.courseScheduleStatus == 3) {

            couserStatusTxt = "已经上课";
        } else if (mItem.courseScheduleStatus == 6) {

            couserStatusTxt = "未上课";
        }
        tvCourseDetailCourseStatus.setText(couserStatusTxt);

        // The outcome block is hidden while the course has not yet ended, that is, when now is
        // before the start or between start and end inclusive. Once the end has passed, the block
        // stays visible and the status keeps its default color.
        long currentTime = System.currentTimeMillis();
        if ((currentTime >= mItem.courseStartTime && currentTime <= mItem.courseEndTime)
                || currentTime < mItem.courseStartTime) {
            hasDueView.setVisibility(View.GONE);
            tvCourseDetailCourseStatus.setTextColor(getResources().getColor(R.color.course_status_un_go_course));
        }

    }

    /**
     * 修改课程状态、课程类型或上课时间，参数为0或-1时不提交该项
     */
    private void setCourseStatus(final long courseTypeId, long courseTimeStart, long courseTimeEnd, final long courseStatus) {

        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", mItem.courseScheduleId + "");
        if (courseStatus != -1) {

            params.put("status", courseStatus + "");
        }
        if (courseTypeId != 0) {

            params.put("courseID", courseTypeId + "");
        }
        if (courseTimeStart != 0) {

            params.put("timeStart", courseTimeStart + "");
        }
        if (courseTimeEnd != 0) {

            params.put("timeEnd", courseTimeEnd + "");
        }
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/" + "editCourse", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                // Only the attended (3) and missed (6) codes update the local per-student counts;
                // saves sent with -1 leave them alone.
                if (courseStatus == 6) {

                    DBStudentCourseCountsUtils.getInstance().setStudentNotGoCourseOrDeleteCourseData(String.valueOf(mItem.studentsList.get(0).studentId));
                } else if (courseStatus == 3) {

                    DBStudentCourseCountsUtils.getInstance().setStudentHasGoCourseData(String.valueOf(mItem.studentsList.get(0).studentId));
                }

                // The flag and result code tell FragmentMainTask that the course changed.
                Intent intent = new Intent();
                intent.putExtra("intent_course_time_change", true);
                setResult(FragmentMainTask.RESULT_CODE_MAIN_TASK_DETAIL, intent);
                finish();

            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                try {
                    // Error bodies are parsed as JSON to get a message; if parsing fails, only the
                    // stack trace is printed and the user sees no toast.
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 删除学员管理中的课程
     */
    public void deleteStudentManageCourse() {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The request identifies the course by student id, its current status code and its
        // schedule id.
        params.put("StudentID", mItem.studentsList.get(0).studentId + "");
        params.put("Status", mItem.courseScheduleStatus + "");
        params.put("StudentCourseID", mItem.courseScheduleId + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/" + "delCourse", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {

                mWaitDialog.dismiss();

                // A deleted course updates the local counts the same way a missed course does.
                DBStudentCourseCountsUtils.getInstance().setStudentNotGoCourseOrDeleteCourseData(String.valueOf(mItem.studentsList.get(0).studentId));

                Intent intent = new Intent();
                intent.putExtra("intent_course_time_change", true);
                setResult(FragmentMainTask.RESULT_CODE_MAIN_TASK_DETAIL, intent);
                finish();

            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                try {
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void saveEditCourseData(long courseTypeId, long courseTimeStart, long courseTimeEnd) {

        // Passes -1 as the status, so only the type and time fields that are non-zero are sent.
        setCourseStatus(courseTypeId, courseTimeStart, courseTimeEnd, -1);
    }

    @Override
    public void onClick(View v) {

        // Closes any wait dialog still showing before handling the tap; each request path shows it
        // again itself.
        mWaitDialog.dismiss();

        switch (v.getId()) {

            case R.id.btn_course_detail_has_go_class:
                // Zeros leave the type and time out, so only status 3 is sent; the next case sends
                // only status 6 in the same way.
                setCourseStatus(0, 0, 0, 3);
                break;

            case R.id.btn_course_detail_not_go_class:
                setCourseStatus(0, 0, 0, 6);
                break;

            case R.id.btn_delete_manage_course:
                deleteStudentManageCourse();
                break;

            case R.id.ly_title_back:
                finish();
                break;

            case R.id.ly_main_task_detail_time:
                // The wheel returns a start timestamp in milliseconds, and the shown range always
                // spans one hour (3600000 ms), so a pick of 14:00 reads 14:00-15:00.
                DialogUtils.createCourseSetTimeDialog(mActivity, mItemCourseTime, new DialogUtils.OnWheelViewScrollListener() {
                    @Override
                    public void confirm(long selectValue) {

                        mHour = selectValue;
                        tvCourseDetailHourTime.setText(TimeUtils.getStringByFormat(selectValue, "HH:mm") + "-" + TimeUtils.getStringByFormat(selectValue + 3600000, "HH:mm"));

                    }

                    @Override
                    public void cancel() {

                    }

                }).show();
                break;

            case R.id.ly_main_task_course_date:

                // Opens on the stored date; onDateSet receives the pick because this activity is
                // the listener.
                DatePickerDialog dialog = new DatePickerDialog(mActivity, this, mYear, mMonth, mDay);
                dialog.show();

                break;

            case R.id.ly_main_task_course_detail_course_type:
                // The chosen type comes back through onActivityResult with REQUEST_CODE.
                ActivityEditCourseType.redirectToActivity(mActivity, REQUEST_CODE);
                break;

            case R.id.tv_title_right:

                // Combines the picked date with the hour and minute of mHour. With mMonth 4, mDay
                // 7 and mHour at 09:30, the start string is year-5-7 09:30:00 and the end string
                // uses 10:30. Both timestamps are divided by 1000, so the server gets seconds.
                long courseStartTime = TimeUtils.getStringTimeToTimestamp(mYear + "-" + (mMonth + 1) + "-" + mDay + TimeUtils.getStringByFormat(mHour, " HH:mm") + ":00");
                long courseEndTime = TimeUtils.getStringTimeToTimestamp(mYear + "-" + (mMonth + 1) + "-" + mDay + TimeUtils.getStringByFormat(mHour + 3600000, " HH:mm") + ":00");
                saveEditCourseData(mCourseTypeId, courseStartTime / 1000, courseEndTime / 1000);
                break;

        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Stores the pick for the next save; only the labels change, and nothing is sent until the
        // title's right-hand text is tapped.
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;

        tvCourseDetailDateTime.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
        // The weekday is derived from midnight of the chosen day.
        tvCourseDetailWeekTime.setText(TimeUtils.getWeek(TimeUtils.getStringTimeToTimestamp(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " 00:00:00"), false));

    }
}

/*
 * Builds and submits one new scheduled class for a single student, with a date, a one-hour time
 * slot and a course type. It can be opened in three ways: with a timestamp, with nothing, which
 * counts as coming from the main task page, or with an ItemStudent for a result. The student
 * picker and the course type picker both report back through REQUEST_CODE and are told apart by
 * result code. Saving turns the chosen date and the HH:mm of mHour into start and end seconds and
 * posts them. It then updates local database tables, refreshes the cached course list in the
 * background, sets RESULT_CODE_NEW_ADD_SCHEDULE_COURSE and closes the page.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCurrentCourseTypeUtil;
import com.ralsatix.coach.entity.ItemCourseTime;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//新增排课页面
public class ActivityNewAddScheduleCourse extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private Activity mActivity;
    private RequestQueue mQueue;

    private LinearLayout lyAddCourseTime, lyAddCourseDate, lyCourseType;
    private TextView tvTitle, tvUnScheduleCourseCount, tvTotalCourseCount, tvCourseDateTime, tvCourseWeekTime, tvCourseHourTime, tvCourseTypeName;
    private Button btnSelectStudent, btnSaveCourseInfo;
    private View backView;
    /**
     * 0 means no time was passed in; the current time is then used for the date shown and for the
     * picker defaults.
     */
    private long mCourseDateTime;//课程点击选中的时间
    /**
     * Holds a millisecond timestamp, not an hour count. Only its HH:mm is used, as the start of a
     * one-hour slot.
     */
    private long mHour; //当前time设置的小时
    /**
     * mMonth is zero-based, as DatePickerDialog expects, and gets +1 wherever it is turned into
     * text.
     */
    private int mYear, mMonth, mDay; //当前time设置的年月日
    private ItemStudent mItemStudent; //当前被选择的学生信息

    private static final String INTENT_COURSE_DATE_TIME = "intent_course_date_time";
    private static final String INTENT_ITEM_STUDENT = "intent_item_student";
    /**
     * A student id of 0 means none has been chosen, which blocks saving. A course type id of 0
     * leaves courseID out of the request.
     */
    private long mStudentId, mCourseTypeId; //所选中的学员Id和课程类别Id
    private boolean isFromMainTaskPage; //是否是从主页面进入到新增排课页面
    /**
     * One request code is shared by the student picker and the course type picker;
     * onActivityResult tells them apart by resultCode.
     */
    private static final int REQUEST_CODE = 100;
    public static final String INTENT_STUDENT_ID = "intent_student_id";
    public static final String INTENT_STUDENT_REMARK_NAME = "intent_student_remark_name";
    public static final String INTENT_STUDENT_NOT_MANAGE_COURSE_COUNT = "intent_student_not_manage_course_count";
    public static final String INTENT_STUDENT_TOTAL_COURSE_COUNT = "intent_student_total_course_count";

    public static final int RESULT_CODE_CHOOSE_STUDENT = 101; //选择学员
    public static final int RESULT_CODE_NEW_ADD_SCHEDULE_COURSE = 103; //新增排课成功
    private Dialog mWaitDialog; //加载进度条

    public static void redirectToActivity(Context context, long itemScheduleCourseTime) {
        // This entry starts the page without a result and sets FLAG_ACTIVITY_NEW_TASK.
        // initVariable reads that flag together with the time to decide isFromMainTaskPage.
        Intent intent = new Intent(context, ActivityNewAddScheduleCourse.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_COURSE_DATE_TIME, itemScheduleCourseTime);
        context.startActivity(intent);
    }

    public static void redirectToActivity(Context context) {
        // Passing 0 gives no preset date. Of the three entry points, only this one makes
        // isFromMainTaskPage true.
        ActivityNewAddScheduleCourse.redirectToActivity(context, 0L);
    }

    public static void redirectToActivity(Context context, ItemStudent itemStudent, int requestCode) {
        Intent intent = new Intent(context, ActivityNewAddScheduleCourse.class);
        // The student is passed as a Serializable extra. The context must be an Activity for
        // startActivityForResult, and no NEW_TASK flag is set.
        intent.putExtra(INTENT_ITEM_STUDENT, itemStudent);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                // RESULT_OK carries courseTypeName and courseTypeId. An empty name leaves the
                // label unchanged, but the id is still overwritten, with 0 if it is missing.
                if (resultCode == RESULT_OK) {
                    String courseTypeName = data.getStringExtra("courseTypeName"); //选中的学员课程类型名字
                    mCourseTypeId = data.getLongExtra("courseTypeId", 0L); //选中的学员课程类型的Id
                    if (!TextUtils.isEmpty(courseTypeName)) {
                        tvCourseTypeName.setText(courseTypeName);
                    }
                } else if (resultCode == RESULT_CODE_CHOOSE_STUDENT) {
                    mStudentId = data.getLongExtra(INTENT_STUDENT_ID, 0L);
                    btnSelectStudent.setText(data.getStringExtra(INTENT_STUDENT_REMARK_NAME));
                    // The student picker returns the counts already as strings, and they are shown
                    // as given.
                    tvUnScheduleCourseCount.setText(data.getStringExtra(INTENT_STUDENT_NOT_MANAGE_COURSE_COUNT));
                    tvTotalCourseCount.setText(data.getStringExtra(INTENT_STUDENT_TOTAL_COURSE_COUNT));
                    // Uses the same lookup as bindData: the student's last used course type from
                    // the local table, or else the id of the default course type found by name.
                    if (mStudentId != 0L) {
                        DBStudentCurrentCourseTypeUtil.getInstance().setStudentCurrentCourseTypeTxt(String.valueOf(mStudentId), tvCourseTypeName); //设置当前学员最新的课程类别
                        String courseTypeId = DBStudentCurrentCourseTypeUtil.getInstance().getData(String.valueOf(mStudentId)); //获取当前学员课程ID
                        if (TextUtils.isEmpty(courseTypeId))
                            courseTypeId = DBCourseTypeUtils.getInstance().getCourseTypeId("默认课程"); //如果获取不到，则去获取默认课程的Id
                        mCourseTypeId = Long.parseLong(courseTypeId);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_add_schedule_course);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItemStudent = (ItemStudent) getIntent().getSerializableExtra(INTENT_ITEM_STUDENT);
        mCourseDateTime = getIntent().getLongExtra(INTENT_COURSE_DATE_TIME, 0L);
        // True only when the flags equal exactly FLAG_ACTIVITY_NEW_TASK and no time was given, as
        // with the no-argument redirect.
        isFromMainTaskPage = (getIntent().getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) && (mCourseDateTime == 0L);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        // A student passed in counts as already chosen, so saving works without opening the
        // picker.
        mStudentId = mItemStudent != null ? mItemStudent.studentId : 0L;
    }

    private void initView() {
        backView = findViewById(R.id.ly_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnSelectStudent = (Button) findViewById(R.id.btn_new_add_student_name);
        tvUnScheduleCourseCount = (TextView) findViewById(R.id.tv_new_Add_course_not_schedule_course);
        tvTotalCourseCount = (TextView) findViewById(R.id.tv_new_Add_course_total_course);
        tvCourseDateTime = (TextView) findViewById(R.id.tv_new_add_course_date_time);
        tvCourseWeekTime = (TextView) findViewById(R.id.tv_new_add_course_week_time);
        tvCourseHourTime = (TextView) findViewById(R.id.tv_new_add_hour_time);
        tvCourseTypeName = (TextView) findViewById(R.id.tv_new_add_course_type);
        btnSaveCourseInfo = (Button) findViewById(R.id.btn_save_new_add_course);
        lyAddCourseTime = (LinearLayout) findViewById(R.id.ly_new_add_course_time);
        lyAddCourseDate = (LinearLayout) findViewById(R.id.ly_new_add_course_date);
        lyCourseType = (LinearLayout) findViewById(R.id.ly_new_add_course_type);
    }

    private void initListener() {
        backView.setOnClickListener(this);
        lyAddCourseDate.setOnClickListener(this);
        lyAddCourseTime.setOnClickListener(this);
        lyCourseType.setOnClickListener(this);
        btnSelectStudent.setOnClickListener(this);
        btnSaveCourseInfo.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("新增排课");
        btnSelectStudent.setText(mItemStudent != null ? mItemStudent.studentRemark : "选择学员");
        // With no student, both counts show "00" and the button asks the user to pick one.
        tvUnScheduleCourseCount.setText(mItemStudent != null ? (mItemStudent.studentNumberOfNotManageCourse + "") : "00");
        // The total is the sum of unscheduled, scheduled and finished classes, so 3 + 5 + 2 shows
        // 10.
        tvTotalCourseCount.setText(mItemStudent != null ? ((mItemStudent.studentNumberOfNotManageCourse + mItemStudent.studentNumberOfHasManageCourse + mItemStudent.studentNumberOfOverCourse) + "") : "00");
        tvCourseDateTime.setText(TimeUtils.getStringByFormat(mCourseDateTime == 0L ? System.currentTimeMillis() : mCourseDateTime, "yyyy年MM月dd日"));
        tvCourseWeekTime.setText(TimeUtils.getWeek(mCourseDateTime == 0L ? System.currentTimeMillis() : mCourseDateTime, false));
        if (mItemStudent != null) {
            DBStudentCurrentCourseTypeUtil.getInstance().setStudentCurrentCourseTypeTxt(String.valueOf(mItemStudent.studentId), tvCourseTypeName); //设置当前学员最新的课程类别
            String courseTypeId = DBStudentCurrentCourseTypeUtil.getInstance().getData(String.valueOf(mItemStudent.studentId)); //获取当前学员课程ID
            if (TextUtils.isEmpty(courseTypeId))
                courseTypeId = DBCourseTypeUtils.getInstance().getCourseTypeId("默认课程"); //如果获取不到，则去获取默认课程的Id
            mCourseTypeId = Long.parseLong(courseTypeId);
        } else {
            // With no student, the default course type's id is looked up by its name.
            tvCourseTypeName.setText("默认课程");
            mCourseTypeId = Long.parseLong(DBCourseTypeUtils.getInstance().getCourseTypeId("默认课程"));
        }

        mYear = Integer.parseInt(TimeUtils.getStringByFormat(mCourseDateTime == 0L ? System.currentTimeMillis() : mCourseDateTime, "yyyy"));
        // The month text is 1-based, so 1 is subtracted to match DatePickerDialog; "03" becomes 2.
        mMonth = Integer.parseInt(TimeUtils.getStringByFormat(mCourseDateTime == 0L ? System.currentTimeMillis() : mCourseDateTime, "MM")) - 1;
        mDay = Integer.parseInt(TimeUtils.getStringByFormat(mCourseDateTime == 0L ? System.currentTimeMillis() : mCourseDateTime, "dd"));
        // With no time passed in, the slot defaults to 13:00 today. Otherwise the passed timestamp
        // itself is the start, so its own minutes carry over.
        mHour = mCourseDateTime == 0L ? TimeUtils.getStringTimeToTimestamp(TimeUtils.getStringByFormat(System.currentTimeMillis(), "yyyy-MM-dd 13:00:00")) : mCourseDateTime;
        // The end label is always one hour after the start, for example 13:00-14:00.
        tvCourseHourTime.setText(TimeUtils.getStringByFormat(mHour, "HH:mm") + "-" + TimeUtils.getStringByFormat(mHour + 3600 * 1000, "HH:mm"));
    }

    /**
     * All times are in seconds. The single student id goes into a JSON array under "studentList",
     * and the request is sent as a JSON body with a fixed "id" of 0.
     */
    private void addCourse(final long courseTypeId, final long courseTimeStart, final long courseTimeEnd, final long studentId) {
        mWaitDialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", 0);
        if (courseTypeId != 0L) {
            params.put("courseID", courseTypeId);
        }
        params.put("timeStart", courseTimeStart);
        params.put("timeEnd", courseTimeEnd);
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(studentId);
        params.put("studentList", jsonArray);
        VolleyUtils.postWithJsonRequest(mQueue, Constants.URL_ROOT + "course/editCourse", params, new VolleyUtils.OnJsonResponseListener() {
            @Override
            public void onSuccess(JSONObject dataObject) {
                mWaitDialog.dismiss();
                // Only the main-page entry updates the student's stored scheduling counts. The
                // course type that was used is then saved for this student, so bindData and
                // onActivityResult preselect it on later visits.
                if (isFromMainTaskPage)
                    DBStudentCourseCountsUtils.getInstance().setStudentManageCourseData(String.valueOf(studentId));//从主页面进入时更新该学员的排课数据
                DBStudentCurrentCourseTypeUtil.getInstance().saveData(String.valueOf(studentId), String.valueOf(courseTypeId)); //存储当前学员课程类别ID
                // The list refresh is queued and not awaited; setResult and finish run straight
                // after it.
                saveMainTaskAllStatusCourse();
                setResult(RESULT_CODE_NEW_ADD_SCHEDULE_COURSE);
                finish();
            }

            @Override
            public void onError(String error) {
                mWaitDialog.dismiss();
                try {
                    // If the error body cannot be parsed, a stack trace is printed and no toast
                    // appears.
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(error);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    //存储主页面的全部状态
    public void saveMainTaskAllStatusCourse() {
        // Asks for up to 1000 courses from time 0 to the end of today, in seconds. On success it
        // stores the raw response under a cache key that includes the coach id; on error nothing
        // is written.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("TimeStart", "0");
        params.put("TimeEnd", getTimesNight() + "");
        params.put("offset", "0");
        params.put("limit", String.valueOf(1000));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                DBCacheUtils.getInstance().saveData("key_save_all_status_main_task_in_cache@" + SPUtils.getInstance().getCoachInfo().coachId, response);
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    //获取当前时间24点的时间戳为秒
    private static long getTimesNight() {
        Calendar cal = Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day. Minutes,
        // seconds and milliseconds are cleared, which gives the end of today, and the result is
        // divided down to seconds.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (cal.getTimeInMillis() / 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_title_back:
                finish();
                break;
            case R.id.btn_new_add_student_name: //选择学员
                ActivityChooseStudent.redirectToActivity(mActivity, REQUEST_CODE);
                break;
            case R.id.ly_new_add_course_date: //设置课程日期
                // Opens on the stored year, zero-based month and day. The user's choice comes back
                // through onDateSet.
                DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, this, mYear, mMonth, mDay);
                datePickerDialog.show();
                break;
            case R.id.ly_new_add_course_time: //设置课程时间
                // The time dialog gets slots parsed from mCourseDateTime, which stays 0 when no
                // time was passed in. Confirm replaces mHour and the label; cancel keeps both.
                DialogUtils.createCourseSetTimeDialog(mActivity, ItemCourseTime.parserAllCourseTime(mCourseDateTime), new DialogUtils.OnWheelViewScrollListener() {
                    @Override
                    public void confirm(long startHour) {
                        mHour = startHour;
                        tvCourseHourTime.setText(TimeUtils.getStringByFormat(startHour, "HH:mm") + "-" + TimeUtils.getStringByFormat(startHour + 3600 * 1000, "HH:mm"));
                    }

                    @Override
                    public void cancel() {

                    }
                }).show();
                break;
            case R.id.ly_new_add_course_type: //选择课程类型
                ActivityEditCourseType.redirectToActivity(mActivity, REQUEST_CODE);
                break;
            case R.id.btn_save_new_add_course:
                // A student must be chosen, either passed in or picked, before anything is sent.
                if (mStudentId == 0L) {
                    ToastUtils.show("请选择学员");
                    return;
                }

                // The start is rebuilt from the picked date plus the HH:mm of mHour and divided to
                // seconds. With mHour at 13:00, this gives 13:00:00 on the picked day, and the
                // next line gives 14:00:00 on the same day.
                final long courseStartTime = TimeUtils.getStringTimeToTimestamp((mYear + "-" + (mMonth + 1) + "-" + mDay) + " " + TimeUtils.getStringByFormat(mHour, "HH:mm") + ":00") / 1000;
                final long courseEndTime = TimeUtils.getStringTimeToTimestamp((mYear + "-" + (mMonth + 1) + "-" + mDay) + " " + TimeUtils.getStringByFormat(mHour + 3600 * 1000, "HH:mm") + ":00") / 1000;
                addCourse(mCourseTypeId, courseStartTime, courseEndTime, mStudentId);
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date parts change. mHour keeps its time of day, which is combined with these
        // parts when saving.
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        tvCourseDateTime.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
        // The weekday is taken from midnight of the picked day, built from the same 1-based month
        // text.
        tvCourseWeekTime.setText(TimeUtils.getWeek(TimeUtils.getStringTimeToTimestamp((year + "-" + (monthOfYear + 1) + "-" + dayOfMonth) + " 00:00:00"), false));
    }
}

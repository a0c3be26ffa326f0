/*
 * Shows one student's course to a coach, lets the coach mark it attended or not attended or delete
 * it, and lets the coach change its date, hour and course type before saving. The launching intent
 * picks one of two modes. Given a course id, the screen loads the course from the server at once.
 * Given a student name and start and end times, it fills the views from those extras, disables
 * editing, and fetches the course by time range only when sendingFinish is called. Each successful
 * load posts to mHandler, whose refreshUi fills the views and seeds the date and hour fields that
 * the pickers change and the save button reads.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.entity.ItemCourseInfo;
import com.ralsatix.coach.entity.ItemCourseTime;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 教练处理 学员的课程
 */
public class ActivityCoachToHandleStudentCourse extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private Activity mActivity;
    private TextView tvTitle, tvTitleRight, tvCourseDateTime, tvCourseWeekTime, tvCourseHourTime, tvCourseTypeName, tvCourseStatus;
    private Button btnHasGoClass, btnNotGoClass, btnDelCourse;
    private View viewHasDue, viewDeleteCourse;

    /**
     * Both redirect methods set this to true. If the extra is absent it defaults to false, so the
     * save text stays invisible and the edit rows get no click listener.
     */
    private boolean isCanEditCourse;    // 是否可以修改课程内容
    /**
     * mCourseTypeId 0 means no new type was chosen. mCourseStartTime above 0 selects the
     * time-range mode. mHour is a full millisecond timestamp, of which only HH:mm is used when
     * saving.
     */
    private long mCourseTypeId, mCourseStartTime, mCourseEndTime, mHour;
    /**
     * mMonth is zero-based, as DatePickerDialog expects; refreshUi subtracts 1 from "MM" and the
     * save path adds 1 back. mCourseId stays 0 in time-range mode until getCourseDetailFromServer
     * finds a course.
     */
    private int mCourseId, mYear, mMonth, mDay;
    private String mStudentName, mCourseTypeName;

    /**
     * Null until a server load parses successfully; refreshUi reads it, and the local count
     * updates skip when it is null.
     */
    private ItemCourseInfo mItemCourseInfo;
    /**
     * Built from mHour in refreshUi and handed to the hour picker dialog as its set of choices.
     */
    private ItemCourseTime mItemCourseTime;

    /**
     * One queue per screen, created in initVariable and stopped in onDestroy.
     */
    private RequestQueue mQueue;
    /**
     * Shown before every request and dismissed in both the success and error callbacks.
     */
    private Dialog mWaitDialog;


    private final static String INTENT_COURSE_END_TIME = "intent_course_end_time";
    private final static String INTENT_COURSE_START_TIME = "intent_course_start_time";
    public final static String INTENT_COURSE_ID = "intent_course_id";
    private static final String INTENT_IS_CAN_EDIT_COURSE = "intent_is_can_edit_course";
    private final static String INTENT_STUDENT_NAME = "intent_student_name";
    private final static String INTENT_COURSE_TYPE_NAME = "intent_course_type_name";

    /**
     * Passed to ActivityEditCourseType and matched again in onActivityResult.
     */
    private final static int REQUEST_CODE = 102;

    /**
     * Id mode: no start time is put in the intent, so bindData takes the server-load path.
     * FLAG_ACTIVITY_NEW_TASK allows a non-Activity context to start the screen.
     */
    public static void redirectToActivity(Context context, int courseId) {
        Intent intent = new Intent(context, ActivityCoachToHandleStudentCourse.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_COURSE_ID, courseId);
        intent.putExtra(INTENT_IS_CAN_EDIT_COURSE, true);
        context.startActivity(intent);
    }

    /**
     * Time-range mode: a start time above 0 makes bindData fill the views from these extras. The
     * times are later divided by 1000 before being sent, so they are passed in milliseconds.
     */
    public static void redirectToActivity(Context context, String studentName, long courseStartDate, long courseEndDate, String courseTypeName) {
        Intent intent = new Intent(context, ActivityCoachToHandleStudentCourse.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_IS_CAN_EDIT_COURSE, true);
        intent.putExtra(INTENT_STUDENT_NAME, studentName);
        intent.putExtra(INTENT_COURSE_START_TIME, courseStartDate);
        intent.putExtra(INTENT_COURSE_END_TIME, courseEndDate);
        intent.putExtra(INTENT_COURSE_TYPE_NAME, courseTypeName);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                // The type id is stored even when the name is empty, and it defaults to 0 if
                // absent, in which case the save leaves courseID out of the request.
                if (resultCode == Activity.RESULT_OK) {
                    String courseTypeName = data.getStringExtra("courseTypeName");
                    mCourseTypeId = data.getLongExtra("courseTypeId", 0);
                    if (!TextUtils.isEmpty(courseTypeName)) {
                        tvCourseTypeName.setText(courseTypeName);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final int MSG_REFRESH_UI_SUCCESS = 100;
    private static final int MSG_REFRESH_UI_FAIL = 101;

    /**
     * Created with the no-argument constructor during activity construction, so messages are
     * handled on the thread that built the activity. The network callbacks reach refreshUi only
     * through this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_UI_SUCCESS:
                    // refreshUi reads mItemCourseInfo, so this message is sent only after a
                    // successful parse.
                    refreshUi();
                    break;
                case MSG_REFRESH_UI_FAIL:
                    ToastUtils.show(R.string.error_get_data_fail);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_to_handle_student_course);
        // initVariable must run first, because initView and initListener read isCanEditCourse and
        // bindData needs the views, the queue and the dialog.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue this screen created.
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // Missing extras fall back to id 0, editing false, times 0 and null strings; these
        // defaults decide the mode in bindData.
        mCourseId = this.getIntent().getIntExtra(INTENT_COURSE_ID, 0);
        isCanEditCourse = this.getIntent().getBooleanExtra(INTENT_IS_CAN_EDIT_COURSE, false);
        mCourseStartTime = this.getIntent().getLongExtra(INTENT_COURSE_START_TIME, 0);
        mCourseEndTime = this.getIntent().getLongExtra(INTENT_COURSE_END_TIME, 0);
        mStudentName = this.getIntent().getStringExtra(INTENT_STUDENT_NAME);
        mCourseTypeName = this.getIntent().getStringExtra(INTENT_COURSE_TYPE_NAME);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        // INVISIBLE, not GONE, so the title layout keeps its space either way.
        tvTitleRight.setVisibility(isCanEditCourse ? View.VISIBLE : View.INVISIBLE);
        tvCourseDateTime = (TextView) findViewById(R.id.tv_coach_handle_student_course_date_time);
        tvCourseWeekTime = (TextView) findViewById(R.id.tv_coach_handle_student_course_week_time);
        tvCourseHourTime = (TextView) findViewById(R.id.tv_coach_handle_student_course_hour_time);
        tvCourseTypeName = (TextView) findViewById(R.id.tv_coach_handle_student_course_type);
        tvCourseStatus = (TextView) findViewById(R.id.tv_coach_handle_student_course_status);
        btnHasGoClass = (Button) findViewById(R.id.btn_coach_handle_student_course_has_go_class);
        btnNotGoClass = (Button) findViewById(R.id.btn_coach_handle_student_course_not_go_class);
        btnDelCourse = (Button) findViewById(R.id.btn_delete_manage_course);
        viewHasDue = findViewById(R.id.ly_coach_handle_student_course_has_due);
        viewDeleteCourse = findViewById(R.id.ly_coach_handle_student_course_delete);
    }

    private void initListener() {
        // Back, attended, not attended and delete are always wired; the three edit rows and the
        // save text are wired only when editing is allowed.
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        btnHasGoClass.setOnClickListener(this);
        btnNotGoClass.setOnClickListener(this);
        btnDelCourse.setOnClickListener(this);
        if (isCanEditCourse) {
            findViewById(R.id.ly_course_set_hour_time).setOnClickListener(this);
            findViewById(R.id.ly_course_set_date_time).setOnClickListener(this);
            findViewById(R.id.ly_course_set_type).setOnClickListener(this);
            tvTitleRight.setOnClickListener(this);
        }
    }

    private void bindData() {
        // For example, a launch through the id-only redirect leaves mCourseStartTime at 0 and goes
        // to the else branch.
        if (mCourseStartTime > 0) {
            tvTitle.setText(mStudentName + "的课程");
            tvCourseDateTime.setText(TimeUtils.getStringByFormat(mCourseStartTime, "yyyy年MM月dd日"));
            tvCourseWeekTime.setText(TimeUtils.getWeek(mCourseStartTime, false));
            tvCourseHourTime.setText(TimeUtils.getStringByFormat(mCourseStartTime, "HH:mm") + "-" + TimeUtils.getStringByFormat(mCourseEndTime, "HH:mm"));
            tvCourseStatus.setText("未上课");
            tvCourseTypeName.setText(mCourseTypeName);
            // The action groups stay hidden and the edit rows disabled until
            // getCourseDetailFromServer finds a matching course id.
            viewHasDue.setVisibility(View.INVISIBLE);
            viewDeleteCourse.setVisibility(View.INVISIBLE);
            findViewById(R.id.ly_course_set_hour_time).setEnabled(false);
            findViewById(R.id.ly_course_set_date_time).setEnabled(false);
            findViewById(R.id.ly_course_set_type).setEnabled(false);
            tvTitleRight.setEnabled(false);
        } else {
            tvTitle.setText("课程");
            // Loads by mCourseId; the title stays generic until refreshUi sets the student's name.
            getDataFromServer();
        }

    }

    /**
     * Sends the course id to course/courseInfo. On success it parses the reply and posts a
     * refresh. If parsing throws, the stack trace is printed and no message is sent, so the screen
     * keeps its initial values.
     */
    private void getDataFromServer() {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", "" + mCourseId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseInfo", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    mItemCourseInfo = ItemCourseInfo.parserCourseInfo(response);
                    mHandler.sendEmptyMessage(MSG_REFRESH_UI_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                mHandler.sendEmptyMessage(MSG_REFRESH_UI_FAIL);
            }
        });
    }

    /**
     * Looks up the course by its time range. The times go in seconds, and the request asks for at
     * most 2 rows starting at offset 0.
     */
    private void getCourseDetailFromServer() {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("TimeStart", String.valueOf(mCourseStartTime / 1000));
        params.put("TimeEnd", String.valueOf(mCourseEndTime / 1000));
        params.put("offset", String.valueOf(0));
        params.put("limit", String.valueOf(2));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    mItemCourseInfo = ItemCourseInfo.parserCourseInfoByTime(response);
                    // Replaces the id that was 0 in time-range mode, so later edits and deletes
                    // target the found course.
                    mCourseId = Integer.parseInt(String.valueOf(mItemCourseInfo.courseId));
                    // With id 0 nothing is enabled and no refresh is posted. Otherwise the views
                    // disabled in bindData are turned back on before refreshUi runs, which may
                    // hide them again for status 3 or 6.
                    if (mCourseId != 0) {
                        findViewById(R.id.ly_course_set_hour_time).setEnabled(true);
                        findViewById(R.id.ly_course_set_date_time).setEnabled(true);
                        findViewById(R.id.ly_course_set_type).setEnabled(true);
                        tvTitleRight.setEnabled(true);
                        viewHasDue.setVisibility(View.VISIBLE);
                        viewDeleteCourse.setVisibility(View.VISIBLE);
                        mHandler.sendEmptyMessage(MSG_REFRESH_UI_SUCCESS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                mHandler.sendEmptyMessage(MSG_REFRESH_UI_FAIL);
            }
        });
    }

    /**
     * 设置课程状态
     */
    private void setCourseStatus(final long courseTypeId, final long courseTimeStart, final long courseTimeEnd, final long courseStatus) {
        // Sentinel arguments control the fields: status -1 and 0 for type or time mean "leave
        // out". For example, the attended button calls (0, 0, 0, 3), which sends only id and
        // status=3, while saving passes -1 so only the edited fields go.
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", String.valueOf(mCourseId));
        if (courseStatus != -1) {
            params.put("status", "" + courseStatus);
        }
        if (courseTypeId != 0) {
            params.put("courseID", "" + courseTypeId);
        }
        // Start and end arrive here in seconds; the save path divides its millisecond values by
        // 1000 first.
        if (courseTimeStart != 0) {
            params.put("timeStart", "" + courseTimeStart);
        }
        if (courseTimeEnd != 0) {
            params.put("timeEnd", "" + courseTimeEnd);
        }
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/editCourse", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                // Local per-student counts are changed only after the server accepts the edit.
                // Status 6 (not attended) and 3 (attended) each take a different path, and any
                // other status leaves the counts alone.
                // This needs mItemCourseInfo to have been loaded by getDataFromServer or
                // getCourseDetailFromServer first. If that load failed the counts are left as
                // they are.
                if (mItemCourseInfo != null && courseStatus == 6) {
                    DBStudentCourseCountsUtils.getInstance().setStudentNotGoCourseOrDeleteCourseData(String.valueOf(mItemCourseInfo.studentId));
                } else if (mItemCourseInfo != null && courseStatus == 3) {
                    DBStudentCourseCountsUtils.getInstance().setStudentHasGoCourseData(String.valueOf(mItemCourseInfo.studentId));
                }
                // The screen closes after any accepted edit, whether or not the counts were
                // touched.
                finish();
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                try {
                    // The error body is parsed for a message to toast. If it cannot be parsed,
                    // only the stack trace is printed and the screen stays open.
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the current course id under the StudentCourseID key to course/delCourse. Like the
     * edits, it closes the screen only on success.
     */
    public void deleteStudentManageCourse() {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("StudentCourseID", "" + mCourseId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/delCourse", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                // Deleting updates the local counts the same way as a status-6 edit. It relies on
                // mItemCourseInfo already being loaded, and leaves them if that load failed.
                if (mItemCourseInfo != null)
                    DBStudentCourseCountsUtils.getInstance().setStudentNotGoCourseOrDeleteCourseData(String.valueOf(mItemCourseInfo.studentId));
                // Closes only after the server accepted the delete; on error the screen stays with
                // a toast.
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

    /**
     * Passing -1 keeps any status out of the request, so only the type and times are changed.
     */
    private void saveEditCourseData(long courseTypeId, long courseTimeStart, long courseTimeEnd) {
        setCourseStatus(courseTypeId, courseTimeStart, courseTimeEnd, -1L);
    }

    /**
     * Besides filling the views, this seeds the editing state. mHour and mItemCourseTime come from
     * the start time, and the date picker's year, month and day also come from the start. The
     * shown date and weekday are taken from courseEndTime.
     */
    private void refreshUi() {
        tvTitle.setText(mItemCourseInfo.studentName + "的课程");
        tvCourseDateTime.setText(TimeUtils.getStringByFormat(mItemCourseInfo.courseEndTime, "yyyy年MM月dd日"));
        tvCourseWeekTime.setText(TimeUtils.getWeek(mItemCourseInfo.courseEndTime, false));
        tvCourseHourTime.setText(TimeUtils.getStringByFormat(mItemCourseInfo.courseStartTime, "HH:mm") + "-" + TimeUtils.getStringByFormat(mItemCourseInfo.courseEndTime, "HH:mm"));
        mHour = mItemCourseInfo.courseStartTime;
        mItemCourseTime = ItemCourseTime.parserAllCourseTime(mHour);
        mYear = Integer.parseInt(TimeUtils.getStringByFormat(mItemCourseInfo.courseStartTime, "yyyy"));
        // For example, "03" becomes 2, the zero-based month index DatePickerDialog uses.
        mMonth = Integer.parseInt(TimeUtils.getStringByFormat(mItemCourseInfo.courseStartTime, "MM")) - 1;
        mDay = Integer.parseInt(TimeUtils.getStringByFormat(mItemCourseInfo.courseStartTime, "dd"));
        // The type name is looked up in the local course-type table by id and written into the
        // view.
        DBCourseTypeUtils.getInstance().setCourseTypeTxt(String.valueOf(mItemCourseInfo.courseTypeId), tvCourseTypeName);
        String courseStatus = "";
        // Statuses 0 and 1 show both action groups. Statuses 3 and 6 are final: they hide the
        // actions, disable the edit rows and hide the save text. Any other value leaves the text
        // empty and visibility unchanged.
        if (mItemCourseInfo.courseStatus == 0) {
            viewHasDue.setVisibility(View.VISIBLE);
            viewDeleteCourse.setVisibility(View.VISIBLE);
            courseStatus = "未排课";
        } else if (mItemCourseInfo.courseStatus == 1) {
            viewHasDue.setVisibility(View.VISIBLE);
            viewDeleteCourse.setVisibility(View.VISIBLE);
            courseStatus = "已排课";
        } else if (mItemCourseInfo.courseStatus == 3) {
            courseStatus = "完成";
            viewHasDue.setVisibility(View.INVISIBLE);
            viewDeleteCourse.setVisibility(View.INVISIBLE);
            findViewById(R.id.ly_course_set_hour_time).setEnabled(false);
            findViewById(R.id.ly_course_set_date_time).setEnabled(false);
            findViewById(R.id.ly_course_set_type).setEnabled(false);
            tvTitleRight.setVisibility(View.INVISIBLE);
        } else if (mItemCourseInfo.courseStatus == 6) {
            courseStatus = "未上课";
            viewHasDue.setVisibility(View.INVISIBLE);
            viewDeleteCourse.setVisibility(View.INVISIBLE);
            findViewById(R.id.ly_course_set_hour_time).setEnabled(false);
            findViewById(R.id.ly_course_set_date_time).setEnabled(false);
            findViewById(R.id.ly_course_set_type).setEnabled(false);
            tvTitleRight.setVisibility(View.INVISIBLE);
        }
        tvCourseStatus.setText(courseStatus);
        long currentTime = System.currentTimeMillis();
        // When start is not after end, this equals currentTime <= courseEndTime. For example, with
        // a 10:00-11:00 course, at 10:30 or 09:00 the attended/not-attended group is removed with
        // GONE, and at 11:30 it stays as the status set it.
        if ((currentTime >= mItemCourseInfo.courseStartTime && currentTime <= mItemCourseInfo.courseEndTime) || currentTime < mItemCourseInfo.courseStartTime) {
            viewHasDue.setVisibility(View.GONE);
            tvCourseStatus.setTextColor(getResources().getColor(R.color.course_status_un_go_course));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_course_set_date_time:
                // Opens on the date seeded by refreshUi or last picked in onDateSet, with the
                // month zero-based.
                DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, this, mYear, mMonth, mDay);
                datePickerDialog.show();
                break;
            case R.id.ly_course_set_hour_time:
                DialogUtils.createCourseSetTimeDialog(mActivity, mItemCourseTime, new DialogUtils.OnWheelViewScrollListener() {
                    @Override
                    public void confirm(long selectedValue) {
                        // Keeps the whole chosen timestamp; only its HH:mm is read at save time.
                        // For example, 14:00 shows "14:00-15:00".
                        mHour = selectedValue;
                        tvCourseHourTime.setText(TimeUtils.getStringByFormat(selectedValue, "HH:mm") + "-" + TimeUtils.getStringByFormat(selectedValue + 60 * 60 * 1000, "HH:mm"));
                    }

                    @Override
                    public void cancel() {

                    }
                }).show();
                break;
            case R.id.ly_course_set_type:
                // The result comes back through onActivityResult with REQUEST_CODE.
                ActivityEditCourseType.redirectToActivity(mActivity, REQUEST_CODE);
                break;
            case R.id.btn_coach_handle_student_course_has_go_class:  // 上课
                // Zeros for type and times mean only the status is sent.
                setCourseStatus(0, 0, 0, 3);
                break;
            case R.id.btn_coach_handle_student_course_not_go_class:  // 未上课
                setCourseStatus(0, 0, 0, 6);
                break;
            case R.id.btn_delete_manage_course:                         // 删除
                deleteStudentManageCourse();
                break;
            case R.id.ly_title_back:
                this.finish();
                break;
            case R.id.tv_title_right:                                  // 保存修改的数据
                // Joins the picked date with the HH:mm of mHour. For example, mMonth 4, mDay 7 and
                // mHour at 14:30 give "<year>-5-7 14:30:00", with the month index shifted back to
                // one-based. The date part of mHour is ignored.
                long courseStartTime = TimeUtils.getStringTimeToTimestamp(mYear + "-" + (mMonth + 1) + "-" + mDay + TimeUtils.getStringByFormat(mHour, " HH:mm") + ":00");
                // The end time is always start plus one hour (3,600,000 ms), so a course in the
                // last hour of the day ends at 00:xx of the next day.
                long courseEndTime = courseStartTime + 60 * 60 * 1000;
                // Sent in seconds. The type id stays 0 unless one was picked, so the type is
                // otherwise left unchanged on the server.
                saveEditCourseData(mCourseTypeId, courseStartTime / 1000, courseEndTime / 1000);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picked date only updates the fields and the labels; nothing is sent until the save
        // text is tapped.
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        tvCourseDateTime.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
        // The weekday is worked out from midnight of the picked day, with the month shifted back
        // to one-based for the string.
        tvCourseWeekTime.setText(TimeUtils.getWeek(TimeUtils.getStringTimeToTimestamp(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + "00:00:00"), false));
    }

    public void sendingFinish() {
        // Acts only in time-range mode; in id mode the course is already loaded in bindData.
        if (mCourseStartTime > 0)
            getCourseDetailFromServer();
    }

}

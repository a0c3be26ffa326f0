/*
 * Shows one student's details to a coach and launches the editing and scheduling screens for that
 * student. onCreate reads the student id and builds the views. bindData then closes other open
 * instances, paints from the local cache and requests fresh data from the server. Both paths parse
 * into mItemStudent and post a message, so the handler calls refreshUi, which rebuilds the list
 * rows. Child screens report back through onActivityResult, which patches labels and local tables
 * instead of reloading. Most click and result paths read mItemStudent, so they depend on a load
 * having finished first.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCurrentCourseTypeUtil;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.entity.ItemStudentInfoList;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.tools.StudentCourseCountCacheUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.roundedimageview.RoundedImageView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 学员信息界面
 */
public class ActivityStudentInfo extends BaseActivity implements View.OnClickListener {

    private Activity mActivity;
    /**
     * One Volley queue per screen, created in initVariable and stopped in onDestroy. Every request
     * made here goes through it.
     */
    private RequestQueue mQueue;
    private TextView tvTitle;
    private TextView tvStudentRemarkName, tvStudentRealName, tvNumberOfNotManageCourse,
            tvNumberOfTotalCourseCount, tvNumberOfRemainCourseCount;
    private LinearLayout lyCallStudent, lyStudentInfoListContent;
    private RoundedImageView rvStudentAvatar;

    /**
     * Rebuilt on each refreshUi from getStudentInfoList. The row order decides the child index at
     * which each row type lands in lyStudentInfoListContent.
     */
    private List<ItemStudentInfoList> mStudentInfoList;
    /**
     * Set by the cache callback and again by the server response, and the later one wins. It stays
     * null until either of them parses.
     */
    private ItemStudent mItemStudent;

    /**
     * Shown only for the server load of student info and dismissed in both its success and error
     * callbacks.
     */
    private Dialog mWaitDialog;
    private boolean isRemindBeforeClass;//课前是否提醒
    private long mStudentId;//学员id
    /**
     * Filled by the course type lookups in getDataFromCache and read by refreshUi when it builds
     * the default course type row. It stays null until a lookup sets it.
     */
    private String mDefaultCourseTypeName;

    public static final String INTENT_STUDENT_ID = "studentId";

    /**
     * Handler message codes: success makes the handler call refreshUi, and failure shows a toast.
     */
    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    /**
     * One request code is shared by the remark editor, the schedule screen, the add-count screen
     * and the course type screen. onActivityResult tells them apart by result code.
     */
    private static final int REQUEST_CODE = 102;
    private static final int REQUEST_CODE_STUDENT_COURSE_TABLE = 103;

    /**
     * Prefix for the cache key. The student id is appended, so each student has its own cached
     * response, for example the prefix followed by 42 for student 42.
     */
    private static final String KEY_STUDENT_INFO_SAVE_IN_CACHE = "key_student_info_save_in_cache@";

    /**
     * Uses FLAG_ACTIVITY_NEW_TASK so it can be started from a non-activity context. The id is read
     * back in initVariable, with 0 as its default.
     */
    public static void redirectToActivity(Context context, long studentId) {
        Intent intent = new Intent(context, ActivityStudentInfo.class);
        intent.putExtra(INTENT_STUDENT_ID, studentId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Created during field initialization, so it handles messages on the thread that builds the
     * activity. Cache and network callbacks send messages here instead of touching the views
     * themselves.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    refreshUi();
                    break;
                case MSG_REFRESH_FAIL:
                    ToastUtils.show(R.string.error_get_data_fail);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are matched first by request code and then by result code, because several child
        // screens share REQUEST_CODE.
        switch (requestCode) {//要求code
            case REQUEST_CODE:
                //选择课程类型
                if (resultCode == Activity.RESULT_OK) {
                    // Course type pick: a nonempty name updates the visible row. A nonzero id is
                    // stored as this student's current course type, and a zero id is skipped.
                    String courseTypeName = data.getStringExtra("courseTypeName");
                    long courseTypeId = data.getLongExtra("courseTypeId", 0);
                    //修改页面显示
                    if (!TextUtils.isEmpty(courseTypeName)) {
                        // Index 2 is taken to be the default course type row built from
                        // getStudentInfoList. If that list's order changes, this writes into a
                        // different row.
                        TextView tvCourseTypeName = (TextView) lyStudentInfoListContent.getChildAt(2).findViewById(R.id.tv_student_info_item_explain);
                        tvCourseTypeName.setText(courseTypeName);
                    }
                    //本地缓存
                    if (courseTypeId != 0) {
                        DBStudentCurrentCourseTypeUtil.getInstance().saveData(String.valueOf(mItemStudent.studentId), String.valueOf(courseTypeId));
                    }
                } else if (resultCode == ActivityStudentInfoEditMemberData.RESULT_CODE_SAVE) {
                    //修改备注
                    String nickName = data.getStringExtra("nickName");
                    tvStudentRemarkName.setText(nickName);
                } else if (resultCode == ActivityStudentInfoEditMemberData.RESULT_CODE_DELETE) {
                    finish();
                } else if (resultCode == ActivityNewAddCourseTotalCount.RESULT_CODE_NEW_ADD_COURSE_COUNT) {
                    //添加多节
                    int newAddCourseCount = data.getIntExtra("courseCount", 0);
                    // Adding courses raises only the unscheduled count, and the totals are
                    // recomputed from the three counters. For example, with 3 unscheduled, 2
                    // scheduled and 5 finished, adding 4 gives unscheduled 7, total 14 and
                    // remaining 9. The local count table is raised by the same amount.
                    mItemStudent.studentNumberOfNotManageCourse = mItemStudent.studentNumberOfNotManageCourse + newAddCourseCount;
                    tvNumberOfNotManageCourse.setText("未排课: " + mItemStudent.studentNumberOfNotManageCourse);
                    tvNumberOfTotalCourseCount.setText("总课时: " + (mItemStudent.studentNumberOfNotManageCourse + mItemStudent.studentNumberOfHasManageCourse + mItemStudent.studentNumberOfOverCourse));
                    tvNumberOfRemainCourseCount.setText("剩余课程: " + (mItemStudent.studentNumberOfNotManageCourse + mItemStudent.studentNumberOfHasManageCourse));
                    DBStudentCourseCountsUtils.getInstance().addStudentCourseCount(String.valueOf(mItemStudent.studentId), newAddCourseCount);
                } else if (resultCode == ActivityNewAddScheduleCourse.RESULT_CODE_NEW_ADD_SCHEDULE_COURSE) {
                    // Scheduling one course uses up one unscheduled course. The course type text
                    // and the stored scheduling data are then refreshed through the database
                    // helpers, keyed by the student id as a string.
                    mItemStudent.studentNumberOfNotManageCourse = mItemStudent.studentNumberOfNotManageCourse - 1;
                    tvNumberOfNotManageCourse.setText("未排课: " + mItemStudent.studentNumberOfNotManageCourse);
                    TextView tvCourseTypeName = (TextView) lyStudentInfoListContent.getChildAt(2).findViewById(R.id.tv_student_info_item_explain);
                    DBStudentCurrentCourseTypeUtil.getInstance().setStudentCurrentCourseTypeTxt(String.valueOf(mItemStudent.studentId), tvCourseTypeName);
                    DBStudentCourseCountsUtils.getInstance().setStudentManageCourseData(String.valueOf(mItemStudent.studentId));
                }
                break;
            case REQUEST_CODE_STUDENT_COURSE_TABLE:
                // When the course table screen asks to add a schedule, the schedule screen opens
                // with REQUEST_CODE, so its result lands in the first branch. Any other result
                // reloads the three count labels through StudentCourseCountCacheUtils.
                if (resultCode == ActivityLookStudentCourseTable.RESULT_CODE_NEW_ADD_MANAGE_COURSE) {
                    //排课
                    ActivityNewAddScheduleCourse.redirectToActivity(mActivity, mItemStudent, REQUEST_CODE);
                } else {
                    //课程表
                    StudentCourseCountCacheUtils.setStudentAllCourseCount(mQueue, mItemStudent.studentId,
                            tvNumberOfNotManageCourse, tvNumberOfTotalCourseCount, tvNumberOfRemainCourseCount);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this screen's queue so its dispatchers stop once the screen is destroyed.
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        // A missing extra gives id 0, which is still used for the cache key and for the server
        // request.
        mStudentId = getIntent().getLongExtra(INTENT_STUDENT_ID, 0);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        rvStudentAvatar = (RoundedImageView) findViewById(R.id.rv_student_info_avatar);
        tvStudentRemarkName = (TextView) findViewById(R.id.tv_student_info_remark_name);
        tvStudentRealName = (TextView) findViewById(R.id.tv_student_info_real_name);
        tvNumberOfNotManageCourse = (TextView) findViewById(R.id.tv_number_of_not_manage_course);
        tvNumberOfTotalCourseCount = (TextView) findViewById(R.id.tv_number_of_all_course);
        tvNumberOfRemainCourseCount = (TextView) findViewById(R.id.tv_number_of_remain_course);
        lyCallStudent = (LinearLayout) findViewById(R.id.ly_call_student);
        lyStudentInfoListContent = (LinearLayout) findViewById(R.id.ly_student_info_list_content);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        lyCallStudent.setOnClickListener(this);
        // The remark name text is clickable and opens the same editor as the edit-info row.
        tvStudentRemarkName.setOnClickListener(this);
    }

    /**
     * The order matters. The title is set first, then the cached data is read so the screen can
     * fill before the network answers. Only then does the server request show the wait dialog.
     */
    private void bindData() {

        //先结束活动，防止多次打开
        for (Activity activity : ActivitiesContainer.getInstance().getActivityStack()) {
            if (activity instanceof ActivityStudentInfo) {
                // Only other instances are finished and this one stays, so at most one student
                // info screen from the stack is left open.
                if (activity != this) {
                    activity.finish();
                }
            }
        }

        tvTitle.setText("学员信息");
        getDataFromCache();
        getDataFromServer();
    }

    /***************************  initial end  ******************************/


    private void getDataFromCache() {
        //获取默认课程类型
        DBStudentCurrentCourseTypeUtil.getInstance().getData(String.valueOf(mStudentId), new DBHelper.GetDbData() {
            // The stored value is a course type id. When it is empty, no type was chosen and the
            // default label is used. Otherwise the id is looked up in the course type table and
            // the matching name is kept.
            @Override
            public void getData(String data) {
                //data:课程id ,去id表查询相应的课程名
                if (TextUtils.isEmpty(data)) {
                    //未设置课程类型 , 默认课程类型
                    mDefaultCourseTypeName = "默认课程";
                } else {
                    // The name is set only when this nested lookup calls back. refreshUi shows
                    // whatever value is set at the moment it runs.
                    DBCourseTypeUtils.getInstance().getData(data, new DBHelper.GetDbData() {
                        @Override
                        public void getData(String data) {
                            //获取成功 ,说明已设置课程类型
                            mDefaultCourseTypeName = data;
                        }
                    });
                }
            }
        });
        //获取缓存
        DBCacheUtils.getInstance().getData(KEY_STUDENT_INFO_SAVE_IN_CACHE + mStudentId, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // An empty or missing cache entry is ignored. A parse failure is only logged,
                // which leaves the server request to fill the screen.
                if (data != null && data.length() > 0) {
                    try {
                        mItemStudent = ItemStudent.parserStudentData(data);
                        mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /***********   学员信息  *************/
    private void getDataFromServer() {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The id is sent as a decimal string together with the base parameters from VolleyUtils.
        params.put("id", "" + mStudentId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/studentInfo",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        mWaitDialog.dismiss();
                        try {
                            // On success the parsed student replaces any cached one, the refresh
                            // is posted, and the raw response is stored under the per-student
                            // cache key for the next visit. A parse failure posts the fail message
                            // and stores nothing.
                            mItemStudent = ItemStudent.parserStudentData(response);
                            mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                            DBCacheUtils.getInstance().saveData(KEY_STUDENT_INFO_SAVE_IN_CACHE + mStudentId, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                        }
                    }

                    @Override
                    public void onError(String errorResponse) {
                        mWaitDialog.dismiss();
                        try {
                            // Error bodies are parsed for a message to toast. If that parse fails,
                            // the error is only logged.
                            ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                            ToastUtils.show(itemErrorResponse.message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /***********  设置教练是否在每节课前给学员发短信提醒  *************/
    private void setCourseBeforeRemindToServer(long smsAlert, final View switchView) {
        // Called after onClick has already flipped the switch, and it receives the same clicked
        // icon as switchView. Success changes nothing.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", "" + mStudentId);
        params.put("SMSAlerts", "" + smsAlert);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/editStudent",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onError(String errorResponse) {
                        // On error the flag and the icon's selected state are flipped back, so
                        // they return to what they were before the click.
                        isRemindBeforeClass = !isRemindBeforeClass;
                        switchView.setSelected(isRemindBeforeClass);
                        try {
                            ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                            ToastUtils.show(itemErrorResponse.message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    //清空学员所有排课
    private void deleteStudentAllScheduleCourse(){
        // Sends the student id and Status 1 to the delete endpoint. Success only shows a toast,
        // errors are ignored, and the count labels on this screen are not changed here.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("StudentID", "" + mItemStudent.studentId);
        params.put("Status", String.valueOf(1));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/delCourse",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        ToastUtils.show("删除成功");
                    }

                    @Override
                    public void onError(String errorResponse) {

                    }
                });
    }

    /********************************  刷新Ui  ***********************************/
    private void refreshUi() {
        // The call row is made visible here, after mItemStudent has been set.
        lyCallStudent.setVisibility(View.VISIBLE);
        //学员头像
        ImageUtils.loadImage(getApplicationContext(), mItemStudent.studentAvatar, rvStudentAvatar, R.drawable.ic_default_avatar, true , null);
        //备注名
        tvStudentRemarkName.setText(mItemStudent.studentRemark);
        //真实名
        if (TextUtils.isEmpty(mItemStudent.studentRealName)) {
            // An empty or null real name clears the label, so text from an earlier refresh does
            // not remain.
            tvStudentRealName.setText("");
        } else {
            tvStudentRealName.setText(mItemStudent.studentRealName);
        }
        //学员课程统计
        tvNumberOfNotManageCourse.setText("未排课: " + mItemStudent.studentNumberOfNotManageCourse);
        // The total is unscheduled plus scheduled plus finished, and remaining leaves out
        // finished. For example, 3, 2 and 5 show total 10 and remaining 5.
        tvNumberOfTotalCourseCount.setText("总课时: " + (mItemStudent.studentNumberOfNotManageCourse + mItemStudent.studentNumberOfHasManageCourse + mItemStudent.studentNumberOfOverCourse));
        tvNumberOfRemainCourseCount.setText("剩余课程: " + (mItemStudent.studentNumberOfNotManageCourse + mItemStudent.studentNumberOfHasManageCourse));
        mStudentInfoList = ItemStudentInfoList.getStudentInfoList();
        // Rows are removed before they are rebuilt. refreshUi can run once for the cache and again
        // for the server, and without this the rows would appear twice.
        lyStudentInfoListContent.removeAllViews();
        for (int i = 0; i < mStudentInfoList.size(); i++) {

            ItemStudentInfoList itemStudentInfoList = mStudentInfoList.get(i);
            View itemView = View.inflate(mActivity, R.layout.item_student_info_list, null);
            LinearLayout allItem = (LinearLayout) itemView.findViewById(R.id.ly_student_info_item);
            View divider = itemView.findViewById(R.id.view_student_info_list_divider);
            TextView tvItemName = (TextView) itemView.findViewById(R.id.tv_student_info_item_name);
            TextView tvItemExplain = (TextView) itemView.findViewById(R.id.tv_student_info_item_explain);
            ImageView ivItemRight = (ImageView) itemView.findViewById(R.id.iv_student_info_item_right);

            if (itemStudentInfoList.isAddDivider) {
                // The divider is only ever switched on here. Rows without the flag keep whatever
                // visibility the item layout gives it.
                divider.setVisibility(View.VISIBLE);
            }
            //处理右侧图标
            if (itemStudentInfoList.studentInfoItemType.equals(ItemStudentInfoList.ItemType.StudentInfoListRemindBeforeClass)) {
                // Only the remind row gets a switch icon, sized 50 by 45 dp with a 14 dp right
                // margin. Its click listener on the icon routes to the toggle case in onClick. Its
                // selected state starts from the student's isSmsAlert.
                ivItemRight.setImageResource(R.drawable.selector_student_info_list_switch);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivItemRight.getLayoutParams();
                lp.width = ScreenUtils.dip2px(mActivity, 50);
                lp.height = ScreenUtils.dip2px(mActivity, 45);
                lp.setMargins(0, 0, ScreenUtils.dip2px(mActivity, 14), 0);
                ivItemRight.setOnClickListener(this);
                isRemindBeforeClass = mItemStudent.isSmsAlert;
                ivItemRight.setSelected(isRemindBeforeClass);
            } else {
                ivItemRight.setImageResource(R.drawable.ic_mine_item_go_next);
            }
            //设置条目名称
            tvItemName.setText(itemStudentInfoList.studentInfoItemNameResource);
            // The explain text is cleared first, so rows without a case below stay blank.
            tvItemExplain.setText("");
            switch (itemStudentInfoList.studentInfoItemType) {
                case StudentInfoListLookCourseTable:
                    //查看课程表 :  默认是没走课
                    String latestGoCourseTime = TimeUtils.getStringByFormat(mItemStudent.studentLatestGoCourseTime, "yyyy");
                    // A latest course time of 0, or one that formats to the year 1970, is shown as
                    // never attended. Otherwise TimeUtils' description of that time is shown after
                    // the label.
                    tvItemExplain.setText(mItemStudent.studentLatestGoCourseTime == 0 || latestGoCourseTime.equals("1970") ? "还未上过课" : "上次上课:" + TimeUtils.formatDescriptionTime(mItemStudent.studentLatestGoCourseTime));
                    break;
                case StudentInfoListRemindBeforeClass:
                    //课前短信提醒
                    tvItemExplain.setText("(课前短信通知学员)");
                    break;
                case StudentInfoListDefaultCourseType:
                    //默认课程类型
                    tvItemExplain.setText(mDefaultCourseTypeName);
                    break;
            }
            // The row type is stored as the tag so onClick can tell rows apart, because every row
            // shares the id ly_student_info_item.
            allItem.setTag(itemStudentInfoList.studentInfoItemType);
            allItem.setOnClickListener(this);

            lyStudentInfoListContent.addView(itemView);
        }
    }

    @Override
    public void onClick(View v) {
        // Most cases read mItemStudent, so they assume a load has already completed.
        switch (v.getId()) {
            case R.id.tv_student_info_remark_name://教练备注
                // The remark text and the edit row open the same editor with REQUEST_CODE. It
                // returns 100 for a new remark and 101 to close this screen.
                // Before the student has loaded there is nothing to edit.
                if (mItemStudent != null) {
                    ActivityStudentInfoEditMemberData.redirectToActivity(mActivity, mItemStudent.studentId, tvStudentRemarkName.getText().toString(), mItemStudent.studentPhone, REQUEST_CODE);
                }
                break;
            case R.id.ly_call_student://给学员打电话
                Intent intent = new Intent();
                // The dial action opens the dialer with the number filled in rather than placing
                // the call.
                intent.setAction("android.intent.action.DIAL");
                intent.setData(Uri.parse("tel:" + mItemStudent.studentPhone));
                startActivity(intent);
                break;
            case R.id.ly_title_back:
                finish();
                break;
            case R.id.ly_student_info_item:
                // The tag set in refreshUi gives the row type.
                ItemStudentInfoList.ItemType type = (ItemStudentInfoList.ItemType) v.getTag();
                switch (type) {
                    case StudentInfoListLookCourseTable://课程表
                        // The course table uses its own request code, so onActivityResult can
                        // either open scheduling or reload the counts.
                        ActivityLookStudentCourseTable.redirectToActivity(mActivity, mItemStudent.studentId, tvStudentRemarkName.getText().toString(), REQUEST_CODE_STUDENT_COURSE_TABLE);
                        break;
                    case StudentInfoListManageSingleCourse://排课一节
                        ActivityNewAddScheduleCourse.redirectToActivity(mActivity, mItemStudent, REQUEST_CODE);
                        break;
                    case StudentInfoListNewAddTotalCourseCount://添加多节课程
                        ActivityNewAddCourseTotalCount.redirectToActivity(mActivity, mItemStudent.studentId, mItemStudent.studentRemark, mItemStudent.studentPhone, REQUEST_CODE);
                        break;
                    case StudentInfoListDefaultCourseType://课程类型
                        ActivityEditCourseType.redirectToActivity(mActivity, REQUEST_CODE);
                        break;
                    case StudentInfoListEditStudentInfo://修改其它信息
                        ActivityStudentInfoEditMemberData.redirectToActivity(mActivity, mItemStudent.studentId, tvStudentRemarkName.getText().toString(), mItemStudent.studentPhone, REQUEST_CODE);
                        break;
                    case StudentInfoListClearHasManageCourse://清空排课
                        // Deletion runs only after the user confirms; cancel does nothing.
                        DialogUtils.createHasConfirmAndCancelDialog(mActivity, "温馨提示", "确定删除" + mItemStudent.studentRemark + "的所有排课?", "确定", "取消", new DialogUtils.OnButtonClickListener() {
                            @Override
                            public void confirm() {
                                deleteStudentAllScheduleCourse();
                            }

                            @Override
                            public void cancel() {

                            }
                        }).show();
                        break;
                }
                break;
            case R.id.iv_student_info_item_right://课前是否提醒
                // The flag and the icon are flipped before the request, and
                // setCourseBeforeRemindToServer reverts them on error. The value sent is 0 when
                // the switch becomes selected and 1 when it is cleared.
                isRemindBeforeClass = !isRemindBeforeClass;
                v.setSelected(isRemindBeforeClass);
                setCourseBeforeRemindToServer(isRemindBeforeClass ? 0 : 1, v);
                break;
        }
    }
}

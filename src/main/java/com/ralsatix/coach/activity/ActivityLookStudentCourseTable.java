/*
 * Shows one student's course list. onCreate first shows the cached JSON for that student from
 * DBCacheUtils, then asks course/courseList for the first page, and the pull-to-refresh list asks
 * for further pages through onLoadMore. Each parsed page is put in mItems and handed to the
 * adapter by mHandler, which also ends the refresh, sets whether more pages may exist and switches
 * the empty-state view. A successful refresh overwrites the cache. Coming back from a child screen
 * with REQUEST_CODE as its result fetches all loaded rows again in one request.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterStudentCourseTable;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemMainTasksCourse;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.PullToRefreshAndLoadMoreListView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Description:查看学生课表
 */
public class ActivityLookStudentCourseTable extends BaseActivity implements View.OnClickListener, PullToRefreshAndLoadMoreListView.OnRefreshListener,
        PullToRefreshAndLoadMoreListView.OnLoadMoreListener, PullToRefreshAndLoadMoreListView.OnNewScrollListener {
    /**
     * The student id is appended to this prefix, so each student has a separate cache entry.
     */
    private static final String KEY_STUDENT_COURSE_TABLE = "key_student_course_table@";
    /**
     * Used both as the request code and as the result code that onActivityResult waits for.
     */
    public static final int REQUEST_CODE = 105;
    /**
     * Result handed back to the caller when the empty-state add-course view is tapped.
     */
    public static final int RESULT_CODE_NEW_ADD_MANAGE_COURSE = 1001;
    private static final String INTENT_STUDENT_ID = "intent_student_id";

    private static final String INTENT_STUDENT_REMARK_NAME = "intent_student_remark_name";
    /**
     * Minimum time in ms the refresh indicator stays visible, enforced by sendMsgDelay.
     */
    private static final int DEFAULT_LOAD_TIME = 1500;
    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;
    /**
     * Page size sent as limit. A page holding at least half of it, 8 items, counts as a sign that
     * more pages may follow.
     */
    private static final int MSG_DEFAULT_LOAD_COUNT = 16;

    /*返回键*/
    private View backView;

    /*标题栏*/
    private TextView tvTitle;
    /*添加课程*/
    private View addCourseView;
    private TextView tvAddCourse;
    /*课表时间*/
    private TextView tvCourseTableTime;
    /*课表列表*/
    private PullToRefreshAndLoadMoreListView lvStudentCourseTable;

    private Activity mActivity;
    private RequestQueue mQueue;

    /*适配器*/
    private AdapterStudentCourseTable mAdapter;
    /*数据*/
    private List<ItemMainTasksCourse> mItems;


    /*学生的ID*/
    private long mStudentId;
    /*学生的备注名*/
    private String mStudentRemarkName;

    /*开始刷新的时间*/
    private long mRefreshTime;

    /**
     * Refresh results go through notifySetDataChange, and load-more results go through
     * notifyMoreDataChange.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    mAdapter.notifySetDataChange(mItems);
                    lvStudentCourseTable.setCompleteRefresh();
                    // mItems holds only the latest page, so this judges that page alone: 16 rows
                    // gives true, and 7 rows gives false.
                    lvStudentCourseTable.setHasMore(mItems.size() >= MSG_DEFAULT_LOAD_COUNT / 2);
                    checkIsEmptyPage();
                    break;
                case MSG_REFRESH_FAIL:
                    lvStudentCourseTable.setCompleteRefresh();
                    ToastUtils.show(R.string.error_get_data_fail);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    mAdapter.notifyMoreDataChange(mItems);
                    lvStudentCourseTable.setHasMore(mItems.size() >= MSG_DEFAULT_LOAD_COUNT / 2);
                    break;
                case MSG_LOAD_MORE_FAIL:
                    lvStudentCourseTable.setLoadError();
                    break;
            }
        }
    };


    /**
     * The context must be an Activity, because of the cast needed for startActivityForResult; the
     * result goes back to that caller under requestCode.
     */
    public static void redirectToActivity(Context packageContext, long studentId, String studentRemarkName, int requestCode) {
        Intent intent = new Intent(packageContext, ActivityLookStudentCourseTable.class);
        intent.putExtra(INTENT_STUDENT_ID, studentId);
        intent.putExtra(INTENT_STUDENT_REMARK_NAME, studentRemarkName);
        ((Activity) packageContext).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list reloads only when a child screen returns REQUEST_CODE as its result code.
        if (requestCode == REQUEST_CODE && resultCode == REQUEST_CODE)
            getDataBackToStudentCourseTable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_student_course_table);
        initVariable();
        initView();
        initListener();
        // Runs last because it uses the adapter and views set up by the calls above.
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.stop();
        mAdapter.stopQueue();
    }


    private void initVariable() {
        mActivity = ActivityLookStudentCourseTable.this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterStudentCourseTable(mActivity);
        // Defaults to 0 when the extra is missing.
        mStudentId = getIntent().getLongExtra(INTENT_STUDENT_ID, 0);
        mStudentRemarkName = getIntent().getStringExtra(INTENT_STUDENT_REMARK_NAME);
    }

    private void initView() {
        backView = findViewById(R.id.ly_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        addCourseView = findViewById(R.id.ly_add_course_for_student);
        tvAddCourse = (TextView) findViewById(R.id.tv_add_course_for_student);

        lvStudentCourseTable = (PullToRefreshAndLoadMoreListView) findViewById(R.id.lv_student_course_table);
        tvCourseTableTime = (TextView) findViewById(R.id.tv_student_course_table_top_time);
        lvStudentCourseTable.setOnRefresh(this, "下拉重新获取课程", "正在获取课程...");
        lvStudentCourseTable.initVariable(MSG_DEFAULT_LOAD_COUNT, 5, this);
    }

    private void initListener() {
        backView.setOnClickListener(this);
        lvStudentCourseTable.setOnNewScrollListener(this);
        addCourseView.setOnClickListener(this);
    }


    private void bindData() {
        lvStudentCourseTable.setAdapter(mAdapter);
        tvTitle.setText("个人课表");

        // A missing or empty cache entry is ignored, and a parse error is only logged; otherwise
        // the cached list is shown and kept in mItems.
        DBCacheUtils.getInstance().getData(KEY_STUDENT_COURSE_TABLE+mStudentId, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (data == null || data.length() <= 0) {
                } else {
                    try {
                        mItems = ItemMainTasksCourse.parserCourseListData(data);
                        mAdapter.notifySetDataChange(mItems);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // mRefreshTime is still 0 here, so sendMsgDelay posts this first result without delay.
        getCourseListDataFromServer(true);
    }

    /**
     * @param isRefresh 是否是刷新的请求
     */
    public void getCourseListDataFromServer(final boolean isRefresh) {
        // Both modes ask for courses from TimeStart 0 to the end of today. A refresh starts at
        // offset 0, and a load-more starts at the adapter's count: with 16 rows shown, offset is
        // 16 and limit is 16.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("Student",mStudentId+"");
        params.put("TimeStart", "0");
        params.put("TimeEnd", getTimesNight() + "");
        if (isRefresh)
            params.put("offset", "0");
        else
            params.put("offset", String.valueOf(mAdapter.getCount()));
        params.put("limit", MSG_DEFAULT_LOAD_COUNT + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    mItems = ItemMainTasksCourse.parserCourseListData(response);
                    if (isRefresh) {
                        // Only refresh responses are cached, so the cache holds the first page.
                        sendMsgDelay(MSG_REFRESH_SUCCESS);
                        DBCacheUtils.getInstance().saveData(KEY_STUDENT_COURSE_TABLE+mStudentId, response);
                    } else
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isRefresh)
                        mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                    else
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }

            @Override
            public void onError(String errorResponse) {
                // A refresh error ends the spinner and shows the server's message directly,
                // without going through the handler. A load-more error puts the footer into its
                // error state.
                if (isRefresh) {
                    lvStudentCourseTable.setCompleteRefresh();
                    try {
                        ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                        ToastUtils.show(itemErrorResponse.message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
            }
        });
    }


    /**
     * Fetches every row now shown in one request, using the adapter's count as limit from offset
     * 0: with 32 rows the limit is 32, and with an empty list it is 0. It leaves mItems and the
     * cache as they are, and it ignores errors.
     */
    public void getDataBackToStudentCourseTable() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("Student",mStudentId+"");
        params.put("TimeStart", "0");
        params.put("TimeEnd", getTimesNight() + "");
        params.put("offset", "0");
        params.put("limit", String.valueOf(mAdapter.getCount()));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    mAdapter.notifySetDataChange(ItemMainTasksCourse.parserCourseListData(response));
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    private void checkIsEmptyPage() {
        // Called only after a successful refresh. An empty adapter hides the list and shows the
        // add-course view with the student's remark name.
        lvStudentCourseTable.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        addCourseView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        tvAddCourse.setText(mStudentRemarkName + "还没有排过课，点击去排课");
    }


    /**
     * 获取当天24:00的时间戳（秒）
     */
    private static long getTimesNight() {
        Calendar cal = Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day; the
        // result is the end of today in the device's time zone, in seconds.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.MILLISECOND, 000);
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * 延迟方法
     *
     * @param type Handler 的 msg.what
     */
    private void sendMsgDelay(int type) {
        // A response 400 ms after the pull is held back another 1100 ms; a response after 2000 ms
        // is posted at once.
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_LOAD_TIME)
            mHandler.sendEmptyMessage(type);
        else
            mHandler.sendEmptyMessageDelayed(type, DEFAULT_LOAD_TIME - (System.currentTimeMillis()
                    - mRefreshTime));
    }


    @Override
    public void onRefresh() {
        // Recorded before the request so that sendMsgDelay can measure the time elapsed.
        mRefreshTime = System.currentTimeMillis();
        getCourseListDataFromServer(true);
    }

    @Override
    public void onLoadMore() {
        getCourseListDataFromServer(false);
    }

    @Override
    public void onClickFooter(PullToRefreshAndLoadMoreListView.FooterStatus status) {
        // Any footer state except LOADING switches to loading when tapped.
        if (status != PullToRefreshAndLoadMoreListView.FooterStatus.LOADING) {
            lvStudentCourseTable.setFooterLoading();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        } else if (v == addCourseView) {
            // The caller receives this result code, and the screen closes.
            setResult(RESULT_CODE_NEW_ADD_MANAGE_COURSE);
            finish();
        }
    }


    @Override
    public void onScroll(int firstVisibleItem) {
        // Only positions from 1 to count-1 show the header, which reads the adapter item at
        // firstVisibleItem - 1: first visible 3 shows the date and weekday of item 2. Position 0
        // hides the header.
        if (firstVisibleItem > 0 && firstVisibleItem < mAdapter.getCount()) {
            ItemMainTasksCourse itemMainTasksCourse = mAdapter.getItem(firstVisibleItem - 1);
            tvCourseTableTime.setVisibility(View.VISIBLE);
            tvCourseTableTime.setText(TimeUtils.getStringByFormat(itemMainTasksCourse.courseStartTime, "MM月dd日 ") + TimeUtils.getWeek(itemMainTasksCourse.courseStartTime, false));
        } else {
            tvCourseTableTime.setVisibility(View.GONE);
        }
    }
}

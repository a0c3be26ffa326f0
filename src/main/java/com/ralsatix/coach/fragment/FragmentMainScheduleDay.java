/*
 * Shows one day of a coach's schedule: a time column and a schedule view scrolled in step, plus a
 * student list whose rows can be long-pressed and dragged onto the schedule. The parent pager
 * fragment calls setTime with the day's start, which posts MSG_SET_TIME; the handler points the
 * schedule view at that day and, unless the parent is sending, fetches the day's courses and the
 * student list with Volley. Network and database callbacks report back through mHandler messages,
 * which update the views and mCurrentPageStatus. One touch listener, shared by the schedule and
 * the list, runs long press, dragging and taps, and leaveThePage hands changed rows to the parent.
 */
package com.ralsatix.coach.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityCoachToHandleStudentCourse;
import com.ralsatix.coach.adapter.AdapterMainScheduleDayStudent;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.db.tabutils.DBScheduleUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCurrentCourseTypeUtil;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemMainScheduleRow;
import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.schedulescrollview.ObservableScrollView;
import com.ralsatix.coach.widget.schedulescrollview.ScheduleDayRowScrollView;
import com.ralsatix.coach.widget.schedulescrollview.ScheduleTimeDayScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Serves as the schedule view's drag callback (item click, item long click, current dragging
 * item), the scroll listener for both scroll views, the click handler for the retry status bar and
 * the long-click handler for student rows.
 */
public class FragmentMainScheduleDay extends BaseFragment implements ScheduleDayRowScrollView.DragCallBack,
        View.OnClickListener, ObservableScrollView.ScrollListener, AdapterView.OnItemLongClickListener {
    /**
     * 参数：页面位置
     */
    private static final String ARG_POSITION = "arg_start_time";
    /**
     * The coach id is appended to this prefix, so each coach has a separate cached student list.
     */
    private static final String KEY_CACHE_STUDENT = "key_cache_student";

    /**
     * The position is stored in the arguments and read back in initVariable; the handler skips
     * network loads for positions 0 and 4.
     */
    public static FragmentMainScheduleDay getFragment(int position) {
        FragmentMainScheduleDay fragment = new FragmentMainScheduleDay();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Written only by setTime, so it stays 0 until the parent calls it, and initView passes it on
     * as it is.
     */
    private long mThisDayStartTimeMillis;
    /**
     * Stays null until setPageStatus first runs, so the long-press checks that require Success
     * reject every drag until a course load has succeeded.
     */
    private PageStatus mCurrentPageStatus;
    /**
     * Tells on release which way the student's unscheduled count may change: true when the drag
     * began in the student list, false when it began on a schedule row.
     */
    private boolean mIsDraggingStudent;
    /**
     * Time of the last ACTION_DOWN; set to 0 by a move of more than 20 px or by a cancel, so the
     * release is not taken as a tap.
     */
    private long mStartTouchTimeMillis;

    /**
     * Raw screen coordinates of the last ACTION_DOWN; used as the origin for move distance and as
     * the point passed on for a long press or a tap.
     */
    private int mOnLongClickStartX;
    private int mOnLongClickStartY;
    /**
     * Pixel size of the drag overlay, 120 by 48 dp, used to centre it under the finger while
     * dragging from the list.
     */
    private int mStudentViewWidth;
    private int mStudentViewHeight;

    private int mPosition;

    /**
     * True from an accepted long click until the next ACTION_UP or ACTION_CANCEL; while set, move
     * events go to svSchedule.onMove and are consumed.
     */
    private boolean mIsDragging;
    private ItemMainScheduleRow mDraggingItem;

    /**
     * The Timer is created on the first touch and reused; each ACTION_DOWN schedules a new task on
     * it, and the task only posts a message because it runs off the main thread.
     */
    private Timer mLongClickTimer;
    private TimerTask mLongClickTimerTask;

    private Activity mActivity;
    private View mView;
    private View.OnTouchListener mOnDragTouchListener;

    private TextView tvStatusBar;
    private ScheduleTimeDayScrollView svTime;
    private ScheduleDayRowScrollView svSchedule;
    private TextView tvStudents;
    private ListView lvStudents;
    private View layDraggingStudent;

    private AdapterMainScheduleDayStudent mAdapterStudent;

    /**
     * Server rows padded to a whole day; leaveThePage compares the view's current rows against
     * this list to decide whether to send.
     */
    private List<ItemMainScheduleRow> mItems;
    /**
     * Null until a cache or server response parses; onItemLongClick indexes it by list position.
     */
    private List<ItemStudent> mStudentItems;

    private RequestQueue mQueue;

    /**
     * Background callbacks post these codes, so the view work they trigger runs on the looper this
     * Handler was created on.
     */
    private static final int MSG_SET_TIME = 100;
    private static final int MSG_LOAD_DATA_SUCCESS = 101;
    private static final int MSG_LOAD_DATA_FAIL = 102;
    private static final int MSG_LOAD_STUDENT_DATA_SUCCESS = 103;
    private static final int MSG_LOAD_STUDENT_DATA_FAIL = 104;
    private static final int MSG_SV_LONG_CLICK = 105;

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_TIME:
                    // The schedule view is moved to the new day before any loading starts.
                    svSchedule.changeDayStartTimeMillis(mThisDayStartTimeMillis);
                    // While the parent is sending, only the Sending status is shown; sendingFinish
                    // later calls setTime again, which reposts this message and then loads.
                    if (mParent.isSending()){
                        setPageStatus(PageStatus.Sending);
                    }else {
                        if (mPosition != 0 && mPosition!= 4){
                            getDataFromService();
                            getStudentListFromService();
                        }
                    }
                    break;
                case MSG_LOAD_DATA_SUCCESS:
                    setDataToList();
                    setPageStatus(PageStatus.Success);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.error_get_data_fail);
                    setPageStatus(PageStatus.Fail);
                    break;
                case MSG_LOAD_STUDENT_DATA_SUCCESS:
                    // Each student's stored course id is looked up by student id, and a non-empty
                    // result is written into that student's courseId before the adapter is
                    // refreshed.
                    if (mStudentItems.size() > 0) {
                        for (final ItemStudent item : mStudentItems){
                            DBStudentCurrentCourseTypeUtil.getInstance().getData(String.valueOf(item.studentId),
                                    new DBHelper.GetDbData() {
                                        @Override
                                        public void getData(String data) {
                                            if (!TextUtils.isEmpty(data)) {
                                                item.courseId = Integer.parseInt(data);
                                            }
                                        }
                                    });
                        }
                        mAdapterStudent.notifyDataSetChanged(mStudentItems);
                    }
                    break;
                // A failed student load also sets Fail; tapping the status bar then retries only
                // the course request in getDataFromService.
                case MSG_LOAD_STUDENT_DATA_FAIL:
                    ToastUtils.show(R.string.error_get_data_fail);
                    setPageStatus(PageStatus.Fail);
                    break;
                case MSG_SV_LONG_CLICK:
                    // The down position saved by startLongClickTimer is passed on, and svSchedule
                    // decides what lies at that point.
                    svSchedule.onLongClick(mOnLongClickStartX, mOnLongClickStartY);
                    break;
            }
        }
    };
    private FragmentMainScheduleDays mParent;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the caller attaches the returned view.
        mView = inflater.inflate(R.layout.fragment_main_schedule_day, null);
        // Order matters: initVariable creates the queue, adapter and touch listener that initView
        // and initListener use, and bindData sets the adapter before the cached students arrive.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the queue keeps its dispatchers from running further requests once the view is
        // gone.
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = getActivity();
        // The parent must be a FragmentMainScheduleDays or this cast throws ClassCastException.
        mParent = (FragmentMainScheduleDays) getParentFragment();
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapterStudent = new AdapterMainScheduleDayStudent(mActivity);
        mOnDragTouchListener = new OnDragTouchListener();
        mItems = new ArrayList<>();
        // Arguments exist only when the fragment was built by getFragment.
        mPosition = getArguments().getInt(ARG_POSITION);
    }

    private void initView() {
        tvStatusBar = (TextView) mView.findViewById(R.id.tv_main_schedule_day_status_bar);
        svTime = (ScheduleTimeDayScrollView) mView.findViewById(R.id.sv_main_schedule_day_time);
        svSchedule = (ScheduleDayRowScrollView) mView.findViewById(R.id.sv_main_schedule_day);
        // mThisDayStartTimeMillis is still 0 here unless setTime ran earlier; the handler sets the
        // real day later through changeDayStartTimeMillis.
        svSchedule.initContainer(0, mThisDayStartTimeMillis, this);

        tvStudents = (TextView) mView.findViewById(R.id.tv_main_schedule_day_students);
        lvStudents = (ListView) mView.findViewById(R.id.lv_main_schedule_day_students);

        layDraggingStudent = mView.findViewById(R.id.lay_main_schedule_day_dragging_item);
        mStudentViewHeight = ScreenUtils.dip2px(mActivity, 48);
        mStudentViewWidth = ScreenUtils.dip2px(mActivity, 120);
    }

    private void initListener() {
        tvStatusBar.setOnClickListener(this);
        svTime.setOnScrollChangedListener(this);
        svSchedule.setOnScrollChangedListener(this);
        // One listener instance serves both views; it tells them apart by the view it is given.
        svSchedule.setOnTouchListener(mOnDragTouchListener);
        lvStudents.setOnItemLongClickListener(this);
        lvStudents.setOnTouchListener(mOnDragTouchListener);
    }

    private void bindData() {
        lvStudents.setAdapter(mAdapterStudent);
        // The cached list is shown first; the server list replaces it when MSG_SET_TIME loads.
        getStudentListFromCache();
    }

    private void setDataToList() {
        // An empty server result clears the view even if a stored record for the day exists.
        if (mItems.size() == 0) {
            svSchedule.clearItems();
        } else {
            // A stored ItemMainScheduleSendData for this day takes precedence over the server
            // rows, while mItems keeps the server version as the baseline for leaveThePage.
            ItemMainScheduleSendData data = DBScheduleUtils.getInstance().getSingleItem(0, mThisDayStartTimeMillis);
            if (data != null) {
                try {
                    List<ItemMainScheduleRow> items = ItemMainScheduleRow.parserDataJsonToDayList(data);
                    svSchedule.notifyDataSetChanged(items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                svSchedule.notifyDataSetChanged(mItems);
            }
        }
    }

    /**
     * Fills the drag overlay with the student's remark and unscheduled count, e.g. 3 shows
     * "未排(3)节", and looks up the stored course id for the student.
     */
    private void setDataToStudentView(ItemStudent item, View view) {
        ((TextView) view.findViewById(R.id.tv_main_schedule_day_student_name)).setText(item.studentRemark);
        ((TextView) view.findViewById(R.id.tv_main_schedule_day_student_course_count)).setText("未排(" +
                item.studentNumberOfNotManageCourse + ")节");
        DBStudentCurrentCourseTypeUtil.getInstance().getData(String.valueOf(item.studentId),
                new GetStudentCourseIdCallBack(item));
    }

    /**
     * Only the view is cleared; mItems keeps the last loaded rows.
     */
    public void clearData() {
        svSchedule.clearItems();
    }

    /**
     * 设置当天的开始时间并刷新数据
     */
    public void setTime(long thisDayStartTimeMillis) {
        mThisDayStartTimeMillis = thisDayStartTimeMillis;
        if (svSchedule == null) {
            // 若svSchedule为null,说明视图还未创建,延时处理
            mHandler.sendEmptyMessageDelayed(MSG_SET_TIME, 1000);
        } else {
            mHandler.sendEmptyMessage(MSG_SET_TIME);
        }
        // mParent is set with the view; before that there is no title to tell.
        if (mParent != null) mParent.changedPageDay(mThisDayStartTimeMillis);
    }

    /**
     * Loading, Sending and Fail show the bar with matching text, Success hides it, and the status
     * is stored for the drag and retry checks.
     */
    private void setPageStatus(PageStatus status) {
        if (status == PageStatus.Sending) {
            tvStatusBar.setVisibility(View.VISIBLE);
            tvStatusBar.setText(R.string.txt_schedule_status_sending);
        } else if (status == PageStatus.Loading) {
            tvStatusBar.setVisibility(View.VISIBLE);
            tvStatusBar.setText(R.string.txt_schedule_status_loading);
        } else if (status == PageStatus.Success) {
            tvStatusBar.setVisibility(View.GONE);
        } else if (status == PageStatus.Fail) {
            tvStatusBar.setVisibility(View.VISIBLE);
            tvStatusBar.setText(R.string.txt_schedule_status_fail);
        }
        mCurrentPageStatus = status;
    }

    private void getDataFromService() {
        // The Loading status is set before the request, so drags are refused until a success
        // arrives.
        setPageStatus(PageStatus.Loading);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("TimeStart", String.valueOf(mThisDayStartTimeMillis / 1000));
        // The server takes seconds. Example: start 1,500,000,000,000 ms gives TimeStart
        // 1,500,000,000 and TimeEnd 1,500,086,400, which is 86,400 s later.
        params.put("TimeEnd", String.valueOf((mThisDayStartTimeMillis / 1000) + 24 * 60 * 60));
        // A single request for up to 1000 rows starting at offset 0.
        params.put("offset", String.valueOf(0));
        params.put("limit", String.valueOf(1000));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseList",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            List<ItemMainScheduleRow> items = ItemMainScheduleRow.parserRows(response);
                            // The parsed rows are padded to cover the whole day starting at
                            // mThisDayStartTimeMillis before being kept as mItems.
                            mItems = ItemMainScheduleRow.makeItemsAWholeDay(items, mThisDayStartTimeMillis);
                            mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                        }
                    }

                    @Override
                    public void onError(String errorResponse) {
                        try {
                            // The error body is parsed for a message to toast; a body that is not
                            // valid JSON is only printed, but the Fail status is already set.
                            setPageStatus(PageStatus.Fail);
                            ItemErrorResponse error = ItemErrorResponse.parserErrorResponseData(errorResponse);
                            ToastUtils.show(error.message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void getStudentListFromCache() {
        // Reads the cached student JSON stored under the prefix plus the coach id.
        DBCacheUtils.getInstance().getData(KEY_CACHE_STUDENT +
                SPUtils.getInstance().getCoachInfo().coachId, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // A null or empty cache entry changes nothing, so mStudentItems stays as it was.
                if (data != null && data.length() > 0) {
                    try {
                        mStudentItems = ItemStudent.parserStudentsData(data);
                        mHandler.sendEmptyMessage(MSG_LOAD_STUDENT_DATA_SUCCESS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getStudentListFromService(){
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("offset", String.valueOf(0));
        params.put("limit", String.valueOf(1000));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/studentList", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            mStudentItems = ItemStudent.parserStudentsData(response);
                            mHandler.sendEmptyMessage(MSG_LOAD_STUDENT_DATA_SUCCESS);
                            // The raw response is cached only after it parsed, so a response that
                            // failed to parse is never stored.
                            DBCacheUtils.getInstance().saveData(KEY_CACHE_STUDENT +
                                    SPUtils.getInstance().getCoachInfo().coachId, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorResponse) {
                        try {
                            mHandler.sendEmptyMessage(MSG_LOAD_STUDENT_DATA_FAIL);
                            ItemErrorResponse error = ItemErrorResponse.parserErrorResponseData(errorResponse);
                            ToastUtils.show(error.message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onItemClick(final ItemMainScheduleRow item) {
        // The course type entry for the row's courseSpeciesId is read first; a row with a positive
        // id opens by id, otherwise the student name, times and that entry open a new course.
        DBCourseTypeUtils.getInstance().getData(String.valueOf(item.courseSpeciesId), new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (item.id > 0){
                    ActivityCoachToHandleStudentCourse.redirectToActivity(getContext(), item.id);
                }else {
                    ActivityCoachToHandleStudentCourse.redirectToActivity(getContext(),item.studentName, item.startTime,
                            item.endTime, data);
                }
            }
        });
    }

    @Override
    public void onItemLongClick(ItemMainScheduleRow dragItem, int id) {
        // Rows already on the schedule can be dragged only after a successful load; no overlay is
        // shown for them.
        if (mCurrentPageStatus == PageStatus.Success) {
            mDraggingItem = dragItem;
            mParent.setViewPagerScrollable(false);
            mIsDragging = true;
            mIsDraggingStudent = false;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press is refused while the pager is scrolling or before a successful load.
        if (mParent.getIsViewPagerScrolling() || mCurrentPageStatus != PageStatus.Success) {
            return false;
        }
        final ItemStudent item = mStudentItems.get(position);
        // Students with no unscheduled courses cannot be dragged.
        if (item.studentNumberOfNotManageCourse == 0 || mCurrentPageStatus == PageStatus.Loading
                || mCurrentPageStatus == PageStatus.Fail) {
            return false;
        }
        mDraggingItem = new ItemMainScheduleRow();
        mDraggingItem.type = ItemMainScheduleRow.Type.Normal;
        mDraggingItem.studentName = item.studentRemark;
        mDraggingItem.studentId = (int) item.studentId;
        mDraggingItem.courseSpeciesId = item.courseId;
        // The overlay is placed over the pressed row's on-screen rectangle, shifted up by 40 dp
        // and the status bar height, the same offsets used during ACTION_MOVE.
        Rect rect = new Rect(0, 0, 0, 0);
        view.getGlobalVisibleRect(rect);
        layDraggingStudent.setX(rect.left);
        layDraggingStudent.setY(rect.top - ScreenUtils.dip2px(mActivity, 40) -
                ScreenUtils.getStatusBarHeight(mActivity));
        layDraggingStudent.setVisibility(View.VISIBLE);
        setDataToStudentView(item, layDraggingStudent);
        // The adapter marks the dragged row; ACTION_UP resets it with -1.
        mAdapterStudent.setDraggingItem(position);
        mParent.setViewPagerScrollable(false);
        mIsDragging = true;
        mIsDraggingStudent = true;
        // Returning true consumes the long click, so the list does not treat it as a normal click.
        return true;
    }

    @Override
    public ItemMainScheduleRow getDraggingItem() {
        return mDraggingItem;
    }

    /**
     * Writes the stored course id into the given student when the entry is non-empty; text that is
     * not an integer makes Integer.parseInt throw NumberFormatException.
     */
    class GetStudentCourseIdCallBack implements DBHelper.GetDbData {
        ItemStudent mItem;

        GetStudentCourseIdCallBack(ItemStudent item) {
            mItem = item;
        }

        @Override
        public void getData(String data) {
            if (!TextUtils.isEmpty(data)) {
                mItem.courseId = Integer.parseInt(data);
            }
        }
    }

    class OnDragTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false lets the list and scroll view keep handling the gesture
                    // themselves.
                    startLongClickTimer((int) event.getRawX(), (int) event.getRawY());
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture, e.g. a swipe the pager takes over, ends like a release
                    // but is never a tap.
                    mStartTouchTimeMillis = 0;
                case MotionEvent.ACTION_UP:
                    // Cancels a long press that has not fired yet, so lifting early never triggers
                    // it.
                    if (mLongClickTimerTask != null) {
                        mLongClickTimerTask.cancel();
                        mLongClickTimerTask = null;
                    }
                    if (mIsDragging) {
                        layDraggingStudent.setVisibility(View.GONE);
                        mIsDragging = false;
                        // onTouchUp decides the drop. From the list, a true result lowers the
                        // student's unscheduled count by one; from the schedule, a false result
                        // raises it by one; the other two combinations leave the counts unchanged.
                        boolean isRemove = svSchedule.onTouchUp();
                        if (isRemove && mIsDraggingStudent) {
                            mAdapterStudent.changeStudentUnManageCourseCount(mDraggingItem.studentId, -1);
                        } else if(!isRemove && !mIsDraggingStudent){
                            mAdapterStudent.changeStudentUnManageCourseCount(mDraggingItem.studentId, 1);
                        }
                        mAdapterStudent.setDraggingItem(-1);
                        // Pager swiping, turned off when the drag began, is turned back on.
                        mParent.setViewPagerScrollable(true);
                    } else {
                        // A release within 250 ms of the down is a tap: down at 1000 ms and up at
                        // 1200 ms gives 1250 > 1200, so it is a tap, while up at 1300 ms is not.
                        if (mStartTouchTimeMillis + 250 > System.currentTimeMillis()) {
                            // 未达成长按事件，则走点击事件
                            svSchedule.onItemClick(mOnLongClickStartX, mOnLongClickStartY);
                        }
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // Moving more than 20 px from the down point means the release can no longer
                    // count as a tap.
                    if (getMoveDistance((int) event.getRawX(), (int) event.getRawY()) > 20) {
                        mStartTouchTimeMillis = 0;
                    }
                    if (mIsDragging) {
                        // Only drags from the student list move the overlay; for schedule rows
                        // svSchedule handles the visuals.
                        if (v != svSchedule) {
                            //从学生列表拖入，让拖动视图以手指为中心，所以要减去它的一半宽度
                            float x = event.getRawX() - mStudentViewWidth / 2;
                            //需要减掉statusBar的高度
                            float y = event.getRawY() - mStudentViewHeight / 2 -
                                    ScreenUtils.getStatusBarHeight(mActivity) -
                                    ScreenUtils.dip2px(mActivity, 40);
                            layDraggingStudent.setX(x);
                            layDraggingStudent.setY(y);
                        }
                        // The schedule always gets the raw position, so it can track where the
                        // dragged item would land.
                        svSchedule.onMove((int) event.getRawX(), (int) event.getRawY());
                        return true;
                    } else {
                        // Moving more than 20 px before the long press fires cancels it, leaving a
                        // normal scroll.
                        if (getMoveDistance((int) event.getRawX(), (int) event.getRawY()) > 20) {
                            if (mLongClickTimerTask != null) {
                                mLongClickTimerTask.cancel();
                                mLongClickTimerTask = null;
                            }
                        }
                        return false;
                    }
            }
            return false;
        }
    }

    private void startLongClickTimer(int x, int y) {
        // The down time and point are saved for the tap check, the distance checks and the
        // long-press position.
        mStartTouchTimeMillis = System.currentTimeMillis();
        mOnLongClickStartX = x;
        mOnLongClickStartY = y;
        if (mLongClickTimer == null) {
            mLongClickTimer = new Timer();
        }
        mLongClickTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_SV_LONG_CLICK);
            }
        };
        // The long press fires 500 ms after the down unless ACTION_UP, ACTION_CANCEL or a move
        // cancels it first.
        mLongClickTimer.schedule(mLongClickTimerTask, 500);
    }

    /**
     * Straight-line distance from the down point, cut to an int: (100,100) to (112,116) gives
     * sqrt(144+256) = 20, which does not pass the > 20 checks.
     */
    private int getMoveDistance(int touchX, int toucyY) {
        return (int) Math.sqrt((mOnLongClickStartX - touchX) * (mOnLongClickStartX - touchX) +
                (mOnLongClickStartY - toucyY) * (mOnLongClickStartY - toucyY));
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int y, int oldY) {
        // Any scroll of either view is passed to the parent with the new offset.
        mParent.scrollTo(scrollView, y);
    }

    @Override
    public void onClick(View v) {
        if (v == tvStatusBar) {
            // Tapping the status bar retries the course request only while the page shows Fail.
            if (mCurrentPageStatus == PageStatus.Fail) {
                getDataFromService();
            }
        }
    }

    public void scrollTo(ScrollView sv, int y) {
        if (y < 0) {
            // A negative y is replaced by 20.5 times 24 dp; if dip2px returns 48, y becomes 984.
            y = (int) (ScreenUtils.dip2px(mActivity, 24) * 20.5);
        }
        if (sv != svTime) {
            // The listener is detached during the programmatic scroll so the move is not reported
            // back to the parent and echoed here.
            svTime.setOnScrollChangedListener(null);
            svTime.scrollTo(0, y);
            svTime.setOnScrollChangedListener(this);
        }
        if (sv != svSchedule) {
            svSchedule.setOnScrollChangedListener(null);
            svSchedule.scrollTo(0, y);
            svSchedule.setOnScrollChangedListener(this);
        }
    }

    /**
     * 离开页面时，若排课有改动则提交
     */
    public void leaveThePage() {
        // Nothing is sent when the view's rows match the rows last loaded from the server.
        if (!ItemMainScheduleRow.isTheSameList(mItems, svSchedule.getCurrentItems())) {
            try {
                // The current rows are padded to a whole day, turned into a JSON array string and
                // handed to the parent with the day's start.
                mParent.sendData(mThisDayStartTimeMillis, ItemMainScheduleRow.parserListToJsonArray(
                        ItemMainScheduleRow.makeItemsAWholeDay(svSchedule.getCurrentItems(), mThisDayStartTimeMillis),
                        mThisDayStartTimeMillis).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 针对单条数据发送成功后的操作，此处不需要
     */
    public void sendSingleScheduleSuccess(ItemMainScheduleSendData item, boolean isSuccess) {

    }

    public void sendingFinish() {
        // Calling setTime again reposts MSG_SET_TIME, which reloads the day now that the parent is
        // no longer sending.
        setTime(mThisDayStartTimeMillis);
    }

    /**
     * Status shown in the status bar and checked before drags and retries.
     */
    private enum PageStatus {
        Sending,
        Loading,
        Success,
        Fail,
    }
}

/*
 * Shows one week of schedule items in a grid that can be scrolled, tapped, long-pressed and
 * dragged, beside a time column kept at the same vertical offset. setTime stores the week start
 * and posts MSG_SET_TIME, whose handler labels the days. It then either marks the page as sending,
 * when the parent is sending, or fetches the week's courses with Volley. The parsed response
 * reaches the grid through MSG_LOAD_DATA_SUCCESS, and a cached copy from the database is preferred
 * over it. OnDragTouchListener and a Timer turn touches on the grid into taps, long presses and
 * drags. leaveThePage sends the grid's items to the parent when they differ from what was loaded.
 */
package com.ralsatix.coach.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityCoachToHandleStudentCourse;
import com.ralsatix.coach.activity.ActivityNewAddScheduleCourse;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.db.tabutils.DBScheduleUtils;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemMainScheduleRow;
import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.schedulescrollview.MainScheduleDayOfWeekView;
import com.ralsatix.coach.widget.schedulescrollview.ObservableScrollView;
import com.ralsatix.coach.widget.schedulescrollview.ScheduleTimeWeekScrollView;
import com.ralsatix.coach.widget.schedulescrollview.ScheduleWeekScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentMainScheduleWeek extends BaseFragment
        implements ScheduleWeekScrollView.DragCallBack, View.OnClickListener, ObservableScrollView.ScrollListener {
    private View mView;
    private Activity mActivity;
    private RequestQueue mQueue;
    private FragmentMainScheduleWeeks mParent;

    private ScheduleTimeWeekScrollView svTime;
    private ScheduleWeekScrollView svSchedule;

    private MainScheduleDayOfWeekView layDayOfWeek;
    private TextView tvStatusBar;
    /**
     * Courses from the last successful load, one inner list per day as built by
     * makeItemsAWholeWeek. leaveThePage compares the grid against this list to decide whether
     * anything changed.
     */
    private List<List<ItemMainScheduleRow>> mWeekItems;

    private View.OnTouchListener mOnDragTouchListener;
    private ItemMainScheduleRow mDraggingItem;
    /**
     * Set only by onItemLongClick while the page is in Success state, and cleared on the next up
     * or cancel. While true, moves go to svSchedule.onMove and the parent pager cannot swipe.
     */
    private boolean mIsDragging;
    private Timer mLongClickTimer;
    private TimerTask mLongClickTimerTask;
    private int mOnLongClickStartX;
    private int mOnLongClickStartY;
    /**
     * Time of the last down event. It is zeroed once the finger moves more than 20 px or the
     * gesture is cancelled, so an up counts as a tap only if it comes within 250 ms of an unmoved
     * down.
     */
    private long mStartTouchTimeMillis;

    private long mThisWeekStartTimeMillis;
    /**
     * Pixel width of one half-hour unit, derived from the screen width in initView. Every size
     * given to the two scroll views, and the default scroll offset, is a multiple of it.
     */
    private int mHalfHourLength;

    private static final String ARG_POSITION = "arg_start_time";
    /**
     * Index passed in through getFragment. Pages at 0 and 4 are not loaded from the server when
     * their time is set.
     */
    private int position;

    private enum PageStatus {Sending, Loading, Success, Fail}

    /**
     * Null until the first setPageStatus call. onItemLongClick acts only on Success, and the
     * status bar's click acts only on Fail.
     */
    private PageStatus mCurrentPageStatus;

    private static final int MSG_SET_TIME = 100;
    private static final int MSG_LOAD_DATA_SUCCESS = 101;
    private static final int MSG_LOAD_DATA_FAIL = 102;
    private static final int MSG_SV_LONG_CLICK = 103;
    /**
     * Every view update goes through this handler, including work started from Volley callbacks
     * and from the long-click Timer's own thread.
     */
    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_TIME:
                    layDayOfWeek.initDate(mThisWeekStartTimeMillis);
                    svSchedule.setWeekStartTime(mThisWeekStartTimeMillis);
                    // While the parent is sending, the page shows the sending bar instead of
                    // loading; sendingFinish later calls setTime again to load.
                    if (mParent.isSending()) {
                        setPageStatus(PageStatus.Sending);
                    } else if (position != 0 && position != 4) {
                        getDataFromService();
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
                case MSG_SV_LONG_CLICK:
                    // Uses the coordinates saved at the down event, not the finger's current
                    // position.
                    svSchedule.onLongClick(mOnLongClickStartX, mOnLongClickStartY);
                    break;
            }
        }
    };

    public static FragmentMainScheduleWeek getFragment(int position) {
        FragmentMainScheduleWeek fragment = new FragmentMainScheduleWeek();
        Bundle bundle = new Bundle();
        // The index goes into the arguments bundle, so it is still there when the system recreates
        // the fragment.
        bundle.putInt(ARG_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_main_schedule_week, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops this page's own request queue, created in initVariable, so it processes no further
        // requests once the views are gone.
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = getActivity();
        mParent = (FragmentMainScheduleWeeks) getParentFragment();
        mQueue = Volley.newRequestQueue(mActivity);
        mOnDragTouchListener = new OnDragTouchListener();
        mWeekItems = new ArrayList<>();

        position = getArguments().getInt(ARG_POSITION);
    }

    private void initView() {
        tvStatusBar = (TextView) mView.findViewById(R.id.tv_main_schedule_week_status_bar);

        svTime = (ScheduleTimeWeekScrollView) mView.findViewById(R.id.sv_main_schedule_week_time);
        svSchedule = (ScheduleWeekScrollView) mView.findViewById(R.id.sv_main_schedule_week_days);

        // 先布置id和被占位相关的组件并测量它们
        layDayOfWeek = (MainScheduleDayOfWeekView) mView.findViewById(R.id.lay_main_schedule_week_day_of_week);
        View layHolder = mView.findViewById(R.id.lay_main_schedule_week_place_holder);
        // measure(0,0) passes UNSPECIFIED specs, so the holder reports its natural width before
        // layout has run.
        layHolder.measure(0,0);
        // The width left beside the holder is split into 14 half-hour units. E.g. a 1080 px screen
        // with an 80 px holder gives (1080 - 80) / 14 = 71 px, and integer division drops the
        // remainder.
        mHalfHourLength = (ScreenUtils.getScreenWidth(mActivity) - layHolder.getMeasuredWidth()) / 14;
        svTime.init(mHalfHourLength);
        // With 71 px units this passes 106, 106, 48 × 71 = 3408 and 71; the casts truncate 106.5
        // to 106.
        svSchedule.init((int)(mHalfHourLength * 1.5), (int)(mHalfHourLength * 1.5), mHalfHourLength * 48,
                mHalfHourLength, this);
    }

    private void initListener() {
        tvStatusBar.setOnClickListener(this);

        svTime.setOnScrollChangedListener(this);
        svSchedule.setOnScrollChangedListener(this);
        // Only the grid gets the drag listener; the time column just scrolls.
        svSchedule.setOnTouchListener(mOnDragTouchListener);
    }

    private void bindData() {
    }

    private void setDataToList() {
        //从缓存中获取数据库信息，同步该周的课程
        if (mWeekItems == null || mWeekItems.size() == 0) {
            svSchedule.clearItems();
            return;
        }
        // A stored copy for this week start takes priority over the server list. If that copy
        // fails to parse, the grid keeps whatever it showed before.
        ItemMainScheduleSendData dataItem = DBScheduleUtils.getInstance().getSingleItem(1, mThisWeekStartTimeMillis);
        if (dataItem != null) {
            try {
                List<List<ItemMainScheduleRow>> cacheItems  = ItemMainScheduleRow.parserDataJsonToWeekList(dataItem);
                svSchedule.notifyDataSetChanged(cacheItems);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            svSchedule.notifyDataSetChanged(mWeekItems);
        }
    }

    public void clearData() {
        // Empties the grid and the day header without touching mWeekItems or the page status.
        svSchedule.clearItems();
        layDayOfWeek.clearData();
    }

    public void setTime(long thisWeekStartTimeMillis) {
        mThisWeekStartTimeMillis = thisWeekStartTimeMillis;
        // mParent is set with the view; before that there is no title to tell.
        if (mParent != null) mParent.changedPageWeek(mThisWeekStartTimeMillis);
        if (svSchedule == null) {
            // Before onCreateView the views don't exist yet, so the message is delayed 1 s to give
            // them time. Otherwise it is handled on the next loop pass.
            mHandler.sendEmptyMessageDelayed(MSG_SET_TIME, 1000);
        } else {
            mHandler.sendEmptyMessage(MSG_SET_TIME);
        }
    }

    private void setPageStatus(PageStatus status) {
        // Sending, Loading and Fail show the status bar with matching text, and Success hides it.
        // The status is recorded last, so the click and long-press checks see the new value.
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
        setPageStatus(PageStatus.Loading);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The parameters are in seconds: the week start in milliseconds is divided by 1000, and
        // the end is 604800 s (7 × 24 × 3600) later. E.g. 1000000000000 ms gives TimeStart
        // 1000000000 and TimeEnd 1000604800.
        params.put("TimeStart", String.valueOf(mThisWeekStartTimeMillis / 1000));
        params.put("TimeEnd", String.valueOf(mThisWeekStartTimeMillis / 1000 + 604800L));
        // At most 1000 courses are requested, from offset 0, in one call.
        params.put("offset", "0");
        params.put("limit", "1000");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseList",
                params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The flat row list is regrouped into per-day lists for this week. A parse
                    // error sends MSG_LOAD_DATA_FAIL instead, which shows a toast and the fail
                    // bar.
                    mWeekItems = ItemMainScheduleRow.makeItemsAWholeWeek(
                            ItemMainScheduleRow.parserRows(response), mThisWeekStartTimeMillis);
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                }

            }

            @Override
            public void onError(String errorResponse) {
                try {
                    // Unlike a parse failure, this path sets Fail directly. It shows the server's
                    // own message when the error body can be parsed.
                    setPageStatus(PageStatus.Fail);
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onItemClick(final ItemMainScheduleRow item) {
        //编辑原有课程
        DBCourseTypeUtils.getInstance().getData(String.valueOf(item.courseSpeciesId), new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                //正常情况下的新建或编辑课程借口
                if (item.id > 0) {
                    ActivityCoachToHandleStudentCourse.redirectToActivity(getContext(), item.id);
                } else {
                    //不正常情况下调用的修改课程接口
                    ActivityCoachToHandleStudentCourse.redirectToActivity(getContext(), item.studentName, item.startTime, item.endTime, data);
                }

            }
        });
    }

    @Override
    public void onEmptyItemClick(long newCourseStartTime) {
        //增加新课程
        ActivityNewAddScheduleCourse.redirectToActivity(mActivity, newCourseStartTime);
    }

    @Override
    public void onItemLongClick(ItemMainScheduleRow dragItem, int id) {
        //开始拖拽
        if (mCurrentPageStatus == PageStatus.Success) {
            mDraggingItem = dragItem;
            // The parent pager is locked so that horizontal drag moves don't switch weeks; the
            // next ACTION_UP or ACTION_CANCEL unlocks it.
            mParent.setViewPagerScrollable(false);
            mIsDragging = true;
        }
    }

    @Override
    public ItemMainScheduleRow getDraggingItem() {
        return mDraggingItem;
    }

    private int getMoveDistance(int x, int y) {
        // Straight-line distance in raw screen pixels from the down point, truncated to int. E.g.
        // moving 12 px across and 16 px down gives 20, which is still within the 20 px limit used
        // for taps and long presses.
        return (int) Math.sqrt((mOnLongClickStartX - x) * (mOnLongClickStartX - x) + (mOnLongClickStartY - y) * (mOnLongClickStartY - y));
    }

    class OnDragTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false for down, up and undragged moves leaves the gesture to the scroll
            // view as well; only drag moves and other actions are consumed.
            boolean consumed = false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startLongClickTimer((int) event.getRawX(), (int) event.getRawY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (getMoveDistance((int) event.getRawX(), (int) event.getRawY()) > 20) {
                        // Leaving the 20 px range rules out a tap for the rest of this gesture,
                        // even if the finger comes back.
                        mStartTouchTimeMillis = 0;
                    }
                    if (mIsDragging) {
                        svSchedule.onMove((int) event.getRawX(), (int) event.getRawY());
                        consumed = true;
                    } else if (getMoveDistance((int) event.getRawX(), (int) event.getRawY()) > 20
                            && mLongClickTimerTask != null) {
                        // Moving too far before the 500 ms timer fires cancels the pending long
                        // press; a drag already in progress keeps running.
                        mLongClickTimerTask.cancel();
                        mLongClickTimerTask = null;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture, e.g. a swipe the pager takes over, ends like a release
                    // but is never a tap.
                    mStartTouchTimeMillis = 0;
                case MotionEvent.ACTION_UP:
                    // Cancels a long press that has not fired yet, so a quick tap never also
                    // becomes a long press.
                    if (mLongClickTimerTask != null) {
                        mLongClickTimerTask.cancel();
                        mLongClickTimerTask = null;
                    }
                    if (mIsDragging) {
                        mParent.setViewPagerScrollable(true);
                        mIsDragging = false;
                        svSchedule.onTouchUp();
                    } else if (mStartTouchTimeMillis + 250 > System.currentTimeMillis()) {
                        svSchedule.onItemClick(mOnLongClickStartX, mOnLongClickStartY);
                    }
                    break;
                default:
                    // Any other action, such as extra-pointer events, is reported as consumed.
                    consumed = true;
                    break;
            }
            return consumed;
        }
    }

    private void startLongClickTimer(int rawX, int rawY) {
        mStartTouchTimeMillis = System.currentTimeMillis();
        mOnLongClickStartX = rawX;
        mOnLongClickStartY = rawY;
        // One Timer is reused for every gesture, and each down schedules a fresh task on it.
        if (mLongClickTimer == null) {
            mLongClickTimer = new Timer();
        }
        mLongClickTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so the long click is handed
                // to mHandler to reach the views.
                mHandler.sendEmptyMessage(MSG_SV_LONG_CLICK);
            }
        };
        mLongClickTimer.schedule(mLongClickTimerTask, 500L);
    }

    @Override
    public void onClick(View v) {
        if (v == tvStatusBar) {
            // Tapping the bar retries the load only after a failure; while loading or sending, the
            // tap does nothing.
            if (mCurrentPageStatus == PageStatus.Fail) {
                getDataFromService();
            }
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int y, int oldY) {
        // The offset is passed up so the parent can spread it through its adapter.
        mParent.scrollTo(scrollView, y);
    }

    public void scrollTo(ScrollView sv, int y) {
        // A negative y asks for the default position, 20.5 units down, e.g. 71 × 20.5 = 1455 px
        // after truncation.
        if (y < 0) y = (int) (mHalfHourLength * 20.5);
        if (sv != svTime){
            // The listener is detached during the programmatic scroll, so the move is not reported
            // back through onScrollChanged and bounced around again. The view the user scrolled is
            // skipped.
            svTime.setOnScrollChangedListener(null);
            svTime.scrollTo(0, y);
            svTime.setOnScrollChangedListener(this);
        }
        if (sv != svSchedule){
            svSchedule.setOnScrollChangedListener(null);
            svSchedule.scrollTo(0, y);
            svSchedule.setOnScrollChangedListener(this);
        }
    }

    public void leaveThePage() {
        List<ItemMainScheduleRow> items = new ArrayList<ItemMainScheduleRow>();
        // Both sides are flattened to one list so isTheSameList can compare what was loaded with
        // what the grid now holds, e.g. after a drag.
        for (int i = 0; i < mWeekItems.size(); i ++){
            items.addAll(mWeekItems.get(i));
        }
        if (!ItemMainScheduleRow.isTheSameList(items, svSchedule.getCurrentItems())){
            try {
                List<ItemMainScheduleRow> weekItems = new ArrayList<>();
                // The changed items are regrouped by day for this week and flattened again, so
                // they pass through the same per-day grouping as loaded data before being
                // serialised.
                List<List<ItemMainScheduleRow>> itemsList = ItemMainScheduleRow.makeItemsAWholeWeek(
                        svSchedule.getCurrentItems(), mThisWeekStartTimeMillis);
                for (int i = 0; i < itemsList.size(); i ++) {
                    weekItems.addAll(itemsList.get(i));
                }
                JSONArray jsonArray = ItemMainScheduleRow.parserListToJsonArray(weekItems, mThisWeekStartTimeMillis);
                mParent.sendData(mThisWeekStartTimeMillis, jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendSingleScheduleSuccess(ItemMainScheduleSendData item, boolean isSuccess) {
    }

    public void sendingFinish() {
        // Re-running setTime with the same week reloads the page: MSG_SET_TIME checks the parent's
        // sending state again and fetches if it is clear.
        setTime(mThisWeekStartTimeMillis);
    }
}

/*
 * Shows the coach's courses, mixed with message rows, in a pull-to-refresh list paged 16 courses
 * at a time from the courseList endpoint, with a time window from 0 to the next local midnight and
 * Status 1. Start-up shows this coach's cached JSON and then requests the first page; refresh and
 * load-more responses land in mTaskItems and are applied through mHandler, which also switches
 * between the list and the add-course view when nothing is loaded. Each later resume re-requests
 * all loaded rows, and scrolling keeps a sticky header showing the date or message label of the
 * top row.
 */
package com.ralsatix.coach.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityMessage;
import com.ralsatix.coach.activity.ActivityNewAddScheduleCourse;
import com.ralsatix.coach.adapter.AdapterMainTask;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemMainTasksCourse;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.PullToRefreshAndLoadMoreListView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentMainTask extends BaseFragment implements View.OnClickListener,
		PullToRefreshAndLoadMoreListView.OnRefreshListener, PullToRefreshAndLoadMoreListView.OnLoadMoreListener,
		PullToRefreshAndLoadMoreListView.OnNewScrollListener {

	/**
	 * Prefix of the cache key; the coach id is appended so each coach's cached first page is
	 * stored separately.
	 */
	public static final String KEY_SAVE_MAIN_TASK_IN_CACHE = "key_save_main_task_in_cache";
	public static final String KEY_SAVE_ALL_STATUS_MAIN_TASK_IN_CACHE = "key_save_all_status_main_task_in_cache@";

	private static final String VOLLEY_TAG_MAIN_TASK = "volley_tag_main_task";

	private static final int DEFAULT_LOAD_TIME = 1500;

	private static final int MSG_REFRESH_SUCCESS = 100;
	private static final int MSG_REFRESH_FAIL = 101;

	private static final int MSG_LOAD_MORE_SUCCESS = 102;
	private static final int MSG_LOAD_MORE_FAIL = 103;

	/**
	 * Page size of 16; half of it, 8, is the has-more threshold.
	 */
	private static final int MSG_DEFAULT_LOAD_COUNT = 2 * 8;

	public static final int REQUEST_CODE = 104;
	public static final int RESULT_CODE_MAIN_TASK_DETAIL = 105;

	public static final String INTENT_COURSE_TIME_CHANGE = "intent_course_time_change";

	private View mView;
	private LinearLayout lyMainTaskToMessage;
	private TextView tvMainTaskTopTime;
	private PullToRefreshAndLoadMoreListView lvMainTask;
	private View allView;
	private View popWindowBg;
	private View addCourseView;

	private Activity mActivity;
	private RequestQueue mQueue;
	private long mRefreshTime;

	public AdapterMainTask mAdapter;
	private List<ItemMainTasksCourse> mTaskItems;

	/**
	 * Cleared after the first onResume so updateDataWhenBackToMainTaskPage runs only on later
	 * resumes, not right after bindData's request.
	 */
	private boolean isFistEntry = true;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_main_task, null);

        initVariable();
		initView();
		initListener();
		bindData();

        return mView;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mQueue.stop();
		mAdapter.stopQueue();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isFistEntry) {
			updateDataWhenBackToMainTaskPage();
		}
		isFistEntry = false;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_REFRESH_SUCCESS:
					lvMainTask.setCompleteRefresh();
					mAdapter.notifySetDataChange(mTaskItems);
					// Another page is assumed when this page holds at least 8 rows, e.g. 8 gives
					// true and 7 false; a null list gives false.
					lvMainTask.setHasMore(mTaskItems != null && mTaskItems.size() >= (MSG_DEFAULT_LOAD_COUNT / 2));
					// Switches to the add-course view when the adapter ends up empty.
					checkIsEmptyPage();
					break;
				case MSG_REFRESH_FAIL:
					lvMainTask.setCompleteRefresh();
					ToastUtils.show(R.string.error_get_data_fail);
					break;
				case MSG_LOAD_MORE_SUCCESS:
					// Load-more appends to the adapter rather than replacing its rows.
					mAdapter.notifyMoreDataChange(mTaskItems);
					lvMainTask.setHasMore(mTaskItems != null && mTaskItems.size() >= (MSG_DEFAULT_LOAD_COUNT / 2));
					checkIsEmptyPage();
					break;
				case MSG_LOAD_MORE_FAIL:
					lvMainTask.setLoadError();
					break;
			}
		}
	};

	private void initVariable() {
		mActivity = getActivity();
		mQueue = Volley.newRequestQueue(mActivity);
	}

	private void initView() {
		tvMainTaskTopTime = (TextView) mView.findViewById(R.id.tv_main_task_top_time);

        allView = mView.findViewById(R.id.ly_all_main_task);
        popWindowBg = mView.findViewById(R.id.pop_window_view_bg);
        addCourseView = mView.findViewById(R.id.ly_add_course);

		lyMainTaskToMessage = (LinearLayout) mView.findViewById(R.id.ly_main_task_message);

		lvMainTask = (PullToRefreshAndLoadMoreListView) mView.findViewById(R.id.lv_main_task);
		lvMainTask.setOnRefresh(this, "下拉重新获取课程", "正在获取课程...");
		lvMainTask.initVariable(MSG_DEFAULT_LOAD_COUNT, 5, this);
	}

	private void initListener() {
		lyMainTaskToMessage.setOnClickListener(this);
		addCourseView.setOnClickListener(this);
		lvMainTask.setOnNewScrollListener(this);
	}

	private void bindData() {
		// The adapter is given the container, popup background, add-course view and list, so it is
		// created here only after initView has found them.
		mAdapter = new AdapterMainTask(mActivity, allView, popWindowBg, addCourseView, lvMainTask);
		lvMainTask.setAdapter(mAdapter);

		getDataFromCache();
		getCourseListDataFromServer(true);
	}

	private void getDataFromCache() {
		// Shows the last cached first page for this coach before bindData's network request
		// returns; malformed JSON leaves the list as it was.
		DBCacheUtils.getInstance().getData(KEY_SAVE_MAIN_TASK_IN_CACHE + SPUtils.getInstance().getCoachInfo().coachId, new DBHelper.GetDbData() {

			@Override
			public void getData(String result) {
				if (result != null && result.length() > 0) {
					try {
						mTaskItems = ItemMainTasksCourse.parserCourseListData(result);
						mAdapter.notifySetDataChange(mTaskItems);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void getCourseListDataFromServer(final boolean isRefresh) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

		// The window runs from 0 up to the next local midnight, in epoch seconds.
		params.put("TimeStart", "" + 0);
		params.put("TimeEnd", "" + getTimesNight());

		if (isRefresh) {
			// Cancels an older pending list request so it cannot overwrite the fresh first page.
			mQueue.cancelAll(VOLLEY_TAG_MAIN_TASK);
			params.put("offset", "0");
		} else {
			// The next page starts after the course rows the adapter already holds; the message
			// rows above them are not courses.
			int courseCount = 0;
			for (ItemMainTasksCourse item : mAdapter.mItems) {
				if (item.itemType == AdapterMainTask.TYPE_ITEM_NORMAL) courseCount++;
			}
			params.put("offset", courseCount + "");
		}
		params.put("limit", MSG_DEFAULT_LOAD_COUNT + "");
		params.put("Status", "1");

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseList",
                params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String result) {
				try {
					mTaskItems = ItemMainTasksCourse.parserCourseListData(result);
					if (isRefresh) {
						sendMsgDelay(MSG_REFRESH_SUCCESS);
						// Only first-page responses are cached, under the same coach-specific key
						// read at start-up.
						DBCacheUtils.getInstance().saveData(KEY_SAVE_MAIN_TASK_IN_CACHE + SPUtils.getInstance().getCoachInfo().coachId, result);
					} else {
						mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A response that fails to parse is reported through the handler, which also
					// ends the refresh indicator for a refresh.
					if (isRefresh) {
						mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
					} else {
						mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
					}
				}
			}

			@Override
			public void onError(String result) {
				// Only a refresh shows the server's error text; a load-more failure puts the
				// footer into its error state.
				if (isRefresh) {
					lvMainTask.setCompleteRefresh();
					ItemErrorResponse itemErrorResponse;
					try {
						itemErrorResponse = ItemErrorResponse
								.parserErrorResponseData(result);
						ToastUtils.show(itemErrorResponse.message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
				}
			}
		}, VOLLEY_TAG_MAIN_TASK);
	}

	public void updateDataWhenBackToMainTaskPage() {

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

		params.put("TimeStart", "" + 0);
		params.put("TimeEnd", "" + getTimesNight());
		params.put("offset", "0");
		// Asks for one row more than the adapter holds and replaces the list, so the loaded range
		// is refreshed in one request, e.g. 25 rows when 24 are shown.
		params.put("limit", String.valueOf(mAdapter.getCount() + 1));
		params.put("Status", "1");

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseList",
                params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String result) {
				try {
					List<ItemMainTasksCourse> updateMainTaskItems = ItemMainTasksCourse.parserCourseListData(result);
					mAdapter.notifySetDataChange(updateMainTaskItems);
					// Recomputes has-more from the returned size with the same at-least-8 rule as
					// the handler.
					lvMainTask.setHasMore(updateMainTaskItems != null && updateMainTaskItems.size() >= (MSG_DEFAULT_LOAD_COUNT / 2));
					checkIsEmptyPage();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String result) {
			}
		});
	}

	/**
	 * Setting HOUR_OF_DAY to 24 on the lenient Calendar rolls over to 00:00 of the next day, so
	 * the result is the coming local midnight in seconds, not milliseconds.
	 */
	private static long getTimesNight() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return (cal.getTimeInMillis()) / 1000;
	}

	/**
	 * Keeps the refresh indicator up for at least DEFAULT_LOAD_TIME after onRefresh: a reply after
	 * 300 ms is posted 1200 ms later, one after 1600 ms at once; mRefreshTime is 0 for bindData's
	 * request, so that one is not delayed.
	 */
	private void sendMsgDelay(int refreshType) {
		if (System.currentTimeMillis() - mRefreshTime > DEFAULT_LOAD_TIME) {
			mHandler.sendEmptyMessage(refreshType);
		} else {
			mHandler.sendEmptyMessageDelayed(refreshType, DEFAULT_LOAD_TIME - (System.currentTimeMillis() - mRefreshTime));
		}
	}

	/**
	 * After this call only one of the two views is visible: the list when the adapter has rows,
	 * the add-course view when it has none.
	 */
	private void checkIsEmptyPage() {
		lvMainTask.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
		addCourseView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ly_main_task_message:
				ActivityMessage.redirectToActivity(mActivity);
				break;
			case R.id.ly_add_course:
				ActivityNewAddScheduleCourse.redirectToActivity(mActivity);
				break;
		}
	}

	@Override
	public void onRefresh() {
		// Recorded before the request so sendMsgDelay can measure how long the indicator has been
		// visible.
		mRefreshTime = System.currentTimeMillis();
		getCourseListDataFromServer(true);
	}

	@Override
	public void onLoadMore() {
		getCourseListDataFromServer(false);
	}

	@Override
	public void onClickFooter(PullToRefreshAndLoadMoreListView.FooterStatus mIsLoadingStatus) {
		if (mIsLoadingStatus != PullToRefreshAndLoadMoreListView.FooterStatus.LOADING) {
			lvMainTask.setFooterLoading();
		}
	}

	@Override
	public void onScroll(int firstVisibleItem) {
		// Position 0 and positions at or past the adapter count hide the header; otherwise list
		// position p reads adapter item p - 1, e.g. position 3 reads item 2.
		if (firstVisibleItem > 0 && firstVisibleItem < mAdapter.getCount()) {
			ItemMainTasksCourse itemMainTasksCourse = mAdapter.getItem(firstVisibleItem - 1);
			int itemType = itemMainTasksCourse.itemType;
			// type 0 shows the course date, types 1 and 2 show the message header
			if (itemType == AdapterMainTask.TYPE_ITEM_NORMAL) {
				tvMainTaskTopTime.setVisibility(View.VISIBLE);
				tvMainTaskTopTime.setText(TimeUtils.getStringByFormat(itemMainTasksCourse.courseStartTime, "MM月dd日 ") + TimeUtils.getWeek(itemMainTasksCourse.courseStartTime, false));
			}else if(itemType == AdapterMainTask.TYPE_ITEM_MESSAGE || itemType == AdapterMainTask.TYPE_ITEM_MESSAGE_ARTICLE){
                tvMainTaskTopTime.setVisibility(View.VISIBLE);
				tvMainTaskTopTime.setText("消息");
            }
		} else {
			tvMainTaskTopTime.setVisibility(View.GONE);
		}
	}

}

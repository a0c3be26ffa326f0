/*
 * Shows the coach's students in a pull-to-refresh list that pages through the studentList endpoint
 * 20 rows at a time. On view creation the cached JSON is shown first, then a refresh request
 * replaces it and rewrites the cache. Network callbacks parse the response into mItems and post a
 * message to mHandler, which updates the adapter and the list's refresh, has-more and error
 * states. Returning to the page re-requests as many rows as are loaded, while
 * updateNewAddStudentInfo requests one extra row and makes onResume skip its refresh until that
 * response arrives.
 */
package com.ralsatix.coach.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityAddStudent;
import com.ralsatix.coach.adapter.AdapterMainStudent;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.PullToRefreshAndLoadMoreListView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentMainStudent extends BaseFragment implements View.OnClickListener,
		PullToRefreshAndLoadMoreListView.OnRefreshListener, PullToRefreshAndLoadMoreListView.OnLoadMoreListener {

    /**
     * Cache key under which the raw JSON of the last successful first-page response is saved and
     * read back at start-up.
     */
    private static final String KEY_SAVE_STUDENT_IN_CACHE = "key_save_student_in_cache";
	/**
	 * Page size sent as the limit; half of it, 10, is the threshold that decides whether another
	 * page may exist.
	 */
	private static final int MSG_DEFAULT_COUNT = 20;

	public static final int REQUEST_CODE_ADD_STUDENT = 1001;
	public static final int RESULT_CODE_ADD_STUDENT = 1002;

	private static final String VOLLEY_TAG_MAIN_STUDENT = "volley_tag_main_student";
	private static final String VOLLEY_TAG_UPDATE_STUDENT = "volley_tag_update_student";

	/**
	 * Minimum time in milliseconds a pull-to-refresh indicator stays up; see sendMsgDelay.
	 */
	private static final int DEFAULT_LOAD_TIME = 1500;

	private static final int MSG_REFRESH_SUCCESS = 100;
	private static final int MSG_REFRESH_FAIL = 101;

	private static final int MSG_LOAD_MORE_SUCCESS = 103;
	private static final int MSG_LOAD_MORE_FAIL = 104;

	private View mView;
	private ImageView ivTitleRight;
	private View backView;
	private TextView tvTitle;
	private PullToRefreshAndLoadMoreListView lvMainStudent;

	private Activity mActivity;
	private RequestQueue mQueue;
	/**
	 * Start of the current pull-to-refresh in epoch ms; it is still 0 for the request made by
	 * bindData, so that first result is posted without delay.
	 */
	private long mRefreshTime;

	private AdapterMainStudent mAdapter;
	private List<ItemStudent> mItems;

	/**
	 * Skip the first onResume and onHiddenChanged, which follow view creation while bindData is
	 * already loading data.
	 */
	private boolean isFirstRunOnResume = true;
	private boolean isFirstRunOnHidden = true;

	/**
	 * Set while a request started by updateNewAddStudentInfo is in flight; onResume skips its own
	 * refresh then, and both callbacks of that request clear it.
	 */
	private boolean isUpdateNewAddStudentOnMainPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_main_student, null);

        initVariable();
		initView();
		initListener();
		bindData();

        return mView;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops this fragment's queue and the adapter's queue so no response is handled after the
		// views are gone.
		mQueue.stop();
		mAdapter.stopQueue();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isFirstRunOnResume) {
			if (isUpdateNewAddStudentOnMainPage) {
				return;
			}
			// Re-requests exactly as many rows as are shown, so the list is refreshed without
			// losing pages already loaded.
			updateStudentListInfo(mAdapter.getCount());
		}
		isFirstRunOnResume = false;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (!isFirstRunOnHidden) {
				// Redraws from the cached data when the fragment is shown again, but not on the
				// first visibility change.
				mAdapter.notifySetDataFromCache();
			}
		}
		isFirstRunOnHidden = false;
	}

	/**
	 * Applies the view updates that network callbacks schedule; a Handler built without a Looper
	 * uses the looper of the thread that creates the fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_REFRESH_SUCCESS:
					lvMainStudent.setCompleteRefresh();
					mAdapter.notifySetDataChange(mItems);
					// More pages are assumed only when this page has over 10 rows: 12 rows gives
					// true, 10 rows gives false.
					lvMainStudent.setHasMore(mItems.size() > (MSG_DEFAULT_COUNT / 2));
					break;
				case MSG_REFRESH_FAIL:
					lvMainStudent.setCompleteRefresh();
					ToastUtils.show(R.string.error_get_data_fail);
					break;
				case MSG_LOAD_MORE_SUCCESS:
					// Load-more appends the new page, while the refresh case above replaces the
					// data.
					mAdapter.notifySetMoreDataChange(mItems);
					lvMainStudent.setHasMore(mItems.size() > (MSG_DEFAULT_COUNT / 2));
					break;
				case MSG_LOAD_MORE_FAIL:
					lvMainStudent.setLoadError();
					break;
			}
		}
	};

	private void initVariable() {
		mActivity = getActivity();
		mQueue = Volley.newRequestQueue(mActivity);
		mAdapter = new AdapterMainStudent(mActivity);
	}

	private void initView() {
		backView = mView.findViewById(R.id.ly_title_back);
		backView.setVisibility(View.INVISIBLE);

		tvTitle = (TextView) mView.findViewById(R.id.tv_title);

		ivTitleRight = (ImageView) mView.findViewById(R.id.iv_title_right);
		ivTitleRight.setVisibility(View.VISIBLE);
		ivTitleRight.setImageResource(R.drawable.ic_manage_student_add_student);

        lvMainStudent = (PullToRefreshAndLoadMoreListView) mView.findViewById(R.id.lv_student_list);
		lvMainStudent.setOnRefresh(this, "下拉重新获取学员", "正在获取学员...");
		lvMainStudent.initVariable(MSG_DEFAULT_COUNT, 5, this);
	}

	private void initListener() {
		mView.findViewById(R.id.ly_title_right).setOnClickListener(this);
	}

	private void bindData() {
		tvTitle.setText("学员管理");
		lvMainStudent.setAdapter(mAdapter);

		getDataFromCache();
		getStudentsListData(true);
	}

	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(KEY_SAVE_STUDENT_IN_CACHE, new DBHelper.GetDbData() {

			@Override
			public void getData(String result) {
				if (result != null && result.length() > 0) {
					try {
						// Fills the list from cache so rows show before the network refresh
						// returns; a malformed cache leaves it as it was.
						mItems = ItemStudent.parserStudentsData(result);
                        mAdapter.notifySetDataChange(mItems);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void getStudentsListData(final boolean isRefresh) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		if (isRefresh) {
			// A refresh cancels any pending list request so an older page cannot overwrite the new
			// first page.
			mQueue.cancelAll(VOLLEY_TAG_MAIN_STUDENT);
			params.put("offset", "0");
		} else {
			// Load-more continues after the rows already loaded, e.g. offset 40 when 40 rows are
			// shown.
			params.put("offset", mAdapter.getCount() + "");
		}
		params.put("limit", MSG_DEFAULT_COUNT + "");

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/studentList",
                params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String result) {
				try {
					mItems = ItemStudent.parserStudentsData(result);
					if (isRefresh) {
						sendMsgDelay(MSG_REFRESH_SUCCESS);
						// Only first-page responses are cached, so appended pages are not part of
						// the stored JSON.
						DBCacheUtils.getInstance().saveData(KEY_SAVE_STUDENT_IN_CACHE, result);
					} else {
						mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					lvMainStudent.setCompleteRefresh();
					if (isRefresh) {
						mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
					} else {
						mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
					}
				}
			}

			@Override
			public void onError(String result) {
				// A failed refresh shows the server's error message; a failed load-more only puts
				// the footer into its error state.
				if (isRefresh) {
					lvMainStudent.setCompleteRefresh();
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
		}, VOLLEY_TAG_MAIN_STUDENT);
	}

    private void updateStudentListInfo(int loadStudentCount) {
		// When called with the current row count, as from onResume, the list is first redrawn from
		// cache and then refreshed from the server.
		if (loadStudentCount == mAdapter.getCount()) {
			mAdapter.notifySetDataFromCache();
		}
		// Cancels an earlier update so two overlapping update responses cannot be applied out of
		// order.
		mQueue.cancelAll(VOLLEY_TAG_UPDATE_STUDENT);

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("offset", "0");
		params.put("limit", loadStudentCount + "");

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/studentList",
                params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String result) {
				try {
					// This local list shadows the mItems field, so the field used by the paging
					// handler is left unchanged.
					List<ItemStudent> mItems = ItemStudent.parserStudentsData(result);

					mAdapter.notifySetDataChange(mItems);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				isUpdateNewAddStudentOnMainPage = false;
			}

			@Override
			public void onError(String result) {
				ItemErrorResponse itemErrorResponse;
				try {
					itemErrorResponse = ItemErrorResponse
							.parserErrorResponseData(result);
					ToastUtils.show(itemErrorResponse.message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				isUpdateNewAddStudentOnMainPage = false;
			}
		}, VOLLEY_TAG_UPDATE_STUDENT);
	}

	/**
	 * Delivers a refresh result no sooner than DEFAULT_LOAD_TIME after the pull began: a reply
	 * after 400 ms is posted with a 1100 ms delay, one after 2000 ms at once.
	 */
	private void sendMsgDelay(int refreshType) {
		if (System.currentTimeMillis() - mRefreshTime > DEFAULT_LOAD_TIME) {
			mHandler.sendEmptyMessage(refreshType);
		} else {
			mHandler.sendEmptyMessageDelayed(refreshType, DEFAULT_LOAD_TIME - (System.currentTimeMillis() - mRefreshTime));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ly_title_right:
                ActivityAddStudent.redirectToActivity(mActivity, REQUEST_CODE_ADD_STUDENT);
				break;
		}
	}

	@Override
	public void onRefresh() {
		mRefreshTime = System.currentTimeMillis();
		getStudentsListData(true);
	}

	@Override
	public void onLoadMore() {
		getStudentsListData(false);
	}

	@Override
	public void onClickFooter(PullToRefreshAndLoadMoreListView.FooterStatus mIsLoadingStatus) {
		// Tapping the footer restarts loading unless a load is already running.
		if (mIsLoadingStatus != PullToRefreshAndLoadMoreListView.FooterStatus.LOADING) {
			lvMainStudent.setFooterLoading();
		}
	}

	/**
	 * Requests one row more than is shown so a newly added student fits without dropping the last
	 * loaded row; the flag stops onResume from sending a second request.
	 */
	public void updateNewAddStudentInfo() {
		isUpdateNewAddStudentOnMainPage = true;
		updateStudentListInfo(mAdapter.getCount() + 1);
	}
}

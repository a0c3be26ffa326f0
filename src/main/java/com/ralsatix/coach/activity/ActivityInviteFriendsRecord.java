/*
 * Shows a paged list of past invitations, with pull-to-refresh and load-more. getDataFromServer
 * posts an offset and a limit to "user/invitedRecord". A refresh asks from offset 0, and a
 * load-more asks from the number of rows the adapter already holds. Each reply is parsed into
 * mItems, and the handler is sent a success or failure message that depends on isRefresh. The
 * handler then replaces or appends the adapter data and sets whether more pages exist. After a
 * refresh, checkIsEmpty swaps the list for an empty page when no rows remain, and tapping that
 * page closes the screen.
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
import com.ralsatix.coach.adapter.AdapterInviteRecord;
import com.ralsatix.coach.entity.ItemInviteRecord;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.PullToRefreshAndLoadMoreListView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * <p>
 * 邀请朋友记录界面
 * </p>
 */
public class ActivityInviteFriendsRecord extends BaseActivity implements View.OnClickListener, PullToRefreshAndLoadMoreListView.OnRefreshListener, PullToRefreshAndLoadMoreListView.OnLoadMoreListener {

    /**
     * Page size sent as "limit"; half of it is the threshold for deciding whether another page may
     * exist.
     */
    private static final int DEFAULT_MSG_LOAD_COUNT = 20;

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    // ----------------------------------------------------------------------------------------------------------------
    // Variable
    private Activity mActivity;
    private RequestQueue mQueue;
    private AdapterInviteRecord mAdapter;
    /**
     * Holds only the last parsed page, replaced on each reply; the adapter keeps the rows actually
     * shown.
     */
    private List<ItemInviteRecord> mItems;

    private TextView tvTitle;
    private PullToRefreshAndLoadMoreListView lvInviteRecord;
    private View emptyPage;

    /**
     * Network callbacks only post message codes; all list and adapter updates happen here on the
     * main thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_REFRESH_SUCCESS:
                    lvInviteRecord.setCompleteRefresh();
                    mAdapter.notifyDataSetChanged(mItems);
                    // More pages are assumed when the page has at least 20/2 = 10 rows. With 12
                    // rows the footer still offers more, while with 9 rows it does not.
                    lvInviteRecord.setHasMore(mItems.size() >= DEFAULT_MSG_LOAD_COUNT/2);
                    checkIsEmpty();
                    break;
                case MSG_REFRESH_FAIL:
                    lvInviteRecord.setCompleteRefresh();
                    ToastUtils.show(R.string.error_get_data_fail);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    // Appends the new page to the rows already shown, unlike the refresh case,
                    // which replaces them.
                    mAdapter.notifyMoreData(mItems);
                    lvInviteRecord.setHasMore(mItems.size() >= DEFAULT_MSG_LOAD_COUNT/2);
                    break;
                case MSG_LOAD_MORE_FAIL:
                    // Only the footer changes to an error state; the rows already loaded stay.
                    lvInviteRecord.setLoadError();
                    break;
            }
        }
    };





    // ----------------------------------------------------------------------------------------------------------------
    // Static Method
    public static void redirectToActivity(Context context){
        Intent intent = new Intent(context,ActivityInviteFriendsRecord.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Overwrite Method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends_record);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this screen's own queue, created in initVariable.
        mQueue.stop();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Init Method
    private void initVariable(){
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterInviteRecord(mActivity);
    }

    private void initView(){
        tvTitle = (TextView) findViewById(R.id.tv_title);
        lvInviteRecord = (PullToRefreshAndLoadMoreListView) findViewById(R.id.lv_invite_friends_record);
        emptyPage = findViewById(R.id.ly_invite_friends_empty);
        // Sets this activity as refresh listener and passes the labels shown while pulling and
        // while fetching.
        lvInviteRecord.setOnRefresh(this,"下拉重新邀请记录","正在获取邀请记录...");
        // Passes the page size and this activity as the load-more listener, so the list's paging
        // matches the "limit" sent to the server.
        lvInviteRecord.initVariable(DEFAULT_MSG_LOAD_COUNT, 5, this);
    }

    private void initListener(){
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        emptyPage.setOnClickListener(this);
    }


    private void bindData(){
        tvTitle.setText("过往邀请");
        lvInviteRecord.setAdapter(mAdapter);
        // The first load goes through the refresh path, so it sets the initial hasMore and the
        // empty page.
        getDataFromServer(true);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Action Method
    private void getDataFromServer(final boolean isRefresh){
        HashMap<String,String> params = VolleyUtils.getBaseHttpParams();
        // Offset for the next page: with 40 rows already in the adapter, a load-more sends "40",
        // and a refresh always sends "0".
        params.put("offset",isRefresh?"0":mAdapter.getCount()+"");
        params.put("limit",DEFAULT_MSG_LOAD_COUNT + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT+"user/invitedRecord", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Whether the parse succeeds or fails, isRefresh decides which message the
                    // handler receives.
                    mItems = ItemInviteRecord.parserInviteData(response);
                    if(isRefresh){
                        mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                    }else{
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                    }
                } catch (JSONException e) {
                    if(isRefresh){
                        mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                    }else{
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
                if(isRefresh){
                    mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                }else{
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }
        });
    }
    // ----------------------------------------------------------------------------------------------------------------
    // Action Method
    private void checkIsEmpty(){
        // Only the refresh path calls this, so the list and the empty page show exactly one of the
        // two based on the adapter's row count.
        lvInviteRecord.setVisibility(mAdapter.getCount()==0?View.GONE:View.VISIBLE);
        emptyPage.setVisibility(mAdapter.getCount()==0?View.VISIBLE:View.GONE);
    }
    // ----------------------------------------------------------------------------------------------------------------
    // Callback Method
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ly_title_back:
                finish();
                break;
            case R.id.ly_invite_friends_empty:
                // Tapping the empty page closes the screen, the same as the back button.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        getDataFromServer(true);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(false);
    }

    @Override
    public void onClickFooter(PullToRefreshAndLoadMoreListView.FooterStatus status) {
        // A tap on the footer while it is not already loading puts it into the loading state; this
        // method does not call getDataFromServer itself.
        if(status != PullToRefreshAndLoadMoreListView.FooterStatus.LOADING){
            lvInviteRecord.setFooterLoading();
        }
    }


}

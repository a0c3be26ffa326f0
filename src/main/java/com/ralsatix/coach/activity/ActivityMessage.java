/*
 * Lists the coach's messages, showing a cached copy first and then replacing it with the server's
 * list, and lets the user open, delete or clear messages. Network callbacks update state and post
 * codes to mHandler, which redraws the adapter, shows a failure toast or removes one row. mItems
 * holds the latest parsed list, and mSelectPosition holds the row chosen from the context menu,
 * which the handler removes only after the server confirms the delete. Tapping a row marks an
 * unread message as read on the server and opens its link in ActivityBrowser.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterMessage;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemMessage;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMessage extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Handler codes: 100 redraws the list from mItems, 101 shows a fetch error and 102 removes the
     * row at mSelectPosition.
     */
    private static final int MSG_REMOVE_DATA = 102;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_REFRESH_SUCCESS = 100;
    /**
     * Upper bound on messages fetched in the single request; nothing beyond this many is loaded.
     */
    private static final int MSG_LOAD_COUNT = 1000;
    /**
     * Cache key for the raw server response; bindData reads it, and each fetch that parses writes
     * it.
     */
    private static final String KEY_SAVE_MSG_IN_CACHE = "key_save_msg_in_cache";

    private Activity mActivity;
    private List<ItemMessage> mItems;
    private RequestQueue mQueue;
    private TextView tvTitle;
    private ListView lvMessage;
    private AdapterMessage mAdapter;
    private TextView tvTitleRight;
    private Dialog mWaitDialog;
    /**
     * Row chosen from the context menu, kept here because the delete completes later and the
     * handler then removes this row.
     */
    private int mSelectPosition;

    public static void redirectToActivity(Context context) {

        Intent intent = new Intent(context, ActivityMessage.class);
        // NEW_TASK lets the screen be started from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 处理列表刷新、获取失败提示和删除单条消息
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case MSG_REFRESH_SUCCESS:
                    mAdapter.notifySetDataChange(mItems);
                    break;

                case MSG_REFRESH_FAIL:
                    ToastUtils.show(R.string.error_get_data_fail);
                    break;

                case MSG_REMOVE_DATA:
                    mAdapter.remove(mSelectPosition);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterMessage(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);

        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setText("清空");
        tvTitleRight.setTextColor(getResources().getColor(R.color.white));

        lvMessage = (ListView) findViewById(R.id.lv_message);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        lvMessage.setOnItemClickListener(this);
        tvTitleRight.setOnClickListener(this);
        // The activity itself supplies the long-press menu through onCreateContextMenu.
        lvMessage.setOnCreateContextMenuListener(this);
    }

    private void bindData() {
        tvTitle.setText("消息");
        lvMessage.setAdapter(mAdapter);
        // Shows cached messages right away. An empty or missing cache is skipped, and unparsable
        // data only prints a trace. The server fetch that follows replaces this list.
        DBCacheUtils.getInstance().getData(KEY_SAVE_MSG_IN_CACHE, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (data != null && data.length() > 0) {
                    try {
                        mItems = ItemMessage.parserMessageListData(data);
                        mAdapter.notifySetDataChange(mItems);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        getDataFromServer();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The only entry has id 0, which onContextItemSelected treats as delete.
        menu.add(Menu.NONE, 0, Menu.NONE, "删除");

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int position = cmi.position;
        // The menu position counts header rows, so with exactly one header the index is shifted
        // down to match the adapter; with no header it is used as is.
        if (lvMessage.getHeaderViewsCount() == 1) {
            position--;
        }

        switch (item.getItemId()) {
            case 0:

                mSelectPosition = position;
                // Passing -1 as the second argument sends only MsgID, deleting just this message.
                deleteMessage(mAdapter.getItem(position).msgId, -1);
                break;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * 与服务端交互，获取所有消息数据
     */
    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Always requests the first page, from offset 0 up to MSG_LOAD_COUNT items.
        params.put("offset", 0 + "");
        params.put("limit", MSG_LOAD_COUNT + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/message", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    mItems = ItemMessage.parserMessageListData(response);
                    mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                    // The response is cached only after it parses; a parse failure shows the error
                    // toast and keeps the old cache.
                    DBCacheUtils.getInstance().saveData(KEY_SAVE_MSG_IN_CACHE, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                }
            }

            @Override
            public void onError(String errorResponse) {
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
     * 删除消息
     *
     * @param msgId       要删除的消息id  -1表示删除全部
     * @param deleteAllMsg 1 表示删除全部  -1表示不删除全部消息
     */
    private void deleteMessage(final long msgId, long deleteAllMsg) {

        mWaitDialog.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // A -1 in either argument leaves that field out, so the context menu sends only MsgID and
        // the clear button sends only DelAll=1.
        if (msgId != -1) {

            params.put("MsgID", msgId + "");
        }
        if (deleteAllMsg != -1) {

            params.put("DelAll", deleteAllMsg + "");
        }
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/delMessage", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {

                mWaitDialog.dismiss();
                // With a single id, only the selected row is removed; clearing all sets mItems to
                // null and redraws the list from it.
                if (msgId != -1) {

                    mHandler.sendEmptyMessage(MSG_REMOVE_DATA);
                } else {

                    mItems = null;
                    mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                }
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
     * 编辑消息的状态
     *
     * @param msgId        消息编号
     * @param itemPosition 局部刷新列表中要更新的元素位置
     */
    private void EditMsgStatusToServer(long msgId, final int itemPosition) {

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("MsgID", msgId + "");
        // Marks just this one message (EditAll 0) with status 1. On success the adapter updates
        // the row at itemPosition, and failures are ignored.
        params.put("EditAll", "0");
        params.put("Status", 1 + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/editMessage", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {

                mAdapter.updateReadMessage(itemPosition);

            }

            @Override
            public void onError(String errorResponse) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_title_back:
                finish();
                break;

            case R.id.tv_title_right:
                // Clears every message: no MsgID is sent, only DelAll=1.
                deleteMessage(-1, 1);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The read-status request is sent only for unread rows and runs alongside opening the
        // link, which happens whether or not the request succeeds.
        if (mAdapter.getItem(position).isUnReadMsg) {
            EditMsgStatusToServer(mAdapter.getItem(position).msgId, position);
        }
        ActivityBrowser.redirectToActivity(mActivity, mAdapter.getItem(position).msgTitle, mAdapter.getItem(position).msgLink);
    }
}

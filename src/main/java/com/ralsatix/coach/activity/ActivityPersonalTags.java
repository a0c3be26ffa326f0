/*
 * Lets the coach pick personal tags from a server-provided default list plus their own custom
 * tags, then saves the choice. bindData posts to user/defTages, and the parsed list becomes
 * mItems. refreshTag then rebuilds one PersonalTagView per item inside the FlowLayout and ticks
 * the tags saved in the cached coach info. The last entry of mItems acts as an add button that
 * opens ActivityPersonalTagsEdit for a result; each returned tag is inserted before the last two
 * entries and the views are rebuilt. mItems is the shared state: each view's tag is its index in
 * that list, and taps flip its isSelected flag, which the title-right button joins and posts to
 * user/editinfo.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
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
import com.ralsatix.coach.entity.ItemPersonalTag;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.view.PersonalTagView;
import com.ralsatix.coach.widget.FlowLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 教练-个人标签编辑页面
 */
public class ActivityPersonalTags extends BaseActivity implements View.OnClickListener {

    /**
     * The only message the handler acts on; sending it is how every rebuild through refreshTag is
     * triggered.
     */
    private static final int MSG_REFRESH_TAG = 100;
    /**
     * Request code for the custom-tag editor, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE = 101;

    private Activity mActivity;

    private TextView tvTitle;
    private TextView tvTitleRight;

    private FlowLayout flTags;

    private List<ItemPersonalTag> mItems;

    private RequestQueue mQueue;

    private Dialog mWaitDialog;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage and the view rebuild run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_REFRESH_TAG:
                    refreshTag();
                    break;
                default:
                    break;
            }
        }
    };
    private OnTagClickListener mTagListener;

    /**
     * 页面跳转函数
     *
     * @param ctx
     */
    public static void redirectToActivity(Context ctx) {
        Intent intent = new Intent(ctx, ActivityPersonalTags.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the custom-tag editor adds a tag; a cancelled editor or an empty
        // entry leaves mItems untouched.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String tagContent = data.getStringExtra("tag");
                // The new tag starts selected, so it is included in the next save without a tap.
                ItemPersonalTag item = new ItemPersonalTag();
                item.isSelected = true;
                item.tagName = tagContent;
                // Inserts ahead of the last two entries so the add button stays last; with 10
                // items the tag goes to index 8, pushing the old items 8 and 9 to 9 and 10. mItems
                // needs at least two entries here.
                mItems.add(mItems.size() - 2, item);
                mHandler.sendEmptyMessage(MSG_REFRESH_TAG);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_tags);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the request queue's dispatchers together with the activity.
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mTagListener = new OnTagClickListener();
        // The wait dialog is created once and is shown or dismissed around each save.
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        tvTitleRight.setVisibility(View.VISIBLE);
        flTags = (FlowLayout) findViewById(R.id.fl_personal_tags);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        tvTitleRight.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("个人标签");
        getDefaultTagsFromServer();
    }


    private void getDefaultTagsFromServer() {
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/defTages", VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Replaces mItems wholesale with the server list; the rebuild goes through the
                    // handler rather than calling refreshTag directly.
                    mItems = ItemPersonalTag.parserTagsData(response);
                    mHandler.sendEmptyMessage(MSG_REFRESH_TAG);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {

            }
        });
    }
    private void refreshTag() {
        // The saved tags preselect on the first build only; a rebuild keeps what was tapped off.
        boolean firstBuild = flTags.getChildCount() == 0;
        flTags.removeAllViews();
        //更新选中标签
        List<ItemPersonalTag> selectedPersonalTags = ItemPersonalTag.parserPersonalTagsData(SPUtils.getInstance().getCoachInfo().coachTags);//当前选中的标签
        List<ItemPersonalTag> customSelectedPersonalTags = new ArrayList<>();//自定义标签
        //把自定义标签从选中标签里提取出来
        for (int i = 0; i < selectedPersonalTags.size(); i++) {
            ItemPersonalTag selectedPersonalTag = selectedPersonalTags.get(i);
            for (int j = 0; j < mItems.size(); j++) {
                ItemPersonalTag defaultPersonalTag = mItems.get(j);
                if (selectedPersonalTag.tagName.equals(defaultPersonalTag.tagName)) {
                    break;

                } else if (j == mItems.size() - 1) {
                    customSelectedPersonalTags.add(selectedPersonalTag);
                }
            }
        }
        //把自定义标签填入默认的标签里
        mItems.addAll(mItems.size() - 2, customSelectedPersonalTags);
        //遍历所有显示的标签
        for (int i = 0; i < mItems.size(); i++) {
            ItemPersonalTag itemPersonalTag = mItems.get(i);
            PersonalTagView personalTagView = new PersonalTagView(mActivity);
            flTags.addView(personalTagView);
            personalTagView.initTag(itemPersonalTag.tagName);
            // On the first build, items whose name matches a saved tag are marked selected in both
            // the view and mItems.
            if (firstBuild && null != selectedPersonalTags && selectedPersonalTags.size() > 0) {
                for (ItemPersonalTag selectedPersonalTag : selectedPersonalTags) {
                    if (itemPersonalTag.tagName.equals(selectedPersonalTag.tagName)) {
                        personalTagView.setSelected(true);
                        itemPersonalTag.isSelected = true;
                    }
                }
            }
            // Views are recreated on every rebuild, so selection is restored from isSelected,
            // which holds every tap made since the first build.
            if (itemPersonalTag.isSelected) {
                personalTagView.setSelected(true);
                itemPersonalTag.isSelected = true;
            }
            // The index lets OnTagClickListener find the matching entry in mItems.
            personalTagView.setTag(i);
            personalTagView.setOnClickListener(mTagListener);
            //如果位于最后一个，说明是自定义标签
            if (i == mItems.size() - 1) {
                personalTagView.setBackgroundResource(R.drawable.shape_personal_tag_custom_tag_bg);
                //点击跳转到自定义标签编辑页面
                personalTagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityPersonalTagsEdit.redirectToActivity(mActivity, REQUEST_CODE);
                    }
                });
            }
        }

    }

    private void saveTag(String tag) {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("Tags", tag);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/editinfo", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The page closes only after the server accepts the save; on error the dialog is
                // dismissed and the page stays open for another try.
                mWaitDialog.dismiss();
                finish();
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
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
                // Nothing is saved before the default tags have loaded.
                if (mItems == null) {
                    break;
                }
                StringBuffer tagBuffer = new StringBuffer();
                // Stops before the last entry so the add button is never saved. Each selected name
                // is followed by a comma, so A and C selected gives "A,C," and no selection gives
                // an empty string.
                for (int i = 0; i < mItems.size() - 1; i++) {
                    if (mItems.get(i).isSelected) {
                        tagBuffer.append(mItems.get(i).tagName);
                        tagBuffer.append(",");
                    }
                }
                try {
                    // Encodes with the platform default charset and decodes as UTF-8; the catch
                    // covers the checked exception that the charset-name constructor declares.
                    saveTag(new String(tagBuffer.toString().getBytes(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the tapped tag, keeping the view's selected state and the item's isSelected flag in
     * step so a rebuild shows the same choice.
     */
    private class OnTagClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (v.isSelected()) {
                v.setSelected(false);
                mItems.get(position).isSelected = false;
            } else {
                v.setSelected(true);
                mItems.get(position).isSelected = true;
            }
        }
    }
}

/*
 * Shows the user's invitation data and offers three actions: share an invite, send it by SMS to a
 * picked contact, or enter someone else's invite code. onCreate runs the init steps, then bindData
 * calls getShareData. That request posts to "user/invitation", parses the reply into
 * mItemShareData and posts MSG_REFRESH_UI, so refreshUi fills the views on the main thread's
 * handler. The contact picker and the invite-code editor both return through onActivityResult
 * under REQUEST_CODE and are told apart by the "type" extra. After an invite code is accepted,
 * getShareData runs again so the counts and code reload.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemShareData;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.wxapi.WXEntryActivity;

import java.util.HashMap;

import org.json.JSONException;

/**
 * <p>
 * 邀请朋友界面
 * </p>
 */
public class ActivityInviteFriends extends BaseActivity implements View.OnClickListener {

    /**
     * Shared by both child screens started for a result; onActivityResult uses the returned "type"
     * extra, not this code, to decide what to do.
     */
    private static final int REQUEST_CODE = 101;


    /**
     * The only message mHandler acts on; any other `what` value is ignored.
     */
    private static final int MSG_REFRESH_UI = 100;
    // ----------------------------------------------------------------------------------------------------------------
    // Variable
    private Activity mActivity;
    /**
     * Created per activity in initVariable and stopped in onDestroy, so it is used only while this
     * screen exists.
     */
    private RequestQueue mQueue;
    private Dialog mWaitDialog;
    /**
     * Stays null until the first successful getShareData; the SMS and share paths check it, so
     * they do nothing before that load.
     */
    private ItemShareData mItemShareData;
    public static final int TYPE_EDIT_SHARE_TO_CONTACT_BOX = 102;

    /**
     * Created as a field, so it is bound to the looper of the thread building the activity (the
     * main thread); network callbacks reach the views only through it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_REFRESH_UI:
                    refreshUi();
                    break;
            }
        }
    };


    // ----------------------------------------------------------------------------------------------------------------
    // Static Method
    public static void redirectToActivity(Context context){
        Intent intent = new Intent(context,ActivityInviteFriends.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Overwrite Method
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are dropped before `data` is read; a result
        // with no "type" extra defaults to 0, which matches no case.
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK){
            int callBackType = data.getIntExtra("type", 0);
            switch (callBackType){
                case TYPE_EDIT_SHARE_TO_CONTACT_BOX:
                    // As with WeChat, nothing is sent until the share data has loaded.
                    if(mItemShareData == null){
                        break;
                    }
                    data.getStringExtra("name");
                    // The picked contact's phone goes into an "smsto:" URI, and the body is
                    // shareMsg followed by shareUrl on its own line.
                    String phone = data.getStringExtra("phone");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("vnd.android-dir/mms-sms");
                    intent.setData(Uri.parse("smsto:"+phone));
                    intent.putExtra("sms_body",mItemShareData.shareMsg+"\n"+mItemShareData.shareUrl);
                    startActivity(intent);
                    break;
                case ActivityProfessionalInfoEdit.TYPE_EDIT_INVITE_CODE:
                    // The editor returns the typed code as "firstValue"; a null or empty value
                    // sends no request.
                    String inviteCode = data.getStringExtra("firstValue");
                    if(!TextUtils.isEmpty(inviteCode)){
                        inputInviteCode(inviteCode);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        // Order matters: initVariable creates the queue and dialog, and initView finds the views;
        // initListener and bindData use both, so they run after.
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

    // ----------------------------------------------------------------------------------------------------------------
    // Init Method
    private void initVariable(){
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // One wait dialog, created here, is shown and dismissed around each invite-code
        // submission.
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private TextView tvTitle;
    private ImageView ivInviteFriends;
    private LinearLayout lyShareToContactBox;
    private View shareDialogBg;
    private TextView tvFreeMsgCount;
    private TextView tvFriendsCountUpgrade;
    private TextView tvInviteFriendsCode;
    private Button btnInputCode;
    private void initView(){
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivInviteFriends = (ImageView) findViewById(R.id.iv_invite_friends);
        shareDialogBg = findViewById(R.id.share_dialog_view_bg);
        lyShareToContactBox = (LinearLayout) findViewById(R.id.ly_invite_friends_share_to_contact_box);
        tvFreeMsgCount = (TextView) findViewById(R.id.tv_invite_friends_free_msg_count);
        tvFriendsCountUpgrade = (TextView) findViewById(R.id.tv_invite_friends_count);
        tvInviteFriendsCode = (TextView) findViewById(R.id.tv_invite_friends_invite_code);
        btnInputCode = (Button) findViewById(R.id.btn_input_code);
    }

    private void initListener(){
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        findViewById(R.id.ly_share_to_we_chat).setOnClickListener(this);
        findViewById(R.id.tv_invite_friends_record).setOnClickListener(this);
        btnInputCode.setOnClickListener(this);
        lyShareToContactBox.setOnClickListener(this);
    }


    private void bindData(){
        tvTitle.setText("邀请好友");
        getShareData();
    }

    private void getShareData(){
        // Sends only the base parameters. If the JSON does not parse, mItemShareData keeps its
        // previous value and no refresh is posted.
        VolleyUtils.post(mQueue, Constants.URL_ROOT+"user/invitation", VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    mItemShareData = ItemShareData.parserShareData(response);
                    mHandler.sendEmptyMessage(MSG_REFRESH_UI);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {

            }
        });
    }


    // ----------------------------------------------------------------------------------------------------------------
    // Action Method

    /**
     * 输入邀请码
     */
    public void inputInviteCode(String shareCode){
        // Shown before the request, and dismissed in both the success and the error callback, so
        // it cannot stay open after a reply.
        mWaitDialog.show();
        HashMap<String,String> params = VolleyUtils.getBaseHttpParams();
        // The server expects the code under the key "ShareCode", added on top of the base
        // parameters.
        params.put("ShareCode",shareCode);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/useInvitation", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                // Reloads the share data so the counts and code shown match what the server holds
                // after the code was used.
                getShareData();
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                try {
                    // The server's error body is parsed for a message to toast. If that body is
                    // not valid JSON, nothing is shown and only the stack trace is printed.
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Called only from mHandler after a successful parse, so mItemShareData is set here. Each
     * number is joined to a string, so the CharSequence overload of setText runs rather than the
     * one taking a resource id.
     */
    private void refreshUi(){
        tvFreeMsgCount.setText(mItemShareData.canGetMsgCounts+"条");
        tvFriendsCountUpgrade.setText(mItemShareData.friendsCounts+"");
        tvInviteFriendsCode.setText(mItemShareData.shareCode);
    }
    // ----------------------------------------------------------------------------------------------------------------
    // Callback Method
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ly_title_back:
                finish();
                break;
            case R.id.tv_invite_friends_record:
                ActivityInviteFriendsRecord.redirectToActivity(mActivity);
                break;
            case R.id.ly_share_to_we_chat:
                // Confirm and cancel both share the loaded data, differing only in the boolean
                // passed to shareToWeChat; both skip when nothing has loaded yet.
                DialogUtils.createShareDialog(mActivity, shareDialogBg, new DialogUtils.OnButtonClickListener() {
                    @Override
                    public void confirm() {
                        if(mItemShareData != null){
                            WXEntryActivity.shareToWeChat(mActivity, true, mItemShareData.shareTitle, mItemShareData.shareMsg, mItemShareData.shareUrl, mItemShareData.shareImageUrl);
                        }
                    }

                    @Override
                    public void cancel() {
                        if(mItemShareData != null){
                            WXEntryActivity.shareToWeChat(mActivity, false,mItemShareData.shareTitle,mItemShareData.shareMsg,mItemShareData.shareUrl,mItemShareData.shareImageUrl);
                        }
                    }
                }).show();
                break;
            case R.id.ly_invite_friends_share_to_contact_box:
                // Started for a result; the chosen contact's phone comes back through
                // onActivityResult as TYPE_EDIT_SHARE_TO_CONTACT_BOX.
                ActivityContactBookFriends.redirectToActivity(mActivity, true, REQUEST_CODE);
                break;
            case R.id.btn_input_code:
                // The editor reports back with TYPE_EDIT_INVITE_CODE as its "type", which routes
                // the typed code to inputInviteCode.
                ActivityProfessionalInfoEdit.redirectToActivity(mActivity,ActivityProfessionalInfoEdit.TYPE_EDIT_INVITE_CODE,REQUEST_CODE);
                break;
            default:
                break;
        }
    }

}

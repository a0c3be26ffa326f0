/*
 * Runs the coach login screen. A phone number with an SMS code, or a WeChat authorization code, is
 * posted to user/login. On success the login info is saved, and mHandler's MSG_LOGIN_SUCCESS runs
 * getCoachInfo, which saves the coach profile and opens the next screen. A WeChat union id
 * returned with error 10106 is stored in SPUtils and sent with the next phone login. The
 * code-request button starts a one-second TimerTask that posts to mHandler, so the countdown text
 * changes on the main thread; mTimer and mQueue are created in onCreate and stopped in onDestroy.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemCoachInfo;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemLoginInfo;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.StringUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Description:登录界面
 */
public class ActivityLogin extends BaseActivity implements View.OnClickListener, WXEntryActivity.OnLoginByWeChatListener {
    /**
     * What-codes handled by mHandler: 100 fetches the coach profile after a login, and 101
     * advances the code countdown by one tick.
     */
    private static final int MSG_LOGIN_SUCCESS = 100;
    private static final int MSG_REFRESH_CODE_TIME = 101;

    /* 手机微信登录 */
    private View viewLoginByWeiChat;
    /* 获取验证码 */
    private TextView tvGetVerificationCode;
    /* 电话号码输入框 */
    private EditText etLoginInputPhoneNumber;
    /* 验证码输入框 */
    private EditText etLoginInputVerificationCode;
    /* 登录按钮 */
    private Button btnLogin;

    private Activity mActivity;
    private RequestQueue mQueue;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Seconds left before another code may be requested; 60 means no countdown is running, and the
     * handler puts it back to 60 when it reaches 0.
     */
    private int mCountDownTime = 60;

    private Dialog mWaitDialog;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity; the TimerTask posts here instead of touching the TextView from the
     * timer thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_CODE_TIME:
                    // Shows the value, then decrements it: starting from 60, the first tick shows
                    // "60s" and the sixtieth shows "1s" and brings the value to 0, which ends the
                    // countdown below.
                    tvGetVerificationCode.setText((mCountDownTime--) + "s");
                    if (mCountDownTime == 0) {
                        // Cancelling only the task stops the ticks but leaves mTimer usable for
                        // the next code request.
                        mTimerTask.cancel();
                        mCountDownTime = 60;
                        tvGetVerificationCode.setText(R.string.text_send_verification_code);
                        tvGetVerificationCode.setEnabled(true);
                    }
                    break;
                case MSG_LOGIN_SUCCESS:
                    getCoachInfo();
                    break;
            }
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a Context that is not an Activity.
     */
    public static void redirectToActivity(Context packageContext) {
        Intent intent = new Intent(packageContext, ActivityLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        packageContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any value other than 0 or 60 means a countdown is still ticking, so its task is
        // cancelled.
        if (mCountDownTime != 0 && mCountDownTime != 60) {
            mTimerTask.cancel();
        }
        // The Timer's thread ends with the screen.
        mTimer.cancel();
        // Stops the dispatcher threads of the queue created in initVariable.
        mQueue.stop();
    }

    /**
     * Creates the queue, wait dialog and timer that the request callbacks and the countdown use
     * later, so it runs first in onCreate.
     */
    private void initVariable() {
        mActivity = ActivityLogin.this;
        mQueue = Volley.newRequestQueue(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        mTimer = new Timer();
    }

    private void initView() {
        viewLoginByWeiChat = findViewById(R.id.ly_login_by_weiChat);
        tvGetVerificationCode = (TextView) findViewById(R.id.tv_get_verification_code);
        etLoginInputPhoneNumber = (EditText) findViewById(R.id.et_login_input_phone_number);
        etLoginInputVerificationCode = (EditText) findViewById(R.id.et_login_input_verification_code);
        btnLogin = (Button) findViewById(R.id.btn_login);
    }

    private void initListener() {
        viewLoginByWeiChat.setOnClickListener(ActivityLogin.this);
        tvGetVerificationCode.setOnClickListener(ActivityLogin.this);
        btnLogin.setOnClickListener(ActivityLogin.this);
    }

    /**
     * 获取验证码
     */
    private void getVerificationCode(String phone) {
        // On success the code button is disabled and the countdown starts at once, with delay 0
        // and period 1000 ms. On error nothing happens, so the button stays enabled and the user
        // sees no message.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("phone", phone);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/phoneVerification", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Stays disabled until the handler's countdown reaches 0 and enables it again.
                tvGetVerificationCode.setEnabled(false);
                // A new TimerTask is created per request because a cancelled or already scheduled
                // task cannot be scheduled again. The task of an earlier request is cancelled
                // first, so only one task ticks.
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                }
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(MSG_REFRESH_CODE_TIME);
                    }
                };
                mTimer.schedule(mTimerTask, 0, 1000);
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    /**
     * 利用手机号码和验证码或微信登录
     */
    private void loginToServer(String phoneNumber, String verificationCode, String weChatCode, final String weChatUnionId) {
        // Only non-empty arguments become parameters. The phone path sends phone and verification,
        // plus any stored union id. The WeChat path sends only wechatCode.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (!TextUtils.isEmpty(phoneNumber))
            params.put("phone", phoneNumber);
        if (!TextUtils.isEmpty(verificationCode))
            params.put("verification", verificationCode);
        if (!TextUtils.isEmpty(weChatCode))
            params.put("wechatCode", weChatCode);
        if (!TextUtils.isEmpty(weChatUnionId)) {
            params.put("wechatUnionID", weChatUnionId);
            // A stored union id is cleared once it has been attached to a request, so it goes out
            // with one login attempt only, unless a wrong or expired code restores it below.
            SPUtils.getInstance().putString("weChatUnionId", "");
        }
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/login", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // If parsing fails, nothing is saved and the wait dialog closes here. On
                    // success the dialog stays open until getCoachInfo's response closes it.
                    ItemLoginInfo itemLoginInfo = ItemLoginInfo.parserLoginInfoData(response);
                    SPUtils.getInstance().saveLoginInfo(itemLoginInfo);
                    mHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                } catch (JSONException e) {
                    mWaitDialog.dismiss();
                    ToastUtils.show("解析失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
                // Closed before parsing, so every error, even a body that cannot be parsed, ends
                // the wait.
                mWaitDialog.dismiss();
                try {
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    // A wrong or expired code keeps the union id for the retry with a new code.
                    if (itemErrorResponse.code == 10103 || itemErrorResponse.code == 10115) {
                        SPUtils.getInstance().putString("weChatUnionId", weChatUnionId);
                    }
                    // Codes 10101, 10103, 10115, 10116 and 10118 show the server's message. Code
                    // 10106 stores the WechatUnionid from the error's data object and opens the
                    // phone-binding screen, so a later phone login sends that id. Any other code
                    // shows nothing.
                    switch (itemErrorResponse.code) {
                        case 10101:
                        case 10103:
                        case 10115:
                        case 10116:
                        case 10118:
                            ToastUtils.show(itemErrorResponse.message);
                            break;
                        case 10106:
                            SPUtils.getInstance().putString("weChatUnionId", itemErrorResponse.datumObject.getString("WechatUnionid"));
                            ActivityUserBindPhone.redirectToActivity(mActivity);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The wait dialog opened here is closed in OnWeChatResponse when authorization fails, or
     * otherwise by loginToServer's callbacks.
     */
    private void loginByWeChat() {
        mWaitDialog.show();
        WXEntryActivity.goWeChatLogin(this);
    }

    /**
     * Needs the login info saved just before it. If both the real name and the city are empty, the
     * profile-completion screen opens; otherwise the main screen opens, and this screen finishes
     * either way. A parse failure leaves the user here, with the dialog closed and no message.
     */
    private void getCoachInfo() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", "0");

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/userinfo", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    ItemCoachInfo itemCoachInfo = ItemCoachInfo.parserCoachInfo(response);
                    SPUtils.getInstance().saveCoachInfo(itemCoachInfo);
                    if (TextUtils.isEmpty(itemCoachInfo.coachRealName) && TextUtils.isEmpty(itemCoachInfo.coachCityName)) {
                        ActivityCompletePersonalInfo.redirectToActivity(mActivity);
                        finish();
                    } else {
                        ActivityMain.redirectToActivity(mActivity);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_login_by_weiChat:
                loginByWeChat();
                break;
            case R.id.tv_get_verification_code:
                String phone = etLoginInputPhoneNumber.getText().toString();
                // Asking for a code needs only a valid phone number; the login button also
                // requires a non-empty code.
                if (StringUtils.isPhoneNumber(phone))
                    getVerificationCode(phone);
                else
                    ToastUtils.show("手机号错误");
                break;
            case R.id.btn_login:
                String phoneNumber = etLoginInputPhoneNumber.getText().toString();
                String verificationCode = etLoginInputVerificationCode.getText().toString();
                if (!StringUtils.isPhoneNumber(phoneNumber)) {
                    ToastUtils.show("手机号错误");
                } else if (TextUtils.isEmpty(verificationCode)) {
                    ToastUtils.show("验证码有误");
                } else {
                    mWaitDialog.show();
                    // Attaches any union id stored after a 10106 error; the empty default is
                    // dropped by loginToServer's isEmpty check.
                    loginToServer(phoneNumber, verificationCode, null, SPUtils.getInstance().getString("weChatUnionId", ""));
                }
                break;
        }
    }

    @Override
    public void OnWeChatResponse(BaseResp baseResp) {
        // The cast to SendAuth.Resp assumes the response comes from the auth request started in
        // loginByWeChat.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            String code = ((SendAuth.Resp) baseResp).code;
            // Sends a null union id, so a stored one is neither sent nor cleared and stays for a
            // later phone login.
            loginToServer(null, null, code, null);
        } else {
            mWaitDialog.dismiss();
            ToastUtils.show("微信授权失败");
        }
    }

}

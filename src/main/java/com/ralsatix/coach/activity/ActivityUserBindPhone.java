/*
 * Binds a phone number to the coach account by logging in with that number and an SMS verification
 * code. Tapping the send label validates the number and requests a code. On success it disables
 * the label and starts a one-second TimerTask whose ticks go through the main-thread handler to
 * show a countdown from 60. Tapping next step validates both inputs and calls user/login with the
 * phone, the code and any WeChat union id kept in SPUtils. A successful login saves the login
 * info, then fetches the coach info, which picks the profile-completion screen or the main screen.
 * The wait dialog stays up across both requests and is dismissed at every end of that chain.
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
import com.ralsatix.coach.ActivitiesContainer;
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

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ActivityUserBindPhone extends BaseActivity implements View.OnClickListener {

    private View backView;
    private EditText etInputPhone;
    private EditText etInputVerificationCode;
    private Button btnNextStep;
    private RequestQueue mQueue;
    private Activity mActivity;
    private Dialog mWaitDialog;
    private TextView tvSendVerificationCode;
    private TimerTask mTimerTask;
    private Timer mTimer;
    /**
     * Seconds left on the countdown; reset to 60 when it reaches zero so the next request counts
     * from 60 again.
     */
    private int mCountDownTime = 60;

    private final static int MSG_REFRESH_CODE_TIME = 100;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_CODE_TIME:
                    // Post-decrement shows the value before counting down. The first tick shows
                    // 60s and leaves 59; the 60th tick shows 1s and leaves 0, and that label is
                    // replaced at once below.
                    tvSendVerificationCode.setText(mCountDownTime-- + "s");

                    if (mCountDownTime == 0) {
                        // Cancelling only the task keeps the shared Timer usable for the next
                        // countdown.
                        mTimerTask.cancel();
                        mCountDownTime = 60;
                        tvSendVerificationCode.setEnabled(true);
                        tvSendVerificationCode.setText(R.string.txt_send_verification_code);
                    }
                    break;
            }
        }
    };

    public static void redirectToActivity(Context context) {
        Intent mIntent = new Intent(context, ActivityUserBindPhone.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bind_phone_number);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mTimerTask is null when no code was ever requested.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        // The Timer's thread ends with the screen.
        mTimer.cancel();
        // Stops this screen's Volley queue so pending requests stop being dispatched.
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        // One Timer, with one background thread, serves every countdown on this screen; ticks
        // reach the views only through mHandler.
        mTimer = new Timer();
    }

    private void initView() {
        backView = findViewById(R.id.ly_title_back);
        etInputPhone = (EditText) findViewById(R.id.et_input_phone_number);
        tvSendVerificationCode = (TextView) findViewById(R.id.tv_send_verification_code);
        etInputVerificationCode = (EditText) findViewById(R.id.et_input_verification_code);
        btnNextStep = (Button) findViewById(R.id.btn_bind_phone_next_step);
    }

    private void initListener() {
        backView.setOnClickListener(this);
        tvSendVerificationCode.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
    }

    private void bindData() {
        // Pre-fills the number saved with the last login when there is one.
        if (!TextUtils.isEmpty(SPUtils.getInstance().getLoginInfo().userPhoneNumber)) {
            etInputPhone.setText(SPUtils.getInstance().getLoginInfo().userPhoneNumber);
        }
    }

    private void getVerificationCode(String phoneNumber) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("phone", phoneNumber);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/phoneVerification", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The label is disabled only once the server accepts the request; until then it
                // stays clickable.
                tvSendVerificationCode.setEnabled(false);

                // The task of an earlier request is cancelled first, so only one task ticks.
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                }
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(MSG_REFRESH_CODE_TIME);
                    }
                };

                // No initial delay and a 1000 ms period, so 60s appears right away.
                mTimer.schedule(mTimerTask, 0, 1000);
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

    private void loginToServer(final String phoneNumber, String verificationCode, final String weChatUnionId) {

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        // Empty values are left out of the request entirely rather than sent as empty fields.
        if (!TextUtils.isEmpty(phoneNumber)) {
            params.put("phone", phoneNumber);
        }

        if (!TextUtils.isEmpty(verificationCode)) {
            params.put("verification", verificationCode);
        }

        if (!TextUtils.isEmpty(weChatUnionId)) {
            params.put("wechatUnionID", weChatUnionId);
            // The stored union id is cleared as soon as it is added to the request, before the
            // login result is known. Only a wrong or expired code restores it, for the retry.
            SPUtils.getInstance().putString("weChatUnionId", "");
        }

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/login", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    ItemLoginInfo itemLoginInfo = ItemLoginInfo.parserLoginInfoData(response);
                    SPUtils.getInstance().saveLoginInfo(itemLoginInfo);
                    // The wait dialog stays open; getCoachInfo dismisses it when the second
                    // request ends.
                    getCoachInfo();
                } catch (JSONException e) {
                    // On a parse failure the login chain stops here with a toast, and coach info
                    // is never fetched.
                    mWaitDialog.dismiss();
                    ToastUtils.show("解析失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();

                try {
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    // Only for 10103 and 10115 is the union id written back, so the next tap of
                    // next step sends it again.
                    if (itemErrorResponse.code == 10103 || itemErrorResponse.code == 10115) {
                        SPUtils.getInstance().putString("weChatUnionId", weChatUnionId);
                    }
                    // 10103, 10115 and 10116 show the server's message; any other code is silent
                    // apart from the dismissed dialog.
                    switch (itemErrorResponse.code) {
                        case 10103:
                        case 10115:
                        case 10116:
                            ToastUtils.show(itemErrorResponse.message);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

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

                    // The completion screen opens only when both the real name and the city are
                    // empty; if either is set the main screen opens.
                    if (TextUtils.isEmpty(itemCoachInfo.coachRealName) && TextUtils.isEmpty(itemCoachInfo.coachCityName)) {
                        ActivityCompletePersonalInfo.redirectToActivity(mActivity);
                        finish();
                    } else {
                        ActivityMain.redirectToActivity(mActivity);
                        // Also closes the login screen when it is the last activity
                        // ActivitiesContainer tracks, so it does not stay behind the main screen.
                        if (ActivitiesContainer.getInstance().getLastActivity() instanceof ActivityLogin) {
                            ActivitiesContainer.getInstance().getLastActivity().finish();
                        }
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
            case R.id.ly_title_back:
                finish();
                break;
            case R.id.tv_send_verification_code:
                String phoneNumber = etInputPhone.getText().toString();

                // The same StringUtils.isPhoneNumber check guards both the code request and the
                // login.
                if (StringUtils.isPhoneNumber(phoneNumber)) {
                    getVerificationCode(phoneNumber);
                } else {
                    ToastUtils.show("手机号错误");
                }
                break;
            case R.id.btn_bind_phone_next_step:
                String verificationCode = etInputVerificationCode.getText().toString();
                String mPhoneNumber = etInputPhone.getText().toString();

                if (StringUtils.isPhoneNumber(mPhoneNumber)) {
                    if (!TextUtils.isEmpty(verificationCode)) {
                        mWaitDialog.show();
                        // The empty default means no union id is stored, and loginToServer then
                        // leaves it out.
                        loginToServer(mPhoneNumber, verificationCode, SPUtils.getInstance().getString("weChatUnionId", ""));
                    } else {
                        ToastUtils.show("验证码有误");
                    }
                } else {
                    ToastUtils.show("手机号错误");
                }
                break;
        }
    }
}

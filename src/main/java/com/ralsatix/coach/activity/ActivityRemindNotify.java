/*
 * Shows the coach's reminder settings: how many reminder messages remain and how long before a
 * class the reminder is sent. It lets the coach change that lead time or buy more messages. On
 * creation it fetches the current settings, which reach the views through mHandler. A new lead
 * time is picked in a wheel popup and posted from the popup's cancel callback. Buying runs in
 * three steps: getPayCharge gets a charge from the server and hands it to the Ping++ SDK,
 * onActivityResult reads the payment outcome, and on success sendChargeIdToServer reports the
 * saved charge id and then reloads the settings.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pingplusplus.android.Pingpp;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemCharge;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemRemindNotificationInfo;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 通知提醒页面
 */
public class ActivityRemindNotify extends BaseActivity implements View.OnClickListener {
    private Activity mActivity;
    private TextView tvTitle;
    private TextView tvTitleRight;

    private View remindNotifyMainView;
    private TextView tvEarlyTimeRemind;
    private TextView tvRemindMsgCount;
    private LinearLayout lyRemindBeforeCourse;
    private LinearLayout lyRechargeOneHundredMsg;
    private LinearLayout lyRechargeFiveHundredMsg;
    private LinearLayout lyMsgForeverFree;

    /**
     * Labels for the lead-time wheel, filled in bindData; index i stands for (i + 1) hours.
     */
    private List<String> mRemindTimeItems;
    /**
     * Latest settings parsed from the server; written in the fetch callback and read by mHandler.
     */
    private ItemRemindNotificationInfo mItem;
    /**
     * Index into mRemindTimeItems last confirmed in the wheel popup; it starts at 0, the 1-hour
     * entry.
     */
    private int mRemindTimeIndex;
    private RequestQueue mQueue;
    private Dialog mWaitDialog;

    /**
     * Id of the charge from getPayCharge, kept until the payment result arrives so
     * sendChargeIdToServer can report it.
     */
    private String mChargeId;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityRemindNotify.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only payment results from the Ping++ SDK are handled here.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Dismisses the wait dialog that getPayCharge left showing while the payment page
                // was open.
                mWaitDialog.dismiss();

                // A missing pay_result is treated as a failure; any outcome other than the four
                // listed shows no toast.
                String result = data.getExtras().getString("pay_result");
                if (TextUtils.isEmpty(result)) {
                    result = "fail";
                }
                if (result.equals("success")) {
                    ToastUtils.show("支付成功");
                    // 充值成功后，将chargeId同步给服务器
                    sendChargeIdToServer();
                } else if (result.equals("fail")) {
                    ToastUtils.show("支付失败");
                } else if (result.equals("invalid")) {
                    ToastUtils.show("支付插件未安装");
                } else if (result.equals("cancel")) {
                    ToastUtils.show("取消支付");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_message);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mRemindTimeItems = new ArrayList<>();
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        tvTitleRight.setVisibility(View.VISIBLE);

        lyRemindBeforeCourse = (LinearLayout) findViewById(R.id.ly_remind_before_course);
        lyRechargeOneHundredMsg = (LinearLayout) findViewById(R.id.ly_charge_one_hundred_msg);
        lyRechargeFiveHundredMsg = (LinearLayout) findViewById(R.id.ly_charge_five_hundred_msg);
        lyMsgForeverFree = (LinearLayout) findViewById(R.id.ly_free_msg_forever);

        tvRemindMsgCount = (TextView) findViewById(R.id.tv_remain_message_count);
        tvEarlyTimeRemind = (TextView) findViewById(R.id.tv_early_time_remind);
        remindNotifyMainView = findViewById(R.id.ly_remind_main_content);
    }


    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        tvTitleRight.setOnClickListener(this);
        lyRemindBeforeCourse.setOnClickListener(this);
        lyRechargeOneHundredMsg.setOnClickListener(this);
        lyRechargeFiveHundredMsg.setOnClickListener(this);
        lyMsgForeverFree.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("提醒通知");

        // Fills indexes 0 to 3 with 1 to 4 hours, matching the seconds that saveReminderSetting
        // sends.
        for (int i = 0; i < 4; i++) {
            mRemindTimeItems.add((i + 1) + "小时");
        }
        getDataFromServer();
    }

    private void getDataFromServer() {
        // Posts only the base parameters; on success the parsed info reaches the views through
        // mHandler, and a body that cannot be parsed is only logged, leaving the views as they
        // were.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/notices", VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    mItem = ItemRemindNotificationInfo.parserRemindNotifyData(response);
                    mHandler.sendEmptyMessage(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
                try {
                    // Shows the server's error message; if that body is not valid JSON nothing is
                    // shown.
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);

                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * indexPosition is a wheel index; e.g. index 2 sends EarlyWarn 10800 and, on success, shows
     * the third label.
     */
    private void saveReminderSetting(final int indexPosition) {
        mWaitDialog.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // 单位为秒，(i + 1) * 3600
        params.put("EarlyWarn", "" + (indexPosition + 1) * 3600);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/editNotices", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();

                // The label changes only after the server accepts the setting; on error it keeps
                // its old text.
                tvEarlyTimeRemind.setText("上课前" + mRemindTimeItems.get(indexPosition));
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
            }
        });
    }

    private void getPayCharge(String productId) {
        mWaitDialog.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The product id picks the message package; the reply is handed to the Ping++ SDK as the
        // charge to pay.
        params.put("productID", productId);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/androidSmsPayProof", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // 调用Ping++ SDK 完成支付流程
                Pingpp.createPayment(ActivityRemindNotify.this, response);
                // 需要记录charge的id值
                try {
                    // Parsed after the payment page is launched; if parsing fails, mChargeId keeps
                    // its previous value.
                    mChargeId = ItemCharge.parserCharge(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
            }
        });
    }

    private void sendChargeIdToServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Sends the id saved by getPayCharge; the settings are fetched again only after the server
        // confirms it, so the new message count shows then, and on error it stays as shown.
        params.put("chargeID", mChargeId);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/androidSmsPayValid", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                getDataFromServer();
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
            case R.id.ly_remind_before_course:
                // confirm only records the chosen index; the request is sent from cancel, and only
                // when the chosen label differs from the one on screen, so picking the current
                // value sends nothing.
                DialogUtils.createWheelViewPopWindow(mActivity, remindNotifyMainView, mRemindTimeItems, "关闭", new DialogUtils.OnWheelViewScrollListener() {
                    @Override
                    public void confirm(long selectedValue) {
                        // The selected value becomes an int index into mRemindTimeItems.
                        mRemindTimeIndex = Integer.parseInt(String.valueOf(selectedValue));
                    }

                    @Override
                    public void cancel() {
                        if (mRemindTimeIndex >= 0) {
                            String currentRemindTime = tvEarlyTimeRemind.getText().toString();
                            String selectedRemindTime = "上课前" + mRemindTimeItems.get(mRemindTimeIndex);
                            if (!selectedRemindTime.equals(currentRemindTime)) {
                                saveReminderSetting(mRemindTimeIndex);
                            }
                        }
                    }
                });
                break;
            case R.id.ly_charge_one_hundred_msg:// 充100条消息
                // Each package has its own product id; the payment flow goes on in getPayCharge
                // and onActivityResult.
                getPayCharge("ptholasms100");
                break;
            case R.id.ly_charge_five_hundred_msg:// 充500条消息
                getPayCharge("ptholasms500");
                break;
            case R.id.ly_free_msg_forever:// 免费永久条消息
                ActivityInviteFriends.redirectToActivity(mActivity);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the fetched settings into the views; earlyWarnTime is in seconds, so e.g. 7200 is
     * shown as 2 hours.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tvRemindMsgCount.setText(mItem.remainMessageCount + "条");
            tvEarlyTimeRemind.setText("上课前" + mItem.earlyWarnTime / 3600 + "小时");
        }
    };
}

/*
 * Collects a feedback message and an optional contact and posts them to user/feedback. The title's
 * right-hand text acts as the submit button. An empty message shows a toast and sends nothing;
 * otherwise a wait dialog covers the request. On success a confirmation dialog appears, and its
 * confirm button closes the screen; on error only the wait dialog is dismissed.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.HashMap;

public class ActivityUserSuggestion extends BaseActivity implements View.OnClickListener {

    private Activity mActivity;
    private TextView tvTitle;
    private TextView tvTitleRight;
    private EditText etContact;
    private EditText etSuggestion;
    private RequestQueue mQueue;
    private Dialog mWaitDialog;

    public static void redirectToActivity(Context mContext) {
        Intent mIntent = new Intent(mContext, ActivityUserSuggestion.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_suggesstion);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);

        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        // Made visible because it is the submit control handled in onClick.
        tvTitleRight.setVisibility(View.VISIBLE);

        etContact = (EditText) findViewById(R.id.et_contact);
        etSuggestion = (EditText) findViewById(R.id.et_suggestion);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        tvTitleRight.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("用户反馈");
    }

    /**
     * contact may be an empty string; it is sent as given.
     */
    private void saveSuggestionData(String msgFeedback, String contact) {
        mWaitDialog.show();
        HashMap<String, String> httpParams = VolleyUtils.getBaseHttpParams();
        httpParams.put("Msg", msgFeedback);
        httpParams.put("Contact", contact);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/feedback", httpParams, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();

                DialogUtils.createConfirmDialog(mActivity, "温馨提示", "感谢你的意见和建议，我们将尽快通知您处理结果", "确定", new DialogUtils.OnButtonClickListener() {
                    @Override
                    public void confirm() {
                        // Only confirm closes the screen; cancel leaves it open with the text
                        // still entered.
                        finish();
                    }

                    @Override
                    public void cancel() {

                    }
                }).show();
            }

            @Override
            public void onError(String errorResponse) {
                // No message is shown and the inputs are kept, so the user can tap submit again.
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
                String msgFeedback = etSuggestion.getText().toString();
                String contact = etContact.getText().toString();

                // Only the message is required; an empty contact still submits.
                if (TextUtils.isEmpty(msgFeedback)) {
                    ToastUtils.show("请输入反馈信息");
                } else {
                    saveSuggestionData(msgFeedback, contact);
                }
                break;
        }
    }
}

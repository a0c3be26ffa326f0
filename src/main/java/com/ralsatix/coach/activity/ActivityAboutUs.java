/*
 * Shows a contact email, a phone number and the app version. Tapping the phone or email opens a
 * confirmation dialog and then hands off to a dialer or mail app. The email and phone arrive as
 * intent extras from redirectToActivity. onCreate reads them, looks up the views, attaches click
 * handlers and then fills in the text, and each step relies on the one before it.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.tools.VersionUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;

public class ActivityAboutUs extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_EMAIL = "intent_email";
    private static final String INTENT_PHONE = "intent_phone";

    private Activity mActivity;
    private TextView tvTitle, tvEmail, tvPhone, tvCurrentVersion;
    private String mEmail, mPhone;

    public static void redirectToActivity(Context context, String email, String phone) {
        Intent intent = new Intent(context, ActivityAboutUs.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
        // Activity, such as an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_EMAIL, email);
        intent.putExtra(INTENT_PHONE, phone);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        // Must run before bindData, which displays mEmail and mPhone; a missing extra leaves the
        // field null.
        mEmail = getIntent().getStringExtra(INTENT_EMAIL);
        mPhone = getIntent().getStringExtra(INTENT_PHONE);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvEmail = (TextView) findViewById(R.id.tv_email);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvCurrentVersion = (TextView) findViewById(R.id.tv_current_version);
    }

    private void initListener() {
        // Runs after initView because it registers on tvPhone and tvEmail, which are null until
        // found.
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        tvPhone.setOnClickListener(this);
        tvEmail.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("关于我们");
        tvEmail.setText(mEmail);
        tvPhone.setText(mPhone);
        // The version name is read from VersionUtils each time the screen is created, not stored
        // in a field.
        tvCurrentVersion.setText("当前版本: " + VersionUtils.getVersionName(mActivity));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_title_back:
                finish();
                break;

            case R.id.tv_phone:
                DialogUtils.createHasConfirmAndCancelDialog(mActivity, "温馨提示", "呼叫: " + mPhone, "确定", "取消", new DialogUtils.OnButtonClickListener() {
                    @Override
                    public void confirm() {
                        // 使用Android系统默认的拨号UI界面
                        Intent phoneIntent = new Intent("android.intent.action.DIAL");
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still has to place the call.
                        phoneIntent.setData(Uri.parse("tel:" + mPhone));
                        try {
                            startActivity(phoneIntent);
                        } catch (ActivityNotFoundException e) {
                            // Devices without a dialer throw ActivityNotFoundException on
                            // startActivity, which becomes this toast instead of a crash.
                            ToastUtils.show("没有可用的拨号应用");
                        }
                    }

                    @Override
                    public void cancel() {
                    }
                }).show();
                break;

            case R.id.tv_email:
                DialogUtils.createHasConfirmAndCancelDialog(mActivity, "温馨提示", "跳转到邮件发送?", "确定", "取消", new DialogUtils.OnButtonClickListener() {
                    @Override
                    public void confirm() {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        // ACTION_SENDTO with a mailto URI targets only email apps, with mEmail as
                        // the recipient.
                        emailIntent.setData(Uri.parse("mailto:" + mEmail));
                        try {
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            ToastUtils.show("没有可用的邮件应用");
                        }
                    }

                    @Override
                    public void cancel() {
                    }
                }).show();
                break;
        }
    }
}

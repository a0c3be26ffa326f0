package com.ralsatix.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.tools.SPUtils;

/**
 * Displays the signed-in coach's WeChat name from the coach info saved in SPUtils, and closes the
 * screen on every click it handles.
 */
public class ActivityAccountSetting extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle, tvAccountName;
    private LinearLayout lyWechatLogin;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityAccountSetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);

        initView();
        initListener();
        bindData();
    }


    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        lyWechatLogin = (LinearLayout) findViewById(R.id.ly_wechat_login);
        tvAccountName = (TextView) findViewById(R.id.tv_login_account_name);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        lyWechatLogin.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("账号设置");
        // The name is read once in onCreate, so a value saved later shows only when the screen is
        // opened again.
        tvAccountName.setText(SPUtils.getInstance().getCoachInfo().coachWechatName);
    }

    @Override
    public void onClick(View v) {
        // Finishes on any click, so tapping the WeChat login row behaves the same as the back
        // button.
        finish();
    }
}

/*
 * Shows the system settings menu and sends each row to its action: clearing a cache folder,
 * opening the welcome, instructions, suggestion or about screens, or logging out. On creation it
 * requests a device configuration from the server and keeps the parsed result in mItem, which the
 * instructions and about rows need. Requests go through a Volley queue created in initVariable and
 * stopped in onDestroy. Logging out clears the stored coach and login data and the local database,
 * then returns to the login screen.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.App;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.entity.ItemDeviceConfig;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.FileUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.io.File;

import org.json.JSONException;

/**
 * 类名称:ActivitySystemSetting
 * 类描述: 设置界面
 */

public class ActivitySystemSetting extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;

    private View clearCacheView, welcomePageView, useIntroduceView, userSuggestionView, aboutUsView, logoOutView;

    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Stays null until the config request succeeds and parses. The rows that read it ignore clicks
     * until then.
     */
    private ItemDeviceConfig mItem;

    /**
     * 方法名:redirectToActivity
     * 功能描述:跳转到本界面
     * 返回参数：void
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivitySystemSetting.class);
        // FLAG_ACTIVITY_NEW_TASK allows this to be started from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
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
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);

        clearCacheView = findViewById(R.id.ly_system_setting_clear_cache);
        welcomePageView = findViewById(R.id.ly_system_setting_welcome_page);
        useIntroduceView = findViewById(R.id.ly_system_setting_use_introduce);
        userSuggestionView = findViewById(R.id.ly_system_setting_user_suggestion);
        aboutUsView = findViewById(R.id.ly_system_setting_about_us);
        logoOutView = findViewById(R.id.ly_system_setting_logo_out);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        clearCacheView.setOnClickListener(this);
        welcomePageView.setOnClickListener(this);
        useIntroduceView.setOnClickListener(this);
        aboutUsView.setOnClickListener(this);
        logoOutView.setOnClickListener(this);
        userSuggestionView.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("系统设置");
        getDataFromServer();
    }

    private void getDataFromServer() {
        // Posted with null parameters, unlike logout, which sends the base parameters. If the
        // server returns an error or the JSON fails to parse, mItem keeps its previous value.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/deviceConfig", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    mItem = ItemDeviceConfig.parserDeviceConfig(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {

            }
        });
    }

    private void logout() {
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/logout", VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Local state is cleared only after the server accepts the logout. On error the
                // stored login stays in place and the user sees the server's message instead.
                SPUtils.getInstance().deleteCoachInfo();
                SPUtils.getInstance().deleteLoginInfo();
                // 退出登录时删除数据库
                DBHelper.getInstance(App.getInstance()).deleteSqLiteTable();
                // The login screen is started first, and only then does the container finish the
                // activities it tracks up to the login page.
                ActivityLogin.redirectToActivity(mActivity);
                ActivitiesContainer.getInstance().finishAllActivitiesUntilLoginPage();
            }

            @Override
            public void onError(String errorResponse) {
                try {
                    // The error body is parsed as JSON to get its message. If parsing throws, the
                    // stack trace is printed and no toast appears.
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
            case R.id.ly_system_setting_clear_cache:
                // This recursively deletes the whole "ralsatix" folder at the root of external
                // storage. The success toast is shown whatever the outcome.
                File file = new File(Environment.getExternalStorageDirectory(), "/ralsatix/");
                FileUtils.recursionDeleteFile(file);
                ToastUtils.show("清除缓存成功");
                break;
            case R.id.ly_system_setting_welcome_page:
                ActivityWelcome.redirectToActivity(mActivity);
                break;
            case R.id.ly_system_setting_use_introduce:
                // Both this row and the about row read fields of mItem, so the click does nothing
                // while no config has loaded.
                if (mItem != null) {
                    ActivityBrowser.redirectToActivity(mActivity, "使用说明", mItem.instructionUrl);
                }
                break;
            case R.id.ly_system_setting_user_suggestion:
                ActivityUserSuggestion.redirectToActivity(mActivity);
                break;
            case R.id.ly_system_setting_about_us:
                if (mItem != null) {
                    ActivityAboutUs.redirectToActivity(mActivity, mItem.companyEmail, mItem.companyContact);
                }
                break;
            case R.id.ly_system_setting_logo_out:
                logout();
                break;
        }
    }

}

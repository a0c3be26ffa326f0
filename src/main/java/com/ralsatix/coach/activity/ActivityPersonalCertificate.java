/*
 * Shows the coach's certificates as a list fetched from the server, with an empty view when there
 * are none. Each time the screen resumes, getDataFromServer posts a request on this screen's own
 * Volley queue. The success callback stores the parsed list in mItems and posts MSG_REFRESH_UI to
 * mHandler. The handler then rebuilds the rows and switches between the list and the empty view.
 * The title icon and the empty view both open the certificate upload screen, and the list is
 * reloaded on return.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemCertificates;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.roundedimageview.RoundedImageView;

import java.util.List;

import org.json.JSONException;

public class ActivityPersonalCertificate extends BaseActivity implements View.OnClickListener {

    private static final int MSG_REFRESH_UI = 100;

    private Activity mActivity;

    private TextView tvTitle;
    private ImageView ivTitleRight;
    private LinearLayout lyMainCertificatesList;
    private View emptyView;

    /**
     * Latest parsed certificate list: the response callback writes it and mHandler reads it during
     * the refresh.
     */
    private List<ItemCertificates> mItems;

    /**
     * Created in initVariable and stopped in onDestroy, which halts its dispatch threads once the
     * screen is gone.
     */
    private RequestQueue mQueue;

    /**
     * The Handler is built during construction on the main thread and binds to that thread's
     * Looper, so refreshUi and checkIsEmptyPage touch views on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshUi();
                    checkIsEmptyPage(); //检查是空页面还是有证书页面
                    break;
            }
        }
    };

    public static void redirectToActivity(Context mContext) {
        Intent intent = new Intent(mContext, ActivityPersonalCertificate.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers holding a non-Activity Context start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_certificate);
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

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume, not just in onCreate, makes a certificate added on the upload
        // screen show up when the user comes back.
        getDataFromServer(); //从服务器获得数据
    }

    /**
     * 初始化变量
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivTitleRight = (ImageView) findViewById(R.id.iv_title_right);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.drawable.ic_manage_student_add_student);
        emptyView = findViewById(R.id.ly_add_certificate);
        lyMainCertificatesList = (LinearLayout) findViewById(R.id.ly_main_certificate_list);
    }

    /**
     * 监听器
     */
    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        ivTitleRight.setOnClickListener(this);
        emptyView.setOnClickListener(this);
    }

    /**
     * 填充数据
     */
    private void bindData() {
        tvTitle.setText("个人证书");
    }

    /**
     * 从服务器获得证书列表
     */
    private void getDataFromServer() {
        // Sends only the base parameters. A JSONException while parsing is printed and no refresh
        // message is sent, so mItems and the rows keep their previous state.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/certificates", VolleyUtils.getBaseHttpParams(),
                new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    mItems = ItemCertificates.parserCertificatesList(response); //服务器返回的证书数据
                    mHandler.sendEmptyMessage(MSG_REFRESH_UI);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
                try {
                    // The error body is parsed as JSON and its message field is shown as a toast.
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 刷新页面
     */
    private void refreshUi() {
        // Clearing first keeps repeated refreshes from appending duplicate rows; with 3
        // certificates the container ends up with exactly 3 rows.
        lyMainCertificatesList.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            ItemCertificates item = mItems.get(i);
            View itemView = View.inflate(mActivity, R.layout.item_certificates_list, null);
            TextView tvCertificatesName = (TextView) itemView.findViewById(R.id.rv_certificates_name);
            TextView tvCertificatesStatus = (TextView) itemView.findViewById(R.id.rv_certificates_status);
            RoundedImageView rvCertificate = (RoundedImageView) itemView.findViewById(R.id.rv_certificate_img);
            ImageUtils.loadImage(mActivity, item.certificateImgUrl, rvCertificate, R.drawable.ic_photo_list_default);
            tvCertificatesName.setText(item.certificatesName);
            // The status text depends only on isCertificatePass: true gives the passed label,
            // false the pending label.
            tvCertificatesStatus.setText(item.isCertificatePass ? "已认证" : "审核中");
            lyMainCertificatesList.addView(itemView);
        }
    }

    /**
     * 检查空页面
     */
    private void checkIsEmptyPage() {
        if (mItems == null) { //没有证书数据
            emptyView.setVisibility(View.VISIBLE); //显示空的页面
            lyMainCertificatesList.setVisibility(View.GONE); //隐藏列表
        }
        // Visibility follows the list size: size 0 shows the empty view and hides the list, size 2
        // hides the empty view and shows the list.
        emptyView.setVisibility(mItems.size() > 0 ? View.GONE : View.VISIBLE); //没有证书时显示空的页面
        lyMainCertificatesList.setVisibility(mItems.size() > 0 ? View.VISIBLE : View.GONE); //有证书时显示列表
    }

    @Override
    public void onClick(View v) {
        // The title icon and the empty-page view both lead to the same upload screen.
        switch (v.getId()) {
            case R.id.ly_title_back: //退出
                finish();
                break;
            case R.id.iv_title_right: //跳转到上传证书界面
                ActivityUploadCertificate.redirectToActivity(mActivity);
                break;
            case R.id.ly_add_certificate: //跳转到空页面上传证书界面
                ActivityUploadCertificate.redirectToActivity(mActivity);
                break;
        }
    }
}

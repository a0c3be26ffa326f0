/*
 * Lets a coach pick a certificate type, take or choose a photo, upload it as a file and then
 * register it with the server. bindData starts two independent requests: one fills the list of
 * certificate types and the other fetches the file upload token. The save button needs both a
 * chosen type and a photo path; it then uploads the file with the token, and the upload callback
 * passes the stored path to sendCertificateToServer, which closes the screen on success. Camera
 * capture and album picking come from the TakePhotoActivity base class, which reports back through
 * takeSuccess, takeFail and takeCancel.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemCertificatesType;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.tools.UploadFileUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.tools.takephoto.activity.TakePhotoActivity;
import com.ralsatix.coach.tools.takephoto.util.TUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 类名称：ActivityUploadCertificate
 * 类描述：上传证书界面
 */

public class ActivityUploadCertificate extends TakePhotoActivity implements View.OnClickListener, UploadFileUtils.OnUploadFileListener, DialogUtils.OnSelectPhotoPopWindowListener {

    private Button btnSelectCertificateType, btnUploadCertificates;
    private TextView tvTitle;
    private ImageView ivCertificates;
    private View mainUploadCertificatesView, addCertificatesView, popWindowBg;

    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Null until the types request parses. The position picked on the wheel is used as an index
     * into this list.
     */
    private List<ItemCertificatesType> mCertificatesTypeItems;
    /**
     * 0 means no type has been chosen yet, and the save branch refuses to upload while it is 0.
     */
    private long mCertificatesTypeId;
    /**
     * mUploadToken is fetched on start and again after each failed upload; mImagePath is set by
     * takeSuccess.
     */
    private String mUploadToken, mImagePath;
    private Dialog mWaitDialog;

    /**
     * 方法名:redirectToActivity
     * 功能描述: 跳转到本界面
     * 返回参数：void
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityUploadCertificate.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the shared container lists only live
        // instances.
        ActivitiesContainer.getInstance().addActivity(this);
        setContentView(R.layout.activity_upload_certificate);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivitiesContainer.getInstance().removeActivity(this);
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setVisibility(View.INVISIBLE);
        btnSelectCertificateType = (Button) findViewById(R.id.btn_select_certificate_type);
        btnUploadCertificates = (Button) findViewById(R.id.btn_save_certificate);
        ivCertificates = (ImageView) findViewById(R.id.iv_certificate);
        mainUploadCertificatesView = findViewById(R.id.ry_main_upload_certificate);
        addCertificatesView = findViewById(R.id.ly_upload_certificate_tag);
        popWindowBg = findViewById(R.id.pop_window_view_bg);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        btnSelectCertificateType.setOnClickListener(this);
        addCertificatesView.setOnClickListener(this);
        btnUploadCertificates.setOnClickListener(this);
        ivCertificates.setOnClickListener(this);
    }

    private void bindData() {
        getCertifyCateType();
        getUploadFileToken();
    }

    private void getUploadFileToken() {
        VolleyUtils.get(mQueue, Constants.API_GET_FILE_UPLOAD_TOKEN, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Every double quote is stripped from the body, so a token returned wrapped in
                // quotes is stored without them.
                mUploadToken = response.replaceAll("\"", "");
            }

            @Override
            public void onError(String errorResponse) {

            }
        });
    }

    private void getCertifyCateType() {
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/certificatTypes", VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    mCertificatesTypeItems = ItemCertificatesType.parserCertificatesType(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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

    private void sendCertificateToServer(String imgUrl) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The type id and the uploaded file path are sent as strings. The wait dialog that was
        // shown before the file upload is dismissed in both callbacks.
        params.put("CertificatID", "" + mCertificatesTypeId);
        params.put("Url", imgUrl);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/submitCertificat", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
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
            case R.id.btn_select_certificate_type:
                // 证书类型尚未加载完成
                if (mCertificatesTypeItems == null) {
                    break;
                }
                // Names are collected in list order, so the wheel position chosen equals the index
                // into mCertificatesTypeItems.
                List<String> certificatesNames = new ArrayList<>();
                for (final ItemCertificatesType item : mCertificatesTypeItems) {
                    certificatesNames.add(item.certificatesTypeName);
                }
                DialogUtils.createWheelViewPopWindow(mActivity, mainUploadCertificatesView, certificatesNames, "关闭", new DialogUtils.OnWheelViewScrollListener() {
                    @Override
                    public void confirm(long selectedValue) {
                        // The wheel reports a long position, which is converted to an int through
                        // its string form; position 2, for example, selects the third type.
                        int indexPosition = Integer.parseInt(String.valueOf(selectedValue));
                        mCertificatesTypeId = mCertificatesTypeItems.get(indexPosition).certificateTypeId;
                        btnSelectCertificateType.setText(mCertificatesTypeItems.get(indexPosition).certificatesTypeName);
                    }

                    @Override
                    public void cancel() {
                    }
                });
                break;
            case R.id.ly_upload_certificate_tag:
            case R.id.iv_certificate:
                // The placeholder and the preview image both open the photo picker, so a photo
                // already chosen can be replaced.
                DialogUtils.showSelectPhotoPopWindow(mActivity, mainUploadCertificatesView, popWindowBg, this);
                break;
            case R.id.btn_save_certificate:
                // The type is checked before the photo, so only the first missing item is
                // reported.
                if (mCertificatesTypeId == 0) {
                    ToastUtils.show("请选择证书类型");
                } else if (TextUtils.isEmpty(mImagePath)) {
                    ToastUtils.show("请选择证书照片");
                } else {
                    mWaitDialog.show();
                    // The upload uses whatever token the latest token request stored, and this
                    // activity receives the result through onUploadSuccess or onUploadFail.
                    UploadFileUtils.getInstance().upLoadFile(mImagePath, mUploadToken, this);
                }
                break;
        }
    }

    @Override
    public void takeFail(String msg) {
        super.takeFail(msg);
        ToastUtils.show("上传失败");
    }

    @Override
    public void takeSuccess(String imagePath) {
        super.takeSuccess(imagePath);
        this.mImagePath = imagePath;
        // The add placeholder is hidden and the preview shown in its place, and the preview then
        // opens the picker too.
        addCertificatesView.setVisibility(View.GONE);
        ivCertificates.setVisibility(View.VISIBLE);
        BitmapFactory.Options option = new BitmapFactory.Options();
        // An inSampleSize of 2 decodes every second pixel in each direction, so a 4000x3000 photo
        // becomes a 2000x1500 bitmap, a quarter of the memory. This affects only the preview; the
        // file at mImagePath is what gets uploaded.
        option.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, option);
        ivCertificates.setImageBitmap(bitmap);
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void onUploadSuccess(String savePath) {
        // The path returned by the uploader becomes the certificate Url, and the wait dialog stays
        // up until that request returns.
        sendCertificateToServer(savePath);
    }

    @Override
    public void onUploadFail() {
        mWaitDialog.dismiss();
        ToastUtils.show("上传失败");
        // A new token is requested after each failed upload, so the next save attempt uses the
        // newly fetched token.
        getUploadFileToken();
    }

    @Override
    public void onSelectPhotoFromCamera() {
        // Both photo sources enable compression with the shared TUtils parameters before picking,
        // and a camera capture is saved to the TUtils save path.
        getTakePhoto().onEnableCompress(TUtils.getCompressParams(), true).onPickFromCapture(TUtils.getTakePhotoSavePath());
    }

    @Override
    public void onSelectPhotoFromAlbum() {
        getTakePhoto().onEnableCompress(TUtils.getCompressParams(), true).onPickFromGallery();
    }
}

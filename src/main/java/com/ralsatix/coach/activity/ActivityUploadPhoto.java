/*
 * Shows the coach's uploaded photos in a three-column grid and lets the coach add more. On start
 * the list is filled from the local cache. It is then replaced by the server's photoList response,
 * which is also written back to that cache; both paths post MSG_GET_SUCCESS so the adapter and the
 * empty-page views are refreshed on the main thread. Adding a photo goes through the take-photo
 * base class (camera or gallery, compressed), then UploadFileUtils with the token fetched at
 * start, then a postPhoto call that registers the returned path and appends it to mItems. mItems
 * is replaced or extended by all these callbacks, so the last one to run decides what the grid
 * shows.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterUploadPhoto;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemUploadPhotoList;
import com.ralsatix.coach.tools.UploadFileUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.tools.takephoto.activity.TakePhotoActivity;
import com.ralsatix.coach.tools.takephoto.compress.CompressConfig;
import com.ralsatix.coach.tools.takephoto.util.TUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityUploadPhoto extends TakePhotoActivity implements View.OnClickListener, DialogUtils.OnSelectPhotoPopWindowListener, UploadFileUtils.OnUploadFileListener {

    private RecyclerView rvUploadPhoto;
    private View addPhotoView;
    /**
     * Stays null until the cache, the server list or a successful postPhoto fills it;
     * checkIsEmptyPage treats null like an empty list.
     */
    private List<String> mItems;
    private GridLayoutManager gridLayoutManager;
    private AdapterUploadPhoto mAdapter;
    private RequestQueue mQueue;
    private String mUploadToken;
    private View popWindowBg;
    private View allUploadPhotoView;
    private ImageView ivTitleRight;
    private TextView tvTitle;
    private Activity mActivity;
    /**
     * Shown in uploadPhoto and dismissed at each end of the upload chain: upload failure,
     * postPhoto success and postPhoto error.
     */
    private Dialog mWaitDialog;
    private CompressConfig mCompressConfig;

    /**
     * Key under which the raw photoList response text is stored and later parsed again.
     */
    private final static String KEY_PHOTO_LSIT_SAVE_IN_CACHE = "key_photo_lsit_save_in_cache";
    private final static int MSG_GET_SUCCESS = 100;

    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity (the
     * main thread); cache and network callbacks post here so view changes happen on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_SUCCESS:
                    mAdapter.notifySetChangeData(mItems);
                    checkIsEmptyPage();
                    break;
            }
        }
    };

    public static void redirectToActivity(Context context) {
        Intent mIntent = new Intent(context, ActivityUploadPhoto.class);
        // NEW_TASK lets a non-Activity context such as the application start this screen.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_photo);
        ActivitiesContainer.getInstance().addActivity(this);

        // Order matters: the adapter and layout manager from initVariable and the views from
        // initView must exist before bindData wires them and starts loading.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivitiesContainer.getInstance().removeActivity(this);
        // The screen's own queue keeps running, so a photo whose upload ends after the screen
        // closed is still saved.
        mAdapter.stopQueue();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        // Photos passed to the uploader are compressed to at most 50 * 1024 = 51200 in size and
        // 800 pixels.
        mCompressConfig = new CompressConfig.Builder().setMaxSize(50 * 1024).setMaxPixel(800).create();

        gridLayoutManager = new GridLayoutManager(mActivity, 3);
        mAdapter = new AdapterUploadPhoto(mActivity);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);

        ivTitleRight = (ImageView) findViewById(R.id.iv_title_right);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.drawable.ic_manage_student_add_student);

        addPhotoView = findViewById(R.id.ly_upload_photo_add_photo);
        popWindowBg = findViewById(R.id.ry_all_view_bg);
        allUploadPhotoView = findViewById(R.id.ry_up_load_main_content);
        rvUploadPhoto = (RecyclerView) findViewById(R.id.rv_upload_photo);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        ivTitleRight.setOnClickListener(this);
        addPhotoView.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("照片上传");
        rvUploadPhoto.setLayoutManager(gridLayoutManager);
        rvUploadPhoto.setAdapter(mAdapter);
        // The cache read and both requests are asynchronous, so the cached list usually shows
        // first and is then replaced by the server list.
        getDataFromCache();
        getUploadFileToken();
        getPhotoFromList();
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(KEY_PHOTO_LSIT_SAVE_IN_CACHE, new DBHelper.GetDbData() {
            @Override
            public void getData(String resultData) {
                // A null or empty cache entry posts nothing, so the views keep their layout
                // defaults until the server answers.
                if (resultData != null && resultData.length() > 0) {

                    try {
                        mItems = ItemUploadPhotoList.parserDataFromServer(resultData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sent even when parsing failed; mItems then keeps its previous value, null on
                    // a fresh screen, and the add-photo view is shown.
                    mHandler.sendEmptyMessage(MSG_GET_SUCCESS);
                }
            }
        });
    }

    private void getPhotoFromList() {

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/photoList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    // The refresh is posted and the response cached only after it parses, so a
                    // malformed response never reaches the cache.
                    mItems = ItemUploadPhotoList.parserDataFromServer(response);
                    mHandler.sendEmptyMessage(MSG_GET_SUCCESS);
                    DBCacheUtils.getInstance().saveData(KEY_PHOTO_LSIT_SAVE_IN_CACHE, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
                try {
                    // Shows the server's message; an error body that is not JSON only prints a
                    // stack trace.
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getUploadFileToken() {

        // On failure mUploadToken keeps its previous value, which is null on a fresh screen, and
        // uploadPhoto passes that value on unchanged; a failed upload asks for a new token.
        VolleyUtils.get(mQueue, Constants.API_GET_FILE_UPLOAD_TOKEN, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // the token arrives wrapped in quotes
                mUploadToken = response.replaceAll("\"", "");
            }

            @Override
            public void onError(String errorResponse) {

            }
        });
    }

    /**
     * Shows either the grid or the add-photo placeholder, never both. For example, size 0 hides
     * the grid and shows the placeholder; the popup background is hidden in every case.
     */
    public void checkIsEmptyPage() {

        if (mItems == null) {
            rvUploadPhoto.setVisibility(View.GONE);
            addPhotoView.setVisibility(View.VISIBLE);
            popWindowBg.setVisibility(View.GONE);
        } else {
            rvUploadPhoto.setVisibility(mItems.size() > 0 ? View.VISIBLE : View.GONE);
            addPhotoView.setVisibility(mItems.size() > 0 ? View.GONE : View.VISIBLE);
            popWindowBg.setVisibility(View.GONE);
        }
    }

    /**
     * Clears mItems in place, so mItems must be non-null when this is called.
     */
    public void showEmptyPageInAdapter() {
        mItems.clear();
        checkIsEmptyPage();
    }

    private void uploadPhoto(String localPath) {
        mWaitDialog.show();
        // This activity is the listener, so the result arrives in onUploadSuccess or onUploadFail.
        UploadFileUtils.getInstance().upLoadFile(localPath, mUploadToken, this);
    }

    /**
     * The grid is extended only after the server accepts the URL, so it lists registered photos
     * only.
     */
    private void sendPhotoUrlToServer(final String imageUrl) {

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("Url", imageUrl);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/postPhoto", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                // mItems is still null when neither the cache nor the server list has loaded yet.
                if (mItems == null) {
                    mItems = new ArrayList<>();
                }
                mItems.add(imageUrl);
                mHandler.sendEmptyMessage(MSG_GET_SUCCESS);
            }

            @Override
            public void onError(String errorResponse) {
                // The photo is not added and no message is shown.
                mWaitDialog.dismiss();
            }
        });
    }

    @Override
    public void onSelectPhotoFromCamera() {
        // Captures to the take-photo save path with compression on; the result comes back through
        // takeSuccess or takeFail.
        getTakePhoto().onEnableCompress(mCompressConfig, true).onPickFromCapture(TUtils.getTakePhotoSavePath());
    }

    @Override
    public void onSelectPhotoFromAlbum() {
        getTakePhoto().onEnableCompress(mCompressConfig, true).onPickFromGallery();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_title_back:
                finish();
                break;
            // The placeholder and the title icon open the same camera-or-album chooser, which
            // receives this activity's callbacks.
            case R.id.ly_upload_photo_add_photo:
            case R.id.iv_title_right:
                DialogUtils.showSelectPhotoPopWindow(mActivity, allUploadPhotoView, popWindowBg, this);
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
        // imagePath is the local file of the picked photo and starts the upload chain.
        uploadPhoto(imagePath);
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void onUploadSuccess(String savePath) {
        // The path returned by the uploader is what postPhoto registers and what the grid then
        // shows.
        sendPhotoUrlToServer(savePath);
    }

    @Override
    public void onUploadFail() {
        mWaitDialog.dismiss();
        ToastUtils.show("上传失败");
        getUploadFileToken();
    }
}

/*
 * Shows the coach's stored profile (avatar, real name, gender and city) so it can be completed,
 * then sends the changed values to the server and opens the main screen. Name, gender and city are
 * edited in other activities started with REQUEST_CODE. onActivityResult writes the values they
 * return into mItemCoachInfo and the matching labels. A new avatar comes from the take-photo base
 * class, and only its local path is kept until save. On save that file is uploaded with a token
 * fetched at bind time, and the upload callback sets the avatar URL before the profile request
 * goes out. The back key cannot close this screen; it finishes itself after a successful save.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemCoachInfo;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemPersonalInfoEachLineText.PersonalInfoLineText;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.UploadFileUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.tools.takephoto.activity.TakePhotoActivity;
import com.ralsatix.coach.tools.takephoto.util.TUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.roundedimageview.RoundedImageView;
import com.ralsatix.coach.widget.sideBar.CityListUtil;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityCompletePersonalInfo extends TakePhotoActivity implements View.OnClickListener,
        DialogUtils.OnSelectPhotoPopWindowListener,
        UploadFileUtils.OnUploadFileListener {

    /**
     * One request code is shared by the nickname, gender and city editors, so onActivityResult
     * tells their results apart by the serializable "type" extra.
     */
    private static final int REQUEST_CODE = 100;

    private Activity mActivity;
    private RequestQueue mQueue;
    private ItemCoachInfo mItemCoachInfo;
    private LinearLayout lyAvatar;
    private LinearLayout lyNickName;
    private LinearLayout lyGender;
    private LinearLayout lyCity;
    private Button btnSave;
    private TextView tvNickName;
    private TextView tvGender;
    private TextView tvCity;
    private RoundedImageView rvCoachAvatar;
    private View allView;
    private View popWindowBg;
    /**
     * Holds the token from the upload-token endpoint with its quotes stripped; it is null until
     * that request first succeeds.
     */
    private String mUploadToken;
    /**
     * Local file of a newly picked avatar; when this is non-empty, save must upload the file
     * before sending the profile.
     */
    private String mCoachAvatarPath;
    private Dialog mWaitDialog;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityCompletePersonalInfo.class);
        // NEW_TASK lets callers start this screen from a non-activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The editors return "type" to say which field changed and "content" with the new
            // text; a city result also carries "cityCode" beside the display name.
            PersonalInfoLineText itemType = (PersonalInfoLineText) data.getSerializableExtra("type");
            if (itemType != null) {
                String backContent = data.getStringExtra("content");
                switch (itemType) {
                    case NICK_NAME:
                        mItemCoachInfo.coachRealName = backContent;
                        tvNickName.setText(backContent);
                        break;
                    case GENDER:
                        // Gender comes back as a numeric string; 1 is shown as "男" and any other
                        // value as "女".
                        mItemCoachInfo.coachGender = Integer.parseInt(backContent);
                        tvGender.setText(mItemCoachInfo.coachGender == 1 ? "男" : "女");
                        break;
                    case CITY:
                        mItemCoachInfo.coachCityCode = data.getStringExtra("cityCode");
                        tvCity.setText(backContent);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in the shared ActivitiesContainer here and removed again in onDestroy.
        ActivitiesContainer.getInstance().addActivity(this);
        setContentView(R.layout.activity_comple_user_info);
        // The order matters: initVariable loads mItemCoachInfo and the queue that bindData reads,
        // and initView must find the views before the listeners and binding touch them.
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
        // The fields loaded here are the ones this screen edits; sendPersonalInfoToServer compares
        // them with a new getCoachInfo call to decide what to send.
        mItemCoachInfo = SPUtils.getInstance().getCoachInfo();
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        lyAvatar = findViewById(R.id.ly_personal_info_avatar);
        lyNickName = findViewById(R.id.ly_complete_user_info_nick_name);
        lyGender = findViewById(R.id.ly_complete_user_info_sex);
        lyCity = findViewById(R.id.ly_complete_user_info_city);
        btnSave = findViewById(R.id.btn_complete_user_info_save);
        tvNickName = findViewById(R.id.tv_complete_user_info_item_nick_name);
        tvGender = findViewById(R.id.tv_complete_user_info_item_sex);
        tvCity = findViewById(R.id.tv_complete_user_info_item_city);
        rvCoachAvatar = findViewById(R.id.rv_person_avatar);
        allView = findViewById(R.id.ry_all_view);
        popWindowBg = findViewById(R.id.ry_all_view_bg);
    }

    private void initListener() {
        lyAvatar.setOnClickListener(this);
        lyNickName.setOnClickListener(this);
        lyGender.setOnClickListener(this);
        lyCity.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    private void bindData() {
        if (!TextUtils.isEmpty(mItemCoachInfo.coachAvatar)) {
            ImageUtils.loadImage(mActivity, mItemCoachInfo.coachAvatar, rvCoachAvatar, R.drawable.ic_default_avatar, false, null);
        }
        tvNickName.setText(mItemCoachInfo.coachRealName);
        // A gender of 0 means unset and leaves the label empty, which the save check then treats
        // as missing.
        if (mItemCoachInfo.coachGender != 0) {
            tvGender.setText(mItemCoachInfo.coachGender == 1 ? "男" : "女");
        } else {
            tvGender.setText("");
        }
        tvCity.setText(mItemCoachInfo.coachCityName);
        // The token is fetched up front so it is usually ready by the time save uploads an avatar.
        getUploadFileToken();

        // Fill the city list cache from the bundled file when it is still empty
        DBCacheUtils.getInstance().getData("key_city_list", new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (data == null || data.length() == 0) {
                    DBCacheUtils.getInstance().saveData("key_city_list", CityListUtil.readCityFromTxt(mActivity));
                }
            }
        });

    }

    private void getUploadFileToken() {
        VolleyUtils.get(mQueue, Constants.API_GET_FILE_UPLOAD_TOKEN, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The body arrives wrapped in double quotes, so removing every quote leaves the
                // bare token, e.g. "abc" with its quotes becomes abc.
                mUploadToken = response.replaceAll("\"", "");
            }

            // Errors are ignored, so any later upload uses whatever token value is held at that
            // time.
            @Override
            public void onError(String errorResponse) {

            }
        });
    }


    /**
     * The wait dialog is shown before either branch; it is dismissed in the callbacks of
     * sendPersonalInfoToServer or in onUploadFail.
     */
    private void savePersonalInfo() {
        mWaitDialog.show();
        if (TextUtils.isEmpty(mCoachAvatarPath)) {
            sendPersonalInfoToServer();
        } else {
            // This activity is the listener, so the result comes back through onUploadSuccess or
            // onUploadFail.
            UploadFileUtils.getInstance().upLoadFile(mCoachAvatarPath, mUploadToken, this);
        }
    }

    private void sendPersonalInfoToServer() {
        // RealName is always sent; avatar, gender and city go only when they differ from the
        // stored profile. Example: stored gender 1 and chosen 2 adds "Gender"="2", while an
        // unchanged city adds no CityCode.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("RealName", mItemCoachInfo.coachRealName);
        // After an upload, onUploadSuccess has already replaced coachAvatar with the saved path,
        // so the new value differs from the stored one and is sent.
        if (!mItemCoachInfo.coachAvatar.equals(SPUtils.getInstance().getCoachInfo().coachAvatar)) {
            params.put("Avatar", "" + mItemCoachInfo.coachAvatar);
        }
        if (SPUtils.getInstance().getCoachInfo().coachGender != mItemCoachInfo.coachGender) {
            params.put("Gender", "" + mItemCoachInfo.coachGender);
        }
        if (!mItemCoachInfo.coachCityCode.equals(SPUtils.getInstance().getCoachInfo().coachCityCode)) {
            params.put("CityCode", mItemCoachInfo.coachCityCode);
        }
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/editinfo", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                // On success the main screen is opened and this one is closed.
                ActivityMain.redirectToActivity(mActivity);
                finish();
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                try {
                    // The error body is parsed into ItemErrorResponse and its message is toasted;
                    // if parsing throws JSONException, no toast is shown.
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void takeFail(String msg) {
        super.takeFail(msg);
        ToastUtils.show("设置失败");
    }

    @Override
    public void takeSuccess(String imagePath) {
        super.takeSuccess(imagePath);
        BitmapFactory.Options option = new BitmapFactory.Options();
        // inSampleSize 2 decodes the preview at half width and half height, a quarter of the
        // pixels; the full file path is still kept for the upload.
        option.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, option);
        rvCoachAvatar.setImageBitmap(bitmap);
        mCoachAvatarPath = imagePath;
    }

    @Override
    public void onSelectPhotoFromCamera() {
        // Compression is turned on with the TUtils settings, then the photo is captured and
        // cropped to the TUtils save path; the result arrives in takeSuccess, takeFail or
        // takeCancel.
        getTakePhoto().onEnableCompress(TUtils.getCompressParams(), true)
                .onPickFromCaptureWithCrop(TUtils.getTakePhotoSavePath(), TUtils.getCropParams());
    }

    @Override
    public void onSelectPhotoFromAlbum() {
        // The same compression and crop flow as the camera, but the picture is picked from the
        // gallery.
        getTakePhoto().onEnableCompress(TUtils.getCompressParams(), true)
                .onPickFromGalleryWithCrop(TUtils.getTakePhotoSavePath(), TUtils.getCropParams());
    }

    @Override
    public void onUploadSuccess(String savePath) {
        // The uploader's save path becomes coachAvatar, which sendPersonalInfoToServer then sends
        // as "Avatar".
        mItemCoachInfo.coachAvatar = savePath;
        sendPersonalInfoToServer();
    }

    @Override
    public void onUploadFail() {
        // No info is sent when the upload fails; a new token is asked for the next save.
        mWaitDialog.dismiss();
        ToastUtils.show("上传失败");
        getUploadFileToken();
    }

    // The back key is swallowed on this screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the event, so the default back handling never runs.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_personal_info_avatar:
                // The popup calls back into onSelectPhotoFromCamera or onSelectPhotoFromAlbum.
                DialogUtils.showSelectPhotoPopWindow(mActivity, allView, popWindowBg, this);
                break;
            case R.id.ly_complete_user_info_nick_name:
                ActivityPersonalInfoEdit.redirectToActivity(mActivity, PersonalInfoLineText.NICK_NAME,
                        mItemCoachInfo.coachRealName, REQUEST_CODE);
                break;
            case R.id.ly_complete_user_info_sex:
                ActivityPersonalInfoEdit.redirectToActivity(mActivity, PersonalInfoLineText.GENDER, "1", REQUEST_CODE);
                break;
            case R.id.ly_complete_user_info_city:
                ActivityChooseCity.redirectToActivity(mActivity, REQUEST_CODE);
                break;
            case R.id.btn_complete_user_info_save:
                // All four fields are required: the avatar stored or just picked; name, gender
                // and city judged by their displayed text.
                if (TextUtils.isEmpty(mItemCoachInfo.coachAvatar) && TextUtils.isEmpty(mCoachAvatarPath) ||
                        TextUtils.isEmpty(tvNickName.getText().toString()) ||
                        TextUtils.isEmpty(tvGender.getText().toString()) ||
                        TextUtils.isEmpty(tvCity.getText().toString())) {
                    ToastUtils.show("请完善资料");
                } else {
                    savePersonalInfo();
                }
                break;
            default:
                break;
        }
    }

}

/*
 * Shows and edits the coach's profile, then saves only the fields that differ from the cached
 * copy. mItemCoachInfo starts from the cached coach info, and refreshUi draws one row per entry
 * from ItemPersonalInfoEachLineText. Tapping a row opens an edit screen, the city chooser or a
 * photo picker. Results return through onActivityResult or takeSuccess, which update the working
 * copy, set mItemTxtType to mark unsaved changes and redraw. Saving either posts the changes
 * directly or first uploads the picked photo with the token fetched at start. onUploadSuccess then
 * stores the returned path as the avatar before posting.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemCoachInfo;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemPersonalInfoEachLineText;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.UploadFileUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.tools.takephoto.activity.TakePhotoActivity;
import com.ralsatix.coach.tools.takephoto.compress.CompressConfig;
import com.ralsatix.coach.tools.takephoto.util.TUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.roundedimageview.RoundedImageView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 功能:个人资料显示与编辑
 */

public class ActivityPersonalInfo extends TakePhotoActivity implements View.OnClickListener,
        DialogUtils.OnSelectPhotoPopWindowListener, UploadFileUtils.OnUploadFileListener {

    /**
     * The request code passed to both the edit screen and the city chooser; onActivityResult
     * ignores results with any other code.
     */
    private static final int REQUEST_CODE = 100; //requestCode

    private Activity mActivity;

    private TextView tvTitle;
    private TextView tvTitleRight;
    private View backView;
    private LinearLayout lyMainContent;
    private View popWindowBg;

    private RequestQueue mQueue;
    private OnPersonalInfoItemListener mItemListener;

    /**
     * Working copy that edits change in memory; at save time each field is compared with a fresh
     * read of the cached coach info.
     */
    private ItemCoachInfo mItemCoachInfo;
    private List<ItemPersonalInfoEachLineText> mItems;
    /**
     * Type of the last changed row. Null means nothing has changed, which lets back and close
     * finish without a prompt and makes the save button do nothing.
     */
    private ItemPersonalInfoEachLineText.PersonalInfoLineText mItemTxtType; //判断是哪一项

    /**
     * Captured from the first row during refreshUi; takeSuccess puts the picked photo's preview
     * into it.
     */
    private RoundedImageView rvUserAvatar; //用户的头像RoundedImageView

    private Dialog mWaitDialog; //加载中的Dialog

    /**
     * Pickers compress with a size limit of 50 * 1024 and a pixel limit of 800 before the result
     * reaches takeSuccess.
     */
    private CompressConfig mCompressConfig; //照片压缩配置

    /**
     * Requested in bindData and requested again after a failed upload; it is needed only when a
     * photo was picked.
     */
    private String mUploadToken; //上传token
    /**
     * Set only by takeSuccess; a non-empty value makes savePersonalInfo upload the photo before
     * posting.
     */
    private String mImagePath; //图片的本地路径


    public static void redirectToActivity(Context mContext) {
        Intent intent = new Intent(mContext, ActivityPersonalInfo.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 从子activity中获得回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for this screen's request code with RESULT_OK are applied. The "type" extra
        // selects the field, and the "content" string is parsed for it: GENDER with
        // Integer.parseInt, measurements with Double.parseDouble ("175" becomes 175.0), and CITY
        // also reads "cityCode".
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) { //从子页面获得返回数据
            ItemPersonalInfoEachLineText.PersonalInfoLineText itemType =
                    (ItemPersonalInfoEachLineText.PersonalInfoLineText) data.getSerializableExtra("type");
            // A result without a type changes nothing, so mItemTxtType is not set and no unsaved
            // change is flagged.
            if (itemType != null) { //不为null时才更新对应的内容
                mItemTxtType = itemType;
                String backContent = data.getStringExtra("content");
                switch (itemType) {
                    case NICK_NAME: //修改用户真实姓名
                        mItemCoachInfo.coachRealName = backContent;
                        break;
                    case GENDER: //修改用户性别
                        mItemCoachInfo.coachGender = Integer.parseInt(backContent);
                        break;
                    case CITY: //修改用户所在城市
                        mItemCoachInfo.coachCityCode = data.getStringExtra("cityCode");
                        mItemCoachInfo.coachCityName = backContent;
                        break;
                    case HEIGHT: //修改用户身高
                        mItemCoachInfo.coachHeight = Double.parseDouble(backContent);
                        break;
                    case WEIGHT: //修改用户体重
                        mItemCoachInfo.coachWeight = Double.parseDouble(backContent);
                        break;
                    case BUST: //修改用户胸围
                        mItemCoachInfo.coachBust = Double.parseDouble(backContent);
                        break;
                    case WAIST: //修改用户腰围
                        mItemCoachInfo.coachWaist = Double.parseDouble(backContent);
                        break;
                    case HIPS: //修改用户臀围
                        mItemCoachInfo.coachHips = Double.parseDouble(backContent);
                        break;
                }
                // All rows are rebuilt so the row for the changed field shows its new value.
                refreshUi(); //刷新页面
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        // Registered with ActivitiesContainer here and removed again in onDestroy.
        ActivitiesContainer.getInstance().addActivity(this);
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

    /**
     * 初始化变量
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItemCoachInfo = new ItemCoachInfo();
        mItemListener = new OnPersonalInfoItemListener();
        // The cached coach info becomes the working copy that the rows show and the edits change.
        mItemCoachInfo = SPUtils.getInstance().getCoachInfo();
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        mCompressConfig = new CompressConfig.Builder().setMaxSize(50 * 1024).setMaxPixel(800).create();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        backView = findViewById(R.id.ly_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        tvTitleRight.setVisibility(View.VISIBLE);
        lyMainContent = (LinearLayout) findViewById(R.id.ly_personal_info_main_content);
        popWindowBg = findViewById(R.id.ry_all_view_bg);
    }

    /**
     * 监听器
     */
    private void initListener() {
        backView.setOnClickListener(this);
        tvTitleRight.setOnClickListener(this);
    }

    /**
     * 填充数据
     */
    private void bindData() {
        tvTitle.setText("个人资料");
        refreshUi();
        // The token is requested as soon as the screen opens so it is likely ready before the user
        // saves a new avatar.
        getUploadFileToken();
    }

    /**
     * 从服务器获得上传文件Token
     */
    private void getUploadFileToken() {
        VolleyUtils.get(mQueue, Constants.API_GET_FILE_UPLOAD_TOKEN, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The response is a quoted string, so all double quotes are removed to leave the
                // bare token.
                mUploadToken = response.replaceAll("\"", "");
            }

            // Failures are ignored and mUploadToken keeps its previous value, which may be null.
            @Override
            public void onError(String errorResponse) {

            }
        });
    }

    /**
     * 刷新界面
     */
    private void refreshUi() {
        // Rows are rebuilt from scratch on each call. Index 0 shows the avatar layout and is the
        // only row that assigns rvUserAvatar, so the AVATAR entry must come first in the list for
        // its image load to hit a view.
        mItems = ItemPersonalInfoEachLineText.getPersonalInfoEachLineText();
        lyMainContent.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            ItemPersonalInfoEachLineText item = mItems.get(i);
            View itemView = View.inflate(mActivity, R.layout.item_personal_info, null);
            LinearLayout lyAllItem = (LinearLayout) itemView.findViewById(R.id.ly_personal_info_item);
            LinearLayout normalItem = (LinearLayout) itemView.findViewById(R.id.ly_personal_info_normal);
            LinearLayout avatarItem = (LinearLayout) itemView.findViewById(R.id.ly_personal_info_avatar);
            if (i == 0) { //用户头像
                normalItem.setVisibility(View.GONE);
                rvUserAvatar = (RoundedImageView) itemView.findViewById(R.id.rv_personal_data);
            } else { //非用户头像
                avatarItem.setVisibility(View.GONE);
            }
            View bottomLine = itemView.findViewById(R.id.view_personal_info_item_bottom);
            View itemDivider = itemView.findViewById(R.id.view_personal_info_list_divider);
            TextView tvItemName = (TextView) itemView.findViewById(R.id.tv_personal_info_item_name); //资料名字
            TextView tvItemContext = (TextView) itemView.findViewById(R.id.tv_personal_info_item_content); //资料内容
            tvItemName.setText(item.personalInfoClassNameResource);
            // Rows flagged with a divider replace their thin bottom line with the wider divider
            // view.
            if (item.isShowDivider) { //是否显示分隔线
                bottomLine.setVisibility(View.GONE);
                itemDivider.setVisibility(View.VISIBLE);
            }
            switch (item.personalInfoLineTextType) {
                case NICK_NAME: //真实姓名
                    tvItemContext.setText(mItemCoachInfo.coachRealName);
                    break;
                case GENDER: //性别
                    // Only gender value 1 shows the first label; any other value, including 0 for
                    // unset, shows the second.
                    tvItemContext.setText(mItemCoachInfo.coachGender == 1 ? "男" : "女");
                    break;
                case CITY: //所在城市
                    tvItemContext.setText(mItemCoachInfo.coachCityName);
                    break;
                case HEIGHT: //身高
                    // DecimalFormat("0") prints no decimals, so 172.6 shows as "173cm" and an
                    // unset 0.0 shows as "0cm".
                    tvItemContext.setText(new DecimalFormat("0").format(mItemCoachInfo.coachHeight) + "cm");
                    break;
                case WEIGHT: //体重
                    tvItemContext.setText(new DecimalFormat("0").format(mItemCoachInfo.coachWeight) + "kg");
                    break;
                case BUST: //胸围
                    tvItemContext.setText(new DecimalFormat("0").format(mItemCoachInfo.coachBust) + "cm");
                    break;
                case WAIST: //腰围
                    tvItemContext.setText(new DecimalFormat("0").format(mItemCoachInfo.coachWaist) + "cm");
                    break;
                case HIPS: //臀围
                    tvItemContext.setText(new DecimalFormat("0").format(mItemCoachInfo.coachHips) + "cm");
                    break;
                case AVATAR: //显示用户头像
                    ImageUtils.loadImage(mActivity, mItemCoachInfo.coachAvatar, rvUserAvatar,
                            R.drawable.ic_default_avatar, false, null);
                    break;
            }
            // The row type is stored as the tag so the single shared listener can tell which row
            // was tapped.
            lyAllItem.setTag(item.personalInfoLineTextType);
            lyAllItem.setOnClickListener(mItemListener);
            lyMainContent.addView(itemView);
        }
    }

    /**
     * 保存修改
     */
    private void savePersonalInfo() {
        // The wait dialog is shown before either path and dismissed in the post callbacks or in
        // onUploadFail.
        mWaitDialog.show();
        // With no picked photo the profile is posted at once. Otherwise the upload runs first and
        // its success callback continues with the post.
        if (TextUtils.isEmpty(mImagePath)) { //如果没选过图片
            sendPersonalInfoToServer();
        } else { //上传图片
            UploadFileUtils.getInstance().upLoadFile(mImagePath, mUploadToken, this);
        }
    }

    /**
     * 保存个人资料到服务器
     */
    private void sendPersonalInfoToServer() {
        // RealName is always sent. Every other field is sent only when it differs from the cached
        // copy: cached height 170.0 and edited 175.0 adds Height "175.0", while an unchanged
        // weight adds nothing.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("RealName", mItemCoachInfo.coachRealName);
        // TextUtils.equals also treats two null avatars as equal, so an unchanged empty avatar is
        // not sent.
        if (!TextUtils.equals(SPUtils.getInstance().getCoachInfo().coachAvatar, mItemCoachInfo.coachAvatar)) {
            params.put("Avatar", mItemCoachInfo.coachAvatar + "");
        }
        if (SPUtils.getInstance().getCoachInfo().coachGender != mItemCoachInfo.coachGender) {
            params.put("Gender", mItemCoachInfo.coachGender + "");
        }
        if (!TextUtils.equals(SPUtils.getInstance().getCoachInfo().coachCityCode, mItemCoachInfo.coachCityCode)) {
            params.put("CityCode", mItemCoachInfo.coachCityCode);
        }
        if (SPUtils.getInstance().getCoachInfo().coachHeight != mItemCoachInfo.coachHeight) {
            params.put("Height", mItemCoachInfo.coachHeight + "");
        }
        if (SPUtils.getInstance().getCoachInfo().coachWeight != mItemCoachInfo.coachWeight) {
            params.put("Weight", mItemCoachInfo.coachWeight + "");
        }
        if (SPUtils.getInstance().getCoachInfo().coachBust != mItemCoachInfo.coachBust) {
            params.put("Bust", mItemCoachInfo.coachBust + "");
        }
        if (SPUtils.getInstance().getCoachInfo().coachWaist != mItemCoachInfo.coachWaist) {
            params.put("Waist", mItemCoachInfo.coachWaist + "");
        }
        if (SPUtils.getInstance().getCoachInfo().coachHips != mItemCoachInfo.coachHips) {
            params.put("Hips", mItemCoachInfo.coachHips + "");
        }
        // On success the page closes. On error the dialog is dismissed, the server message is
        // shown, and the page stays open with its edits kept.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/editinfo", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                finish();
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

    /**
     * 从相机拍照并裁剪
     */
    @Override
    public void onSelectPhotoFromCamera() {
        // Both pickers enable compression with mCompressConfig and crop with the shared
        // parameters. The result arrives in takeSuccess, takeFail or takeCancel.
        getTakePhoto().onEnableCompress(mCompressConfig, true)
                .onPickFromCaptureWithCrop(TUtils.getTakePhotoSavePath(), TUtils.getCropParams());
    }

    /**
     * 从相册选择并裁剪
     */
    @Override
    public void onSelectPhotoFromAlbum() {
        getTakePhoto().onEnableCompress(mCompressConfig, true)
                .onPickFromGalleryWithCrop(TUtils.getTakePhotoSavePath(), TUtils.getCropParams());
    }

    @Override
    public void takeFail(String msg) {
        super.takeFail(msg);
    }

    /**
     * 拍摄/裁剪照片结束
     * @param imagePath
     */
    @Override
    public void takeSuccess(String imagePath) {
        super.takeSuccess(imagePath);
        BitmapFactory.Options option = new BitmapFactory.Options();
        // A sample size of 2 decodes at half the width and height, a quarter of the pixels, so an
        // 800x800 crop previews as 400x400.
        option.inSampleSize = 2; //缩小两倍
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, option);
        rvUserAvatar.setImageBitmap(bitmap); //修改用户头像
        mImagePath = imagePath; //图片的本地路径
        // Marks the avatar as changed so back prompts to save and the save button becomes active.
        mItemTxtType = ItemPersonalInfoEachLineText.PersonalInfoLineText.AVATAR;
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void onUploadSuccess(String savePath) {
        // The path returned by the upload replaces the avatar. This makes it differ from the
        // cached value, so sendPersonalInfoToServer includes it.
        mItemCoachInfo.coachAvatar = savePath;
        sendPersonalInfoToServer();
    }

    @Override
    public void onUploadFail() {
        // The page stays open and mImagePath is kept, so the next save tries the upload again
        // with a new token.
        ToastUtils.show("上传失败");
        mWaitDialog.dismiss();
        getUploadFileToken();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_title_back: //关闭页面或弹窗
                // With unsaved changes a dialog asks whether to save: confirm runs
                // savePersonalInfo, which closes the page only after a successful post, and cancel
                // discards the edits and finishes.
                if (mItemTxtType != null) { //判断是否有修改过
                    DialogUtils.createHasConfirmAndCancelDialog(mActivity, "温馨提示", "是否保存修改",
                            "确定", "取消", new DialogUtils.OnButtonClickListener() {
                        @Override
                        public void confirm() {
                            savePersonalInfo();
                        }

                        @Override
                        public void cancel() {
                            finish();
                        }
                    }).show();
                } else {
                    finish();
                }
                break;
            case R.id.tv_title_right: //保存
                // The save button does nothing until some field has changed.
                if (mItemTxtType != null) { //判断是否有修改过
                    savePersonalInfo();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key follows the same rule as the title back button: prompt when
        // mItemTxtType is set, otherwise finish.
        if (mItemTxtType != null) { //判断是否有修改过
            DialogUtils.createHasConfirmAndCancelDialog(mActivity, "温馨提示", "是否保存修改",
                    "确定", "取消", new DialogUtils.OnButtonClickListener() {
                @Override
                public void confirm() {
                    savePersonalInfo();
                }

                @Override
                public void cancel() {
                    finish();
                }
            }).show();
        } else {
            finish();
        }
    }

    /**
     * 个人信息详情的监听器
     */
    private class OnPersonalInfoItemListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The row type comes from the tag set in refreshUi. Text fields open the edit screen
            // with the current value, CITY opens the city chooser, and AVATAR shows the photo
            // popup whose choices call onSelectPhotoFromCamera or onSelectPhotoFromAlbum.
            ItemPersonalInfoEachLineText.PersonalInfoLineText itemType =
                    (ItemPersonalInfoEachLineText.PersonalInfoLineText) v.getTag();
            switch (itemType) {
                case NICK_NAME: //修改用户真实姓名
                    ActivityPersonalInfoEdit.redirectToActivity(mActivity,
                            ItemPersonalInfoEachLineText.PersonalInfoLineText.NICK_NAME,
                            mItemCoachInfo.coachRealName, REQUEST_CODE);
                    break;
                case GENDER: //修改用户性别
                    ActivityPersonalInfoEdit.redirectToActivity(mActivity,
                            ItemPersonalInfoEachLineText.PersonalInfoLineText.GENDER,
                            mItemCoachInfo.coachGender + "", REQUEST_CODE);
                    break;
                case CITY: //修改用户所在城市
                    ActivityChooseCity.redirectToActivity(mActivity, REQUEST_CODE);
                    break;
                case HEIGHT: //修改用户身高
                    ActivityPersonalInfoEdit.redirectToActivity(mActivity,
                            ItemPersonalInfoEachLineText.PersonalInfoLineText.HEIGHT,
                            new DecimalFormat("0").format(mItemCoachInfo.coachHeight).equals("0") ? "" :
                                    new DecimalFormat("0").format(mItemCoachInfo.coachHeight), REQUEST_CODE);
                    break;
                case WEIGHT: //修改用户体重
                    ActivityPersonalInfoEdit.redirectToActivity(mActivity,
                            ItemPersonalInfoEachLineText.PersonalInfoLineText.WEIGHT,
                            new DecimalFormat("0").format(mItemCoachInfo.coachWeight).equals("0") ? "" :
                                    new DecimalFormat("0").format(mItemCoachInfo.coachWeight), REQUEST_CODE);
                    break;
                case BUST: //修改用户胸围
                    ActivityPersonalInfoEdit.redirectToActivity(mActivity,
                            ItemPersonalInfoEachLineText.PersonalInfoLineText.BUST,
                            new DecimalFormat("0").format(mItemCoachInfo.coachBust).equals("0") ? "" :
                                    new DecimalFormat("0").format(mItemCoachInfo.coachBust), REQUEST_CODE);
                    break;
                case WAIST: //修改用户腰围
                    ActivityPersonalInfoEdit.redirectToActivity(mActivity,
                            ItemPersonalInfoEachLineText.PersonalInfoLineText.WAIST,
                            new DecimalFormat("0").format(mItemCoachInfo.coachWaist).equals("0") ? "" :
                                    new DecimalFormat("0").format(mItemCoachInfo.coachWaist), REQUEST_CODE);
                    break;
                case HIPS: //修改用户臀围
                    ActivityPersonalInfoEdit.redirectToActivity(mActivity,
                            ItemPersonalInfoEachLineText.PersonalInfoLineText.HIPS,
                            new DecimalFormat("0").format(mItemCoachInfo.coachHips).equals("0") ? "" :
                                    new DecimalFormat("0").format(mItemCoachInfo.coachHips), REQUEST_CODE);
                    break;
                case AVATAR: //修改用户头像
                    DialogUtils.showSelectPhotoPopWindow(mActivity, lyMainContent, popWindowBg,
                            ActivityPersonalInfo.this);
                    break;
            }
        }
    }
}

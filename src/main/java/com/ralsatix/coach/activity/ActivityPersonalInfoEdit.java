/*
 * Edits one coach profile attribute and hands the new value back to the calling screen.
 * redirectToActivity packs a PersonalInfoLineText type and the current value into the intent.
 * onCreate reads them back, and bindData shows either a male/female picker or a single text field.
 * The gender picker returns "1" or "2" as soon as a row is tapped. Text pages return the field's
 * text when the title-right button is pressed, and both paths send "type" and "content" extras
 * with RESULT_OK and then finish.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemPersonalInfoEachLineText.PersonalInfoLineText;

/**
 * 教练-编辑具体属性页面
 */
public class ActivityPersonalInfoEdit extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared by redirectToActivity and initVariable; the type travels as a Serializable
     * and the value as a String.
     */
    private static final String INTENT_ITEM_TYPE = "intent_item_type"; // 页面类型
    private static final String INTENT_ITEM_CONTENT = "intent_item_content"; // 属性值
    private static final String INTENT_IS_GENDER_PAGE = "intent_is_gender_page"; // 当前是否为性别页面

    private Activity mActivity;
    private View backView;//左上角返回键
    private TextView tvTitle, tvTitleRight;//标题
    private View lyPersonalInfoNormalProperty;//普通属性的布局
    private View lyPersonalInfoGenderProperty;//性别属性的布局
    private TextView tvPersonalInfoPropertyHint;//普通属性的标题
    private EditText etPersonalInfoProperty;//普通属性的正文输入框
    private LinearLayout lyPersonalInfoMale;//男
    private LinearLayout lyPersonalInfoFemale;//女
    private TextView tvPersonalInfoMale;//男按钮旁边的对钩
    private TextView tvPersonalInfoFemale;//女按钮旁边的对钩

    /* request data */
    private String mItemContent;//需要显示的项目内容
    private PersonalInfoLineText mPageType;//不同类型的模板

    /**
     * 页面跳转函数
     *
     * @param ctx
     * @param pageType
     */
    public static void redirectToActivity(Context ctx, PersonalInfoLineText pageType, String itemContent, int startActivityForResultCode) {
        // The context is cast to Activity to start for a result, so an application or service
        // context fails with a ClassCastException; the request code comes back to the caller's
        // onActivityResult.
        Intent intent = new Intent(ctx, ActivityPersonalInfoEdit.class);
        intent.putExtra(INTENT_ITEM_TYPE, pageType);
        intent.putExtra(INTENT_ITEM_CONTENT, itemContent);
        ((Activity) ctx).startActivityForResult(intent, startActivityForResultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info_edit);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        // The type is read back as a Serializable and cast to PersonalInfoLineText; itemContent is
        // null when the caller passed none.
        mPageType = (PersonalInfoLineText) getIntent().getSerializableExtra(INTENT_ITEM_TYPE);
        mItemContent = getIntent().getStringExtra(INTENT_ITEM_CONTENT);
    }

    private void initView() {
        backView = findViewById(R.id.ly_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        // Shown by default; bindData hides it again for the gender page, where tapping a row
        // returns at once.
        tvTitleRight.setVisibility(View.VISIBLE);
        lyPersonalInfoNormalProperty = findViewById(R.id.ly_personal_info_normal_property);
        lyPersonalInfoGenderProperty = findViewById(R.id.ly_personal_info_gender_property);
        lyPersonalInfoMale = (LinearLayout) findViewById(R.id.ly_personal_info_male);
        lyPersonalInfoFemale = (LinearLayout) findViewById(R.id.ly_personal_info_female);
        tvPersonalInfoMale = (TextView) findViewById(R.id.tv_personal_info_gender_male);
        tvPersonalInfoFemale = (TextView) findViewById(R.id.tv_personal_info_gender_female);
        etPersonalInfoProperty = (EditText) findViewById(R.id.et_personal_info);
        tvPersonalInfoPropertyHint = (TextView) findViewById(R.id.tv_personal_info_introduce);
    }

    private void initListener() {
        backView.setOnClickListener(this);
        tvTitleRight.setOnClickListener(this);
        lyPersonalInfoMale.setOnClickListener(this);
        lyPersonalInfoFemale.setOnClickListener(this);
    }

    private void bindData() {
        //根据不同的指标进行页面渲染
        if (mPageType == PersonalInfoLineText.GENDER) {
            tvTitle.setText("性别");
            // INVISIBLE rather than GONE keeps the title bar's layout unchanged while leaving no
            // done button to tap.
            tvTitleRight.setVisibility(View.INVISIBLE);
            lyPersonalInfoNormalProperty.setVisibility(View.GONE);
            lyPersonalInfoGenderProperty.setVisibility(View.VISIBLE);
            // parseInt needs a numeric string here: "1" shows the male tick, and any other number,
            // such as "2", shows the female one.
            if (Integer.parseInt(mItemContent) == 1) {//如果是男
                tvPersonalInfoMale.setVisibility(View.VISIBLE);
                tvPersonalInfoFemale.setVisibility(View.INVISIBLE);
            } else {//如果是女
                tvPersonalInfoMale.setVisibility(View.INVISIBLE);
                tvPersonalInfoFemale.setVisibility(View.VISIBLE);
            }
        } else {
            tvTitle.setText("编辑");
        }
        //改变输入框的输入属性以及提示语
        if (mPageType == PersonalInfoLineText.NICK_NAME) {
            etPersonalInfoProperty.setHint("请输入昵称");
            tvPersonalInfoPropertyHint.setText("请输入昵称");
            etPersonalInfoProperty.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            etPersonalInfoProperty.setHint("请输入数字");
            tvPersonalInfoPropertyHint.setText("请输入数字");
        }
        //如果内容不为空，把内容也输入进去
        if (!TextUtils.isEmpty(mItemContent)) {
            etPersonalInfoProperty.setText(mItemContent);
        }
    }

    @Override
    public void onClick(View v) {
        // Built on every click but only sent by the two gender rows, which both report type
        // GENDER.
        Intent genderIntent = new Intent();
        genderIntent.putExtra("type", PersonalInfoLineText.GENDER);
        switch (v.getId()) {
            case R.id.ly_personal_info_male://如果点击了男
                tvPersonalInfoMale.setVisibility(View.VISIBLE);
                tvPersonalInfoFemale.setVisibility(View.INVISIBLE);
                // "1" for male and "2" for female, the same codes bindData reads from the incoming
                // value.
                genderIntent.putExtra("content", "1");
                setResult(RESULT_OK, genderIntent);
                finish();
                break;
            case R.id.ly_personal_info_female://如果点击了女
                tvPersonalInfoMale.setVisibility(View.INVISIBLE);
                tvPersonalInfoFemale.setVisibility(View.VISIBLE);
                genderIntent.putExtra("content", "2");
                setResult(RESULT_OK, genderIntent);
                finish();
                break;
            // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
            // keeps its old value.
            case R.id.ly_title_back://点击了返回键
                finish();
                break;
            case R.id.tv_title_right://点击了右上角的完成按钮
                // The text is returned exactly as typed, with no trimming or numeric check, even
                // on pages whose hint asks for numbers.
                String etContent = etPersonalInfoProperty.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("content", etContent);
                // Only these six types get a "type" extra; any other page type leaves it out, and
                // the caller receives only "content".
                switch (mPageType) {
                    case NICK_NAME:
                        intent.putExtra("type", PersonalInfoLineText.NICK_NAME);
                        break;
                    case HEIGHT:
                        intent.putExtra("type", PersonalInfoLineText.HEIGHT);
                        break;
                    case WEIGHT:
                        intent.putExtra("type", PersonalInfoLineText.WEIGHT);
                        break;
                    case BUST:
                        intent.putExtra("type", PersonalInfoLineText.BUST);
                        break;
                    case WAIST:
                        intent.putExtra("type", PersonalInfoLineText.WAIST);
                        break;
                    case HIPS:
                        intent.putExtra("type", PersonalInfoLineText.HIPS);
                        break;
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}

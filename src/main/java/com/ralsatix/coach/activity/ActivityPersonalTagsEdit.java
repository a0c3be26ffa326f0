/*
 * Collects one custom tag name for the personal tag screen. Characters flagged by
 * StringUtils.isEmojiCharacter are removed as they are typed. The done button returns non-empty
 * text under the "tag" extra with RESULT_OK; empty text, like the back button, finishes with no
 * result set.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.utils.StringUtils;

/**
 * 教练-编辑自定义标签页面
 */
public class ActivityPersonalTagsEdit extends BaseActivity implements View.OnClickListener, TextWatcher {


    private Activity mActivity;
    private TextView tvTitle, tvTitleRight;//标题

    private EditText etPersonalTag;

    /**
     * 页面跳转函数
     *
     * @param ctx
     */
    public static void redirectToActivity(Context ctx, int startActivityForResultCode) {
        // The context is cast to Activity for startActivityForResult, so callers must pass an
        // Activity.
        Intent intent = new Intent(ctx, ActivityPersonalTagsEdit.class);
        ((Activity) ctx).startActivityForResult(intent, startActivityForResultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_tag_edit);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        tvTitleRight.setVisibility(View.VISIBLE);
        etPersonalTag = (EditText) findViewById(R.id.et_personal_tag);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        tvTitleRight.setOnClickListener(this);
        etPersonalTag.addTextChangedListener(this);
    }

    private void bindData() {
        tvTitle.setText("编辑");
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        //删除刚输入的表情字符
        int len = etPersonalTag.getSelectionStart() - 1;
        if (len >= 0 && StringUtils.isEmojiCharacter(editable.charAt(len))) {
            Editable edit = etPersonalTag.getText();
            // Only that one character is checked and removed; deleting it changes the text and
            // calls this method again, which then checks the new character before the cursor.
            edit.delete(len, len + 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_title_back://点击了返回键
                finish();
                break;
            case R.id.tv_title_right://点击了右上角的完成按钮
                String tagContent = etPersonalTag.getText().toString();
                // Finishing without setResult leaves RESULT_CANCELED, which the tag screen
                // ignores.
                if (TextUtils.isEmpty(tagContent)) {
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("tag", tagContent);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }
}

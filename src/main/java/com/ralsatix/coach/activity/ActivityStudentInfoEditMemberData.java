/*
 * Lets a coach rename or delete one student, starting from the id, name and phone passed in the
 * launching intent. onCreate reads those extras, finds the views, wires the clicks and fills the
 * form, in that order, because each step uses fields set by the step before. Saving posts the new
 * remark name and deleting posts the id, both through a Volley queue that this screen owns and
 * stops in onDestroy. When the server succeeds, each path updates the local student table, sets a
 * result code for the caller and closes the screen.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.HashMap;

/**
 * 类名称：ActivityStudentInfoEditMemberData
 * 类描述：学员信息-编辑学员界面
 */

public class ActivityStudentInfoEditMemberData extends BaseActivity implements View.OnClickListener {
    private View backView;
    private TextView tvTitle, tvTitleRight, tvStudentPhone;
    private EditText etStudentName;
    private Button btnDeleteStudent;

    private Activity mActivity;
    private Dialog mWaitDialog;
    private RequestQueue mQueue;
    private String mStudentPhone, mStudentName;
    private long mStudentId;

    /**
     * The caller receives these in onActivityResult. Only the save result carries data: the new
     * name under the "nickName" extra.
     */
    public static final int RESULT_CODE_SAVE = 100;
    public static final int RESULT_CODE_DELETE = 101;
    private static final String INTENT_KEY_STUDENT_ID = "intent_key_student_id";
    private static final String INTENT_KEY_STUDENT_PHONE = "intent_key_student_phone";
    private static final String INTENT_KEY_STUDENT_NAME = "intent_key_student_name";

    /**
     * 方法名:redirectToActivity
     * 功能描述: 跳转到编辑学员界面
     * 返回参数：void
     */
    public static void redirectToActivity(Context context, long studentId, String studentName, String studentPhone, int requestCode) {
        // The context is cast to Activity, so callers must pass an Activity. The request code
        // comes back to that Activity together with one of the result codes above.
        Intent intent = new Intent(context, ActivityStudentInfoEditMemberData.class);
        intent.putExtra(INTENT_KEY_STUDENT_ID, studentId);
        intent.putExtra(INTENT_KEY_STUDENT_NAME, studentName);
        intent.putExtra(INTENT_KEY_STUDENT_PHONE, studentPhone);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info_edit_member_data);
        initVariable();
        initView();
        intListener();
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
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        // If the id extra is missing, the id falls back to 0, and that value is sent unchanged in
        // the save and delete requests.
        mStudentId = getIntent().getLongExtra(INTENT_KEY_STUDENT_ID, 0);
        mStudentName = getIntent().getStringExtra(INTENT_KEY_STUDENT_NAME);
        mStudentPhone = getIntent().getStringExtra(INTENT_KEY_STUDENT_PHONE);
    }

    private void initView() {
        backView = findViewById(R.id.ly_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        // Made visible because this title text acts as the save button; onClick routes its click
        // to the save branch.
        tvTitleRight.setVisibility(View.VISIBLE);
        etStudentName = (EditText) findViewById(R.id.et_student_name);
        tvStudentPhone = (TextView) findViewById(R.id.tv_student_phone);
        btnDeleteStudent = (Button) findViewById(R.id.btn_delete_student);
    }

    private void intListener() {
        backView.setOnClickListener(this);
        tvTitleRight.setOnClickListener(this);
        btnDeleteStudent.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("编辑学员");
        etStudentName.setText(mStudentName);
        tvStudentPhone.setText(mStudentPhone);
    }

    private void deleteStudent() {
        // The wait dialog stays up while the delete request runs, and both callbacks dismiss it.
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", "" + mStudentId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/delStudent", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                // The result is set before finish so the caller receives RESULT_CODE_DELETE. The
                // local row is removed only after the server confirms, so a failed request leaves
                // the local copy unchanged.
                setResult(RESULT_CODE_DELETE);
                // 删除数据库中学员
                DBStudentCourseCountsUtils.getInstance().deleteStudent(String.valueOf(mStudentId));
                finish();
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
            }
        });
    }

    private void saveStudentInfo() {
        // Read once and captured as final, so the success callback returns and stores exactly the
        // text that was posted, even if the field changes while the request is in flight.
        final String remarkName = etStudentName.getText().toString();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", "" + mStudentId);
        params.put("RemarkName", remarkName);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/editStudent", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                Intent intent = new Intent();
                intent.putExtra("nickName", remarkName);
                setResult(RESULT_CODE_SAVE, intent);
                // The local row is keyed by the id in string form, the same way deleteStudent
                // looks it up.
                DBStudentCourseCountsUtils.getInstance().changeStudentRemarkName(String.valueOf(mStudentId), remarkName);
                finish();
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_title_back:
                finish();
                break;
            case R.id.tv_title_right:
                String etContent = etStudentName.getText().toString();
                // Empty text is rejected with a toast. Text equal to the original name closes the
                // screen without a request and without setting a result, so the caller gets the
                // default canceled result. Only a changed name is posted.
                if (TextUtils.isEmpty(etContent)) {
                    ToastUtils.show("用户名不能为空");
                } else if (etContent.equals(mStudentName)) {
                    finish();
                } else {
                    saveStudentInfo();
                }
                break;
            case R.id.btn_delete_student:
                // The message puts the original name from the intent into the prompt. The delete
                // request is sent only from confirm; cancel does nothing here.
                Dialog dialog = DialogUtils.createHasConfirmAndCancelDialog(mActivity, "温馨提示", "确定要删除" + mStudentName + "么?", "确定", "取消", new DialogUtils.OnButtonClickListener() {
                    @Override
                    public void confirm() {
                        deleteStudent();
                    }

                    @Override
                    public void cancel() {
                    }
                });
                dialog.show();
                break;
        }
    }


}

/*
 * Lets the user enter how many classes to add for one student, whose id, name and phone arrive as
 * intent extras, and posts that count to the server. Callers open it through redirectToActivity,
 * which starts it for a result. onCreate reads the extras, finds the views, wires the clicks and
 * fills in the text, in that order. The right title button submits: empty input just closes the
 * page, and any other input is clamped to 200 and sent. On success the clamped count is returned
 * under "courseCount" and the page closes; on failure the server's message is shown as a toast.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.math.BigInteger;
import java.util.HashMap;

import org.json.JSONException;

//新增课程数量页面
public class ActivityNewAddCourseTotalCount extends BaseActivity implements View.OnClickListener {
    private EditText etNewAddCourseCount; //新增排课数量
    private TextView tvCourseCountDescription; //课程说明
    private Activity mActivity;
    private RequestQueue mQueue;

    private long mStudentId; //学员id
    private String mStudentName; //学员名称
    private String mStudentPhone; //学员电话

    private TextView tvTitle, tvTitleRight;
    private View backView; //返回按钮

    private static final String INTENT_STUDENT_ID = "intent_student_id";
    private static final String INTENT_STUDENT_NAME = "intent_student_name";
    private static final String INTENT_STUDENT_PHONE = "intent_student_phone";
    /**
     * Returned as the result code instead of RESULT_OK, so the caller's onActivityResult must
     * match on this value to read "courseCount".
     */
    public static final int RESULT_CODE_NEW_ADD_COURSE_COUNT = 102; //新增排课课时
    private Dialog mWaitDialog; //加载进度条

    //studentId:学生id(当选择了学员时候此id即有效),studentName:学员名称,studentPhone:学员电话,requestCode
    public static void redirectToActivity(Context context, long studentId, String studentName, String studentPhone, int requestCode) {
        // The context is cast to Activity to call startActivityForResult, so callers must pass an
        // Activity; studentId travels as a long and is read back with a default of 0.
        Intent intent = new Intent(context, ActivityNewAddCourseTotalCount.class);
        intent.putExtra(INTENT_STUDENT_ID, studentId);
        intent.putExtra(INTENT_STUDENT_NAME, studentName);
        intent.putExtra(INTENT_STUDENT_PHONE, studentPhone);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_add_course_count);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the request queue that initVariable created for this page.
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        mStudentId = getIntent().getLongExtra(INTENT_STUDENT_ID, 0L);
        mStudentName = getIntent().getStringExtra(INTENT_STUDENT_NAME);
        mStudentPhone = getIntent().getStringExtra(INTENT_STUDENT_PHONE);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        backView = findViewById(R.id.ly_title_back);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        // Made visible because it is the submit action handled in onClick.
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etNewAddCourseCount = (EditText) findViewById(R.id.et_new_add_course_count);
        tvCourseCountDescription = (TextView) findViewById(R.id.tv_new_add_course_count_introduce);
    }

    private void initListener() {
        backView.setOnClickListener(this);
        findViewById(R.id.ly_title_right).setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("新增排课");
        tvCourseCountDescription.setText("您正在为" + mStudentName + " (" + mStudentPhone + ") 增加课程数量课程数量增加后，仅支持排课消耗，暂不能删除。一次最多只能增加200节课");
    }

    /**
     * Sends the student id as "id" and the count as "ClassNum" on top of the base parameters. The
     * wait dialog shown here is dismissed in both callbacks. The result extra carries the clamped
     * count, so the caller sees the value that was actually sent.
     */
    private void saveNewAddCourseCount(final int courseCount) {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", "" + mStudentId);
        params.put("ClassNum", "" + courseCount);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/editStudent", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("courseCount", courseCount);
                setResult(RESULT_CODE_NEW_ADD_COURSE_COUNT, intent);
                finish();
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                try {
                    // If the error body cannot be parsed as JSON, only the stack trace is printed
                    // and no toast appears.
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
            case R.id.ly_title_right:
                String newAddCourse = etNewAddCourseCount.getText().toString();
                // Empty input closes the page without setting a result. Other input goes through
                // BigInteger, so a long digit string cannot overflow before it is clamped. For
                // example, "350" becomes min(350, 200) = 200, "99999999999" also becomes 200, and
                // "15" stays 15. intValue then gives the count to send.
                if (TextUtils.isEmpty(newAddCourse)) {
                    finish();
                } else {
                    //一次最多只能增加200节课
                    saveNewAddCourseCount(new BigInteger(newAddCourse).min(BigInteger.valueOf(200)).intValue());
                }
                break;
            case R.id.ly_title_back:
                finish();
                break;
        }
    }
}

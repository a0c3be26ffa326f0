/*
 * Lets a coach enter a student's name, phone and total class count, with name and phone optionally
 * filled in from a contact picker, then posts them to the add-student endpoint. Input is checked
 * on save and sent through VolleyUtils along with the base parameters. On success the screen
 * returns FragmentMainStudent.RESULT_CODE_ADD_STUDENT to whoever started it for a result, then
 * closes. The request queue and wait dialog are made in initVariable, before any save can run.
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
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.fragment.FragmentMainStudent;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.StringUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityAddStudent extends BaseActivity implements View.OnClickListener {

    private EditText etStudentName, etStudentPhone, etStudentAllCourse;
    private TextView tvTitle;
    private Button btnSaveAddStudent;
    private View contactFriendsView;
    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog mWaitDialog;
    /**
     * Request code for the contact picker launch; onActivityResult acts only on results carrying
     * this code and RESULT_OK.
     */
    private final static int REQUEST_CODE = 100;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityAddStudent.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivity(Context context, int requestCode) {
        Intent intent = new Intent(context, ActivityAddStudent.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String name = data.getStringExtra("name");
            String phone = data.getStringExtra("phone");
            // Strips every dash from the picked number, e.g. "+86138-1234-5678" becomes
            // "+8613812345678".
            if (phone.contains("-")) {
                phone = phone.replaceAll("-", "");
            }
            // Then removes "+86" wherever it occurs, giving "13812345678"; spaces and other
            // separators are left as they are.
            etStudentPhone.setText(phone.contains("+86") ? phone.replace("+86", "") : phone);
            etStudentName.setText(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_student);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        // Each screen instance gets its own request queue, used by addStudent.
        mQueue = Volley.newRequestQueue(mActivity);
        // The wait dialog is built once here and reused; addStudent shows it and both response
        // callbacks dismiss it.
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etStudentName = (EditText) findViewById(R.id.et_add_student_student_name);
        etStudentPhone = (EditText) findViewById(R.id.et_add_student_student_phone);
        etStudentAllCourse = (EditText) findViewById(R.id.et_add_student_all_course);
        btnSaveAddStudent = (Button) findViewById(R.id.btn_add_student_save);
        contactFriendsView = findViewById(R.id.ly_contact_friends);
    }

    private void initListener() {
        findViewById(R.id.ly_title_back).setOnClickListener(this);
        btnSaveAddStudent.setOnClickListener(this);
        contactFriendsView.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText("新加学员");
    }

    private void addStudent(final String phone, final String studentName, final String allCourseCount) {
        mWaitDialog.show();
        // Adds the server field names Phone, RemarkName and Coin to the base parameters; Coin
        // carries the class count string exactly as typed.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("Phone", phone);
        params.put("RemarkName", studentName);
        params.put("Coin", allCourseCount);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + Constants.API_ADD_STUDENT, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                // The dialog is dismissed before finishing, and the result code tells the caller a
                // student was added.
                setResult(FragmentMainStudent.RESULT_CODE_ADD_STUDENT);
                finish();
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                // If the error body cannot be parsed as JSON, only a stack trace is printed and
                // the user sees no message.
                try {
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

            case R.id.ly_contact_friends:
                ActivityContactBookFriends.redirectToActivity(mActivity, false, REQUEST_CODE);
                break;

            case R.id.btn_add_student_save:
                String phone = etStudentPhone.getText().toString();
                String studentName = etStudentName.getText().toString();
                String studentAllCourse = etStudentAllCourse.getText().toString();
                // Checks run in this order: name, then phone, then class count. The first failure
                // shows a toast and returns without sending anything.
                if (TextUtils.isEmpty(studentName)) {
                    ToastUtils.show("名称必填");
                    return;
                }
                if (!StringUtils.isPhoneNumber(phone)) {
                    ToastUtils.show("手机号有误");
                    return;
                }
                // The class count is only checked for emptiness here, not for being a number.
                if (TextUtils.isEmpty(studentAllCourse)) {
                    ToastUtils.show("课时必填");
                    return;
                }
                addStudent(phone, studentName, studentAllCourse);
                break;
        }
    }
}

/*
 * Shows a coach's professional details (employer, graduate school and course price range) and
 * posts them to the server. Each row opens ActivityProfessionalInfoEdit, and the value it returns
 * comes back through onActivityResult into the m-prefixed fields. refreshUi then redraws the three
 * rows, falling back to the coach info held by SPUtils for any field not set on this page. Nothing
 * is sent until the title's right-hand text is clicked. saveProfessionalInfo then posts only the
 * fields that have values and closes the page on success.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityProfessionalInfo extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Request code for every edit page launched from onClick; onActivityResult ignores results
	 * carrying any other code.
	 */
	private final static int REQUEST_CODE = 100;
	private Activity mActivity;
	private TextView tvTitle;
	private TextView tvTitleRight;

	private TextView tvCurrentWork;
	private TextView tvGraduateSchool;
	private TextView tvCoursePrice;

	private RequestQueue mQueue;
	private Dialog mWaitDialog;

	private String mCurrentWork;
	private String mGraduateSchool;
	/**
	 * -1 in both price fields means no range has been chosen on this page; refreshUi and
	 * saveProfessionalInfo test only mLowestPrice, so the two are always set or reset together.
	 */
	private long mLowestPrice = -1;
	private long mHighestPrice = -1;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
	 */
	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context, ActivityProfessionalInfo.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			// The edit page puts its type constant under "type"; 0 is the default here and means
			// no type came back, so nothing is changed or redrawn.
			int callBackType = data.getIntExtra("type", 0);
			String firstValue = data.getStringExtra("firstValue");
			if (callBackType != 0) {
				switch (callBackType) {
				case ActivityProfessionalInfoEdit.TYPE_EDIT_CURRENT_WORK:
					// An empty value leaves the current entry unchanged rather than clearing it.
					if (!TextUtils.isEmpty(firstValue)) {
						mCurrentWork = firstValue;
					}
					break;
				case ActivityProfessionalInfoEdit.TYPE_EDIT_GRADUATE_SCHOOL:
					if (!TextUtils.isEmpty(firstValue)) {
						mGraduateSchool = firstValue;
					}
					break;
				case ActivityProfessionalInfoEdit.TYPE_EDIT_COURSE_PRICE:
					String secondValue = data.getStringExtra("secondValue");
					if (!TextUtils.isEmpty(firstValue)
							&& !TextUtils.isEmpty(secondValue)) {
						// Both strings are parsed as whole numbers; a range whose low end is above
						// its high end, e.g. 300 and 200, is dropped by resetting both to -1, so
						// refreshUi falls back to the stored tuition.
						mLowestPrice = Long.parseLong(firstValue);
						mHighestPrice = Long.parseLong(secondValue);
						if (mLowestPrice > mHighestPrice) {
							mLowestPrice = -1;
							mHighestPrice = -1;
						}
					}
					break;
				default:
					break;
				}
				// Runs for every non-zero type, including unknown ones that reach the default
				// branch.
				refreshUi();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_professional_info);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue created in initVariable so its queued requests are no longer dispatched
		// once the page is gone.
		mQueue.stop();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
		tvTitleRight.setVisibility(View.VISIBLE);

		tvCurrentWork = (TextView) findViewById(R.id.tv_professional_info_work);
		tvGraduateSchool = (TextView) findViewById(R.id.tv_professional_info_graduate_university);
		tvCoursePrice = (TextView) findViewById(R.id.tv_professional_info_course_price);
	}

	private void initListener() {
		findViewById(R.id.ly_title_back).setOnClickListener(this);
		tvTitleRight.setOnClickListener(this);
		findViewById(R.id.ly_professional_info_work).setOnClickListener(this);
		findViewById(R.id.ly_professional_info_graduate_university)
				.setOnClickListener(this);
		findViewById(R.id.ly_professional_info_course_price)
				.setOnClickListener(this);
	}

	private void bindData() {
		tvTitle.setText("职业信息");
		// Seeds the editable fields from the stored coach info; the price fields stay at -1 so the
		// stored tuition is shown instead.
		mCurrentWork = SPUtils.getInstance().getCoachInfo().coachWorkCompany;
		mGraduateSchool = SPUtils.getInstance().getCoachInfo().coachGraduateUniversity;
		refreshUi();
	}

	private void refreshUi() {
		tvCurrentWork
				.setText(TextUtils.isEmpty(mCurrentWork) ? SPUtils
						.getInstance().getCoachInfo().coachWorkCompany
						: mCurrentWork);
		tvGraduateSchool
				.setText(TextUtils.isEmpty(mGraduateSchool) ? SPUtils
						.getInstance().getCoachInfo().coachGraduateUniversity
						: mGraduateSchool);
		// A range chosen here wins; otherwise the stored tuition is shown only when both ends are
		// non-zero, and with either at 0 the price row keeps whatever text it had.
		if (mLowestPrice != -1) {
			tvCoursePrice.setText(mLowestPrice + "-" + mHighestPrice + "元");
		} else {
			long mineTuition = SPUtils.getInstance().getCoachInfo().coachMinTuition;
			long maxTuition = SPUtils.getInstance().getCoachInfo().coachMaxTuition;
			if (mineTuition != 0 && maxTuition != 0) {
				tvCoursePrice.setText(mineTuition + "-" + maxTuition + "元");
			}
		}
	}

	private void saveProfessionalInfo() {
		mWaitDialog.show();
		// Starts from the common request parameters and adds only non-empty fields, so an unset
		// field is left out of the request.
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		if (!TextUtils.isEmpty(mCurrentWork)) {
			params.put("Employer", mCurrentWork);
		}
		if (!TextUtils.isEmpty(mGraduateSchool)) {
			params.put("University", mGraduateSchool);
		}
		// Min and max are sent as a pair because they are only ever set together.
		if (mLowestPrice != -1) {
			params.put("MinTuition", mLowestPrice + "");
			params.put("MaxTuition", mHighestPrice + "");
		}
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/editinfo", params,
				new VolleyUtils.OnResponseListener() {
					@Override
					public void onSuccess(String response) {
						// The wait dialog is dismissed before finish so it does not outlive the
						// activity.
						mWaitDialog.dismiss();
						finish();
					}

					@Override
					public void onError(String errorResponse) {
						mWaitDialog.dismiss();
						// Shows the server's message; if the error body cannot be parsed as JSON a
						// generic save-failed toast is shown instead.
						try {
							ItemErrorResponse itemErrorResponse = ItemErrorResponse
									.parserErrorResponseData(errorResponse);
							ToastUtils.show(itemErrorResponse.message);
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.show("保存失败");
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
		case R.id.tv_title_right:
			// The title's right-hand text acts as the save button.
			saveProfessionalInfo();
			break;
		case R.id.ly_professional_info_work:
			// Each row opens the same edit page with its own type and REQUEST_CODE; the type comes
			// back in the result and picks the field to update.
			ActivityProfessionalInfoEdit.redirectToActivity(mActivity,
					ActivityProfessionalInfoEdit.TYPE_EDIT_CURRENT_WORK, REQUEST_CODE);
			break;
		case R.id.ly_professional_info_graduate_university:
			ActivityProfessionalInfoEdit.redirectToActivity(mActivity,
					ActivityProfessionalInfoEdit.TYPE_EDIT_GRADUATE_SCHOOL, REQUEST_CODE);
			break;
		case R.id.ly_professional_info_course_price:
			ActivityProfessionalInfoEdit.redirectToActivity(mActivity,
					ActivityProfessionalInfoEdit.TYPE_EDIT_COURSE_PRICE, REQUEST_CODE);
			break;
		default:
			break;
		}
	}
}

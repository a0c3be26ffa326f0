/*
 * Provides a single edit screen that serves four kinds of edit, chosen by the type constant passed
 * in the launching Intent. bindData adapts the hint, explanatory text and visible inputs to that
 * type. A click on the right-hand title text returns the input to the caller under "type" and
 * "firstValue", plus "secondValue" for the price range. Empty input finishes the page without
 * setting a result, so the caller gets a cancelled result and keeps its previous values.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatix.coach.R;

public class ActivityProfessionalInfoEdit extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Extra key under which redirectToActivity passes the edit type; initVariable reads it back
	 * with 0 as the default.
	 */
	private static final String INTENT_PAGE_EDIT_TYPE = "intent_page_edit_type";

	/**
	 * These values are also sent back in the result's "type" extra, which the calling page
	 * switches on.
	 */
	public static final int TYPE_EDIT_CURRENT_WORK = 100;
	public static final int TYPE_EDIT_GRADUATE_SCHOOL = 101;
	public static final int TYPE_EDIT_COURSE_PRICE = 102;
	public static final int TYPE_EDIT_INVITE_CODE = 103;

	private Activity mActivity;
	private TextView tvTitle;
	private TextView tvTitleRight;

	private EditText etProfessionalInfo;
	private TextView tvProfessionalInfoIntroduce;

	private LinearLayout lyCoursePriceEdit;
	private EditText etCourseLowestPrice;
	private EditText etCourseHighestPrice;

	private int mPageEditType;

	/**
	 * The context is cast to Activity because startActivityForResult needs one; the result goes to
	 * that activity's onActivityResult with the given request code.
	 */
	public static void redirectToActivity(Context context, int pageEditType,
			int requestCode) {
		Intent intent = new Intent(context, ActivityProfessionalInfoEdit.class);
		intent.putExtra(INTENT_PAGE_EDIT_TYPE, pageEditType);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_professional_info_edit);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable() {
		mActivity = this;
		// 0 matches no type constant, so bindData leaves the layout as inflated and a save click
		// only leaves the onClick switch.
		mPageEditType = getIntent().getIntExtra(INTENT_PAGE_EDIT_TYPE, 0);
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
		tvTitleRight.setVisibility(View.VISIBLE);

		etProfessionalInfo = (EditText) findViewById(R.id.et_professional_info);
		tvProfessionalInfoIntroduce = (TextView) findViewById(R.id.tv_professional_info_introduce);

		lyCoursePriceEdit = (LinearLayout) findViewById(R.id.ly_edit_course_price);
		etCourseLowestPrice = (EditText) findViewById(R.id.et_lowest_price);
		etCourseHighestPrice = (EditText) findViewById(R.id.et_highest_price);
	}

	private void initListener() {
		findViewById(R.id.ly_title_back).setOnClickListener(this);
		tvTitleRight.setOnClickListener(this);
	}

	private void bindData() {
		tvTitle.setText("编辑");
		switch (mPageEditType) {
		case TYPE_EDIT_CURRENT_WORK:
			lyCoursePriceEdit.setVisibility(View.GONE);
			etProfessionalInfo.setHint("填写当前就职的健身房、工作室或自由职业");
			tvProfessionalInfoIntroduce.setText("填写当前就职的健身房、工作室或自由职业");
			break;
		case TYPE_EDIT_GRADUATE_SCHOOL:
			lyCoursePriceEdit.setVisibility(View.GONE);
			etProfessionalInfo.setHint("填写毕业的健身学校或大学");
			tvProfessionalInfoIntroduce.setText("填写毕业的健身学校或大学");
			break;
		// The price type hides the single text field and shows the two price inputs instead; every
		// other handled type hides the price inputs.
		case TYPE_EDIT_COURSE_PRICE:
			lyCoursePriceEdit.setVisibility(View.VISIBLE);
			etProfessionalInfo.setVisibility(View.GONE);
			tvProfessionalInfoIntroduce.setText("请填写课程的价格区间，最低价格和最高价格");
			break;
		case TYPE_EDIT_INVITE_CODE:
			lyCoursePriceEdit.setVisibility(View.GONE);
			etProfessionalInfo.setHint("输入优惠码");
			tvProfessionalInfoIntroduce.setText("请输入优惠码，忽略大小写，邀请码一个账号只能使用一次");
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_title_back:
			finish();
			break;
		case R.id.tv_title_right:
			// Read for every type, even the price one, where this field is hidden and its text is
			// not used.
			String etContent = etProfessionalInfo.getText().toString();
			Intent intent = new Intent();
			// The type is echoed back so the caller knows which field the values belong to.
			intent.putExtra("type", mPageEditType);
			if (mPageEditType == TYPE_EDIT_CURRENT_WORK) {
				if (TextUtils.isEmpty(etContent)) {
					finish();
				} else {
					intent.putExtra("firstValue", etContent);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (mPageEditType == TYPE_EDIT_GRADUATE_SCHOOL) {
				if (TextUtils.isEmpty(etContent)) {
					finish();
				} else {
					intent.putExtra("firstValue", etContent);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (mPageEditType == TYPE_EDIT_COURSE_PRICE) {
				String lowestPrice = etCourseLowestPrice.getText().toString();
				String highestPrice = etCourseHighestPrice.getText().toString();
				// Both ends of the range are required; with either blank the page closes with no
				// result. The text is passed on unparsed, and the caller turns it into numbers.
				if (TextUtils.isEmpty(lowestPrice)
						|| TextUtils.isEmpty(highestPrice)) {
					finish();
				} else {
					intent.putExtra("firstValue", lowestPrice);
					intent.putExtra("secondValue", highestPrice);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (mPageEditType == TYPE_EDIT_INVITE_CODE) {
				if (TextUtils.isEmpty(etContent)) {
					finish();
				} else {
					intent.putExtra("firstValue", etContent);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;
		default:
			break;
		}
	}
}

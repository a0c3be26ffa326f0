/*
 * Shows the signed-in coach's course types and lets the user pick, add, rename or delete one. On
 * create it binds the adapter, then fills the list first from a per-coach cache entry and then
 * from the server. Both paths store the parsed list in mItems and post MSG_LOAD_DATA_SUCCESS, so
 * the handler pushes it to the adapter on the main thread. Add and rename share one dialog whose
 * title and confirm action depend on isAddCourseType, which callers set just before building it.
 * Rename and delete also read a position field set beforehand. Picking a row returns its name and
 * id as the activity result and closes the screen.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterEditCourseType;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.entity.ItemCourseType;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityEditCourseType extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterEditCourseType.OnEditCourseTypeListener {

	/**
	 * Message codes handled by mHandler: success refreshes the adapter from mItems, and fail shows
	 * an error toast.
	 */
	private static final int MSG_LOAD_DATA_SUCCESS = 101;
	private static final int MSG_LOAD_DATA_FAIL = 102;

	private Activity mActivity;

	private List<ItemCourseType> mItems;
	private AdapterEditCourseType mAdapter;
	private Dialog mDialog;

	private ListView lvCourseType;

	private TextView tvTitle;
	private ImageView ivTitleRight;
	
	/**
	 * Index into mItems of the row being renamed. onEditCourseType sets it before the dialog
	 * opens, and it is read again when the edit response arrives.
	 */
	private int mEditCourseTypeItemPosition;
	private EditText etCourseTypeName;

	/**
	 * True when the dialog adds a new type and false when it renames one. It decides both the
	 * dialog title and which request the confirm button sends.
	 */
	private boolean isAddCourseType;
	
	/**
	 * Index removed from both mItems and the adapter when a delete succeeds; onContextItemSelected
	 * sets it before sending the request.
	 */
	private int mDeletePosition;

	private RequestQueue mQueue;
	private Dialog mWaitDialog;

	/**
	 * Every list refresh passes the whole mItems list to the adapter, so whichever load finished
	 * last decides what is shown.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_DATA_SUCCESS:

				mAdapter.notifySetDataChange(mItems);

				break;

			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.error_get_data_fail);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * The coach id is appended to this prefix, so each coach has a separate cache entry.
	 */
	private static final String KEY_SAVE_COURSE_TYPE_IN_CACHE = "key_save_course_type_in_cache";

	/**
	 * Casts context to Activity, so this overload needs an Activity caller; the result is
	 * delivered by onItemClick.
	 */
	public static void redirectToActivity(Context context, int requestCode) {
		Intent intent = new Intent(context, ActivityEditCourseType.class);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context, ActivityEditCourseType.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_type);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue created in initVariable.
		mQueue.stop();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mWaitDialog = DialogUtils
				.createWaitProgressDialog(mActivity, null);
		mAdapter = new AdapterEditCourseType(mActivity, this);
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.ly_title_back).setOnClickListener(this);
		lvCourseType = (ListView) findViewById(R.id.lv_course_type);
		ivTitleRight = (ImageView) findViewById(R.id.iv_title_right);
		ivTitleRight
				.setImageResource(R.drawable.ic_manage_student_add_student);
		ivTitleRight.setVisibility(View.VISIBLE);
	}

	private void initListener() {
		ivTitleRight.setOnClickListener(this);
		lvCourseType.setOnItemClickListener(this);
		lvCourseType.setOnCreateContextMenuListener(this);
	}

	private void bindData() {
		lvCourseType.setAdapter(mAdapter);
		tvTitle.setText("课程类型");
		// The cache gives an early list, and the server response then replaces mItems and is
		// cached again.
		getDataFromCache();
		getCourseTypeFromServer();
	}

	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(
				KEY_SAVE_COURSE_TYPE_IN_CACHE
						+ SPUtils.getInstance().getCoachInfo().coachId,
				new DBHelper.GetDbData() {

					@Override
					public void getData(String data) {
						// A missing or empty cache entry leaves the list untouched, and a parse
						// failure is only logged; the server load still runs.
						if (data != null && data.length() > 0) {
							try {
								mItems = ItemCourseType.parserCourseTypeData(data);
								mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void getCourseTypeFromServer() {
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseTypes",
				VolleyUtils.getBaseHttpParams(),
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						// mDialog is the add/edit dialog and stays null until the first dialog is
						// built, hence the check.
						if (mDialog != null)
							mDialog.dismiss();
						try {
							// The response is parsed and shown first, then saved both as the raw
							// cache string for this coach and into the course type table. If
							// parsing throws, neither save runs and the fail toast is shown.
							mItems = ItemCourseType.parserCourseTypeData(response);
							mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
							DBCacheUtils
									.getInstance()
									.saveData(
											KEY_SAVE_COURSE_TYPE_IN_CACHE
													+ SPUtils.getInstance()
															.getCoachInfo().coachId,
											response);
							ItemCourseType.saveCourseTypeInDataBase(response);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
						}

					}

					@Override
					public void onError(String errorResponse) {
						if (mDialog != null)
							mDialog.dismiss();
						try {
							// Shows the server's error message; an unparsable error body is only
							// logged.
							ItemErrorResponse itemErrorResponse = ItemErrorResponse
									.parserErrorResponseData(errorResponse);
							ToastUtils.show(itemErrorResponse.message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Does not add the item locally. On success it reloads the whole list from the server, so the
	 * new entry arrives with its server id. On error it only closes the wait dialog.
	 */
	private void addCourseType(final String courseTypeName) {
		mWaitDialog.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("Name", courseTypeName);

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/addCourseType",
				params, new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						mWaitDialog.dismiss();
						getCourseTypeFromServer();
					}

					@Override
					public void onError(String errorResponse) {
						mWaitDialog.dismiss();
					}
				});
	}

	private void editCourseType(final String courseTypeName) {
		mWaitDialog.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("Name", courseTypeName);
		// The adapter position is used directly as an index into mItems, so the two lists must
		// stay in the same order.
		params.put("id", mItems.get(mEditCourseTypeItemPosition).courseTypeId + "");
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/editCourseType",
				params, new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						mWaitDialog.dismiss();
						// On success it patches the local entry and the course type table instead
						// of refetching the list.
						mItems.get(mEditCourseTypeItemPosition).courseTypeName = courseTypeName;
						mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
						DBCourseTypeUtils.getInstance().saveData(mItems.get(mEditCourseTypeItemPosition).courseTypeId + "", courseTypeName);
					}

					@Override
					public void onError(String errorResponse) {
						mWaitDialog.dismiss();
					}
				});
	}

	/**
	 * On success it removes the type from the local table and drops the row at mDeletePosition.
	 * Nothing changes locally on error.
	 */
	private void deleteCourseType(final long courseTypeId) {
		mWaitDialog.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("id", String.valueOf(courseTypeId));

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/delCourseType",
				params, new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						mWaitDialog.dismiss();
						DBCourseTypeUtils.getInstance().deleteCourseType(String.valueOf(courseTypeId));
						// Removes the same index from mItems and from the adapter so the two stay
						// aligned for later position lookups.
						mItems.remove(mDeletePosition);
						mAdapter.remove(mDeletePosition);
					}

					@Override
					public void onError(String errorResponse) {
						mWaitDialog.dismiss();
					}
				});
	}

	
	/**
	 * Builds a new dialog on each call and stores it in mDialog, replacing etCourseTypeName. Its
	 * width is 80% of the screen, for example 864 px on a 1080 px wide screen.
	 */
	public Dialog createEditCourseTypeDialog() {
		mDialog = new Dialog(mActivity, R.style.CustomDialog);
		View dialogView = View.inflate(mActivity,
				R.layout.dialog_edit_course_type, null);
		TextView tvContent = (TextView) dialogView.findViewById(R.id.tv_content);
		etCourseTypeName = (EditText) dialogView
				.findViewById(R.id.et_course_type_name);
		Button btCancel = (Button) dialogView
				.findViewById(R.id.btn_dialog_cancel);
		Button btConfirm = (Button) dialogView
				.findViewById(R.id.btn_dialog_confirm);

		View allView = dialogView.findViewById(R.id.ly_all_edit_course_type);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) allView
				.getLayoutParams();
		lp.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.8);
		allView.setLayoutParams(lp);

		tvContent.setText(isAddCourseType ? "新建课程名称" : "编辑课程名称");

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		btConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty name keeps the dialog open with a toast. Whitespace-only text is not
				// empty for TextUtils.isEmpty and is sent.
				if (TextUtils.isEmpty(etCourseTypeName.getText().toString())){
					ToastUtils.show("课程名称为空");
				}
				else {
					mDialog.dismiss();
					if (isAddCourseType)
						addCourseType(etCourseTypeName.getText().toString());
					else
						editCourseType(etCourseTypeName.getText().toString());
				}
			}
		});

		mDialog.setContentView(dialogView);
		return mDialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_title_back:
			finish();
			break;

		case R.id.iv_title_right:
			// The flag must be set before the dialog is built, because the title is read during
			// construction.
			isAddCourseType = true;
			createEditCourseTypeDialog().show();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The caller receives courseTypeName and courseTypeId as intent extras.
		ItemCourseType itemCourseType = mAdapter.getItem(position);

		Intent intent = new Intent();
		intent.putExtra("courseTypeName", itemCourseType.courseTypeName);
		intent.putExtra("courseTypeId", itemCourseType.courseTypeId);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// A single menu item with id 0, matched by the switch in onContextItemSelected.
		menu.add(Menu.NONE, 0, Menu.NONE, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;

		// The context menu position counts header rows, so one header shifts it down by one before
		// adapter lookup.
		if (lvCourseType.getHeaderViewsCount() == 1) {
			position--;
		}
		
		// the first entry is the default course type
		if (position == 0){
			ToastUtils.show("默认课程不能删除");
			return false;
		}

		// For id 0 the position is saved first so the success callback knows which row to remove.
		switch (item.getItemId()) {
		case 0:
			mDeletePosition = position;
			deleteCourseType(mAdapter.getItem(position).courseTypeId);
			break;

		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onEditCourseType(int position) {
		// Both fields must be set before the dialog is built and before confirm triggers
		// editCourseType.
		isAddCourseType = false;
		mEditCourseTypeItemPosition = position;
		createEditCourseTypeDialog().show();
	}
}

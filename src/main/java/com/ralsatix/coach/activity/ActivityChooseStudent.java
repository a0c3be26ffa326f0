/*
 * Shows the coach's students grouped by the first letter of the pinyin of each student's remark,
 * and opens the add-student screen. bindData first shows a cached server response stored under a
 * key that includes the coach id. Each onResume fetches the list from the server, replaces mItems,
 * and saves the raw response back to the cache. Both paths send MSG_REFRESH_SUCCESS, whose handler
 * builds sort keys, sorts, and wraps each letter group in an ItemStudent for the adapter. An empty
 * result hides the list and shows the add-student view instead.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterChooseStudent;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.sideBar.CharacterParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * 选择学员
 */
public class ActivityChooseStudent extends BaseActivity implements View.OnClickListener{

	/**
	 * Sent as the request's limit, with offset 0, so one request asks for up to 1000 students.
	 */
	private static final int MSG_DEFAULT_COUNT = 1000;
	private static final int MSG_REFRESH_SUCCESS = 101;
	private Activity mActivity;
	private RequestQueue mQueue;
	private AdapterChooseStudent mAdapter;
	private ListView lvChooseStudent;
	private ImageView ivTitleRight;
	private View viewAddStudent;
	private TextView tvTitle;
	private Dialog mWaitDialog;
	private List<ItemStudent> mItems;//服务器返回的所有学员信息
	private List<ItemStudent> mStudentsSortByPinyin;//以姓名排序的学员列表
	private List<ItemStudent> mClassifyStudents;//分类后的数据
	private CharacterParser mCharacterParser;
	private PinyinComparator mPinyinComparator;
	/**
	 * The coach id is appended to this prefix, so each coach has a separate cache entry.
	 */
	private static final String KEY_CACHE_STUDENT = "key_cache_student";

	/**
	 * Cache and network results both come through here, so grouping always runs on the handler's
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFRESH_SUCCESS:
				sortByFirstLetterWithStudentName();
				break;

			default:
				break;
			}
		}
	};

	public static void redirectToActivity(Context ctx, int requestCode) {
		Intent intent = new Intent(ctx, ActivityChooseStudent.class);
		((Activity)ctx).startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_student);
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

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume, so coming back from the add-student screen reloads the list.
		getStudentList();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mAdapter = new AdapterChooseStudent(mActivity);
		mCharacterParser = CharacterParser.getInstance();
		mPinyinComparator = new PinyinComparator();
		mStudentsSortByPinyin = new ArrayList<ItemStudent>();
		mClassifyStudents = new ArrayList<ItemStudent>();
		mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivTitleRight = (ImageView) findViewById(R.id.iv_title_right);
		ivTitleRight.setVisibility(View.VISIBLE);
		ivTitleRight.setImageResource(R.drawable.ic_manage_student_add_student);
		lvChooseStudent = (ListView) findViewById(R.id.lv_choose_student);
		viewAddStudent = findViewById(R.id.ly_add_student);
	}

	private void initListener() {
		ivTitleRight.setOnClickListener(this);
		findViewById(R.id.ly_title_back).setOnClickListener(this);
		viewAddStudent.setOnClickListener(this);
	}

	private void bindData() {
		tvTitle.setText("学员选择");
		lvChooseStudent.setAdapter(mAdapter);
		// Cached data is parsed only when it is non-null and non-empty; a parse failure is only
		// logged.
		DBCacheUtils.getInstance().getData(KEY_CACHE_STUDENT+SPUtils.getInstance().getCoachInfo().coachId, new DBHelper.GetDbData() {
			@Override
			public void getData(String data) {
				if (data != null && data.length() > 0) {
					try {
						mItems = ItemStudent.parserStudentsData(data);
						mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	//教练添加学员列表
	private void getStudentList() {
		mWaitDialog.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("offset", "0");
		params.put("limit", MSG_DEFAULT_COUNT + "");
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/studentList", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				mWaitDialog.dismiss();
				try {
					mItems = ItemStudent.parserStudentsData(response);
					mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
					// The raw response is cached only after it parsed without an exception.
					DBCacheUtils.getInstance().saveData(KEY_CACHE_STUDENT+SPUtils.getInstance().getCoachInfo().coachId, response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onError(String errorResponse) {
				mWaitDialog.dismiss();
				try {
					// The server's error message is shown as a toast; if the error body does not
					// parse, it is only logged.
					ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
					ToastUtils.show(itemErrorResponse.message);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		});
	}

	/**
	 *以学员姓名的首字母的大写字母排序。
	 */
	private void sortByFirstLetterWithStudentName() {
		// With no students, the add-student view replaces the list and grouping is skipped, so the
		// adapter keeps whatever it last had.
		if(mItems==null || mItems.size()==0){
			lvChooseStudent.setVisibility(View.GONE);
			viewAddStudent.setVisibility(View.VISIBLE);
			return;
		}else{
			lvChooseStudent.setVisibility(View.VISIBLE);
			viewAddStudent.setVisibility(View.GONE);
		}
		// The same ItemStudent objects as in mItems are reused, and makeSortKey writes sortKey and
		// studentNamePinyin into them.
		mStudentsSortByPinyin.clear();
		for (int i = 0; i < mItems.size(); i++) {
			ItemStudent itemStudent = mItems.get(i);
			makeSortKey(itemStudent);
			mStudentsSortByPinyin.add(itemStudent);
		}
		Collections.sort(mStudentsSortByPinyin, mPinyinComparator);//排序
		mClassifyStudents.clear();
		//将名字排序按照首字母存储到二维数组中：A,,B,,C,,D,,E,,F...
		if(mItems.size()==1){
			ItemStudent itemStudent = new ItemStudent();
			itemStudent.sortKey = mItems.get(0).sortKey;
			itemStudent.studentsNamesClassifyPinyin = mItems;
			mClassifyStudents.add(itemStudent);
			mAdapter.notifyDataSetChanged(mClassifyStudents);
		}else{
			ItemStudent eachClassItemStudent=null;
			List<ItemStudent> eachClassStudent=null;
			// Opens a new group when a key differs from the previous student's key, and closes the
			// old group with that previous key. For example, sorted keys A, A, B, # give groups
			// A(2), B(1), #(1); the last group is closed by the final-index check.
			for(int i=0;i<mStudentsSortByPinyin.size();i++){
				ItemStudent studentSortByPinyin = mStudentsSortByPinyin.get(i);
				ItemStudent student = null;
				if((i-1)>=0){
					student = mStudentsSortByPinyin.get(i-1);
				}
				if(i==0||(student!=null&&!studentSortByPinyin.sortKey.equals(student.sortKey)) ){
					if(eachClassItemStudent!=null){
						// At this point student is not null, because eachClassItemStudent is set
						// only after index 0.
						eachClassItemStudent.sortKey = student.sortKey;
						eachClassItemStudent.studentsNamesClassifyPinyin = eachClassStudent;
						mClassifyStudents.add(eachClassItemStudent);
					}
					eachClassItemStudent = new ItemStudent();
					eachClassStudent  = new ArrayList<ItemStudent>();
				}
				eachClassStudent.add(studentSortByPinyin);
				// The final element closes the group that is still open, whether or not it started
				// a new one on this pass.
				if(i==(mStudentsSortByPinyin.size()-1)){
					eachClassItemStudent.sortKey = studentSortByPinyin.sortKey;
					eachClassItemStudent.studentsNamesClassifyPinyin = eachClassStudent;
					mClassifyStudents.add(eachClassItemStudent);
				}
			}
			mAdapter.notifyDataSetChanged(mClassifyStudents);
		}
	}

	public class PinyinComparator implements Comparator<ItemStudent> {
		@Override
		public int compare(ItemStudent itemStudent1, ItemStudent itemStudent2) {
			// Equal keys compare as 0, "#" sorts after every letter, and other keys use
			// String.compareTo. For example, "B" against "#" returns -1, so B comes first.
			return itemStudent1.sortKey.equals(itemStudent2.sortKey) ? 0 : itemStudent2.sortKey.equals("#") ? -1 : itemStudent1.sortKey.equals("#") ? 1 : itemStudent1.sortKey
					.compareTo(itemStudent2.sortKey);
		}
	}

	/**
	 * 根据名字生成首字母排序的key
	 */
	public void makeSortKey(ItemStudent itemStudent) {
		// The key comes from the pinyin of studentRemark. Its first character is uppercased, and
		// anything outside A–Z, or an empty remark, becomes "#". For example, "zhang" gives "Z".
		itemStudent.studentNamePinyin = mCharacterParser.getSelling(itemStudent.studentRemark);
		String sortString = itemStudent.studentNamePinyin.isEmpty() ? "#" : itemStudent.studentNamePinyin.substring(0, 1).toUpperCase(Locale.getDefault());
		// 正则表达式，判断首字母是否是英文字母
		if (sortString.matches("[A-Z]")) {
			itemStudent.sortKey = sortString;
		} else {
			itemStudent.sortKey = "#";
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_title_back:
			finish();
			break;
		// The add-student view and the title's right icon both open ActivityAddStudent; onResume
		// then reloads the list when this screen returns.
		case R.id.ly_add_student:
			ActivityAddStudent.redirectToActivity(mActivity);
			break;
		case R.id.iv_title_right:
			ActivityAddStudent.redirectToActivity(mActivity);
			break;
		default:
			break;
		}
	}

}

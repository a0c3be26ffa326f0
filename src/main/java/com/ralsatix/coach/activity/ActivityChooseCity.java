/*
 * Lets the user pick a city from a list indexed by letter, with text search and a located-city
 * entry. bindData parses the city list, hands it to the adapter through a handler message, and
 * registers with the shared LocationUtils before asking for a location update. onGetLocation
 * overwrites the first list entry with the located city's name and code. Side-bar letters scroll
 * the list, typing filters it by name, and the right title button closes the screen. onDestroy
 * removes the location listener.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterListCity;
import com.ralsatix.coach.entity.ItemCity;
import com.ralsatix.coach.tools.LocationUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.widget.sideBar.SideBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 选择城市
 */
public class ActivityChooseCity extends BaseActivity implements View.OnClickListener, SideBar.OnTouchingLetterChangedListener, TextWatcher, View.OnFocusChangeListener, LocationUtils.OnLocationListener {
	public static final String KEY_CITY_LIST = "key_city_list";

	private Activity mActivity;
	private ListView lvCity;
	private AdapterListCity mAdapter;
	private TextView tvCityLettersIndex,tvTitle,tvTitleRight;
	private SideBar sideBar;
	private List<ItemCity> mItems;
	private EditText etSearchCity;
	private ImageView ivSearchCityCancel;
	
	/**
	 * Any message pushes the current mItems to the adapter; bindData sends one after parsing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mAdapter.notifyDataSetChange(mItems);
		}
	};

	/**
	 * ctx must be an Activity, because the cast is needed for startActivityForResult.
	 */
	public static void redirectToActivity(Context ctx,int requestCode) {
		Intent intent = new Intent(ctx, ActivityChooseCity.class);
		((Activity)ctx).startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_city);
		initVariable();
		initView();
		initListener();
		bindData();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared locator must not call back into a closed screen.
		LocationUtils.getInstance().setMapListener(null);
	}

	private void initVariable() {
		mActivity = this;
		mAdapter = new AdapterListCity(mActivity);
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
		tvTitleRight.setVisibility(View.VISIBLE);
		tvTitleRight.setTextColor(getResources().getColor(R.color.white));
		// The back button is hidden, so the right-hand cancel text is the visible way to close.
		findViewById(R.id.ly_title_back).setVisibility(View.INVISIBLE);
		lvCity = (ListView) findViewById(R.id.lv_city_list);
		sideBar = (SideBar) findViewById(R.id.side_bar_choose_city);
		tvCityLettersIndex = (TextView) findViewById(R.id.tv_choose_city_index);
		etSearchCity = (EditText) findViewById(R.id.et_city_search);
		ivSearchCityCancel = (ImageView) findViewById(R.id.iv_city_search_cancel);
	}

	private void initListener() {
		sideBar.setOnTouchingLetterChangedListener(this);
		tvTitleRight.setOnClickListener(this);
		etSearchCity.addTextChangedListener(this);
		ivSearchCityCancel.setOnClickListener(this);
		etSearchCity.setOnFocusChangeListener(this);
	}

	private void bindData() {
		tvTitleRight.setText("取消");
		tvTitle.setText("选择城市");
		lvCity.setAdapter(mAdapter);
		try {
			// If parsing throws, the error is only logged; the handler message below is still
			// sent.
			mItems = ItemCity.parserCityData();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		mHandler.sendEmptyMessage(0);

		//定位初始化
		LocationUtils.getInstance().setMapListener(this);
		// The listener is set before the update is requested, so the result reaches onGetLocation.
		LocationUtils.getInstance().updateLocation();
	}

	private void filterData(String filterStr) {
		List<ItemCity> filterDateList = new ArrayList<ItemCity>();
		// An empty filter shows the full list again and hides the cancel icon.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = mItems;
			ivSearchCityCancel.setVisibility(View.INVISIBLE);
		} else {
			filterDateList.clear();
			for (ItemCity city : mItems) {
				String name = city.cityName;
				// A plain, case-sensitive substring test; for example, a filter of "州" keeps every
				// city whose name contains it.
				if (name.contains(filterStr)) {
					filterDateList.add(city);
				}
			}
			ivSearchCityCancel.setVisibility(View.VISIBLE);
		}
		// The adapter gets either the whole mItems list or a new list holding only the matches.
		mAdapter.notifyDataSetChange(filterDateList);
	}


	@Override
	public void onTouchingLetterChanged(String s) {
		// The special letters "!" and "@" jump to rows 0 and 1; any other letter jumps to the
		// adapter's section for its first character.
		if(s.equals("!")){
			lvCity.setSelection(0);
		}else if(s.equals("@")){
			lvCity.setSelection(1);
		}else{
			int position = mAdapter.getPositionForSection(s.charAt(0));
			lvCity.setSelection(position);
		}

		tvCityLettersIndex.setVisibility(View.VISIBLE);
		// The overlay shows only the first character of the touched letter and is hidden again in
		// onTouchingLetterStop.
		tvCityLettersIndex.setText(String.format("%s", s.charAt(0)));
	}

	@Override
	public void onTouchingLetterStop() {
		tvCityLettersIndex.setVisibility(View.GONE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Re-filters from the full field text on every edit.
		filterData(etSearchCity.getText().toString());
	}

	@Override
	public void onClick(View v) {
		if(v == tvTitleRight){
			finish();
		}else if(v == ivSearchCityCancel){
			// Clearing the text fires afterTextChanged, which calls filterData with an empty
			// string and restores the full list.
			etSearchCity.setText("");
			etSearchCity.clearFocus();
			ScreenUtils.closeEdit(mActivity);
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The cancel icon shows while the search box has focus, even with no text in it.
		if(hasFocus){
			ivSearchCityCancel.setVisibility(View.VISIBLE);
		}else{
			ivSearchCityCancel.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onGetLocation(BDLocation location) {
		try {
			// The first list entry is the slot for the located city. If the code lookup throws,
			// the entry is left unchanged and the error is logged.
			String cityCode = ItemCity.getCityCode(location.getCity());
			mItems.get(0).cityName = location.getCity();
			mItems.get(0).cityCode = cityCode;
			mAdapter.notifyDataSetChange(mItems);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

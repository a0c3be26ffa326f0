/*
 * Splash screen that decides where the app goes next. It opens the welcome page after a version
 * change, login when no access token is stored, and otherwise the main page after starting a
 * background token refresh. All navigation runs through mHandler messages. The login and main
 * paths keep the splash up until two seconds after the object was created and start a logo
 * animation at 800 ms. It also seeds the city list cache from a text file when that entry is
 * empty.
 */
package com.ralsatix.coach.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemLoginInfo;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VersionUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.widget.sideBar.CityListUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEntry extends BaseActivity {
	private RequestQueue mQueue;

	/**
	 * Set when the object is constructed; it is used to work out how much splash time remains.
	 */
	private long mCreateTime = System.currentTimeMillis();
	private ImageView ivEntryLogo;

	private static final int MSG_GO_LOGIN_PAGE = 100;
	private static final int MSG_GO_MAIN_PAGE = 101;

	private static final int MSG_LOGO_ANIMATION = 102;

	private static final int MSG_GO_WELCOME_PAGE = 103;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_GO_LOGIN_PAGE:
				ActivityLogin.redirectToActivity(ActivityEntry.this);
				finish();
				break;

			case MSG_GO_MAIN_PAGE:
				ActivityMain.redirectToActivity(ActivityEntry.this);
				finish();
				break;
			
			case MSG_LOGO_ANIMATION:
				setLogoAnimation();
				break;
				
			case MSG_GO_WELCOME_PAGE:
				ActivityWelcome.redirectToActivity(ActivityEntry.this, true);
				finish();
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenUtils.hideNavigationBar(getWindow());
		setContentView(R.layout.activity_entry);
		initVariable();
		initView();
		bindData();
	}

	private void initVariable() {
		mQueue = Volley.newRequestQueue(this);
		
		// Reads the city text file only when the cache entry is absent or empty.
		DBCacheUtils.getInstance().getData("key_city_list", new DBHelper.GetDbData(){

			@Override
			public void getData(String data) {
				if (data == null || data.length() == 0){
					DBCacheUtils.getInstance().saveData("key_city_list", CityListUtil.readCityFromTxt(ActivityEntry.this));
				}
				
			}
		});
	}

	private void initView() {
		ivEntryLogo = (ImageView) findViewById(R.id.iv_entry_logo);
	}

	private void bindData() {
		// The stored version defaults to 0, so a first install takes this branch. For example,
		// version code 5 against a stored 4 opens the welcome page and stores 5. This path
		// navigates immediately, without a delay or animation.
		if (VersionUtils.getVersionCode(this) > SPUtils.getInstance().getInt("app_version_value", 0)){
			mHandler.sendEmptyMessage(MSG_GO_WELCOME_PAGE);
			SPUtils.getInstance().putInt("app_version_value", VersionUtils.getVersionCode(this));
		}
		else {
			ItemLoginInfo itemLoginInfo = SPUtils.getInstance().getLoginInfo();
			if (TextUtils.isEmpty(itemLoginInfo.accessToken)) {
				sendHandlerMSGWithDelay(MSG_GO_LOGIN_PAGE);
			} else {
				// The refresh is fired without waiting, so the main page opens whether it succeeds
				// or not. Errors are ignored; on success the new login info replaces the stored
				// one.
				updateToken(itemLoginInfo.refreshToken);
				sendHandlerMSGWithDelay(MSG_GO_MAIN_PAGE);
			}
		}

	}

	private void updateToken(final String refreshToken) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("refresh_token", refreshToken);
		
		VolleyUtils.postWithJsonRequest(mQueue, Constants.URL_ROOT + "user/refresh-token", params, new VolleyUtils.OnJsonResponseListener() {
			
			@Override
			public void onSuccess(JSONObject dataObject) {
				try {
					ItemLoginInfo itemLoginInfo = ItemLoginInfo.parserLoginInfoData(dataObject.toString());
					SPUtils.getInstance().saveLoginInfo(itemLoginInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String errorResponse) {
				
			}
		}, null);
	}

	private void setLogoAnimation() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivEntryLogo
				.getLayoutParams();
		int logoMargin = params.topMargin;
		// Animates the top margin from its current value to half of it, for example from 200 to
		// 100.
		ScreenUtils.performAnimate(ivEntryLogo, logoMargin, logoMargin / 2);
	}
	
	private void sendHandlerMSGWithDelay(int msg){
		long defaultStayTime = 2000;
		mHandler.sendEmptyMessageDelayed(MSG_LOGO_ANIMATION, 800);
		// For example, with 600 ms elapsed the target message is delayed by 1400 ms. Past 2000 ms
		// it is sent at once.
		if (System.currentTimeMillis() - mCreateTime > defaultStayTime){
			mHandler.sendEmptyMessage(msg);
		}
		else {
			mHandler.sendEmptyMessageDelayed(msg, defaultStayTime - (System.currentTimeMillis() - mCreateTime));
		}
	}
}

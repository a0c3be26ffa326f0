/*
 * Shows a web page in a WebView, started with a title and URL passed as intent extras. onCreate
 * reads the extras, finds the views, sets up the WebView and starts loading, then closes older
 * browser screens and sets the title. A bridge client shows a wait dialog while pages load and
 * asks the page for share data. When that reply parses, it is stored in mItemWebShareData and a
 * handler message updates the share icon. Tapping the icon opens a share dialog whose two buttons
 * send the stored data to WXEntryActivity.shareToWeChat.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemWebShareData;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.widget.webview.WVJBWebViewClient;
import com.ralsatix.coach.wxapi.WXEntryActivity;

import org.json.JSONException;

public class ActivityBrowser extends BaseActivity implements View.OnClickListener {

	/**
	 * Always this activity; used as the Context for dialogs and inside anonymous classes.
	 */
	private Activity mActivity;
	/**
	 * The three extra keys are written by redirectToActivity and read back in initVariable, so
	 * both sides must keep the same strings.
	 */
	private static final String INTENT_URL = "loadUrl";
	private static final String INTENT_TITLE = "title";
	private static final String INTENT_IS_SHARE = "intent_is_share";
	private Dialog mWaitDialog;
	private WVJBWebViewClient webViewClient;
	private WebView mWebView;
	private TextView tvTitle;
	private String mTitle, mUrl;
	/**
	 * Set only by the bridge reply callback; the share dialog buttons read its fields.
	 */
	private ItemWebShareData mItemWebShareData;
	private boolean isShare;
	private ImageView ivTitleRight;
	private View shareDialogBg;

	private static final int MSG_SHARE_DATA = 100;//分享数据获取
	/**
	 * Built while the activity is constructed, so it runs on that thread; the bridge callback
	 * sends MSG_SHARE_DATA here, and the icon is changed in handleMessage rather than in the
	 * callback.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SHARE_DATA:
				// The icon appears only when the parsed share title is non-empty; otherwise it is
				// INVISIBLE, which keeps its space in the title bar.
				if (!TextUtils.isEmpty(mItemWebShareData.shareTitle)){
					ivTitleRight.setVisibility(View.VISIBLE);
					ivTitleRight.setImageResource(R.drawable.ic_share);
				}else{
					ivTitleRight.setVisibility(View.INVISIBLE);
				}
				break;

			default:
				break;
			}
		};
	};
	

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
	 */
	public static void redirectToActivity(Context ctx, String title, String url) {
		Intent intent = new Intent(ctx, ActivityBrowser.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_TITLE, title);
		intent.putExtra(INTENT_URL, url);
		ctx.startActivity(intent);
	}	
	
	/**
	 * Same as the overload above, plus the share flag; the first overload leaves the extra out, so
	 * initVariable reads false.
	 */
	public static void redirectToActivity(Context ctx, String title, String url, boolean isShare) {
		Intent intent = new Intent(ctx, ActivityBrowser.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_IS_SHARE, isShare);
		intent.putExtra(INTENT_TITLE, title);
		intent.putExtra(INTENT_URL, url);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		// Order matters: views must exist before initListener uses them, and mWaitDialog must
		// exist before initListener starts a load that shows it.
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the WebView's pause and resume in step with the activity.
		mWebView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.loadUrl("");
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mTitle = getIntent().getStringExtra(INTENT_TITLE);
		mUrl = getIntent().getStringExtra(INTENT_URL);
		isShare = getIntent().getBooleanExtra(INTENT_IS_SHARE, false);

		mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		mWebView = (WebView) findViewById(R.id.web_view);
		ivTitleRight = (ImageView) findViewById(R.id.iv_title_right);
		shareDialogBg = findViewById(R.id.share_dialog_view_bg);
	}

	private void initListener() {
		findViewById(R.id.ly_title_back).setOnClickListener(this);
		ivTitleRight.setOnClickListener(this);
		mWebView.setWebChromeClient(new WebChromeClient());
		webViewClient = new WebViewBridgeClient(mWebView);
		mWebView.setWebViewClient(webViewClient);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不加载缓存
		webSettings.setBuiltInZoomControls(false);// 设置是否支持缩放
		webSettings.setDomStorageEnabled(true);// 设置是否开启DOM存储API权限
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setUseWideViewPort(true);// 将图片调整到适合webview的大小(设置支持缩放)
		webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
		webSettings.setJavaScriptEnabled(true);// 设置是否支持JavaScript，默认不支持
		mWebView.setDrawingCacheEnabled(true);
		// The load starts only after the bridge client is set, so the first page's start and
		// finish reach onPageStarted and onPageFinished.
		mWebView.loadUrl(mUrl);
	}

	private void bindData() {
		// Finishes every other ActivityBrowser in the shared stack, so only the newest browser
		// screen stays open.
		for (Activity activity : ActivitiesContainer.getInstance()
				.getActivityStack()) {
			if (activity instanceof ActivityBrowser && activity != this) {
				activity.finish();
			}
		}
		// Cleared first, so a null or empty title leaves the bar blank.
		tvTitle.setText("");
		if (!TextUtils.isEmpty(mTitle)) {
			tvTitle.setText(mTitle);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_title_back:
			finish();
			break;
		case R.id.iv_title_right:
			// A new dialog is built on each tap; both buttons forward the same four share fields
			// and differ only in the boolean.
			Dialog dialog = DialogUtils.createShareDialog(mActivity, shareDialogBg, new DialogUtils.OnButtonClickListener() {

				@Override
				public void confirm() {
					WXEntryActivity.shareToWeChat(mActivity, true, mItemWebShareData.shareTitle, mItemWebShareData.shareMsg,
							mItemWebShareData.shareUrl, mItemWebShareData.shareImageUrl);
				}

				@Override
				public void cancel() {
					WXEntryActivity.shareToWeChat(mActivity, false, mItemWebShareData.shareTitle, mItemWebShareData.shareMsg,
							mItemWebShareData.shareUrl, mItemWebShareData.shareImageUrl);
				}
			});
			dialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Inner class so its callbacks can reach mWaitDialog, mHandler and mItemWebShareData.
	 */
	class WebViewBridgeClient extends WVJBWebViewClient {

		public WebViewBridgeClient(WebView webView) {
			// Requests coming from the page are received and ignored.
			super(webView, new WVJBHandler() {
				@Override
				public void request(Object data, WVJBResponseCallback callback) {

				}
			});
			
			// Asks the page for share data. The reply is turned into a String by concatenation
			// before parsing. On JSONException the error is only logged and no message is sent, so
			// the icon stays as it was.
			this.send("", new WVJBResponseCallback() {

				@Override
				public void callback(Object data) {
					try {
						mItemWebShareData = ItemWebShareData.parserWebShareData(data+"");
						mHandler.sendEmptyMessage(MSG_SHARE_DATA);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each page start shows the wait dialog; it is dismissed on finish or on error.
			mWaitDialog.show();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mWaitDialog.dismiss();
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Dismissed here as well, so a failed load does not leave the dialog on screen.
			mWaitDialog.dismiss();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}

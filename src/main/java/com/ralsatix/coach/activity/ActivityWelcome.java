/*
 * Shows three inflated welcome pages in a ViewPager with a circle indicator, and closes itself
 * when the user releases a leftward swipe on the last page. When it is launched with the
 * first-entry extra set, that swipe also routes onward: a null or empty stored access token leads
 * to the login screen; otherwise a token refresh is posted in the background and the main screen
 * opens at once. Navigation goes through mHandler messages. The touch listener reads two pieces of
 * state: mCurrentIndex, fed by page-change callbacks, and the touch-down x position.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterWelcomePage;
import com.ralsatix.coach.entity.ItemLoginInfo;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.widget.actuoscrollviewpager.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWelcome extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnTouchListener {

    /**
     * Message codes handled by mHandler; each one opens its target screen and finishes this
     * activity.
     */
    private static final int MSG_GO_LOGIN_PAGE = 100;
    private static final int MSG_GO_MAIN_PAGE = 101;
    /**
     * Intent extra key for the first-entry flag; initVariable reads it back with false as the
     * default.
     */
    private static final String INTENT_ENTRY_APP_FLAG = "intent_entry_app_flag";

    private ViewPager vpWelcome;
    private CirclePageIndicator indicator;

    private Activity mActivity;
    private RequestQueue mQueue;

    private float mTouchUpX;
    private float mTouchDownX;
    /**
     * Index of the selected page, kept by onPageSelected; it starts at 0 for the first page.
     */
    private int mCurrentIndex;
    private boolean isFirstEntryAPP;

    private List<View> mWelcomeViews;
    private static int[] welcomeLayouts = {R.layout.welcome_page1, R.layout.welcome_page2, R.layout.welcome_page3};

    /**
     * The handler is created on the thread that builds the activity, so navigation runs later from
     * the message queue rather than inside the touch callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GO_LOGIN_PAGE:
                    ActivityLogin.redirectToActivity(mActivity);
                    finish();
                    break;
                case MSG_GO_MAIN_PAGE:
                    ActivityMain.redirectToActivity(mActivity);
                    finish();
                    break;
            }
        }
    };

    /**
     * Opens the welcome pages without routing, so the final swipe only closes this screen.
     */
    public static void redirectToActivity(Context context) {
        redirectToActivity(context, false);
    }

    public static void redirectToActivity(Context context, boolean isFirstEntryAPP) {
        Intent intent = new Intent(context, ActivityWelcome.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context, such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ENTRY_APP_FLAG, isFirstEntryAPP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acticity_welcome);
        // The init steps run in this order because bindData needs the context and list from
        // initVariable and the pager and indicator found by initView.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mWelcomeViews = new ArrayList<>();
        isFirstEntryAPP = getIntent().getBooleanExtra(INTENT_ENTRY_APP_FLAG, false);
    }

    private void initView() {
        vpWelcome = (ViewPager) findViewById(R.id.vp_welcome);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator_welcome);
    }

    private void initListener() {
        vpWelcome.setOnTouchListener(this);
    }

    private void bindData() {
        // Clearing first keeps exactly one view per layout if binding runs again.
        mWelcomeViews.clear();
        for (int welcomeLayout : welcomeLayouts) {
            View welcomePageView = View.inflate(mActivity, welcomeLayout, null);
            mWelcomeViews.add(welcomePageView);
        }
        vpWelcome.setAdapter(new AdapterWelcomePage(mWelcomeViews));
        // The adapter is set before the indicator is attached, and the page listener is added last
        // so that onPageSelected keeps mCurrentIndex current.
        indicator.setViewPager(vpWelcome);
        vpWelcome.addOnPageChangeListener(this);
    }

    /**
     * TextUtils.isEmpty treats a null token and an empty token alike, so either one sends the user
     * to login. Any other token starts a refresh and opens the main screen without waiting for the
     * response.
     */
    private void checkGoPage() {
        ItemLoginInfo itemLoginInfo = SPUtils.getInstance().getLoginInfo();
        if (TextUtils.isEmpty(itemLoginInfo.accessToken)) {
            mHandler.sendEmptyMessage(MSG_GO_LOGIN_PAGE);
        } else {
            updateToken(itemLoginInfo.refreshToken);
            mHandler.sendEmptyMessage(MSG_GO_MAIN_PAGE);
        }
    }

    /**
     * Posts the refresh token as refresh_token to the user/refresh-token endpoint. On success the
     * whole data object is parsed into login info and saved, replacing the stored tokens. A parse
     * failure only prints the stack trace, and an error response runs an empty callback, so in
     * both cases the stored info stays as it was.
     */
    private void updateToken(String refreshToken) {
        HashMap<String, Object> params = new HashMap<>();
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

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the last selected page so that onTouch can tell when the user is on the final page.
     */
    @Override
    public void onPageSelected(int position) {
        mCurrentIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns false so the ViewPager still receives every event and pages normally; this listener
     * only records the down and up x positions.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                mTouchUpX = event.getX();
                // A negative difference means the finger moved left. For example, down at 300 and
                // up at 120 gives -180, which only counts while mCurrentIndex is 2, the last of
                // the three pages.
                if (mTouchUpX - mTouchDownX < 0 && mCurrentIndex == welcomeLayouts.length - 1) {
                    if (isFirstEntryAPP) {
                        checkGoPage();
                    }
                    // Finishes whether or not routing happened; without the first-entry flag,
                    // closing is the only effect.
                    finish();
                }
                break;
        }
        return false;
    }

}

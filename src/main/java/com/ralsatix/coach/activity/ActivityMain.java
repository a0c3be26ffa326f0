/*
 * Runs the coach app's home screen, where a four-button radio group switches among four tab
 * fragments. The fragments are created only when first selected, added to one container under the
 * tags "0" to "3", and shown one at a time. On creation the activity binds to
 * ServiceSendMainSchedule and sends several Volley posts whose responses are cached in the local
 * database or in preferences. The unread-task badge is set directly through
 * updateUnHandleTaskCount or lowered by one through a Handler message, which also refetches the
 * message list. Results from the bound service's schedule sending are forwarded to the schedule
 * tab and to an ActivityCoachToHandleStudentCourse on top of the activity stack.
 */
package com.ralsatix.coach.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.App;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemCourseType;
import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.entity.ItemUpdate;
import com.ralsatix.coach.fragment.FragmentMainMine;
import com.ralsatix.coach.fragment.FragmentMainSchedule;
import com.ralsatix.coach.fragment.FragmentMainStudent;
import com.ralsatix.coach.fragment.FragmentMainTask;
import com.ralsatix.coach.service.ServiceSendMainSchedule;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VersionUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主页界面
 */
public class ActivityMain extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * The only message code mHandler acts on; deleteOneUnHandleTaskCount sends it.
     */
    private static final int MSG_REFRESH_MAIN_TASK_COUNT = 0x64;
    /**
     * Sent as "limit" with "offset" 0 by the message, student and course list requests, so each
     * fetches a single page of up to 1000 entries.
     */
    private static final int DEFAULT_LOAD_COUNT = 1000;
    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Index of the current tab, shared by rbTabs and mFragments: 0 task, 1 schedule, 2 students, 3
     * mine. It starts at 0, so the first resume selects the task tab unless the
     * "MAIN_ACTIVITY_INDEX" preference holds another index.
     */
    private int mCurrentPage;
    /**
     * The array order defines each tab's index, so it must match the fragment type refreshFragment
     * creates for that index and the casts done elsewhere on mFragments.
     */
    private int[] rbTabs = new int[]{R.id.rb_main_tab_task, R.id.rb_main_tab_manage_course, R.id.rb_main_tab_students, R.id.rb_main_tab_mine};
    /**
     * A slot stays null until its tab is first shown or is restored by tag in initVariable;
     * callers test for null before casting a slot to its tab's fragment type.
     */
    public Fragment[] mFragments;
    private FragmentManager mManager;

    private RadioGroup rgMain;
    private TextView tvUnHandleTaskCount;
    private RelativeLayout ryCountView;
    /**
     * Time of the last back press that showed the exit toast, used by the two-second double-press
     * check in onBackPressed.
     */
    private long mClickBackTime;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private ServiceSendMainSchedule mServiceSendSchedule;

    // 未处理任务数减一，并重新拉取通知列表
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // The no-argument Handler is built while the activity object is constructed, so it uses
        // the main looper and the badge can be changed here.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_MAIN_TASK_COUNT:
                    // The badge text itself holds the count; when it is empty nothing changes and
                    // no refetch happens.
                    String txtUnHandleTaskCount = tvUnHandleTaskCount.getText().toString();
                    if (!TextUtils.isEmpty(txtUnHandleTaskCount)) {
                        int unHandleTaskCount = Integer.parseInt(txtUnHandleTaskCount) - 1;
                        // For example, "3" becomes 2 and stays visible, while "1" becomes 0 and is
                        // hidden with INVISIBLE, which keeps its layout space.
                        tvUnHandleTaskCount.setVisibility(unHandleTaskCount == 0 ? View.INVISIBLE : View.VISIBLE);
                        tvUnHandleTaskCount.setText(String.valueOf(unHandleTaskCount));
                        saveMessageListFromServer();
                    }
                    break;
            }
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this screen.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result only matters when its tab is the current one; a result for a tab that is not
        // shown is dropped.
        switch (requestCode) {
            case FragmentMainTask.REQUEST_CODE:
                if (resultCode == FragmentMainTask.RESULT_CODE_MAIN_TASK_DETAIL) {
                    // The task detail screen reports whether a course time changed, and only then
                    // is the full course list fetched again into the cache.
                    boolean isChangeTime = data.getBooleanExtra("intent_course_time_change", false);
                    if (isChangeTime && mCurrentPage == 0) {
                        saveMainTaskAllStatusCourse();
                    }
                }
                break;
            case FragmentMainStudent.REQUEST_CODE_ADD_STUDENT:
                if (resultCode == FragmentMainStudent.RESULT_CODE_ADD_STUDENT) {
                    // The students tab is told about the newly added student only while it is the
                    // current tab.
                    if (mCurrentPage == 2) {
                        ((FragmentMainStudent) mFragments[2]).updateNewAddStudentInfo();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initView needs the layout set first, and bindData needs the request
        // queue built in initVariable.
        super.onCreate(savedInstanceState);
        VersionUtils.isFlyme(this);
        setContentView(R.layout.activity_main);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The message list is fetched again on every resume. Checking the stored tab's button
        // fires onCheckedChanged only when that button was not already checked.
        saveMessageListFromServer();
        setRadioButtonCheckedChange();
        // On the first resume the service is usually not connected yet, so onServiceConnected
        // attaches the listener instead; later resumes attach it again here.
        if (mServiceSendSchedule != null) {
            mServiceSendSchedule.setOnSendScheduleListener(mOnSendScheduleServiceListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the bindService call made in initVariable.
        unbindService(mSendScheduleConnection);
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mManager = getSupportFragmentManager();
        mFragments = new Fragment[4];
        // After the activity is recreated the manager has the tabs back, each under its index.
        for (int i = 0; i < mFragments.length; i++) {
            // The tags "0" to "3" are the ones refreshFragment uses when it adds each tab.
            mFragments[i] = mManager.findFragmentByTag("" + i);
        }

        Intent intent = new Intent(mActivity, ServiceSendMainSchedule.class);
        // BIND_AUTO_CREATE creates the service if needed, and the connection callback arrives
        // later, so mServiceSendSchedule is still null right after this call.
        mActivity.bindService(intent, mSendScheduleConnection, BIND_AUTO_CREATE);
    }

    private void initView() {
        rgMain = (RadioGroup) findViewById(R.id.rg_main);
        ryCountView = (RelativeLayout) findViewById(R.id.ry_task_count_view);
        tvUnHandleTaskCount = (TextView) findViewById(R.id.tv_un_handle_task_count);

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) ryCountView.getLayoutParams();
        // The badge container is one quarter of the screen width, the width of one of the four
        // tabs.
        rp.width = ScreenUtils.getScreenWidth(mActivity) / 4;
        ryCountView.setLayoutParams(rp);
    }

    private void initListener() {
        rgMain.setOnCheckedChangeListener(this);
    }

    private void bindData() {
        // Finishes every other ActivityMain in the activity stack, so only this instance stays
        // alive.
        List<Activity> mActivityStack = ActivitiesContainer.getInstance().getActivityStack();
        for (Activity activity : mActivityStack) {
            if (activity instanceof ActivityMain && activity != this) {
                activity.finish();
            }
        }

        // Each of these calls only queues an asynchronous request, and their responses can arrive
        // in any order.
        saveStudentListFromServer();
        saveMainTaskAllStatusCourse();
        saveCourseTypeFromServer();
        saveQiNiuUploadFileMainUrl();
        registerPushInfo();
        checkIsUpdateVersion();
    }

    private void registerPushInfo() {
        // The push alias is the coach's phone number, and the same value is sent as "Alias" so the
        // server can match them.
        JPushInterface.setAlias(App.getInstance(), SPUtils.getInstance().getCoachInfo().coachPhone, null);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("Alias", SPUtils.getInstance().getCoachInfo().coachPhone);
        params.put("UUID", VersionUtils.getMIEICode(mActivity));
        params.put("PushID", JPushInterface.getRegistrationID(App.getInstance()));
        params.put("ClientVersion", VersionUtils.getVersionName(mActivity));
        params.put("clientType", "android_coach");
        // Both callbacks ignore the outcome of the registration.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/registrationPush", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    private void saveCourseTypeFromServer() {
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseTypes", VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The raw response is parsed and stored in the database; a parse error is only
                    // logged.
                    ItemCourseType.saveCourseTypeInDataBase(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    /**
     * Passes false, so the response is cached without refreshing the task tab.
     */
    private void saveMessageListFromServer() {
        saveMessageListFromServer(false);
    }

    /**
     * 保存通知列表
     */
    public void saveMessageListFromServer(final boolean isMainTaskRefreshMsg) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("offset", "0");
        params.put("limit", String.valueOf(DEFAULT_LOAD_COUNT));

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/message", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The raw response replaces the cached message list. The task tab is refreshed
                // only when the caller asked for it and that tab has already been created.
                DBCacheUtils.getInstance().saveData("messageListInCache", response);
                //更新fragmentMainTask界面的数据以及未读数、如果fragmentMainTask没有初始化完成就不需要刷新
                if (isMainTaskRefreshMsg && mFragments[0] != null) {
                    ((FragmentMainTask) mFragments[0]).updateDataWhenBackToMainTaskPage();
                }
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    private void saveStudentListFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("offset", "0");
        params.put("limit", String.valueOf(DEFAULT_LOAD_COUNT));

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/studentList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Parsing the response and storing its data is left to ItemStudent; a JSON
                    // error is only logged.
                    ItemStudent.saveStudentCourseCountData(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    /**
     * 获取所有状态的任务列表
     */
    public void saveMainTaskAllStatusCourse() {

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The time range covers everything from the epoch up to the end of today, in seconds (see
        // getTimesNight).
        params.put("TimeStart", "0");
        params.put("TimeEnd", "" + getTimesNight());
        params.put("offset", "0");
        params.put("limit", String.valueOf(DEFAULT_LOAD_COUNT));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/courseList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The cache key ends with the coach id, so each coach account keeps its own course
                // list.
                DBCacheUtils.getInstance().saveData("key_save_all_status_main_task_in_cache@" + SPUtils.getInstance().getCoachInfo().coachId, response);
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    private void saveQiNiuUploadFileMainUrl() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The current time in milliseconds is sent as "RemoteImageUrl", and the "RemoteImageUrl"
        // field of the response is saved under "qi_niu_main_url".
        params.put("RemoteImageUrl", "" + System.currentTimeMillis());
        VolleyUtils.post(mQueue, Constants.API_GET_UPLOAD_SUCCESS_FILE_URL, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject dataJsonObject = new JSONObject(response);
                    SPUtils.getInstance().putString("qi_niu_main_url", dataJsonObject.getString("RemoteImageUrl"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {
            }
        });
    }

    private void checkIsUpdateVersion() {
        // The stored value is a yyyy-MM-dd day; when it equals today the version check is skipped.
        // The default "init" never equals a date, so the check runs when nothing has been stored.
        final String content = SPUtils.getInstance().getString("cancel_update_app_version", "init");
        if (!content.equals(TimeUtils.getStringByFormat(System.currentTimeMillis(), "yyyy-MM-dd"))) {
            // No parameters are sent; the parsed ItemUpdate is passed to
            // VersionUtils.checkVersionUpdate.
            VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/andiodEdition", null, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ItemUpdate itemUpdate = ItemUpdate.parserUpdateInfo(response);
                        VersionUtils.checkVersionUpdate(itemUpdate, mActivity);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorResponse) {
                }
            });
        }
    }

    /**
     * RadioButton值改变时候的回调刷新Fragment
     */
    private void refreshFragment() {
        // A tab's fragment is created and added on its first selection. Selecting the schedule tab
        // again after that asks it to refresh its current page.
        switch (mCurrentPage) {
            case 0:
                if (mFragments[0] == null) {
                    mFragments[0] = new FragmentMainTask();
                    // commitAllowingStateLoss lets the transaction run even after the activity
                    // state is saved, at the cost of it not being restored.
                    mManager.beginTransaction().add(R.id.fl_main_content, mFragments[0], "0").commitAllowingStateLoss();
                }
                break;
            case 1:
                if (mFragments[1] == null) {
                    mFragments[1] = new FragmentMainSchedule();
                    mManager.beginTransaction().add(R.id.fl_main_content, mFragments[1], "1").commitAllowingStateLoss();
                } else {
                    ((FragmentMainSchedule) mFragments[1]).refreshCurrentPage();
                }
                break;
            case 2:
                if (mFragments[2] == null) {
                    mFragments[2] = new FragmentMainStudent();
                    mManager.beginTransaction().add(R.id.fl_main_content, mFragments[2], "2").commitAllowingStateLoss();
                }
                break;
            case 3:
                if (mFragments[3] == null) {
                    mFragments[3] = new FragmentMainMine();
                    mManager.beginTransaction().add(R.id.fl_main_content, mFragments[3], "3").commitAllowingStateLoss();
                }
                break;
        }
        showFragment();
    }

    private void showFragment() {
        for (Fragment fragment : mFragments) {
            // Every other existing fragment is hidden, and the schedule fragment is told it was
            // left each time it is hidden.
            if (fragment != null && fragment != mFragments[mCurrentPage]) {
                mManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
                if (fragment instanceof FragmentMainSchedule)
                    ((FragmentMainSchedule) fragment).leaveThisPage();
            }
        }
        // A fragment added just before has a pending transaction and is not visible yet, so it
        // also gets a show transaction.
        if (!mFragments[mCurrentPage].isVisible()) {
            mManager.beginTransaction().show(mFragments[mCurrentPage]).commitAllowingStateLoss();
        }
        // Resetting the preference to -1 makes a stored tab index apply to only one resume.
        SPUtils.getInstance().putInt("MAIN_ACTIVITY_INDEX", -1);
    }

    public void updateUnHandleTaskCount(int unHandleTaskCount) {
        // Sets the badge directly to the given count and hides it at zero; mHandler later
        // decrements from this text.
        tvUnHandleTaskCount.setVisibility(unHandleTaskCount == 0 ? View.INVISIBLE : View.VISIBLE);
        tvUnHandleTaskCount.setText(String.valueOf(unHandleTaskCount));
    }

    public void deleteOneUnHandleTaskCount() {
        // The decrement is posted rather than done here, so it runs later on the main looper in
        // the order the requests were sent.
        mHandler.sendEmptyMessage(MSG_REFRESH_MAIN_TASK_COUNT);
    }

    private void setRadioButtonCheckedChange() {
        // -1 means no stored tab, in which case the current page is kept.
        if (SPUtils.getInstance().getInt("MAIN_ACTIVITY_INDEX", -1) != -1) {
            mCurrentPage = SPUtils.getInstance().getInt("MAIN_ACTIVITY_INDEX", -1);
        }
        ((RadioButton) findViewById(rbTabs[mCurrentPage])).setChecked(true);
    }

    private static long getTimesNight() {
        Calendar cal = Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to 00:00:00.000 of the next day.
        // Called at any time today, it returns the coming local midnight in epoch seconds.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.MILLISECOND, 000);
        return cal.getTimeInMillis() / 1000;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The loop sets mCurrentPage and switches fragments for the matching button, then
        // explicitly unchecks the other three.
        for (int i = 0; i < rbTabs.length; i++) {
            if (rbTabs[i] == checkedId) {
                mCurrentPage = i;
                refreshFragment();
                ((RadioButton) findViewById(checkedId)).setChecked(true);
            } else {
                ((RadioButton) findViewById(rbTabs[i])).setChecked(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A press more than 2000 ms after the last toast shows the toast again. For example,
        // presses at t and t + 1.5 s exit, while a second press at t + 2.5 s only shows the toast
        // again.
        if ((System.currentTimeMillis() - mClickBackTime) > 2000L) {
            mClickBackTime = System.currentTimeMillis();
            ToastUtils.show("再按一次退出教练好");
        } else {
            ToastUtils.cancel();
            // Finishes every activity that ActivitiesContainer tracks, not just this one.
            ActivitiesContainer.getInstance().finishAllActivities();
        }
    }

    //-----------下面主要是服务发送课表到后台的异步操作-----------
    private ServiceConnection mSendScheduleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceSendMainSchedule.ServiceBinder to get the service, and
            // a new listener is created and attached to it.
            mServiceSendSchedule = ((ServiceSendMainSchedule.ServiceBinder) binder).getService();
            mOnSendScheduleServiceListener = new OnSendScheduleServiceListener();
            mServiceSendSchedule.setOnSendScheduleListener(mOnSendScheduleServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes isSendingSchedule return false and stops onResume from
            // attaching a listener.
            mServiceSendSchedule = null;
        }
    };
    private OnSendScheduleServiceListener mOnSendScheduleServiceListener;

    public boolean isSendingSchedule() {
        // Returns false while the service is not connected.
        return mServiceSendSchedule != null && mServiceSendSchedule.isSending();
    }

    public void sendScheduleData(boolean isDay, long startTimeMillis, String data) {
        // This requires a connected service, because mServiceSendSchedule is used here without a
        // null check.
        mServiceSendSchedule.addSendSingleData(isDay, startTimeMillis, data);
    }

    /**
     * Passes each service callback to the schedule fragment, but only once that fragment has been
     * created.
     */
    private class OnSendScheduleServiceListener implements ServiceSendMainSchedule.OnSendScheduleListener {

        @Override
        public void onSingleSuccess(ItemMainScheduleSendData item) {
            if (mFragments[1] != null) {
                ((FragmentMainSchedule) mFragments[1]).sendSingleScheduleSuccess(item, true);
            }
        }

        @Override
        public void onSingleFail(ItemMainScheduleSendData item) {
            if (mFragments[1] != null) {
                ((FragmentMainSchedule) mFragments[1]).sendSingleScheduleSuccess(item, false);
            }
        }

        @Override
        public void onSendingFinish() {
            if (mFragments[1] != null) {
                ((FragmentMainSchedule) mFragments[1]).sendingFinish();
            }
            List<Activity> mActivityStack = ActivitiesContainer.getInstance().getActivityStack();
            // The activity on top of the ActivitiesContainer stack is also told when sending
            // finishes, but only if it is an ActivityCoachToHandleStudentCourse.
            if (mActivityStack.get(mActivityStack.size() - 1) instanceof ActivityCoachToHandleStudentCourse) {
                ((ActivityCoachToHandleStudentCourse) mActivityStack.get(mActivityStack.size() - 1)).sendingFinish();
            }
        }
    }
}

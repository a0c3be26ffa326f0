/*
 * Uploads course schedule data to the server from a bound service, one POST per item, and reports
 * each result to a single listener. A client binds, takes the instance from
 * ServiceBinder.getService, sets a listener, then calls addSendSingleData, which posts the new
 * item and then reposts every item that DBScheduleUtils.getFailItems returns. mSendingCount and
 * mItems track the requests still waiting for an answer and change inside the Volley callbacks. A
 * failed request stamps the item with the failure time and stores it through saveFailItem, so the
 * next addSendSingleData call sends it again.
 */
package com.ralsatix.coach.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.db.tabutils.DBScheduleUtils;
import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.tools.VolleyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSendMainSchedule extends Service {
    /**
     * Only one listener is kept; a new one replaces the old, and while it is null results are
     * still counted but not reported.
     */
    private OnSendScheduleListener mCallBack;
    //请求队列
    private RequestQueue mQueue;
    /**
     * Requests posted and not yet answered: raised before each post and lowered on success, on
     * error or on a JSON failure, so isSending reflects work in flight.
     */
    private int mSendingCount;
    private Context mContext;
    /**
     * Items posted and waiting for a response, removed again in either response callback.
     */
    private List<ItemMainScheduleSendData> mItems;

    @Override
    public void onCreate() {
        mContext = this;
        // One Volley queue per service instance, built with the service as context and reused for
        // every post.
        mQueue = Volley.newRequestQueue(mContext);
        mItems = new ArrayList<>();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    private void startSendWaitingData() {
        List<ItemMainScheduleSendData> items =
                DBScheduleUtils.getInstance().getFailItems();
        Log.e("philip", "startSendWaitingData: " + items.size());
        // Stored failed items join mItems before being posted, like a newly added item.
        mItems.addAll(items);
        for (ItemMainScheduleSendData item : items) {
            sendSingleDataToService(item);
        }
    }

    public boolean isSending() {
        return mSendingCount > 0;
    }

    /**
     * type is 0 for a day schedule and 1 otherwise, and that choice sets the length of the query
     * window in sendSingleDataToService.
     */
    public void addSendSingleData(boolean isDay, long startTime, String data) {
        ItemMainScheduleSendData item = new ItemMainScheduleSendData();
        item.type = isDay ? 0 : 1;
        item.startTime = startTime;
        item.data = data;
        mItems.add(item);
        sendSingleDataToService(item);
        // After the new item is posted, the stored failed items are sent in the same call.
        startSendWaitingData();
    }

    private void sendSingleDataToService(final ItemMainScheduleSendData item) {
        try {
            // The count rises before the params are built, so the decrement in the catch keeps it
            // balanced.
            mSendingCount++;
            HashMap<String, Object> params = new HashMap<>();
            // startTime is in milliseconds and the server gets seconds, e.g. 86,400,000 becomes
            // 86,400.
            params.put("queryTimeStart", item.startTime / 1000);
            // End is start plus 86,400 seconds for a day item, or 7 × 86,400 = 604,800 for type 1;
            // a start of 100,000 gives 186,400 or 704,400.
            params.put("queryTimeEnd", item.startTime / 1000 + ((item.type == 1 ? 7 : 1) * 60 * 60 * 24));
            // item.data must parse as a JSON array; if not, JSONArray throws and the catch runs
            // before any request is queued.
            params.put("coursesInfo", new JSONArray(item.data));
            VolleyUtils.postWithJsonRequest(mQueue, Constants.URL_ROOT + "course/updateCourses", params,
                    new VolleyUtils.OnJsonResponseListener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.e("philip", "onSuccess: " + mSendingCount);
                            mSendingCount--;
                            mItems.remove(item);
                            if (mCallBack != null) {
                                // For the last outstanding request, onSendingFinish is called
                                // before the per-item callback.
                                if (mSendingCount == 0) {
                                    mCallBack.onSendingFinish();
                                }
                                mCallBack.onSingleSuccess(item);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.e("philip", "onError: " + mSendingCount);
                            mSendingCount--;
                            mItems.remove(item);
                            if (mCallBack != null) {
                                if (mSendingCount == 0) {
                                    mCallBack.onSendingFinish();
                                }
                                mCallBack.onSingleFail(item);
                            }
                            // The failure time is set on the item before it is stored for
                            // resending.
                            item.lastSendTime = System.currentTimeMillis();
                            DBScheduleUtils.getInstance().saveFailItem(item);
                        }
                    }, null);
        } catch (JSONException e) {
            // A parse failure undoes the count and stores the item, but no listener method is
            // called.
            mSendingCount--;
            DBScheduleUtils.getInstance().saveFailItem(item);
            e.printStackTrace();
        }
    }

    public void setOnSendScheduleListener(OnSendScheduleListener callBack) {
        this.mCallBack = callBack;
    }

    /**
     * Local binder that hands bound clients this service instance so they call its methods
     * directly.
     */
    public class ServiceBinder extends Binder {
        public ServiceSendMainSchedule getService() {
            return ServiceSendMainSchedule.this;
        }
    }

    public interface OnSendScheduleListener {
        void onSingleSuccess(ItemMainScheduleSendData item);

        void onSingleFail(ItemMainScheduleSendData item);

        void onSendingFinish();
    }
}

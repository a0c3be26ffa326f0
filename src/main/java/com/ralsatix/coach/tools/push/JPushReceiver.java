/*
 * Receives push broadcasts and parses their extras and message into an ItemPushMessage. Message
 * types 1 to 6 each become a system notification whose tap opens a screen chosen by type, while
 * type 7 refreshes the visible main activity's message list without notifying. onReceive drops
 * broadcasts without extras and hands the rest to handleNotification, which builds the
 * PendingIntent and calls showNotification. The notification manager and builder are created once
 * per receiver instance and reused for each notification it posts.
 */
package com.ralsatix.coach.tools.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.App;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityCoachToHandleStudentCourse;
import com.ralsatix.coach.activity.ActivityHandleJPushMsg;
import com.ralsatix.coach.activity.ActivityMain;
import com.ralsatix.coach.activity.ActivityStudentInfo;
import com.ralsatix.coach.entity.ItemPushMessage;
import com.ralsatix.coach.tools.SPUtils;

import org.json.JSONException;

public class JPushReceiver extends BroadcastReceiver {

    /**
     * Starts as the application context and is replaced by the broadcast's context on each
     * onReceive; the Intents and PendingIntents below use whichever is current.
     */
    private Context mContext = App.getInstance().getApplicationContext();
    private NotificationManager mNotificationManager = (NotificationManager) mContext
            .getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * A single builder reused by showNotification; each call overwrites the title, text, intent
     * and time before build.
     */
    private NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Bundle bundle = intent.getExtras();
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        String messageContent = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        // Broadcasts with empty or missing extras are ignored and never reach the notification
        // code.
        if (!TextUtils.isEmpty(extras)) {
            Log.d("VolleyRequest", "push extras:" + extras);
            Log.d("VolleyRequest", "push messageContent:" + messageContent);
            handleNotification(extras, messageContent);
        }
    }

    private void handleNotification(String extras, String messageContent){
        try {
            ItemPushMessage itemPushMessage = ItemPushMessage.parserPushMessageData(extras, messageContent);
            PendingIntent pendingIntent;
            Intent intent;
            // msgType serves as both the PendingIntent request code and the notification id. A new
            // push of the same type therefore replaces the earlier notification, and
            // FLAG_CANCEL_CURRENT cancels the old PendingIntent, so only the newest extras are
            // delivered.
            switch (itemPushMessage.msgType) {
                case 1:
                    intent = new Intent(mContext, ActivityHandleJPushMsg.class);
                    intent.putExtra(ActivityHandleJPushMsg.INTENT_EXTRA_DATA, extras);
                    intent.putExtra(ActivityHandleJPushMsg.INTENT_MESSAGE_CONTENT, messageContent);
                    pendingIntent = PendingIntent.getActivity(mContext, itemPushMessage.msgType, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    showNotification(itemPushMessage.msgType, itemPushMessage.msgTitle, itemPushMessage.msgContent, pendingIntent);
                    break;
                case 2:
                    intent = new Intent(mContext, ActivityMain.class);
                    // The tab index is written when the push arrives, not when it is tapped, so a
                    // later type 3 push overwrites it with 1 while this notification is still
                    // showing.
                    SPUtils.getInstance().putInt("MAIN_ACTIVITY_INDEX", 0);
                    pendingIntent = PendingIntent.getActivity(mContext, itemPushMessage.msgType, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    showNotification(itemPushMessage.msgType, itemPushMessage.msgTitle, itemPushMessage.msgContent, pendingIntent);
                    break;
                case 3:
                    intent = new Intent(mContext, ActivityMain.class);
                    SPUtils.getInstance().putInt("MAIN_ACTIVITY_INDEX", 1);
                    pendingIntent = PendingIntent.getActivity(mContext, itemPushMessage.msgType, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    showNotification(itemPushMessage.msgType, itemPushMessage.msgTitle, itemPushMessage.msgContent, pendingIntent);
                    break;
                case 4:
                    if(TextUtils.isEmpty(itemPushMessage.msgCourseId)){
                        // Without a course id, the notification carries an Intent that names no
                        // target component.
                        intent = new Intent();
                    }else{
                        intent = new Intent(mContext, ActivityCoachToHandleStudentCourse.class);
                        // msgCourseId must be a decimal int, or the push is dropped by the
                        // NumberFormatException catch below.
                        intent.putExtra("intent_course_id", Integer.parseInt(itemPushMessage.msgCourseId));
                    }
                    pendingIntent = PendingIntent.getActivity(mContext, itemPushMessage.msgType, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    showNotification(itemPushMessage.msgType, itemPushMessage.msgTitle, itemPushMessage.msgContent, pendingIntent);
                    break;
                case 5:
                    intent = new Intent(mContext, ActivityStudentInfo.class);
                    // msgStudentId must parse as a long, or the push is dropped by the catch
                    // below.
                    intent.putExtra("studentId", Long.parseLong(itemPushMessage.msgStudentId));
                    pendingIntent = PendingIntent.getActivity(mContext, itemPushMessage.msgType, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    showNotification(itemPushMessage.msgType, itemPushMessage.msgTitle, itemPushMessage.msgContent, pendingIntent);
                    break;
                case 6:
                    // Type 6 only shows the notification, and its Intent names no activity.
                    intent = new Intent();
                    pendingIntent = PendingIntent.getActivity(mContext, itemPushMessage.msgType, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    showNotification(itemPushMessage.msgType, itemPushMessage.msgTitle, itemPushMessage.msgContent, pendingIntent);
                    break;
                case 7:
                    // Type 7 posts no notification; it refreshes messages only when
                    // ActivitiesContainer reports ActivityMain as the current activity, and
                    // otherwise does nothing.
                    if (ActivitiesContainer.getInstance().getCurrentActivity() instanceof ActivityMain) {
                        ((ActivityMain)ActivitiesContainer.getInstance().getCurrentActivity())
                                .saveMessageListFromServer(true);
                    }
                    break;
                // Unknown message types are ignored without logging.
                default:
                    break;
            }
        } catch (JSONException | NumberFormatException e) {
            // A payload that fails to parse only prints the stack trace, and no notification is
            // shown.
            e.printStackTrace();
        }
    }

    private void showNotification(int notifyId, String msgTitle, String msgContent, PendingIntent pendingIntent){
        mBuilder.setContentTitle(msgTitle).setContentText(msgContent)
                .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.ic_launcher);
        Notification notification = mBuilder.build();
        // Auto-cancel removes the notification once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Posting with an id already in use updates that notification in place instead of adding a
        // second one.
        mNotificationManager.notify(notifyId, notification);
    }

}

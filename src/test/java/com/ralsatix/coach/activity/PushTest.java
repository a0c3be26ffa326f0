/*
 * Checks the app's push handling in a Robolectric-simulated Phone. Opening the main screen must
 * register the coach's alias, device id, push registration id and version with the server, which
 * registration() reads back from the server log. Each custom push type must post a notification
 * titled from CUSTOM_TITLE or 系统消息, with the message as its text, whose tap opens that type's
 * screen. A type 7 push posts nothing and only refreshes the task list's messages. MessageTest's
 * helpers provide the friend's invitation and the message-cache check, and json() sends JSON
 * bodies for endpoints that take them.
 */
package com.ralsatix.coach.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ralsatix.coach.Constants;
import com.ralsatix.coach.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void mainScreenRegistersAliasDeviceRegistrationIdAndVersion() throws Exception {
        Phone phone = new Phone();
        String me = Phone.newPhoneNumber();
        phone.signIn(me, "王教练", "1:11");
        phone.launch();
        // Registration follows the main screen's start, so the test polls the log until a line for
        // this number appears.
        phone.expect(() -> registration(me) != null, 5000);
        JSONObject push = new JSONObject(registration(me));
        assertEquals(me, push.getString("Alias"));
        assertEquals("860000000000001", push.getString("UUID"));
        assertFalse(push.getString("PushID").isEmpty());
        // PushID must equal the registration id the push library gives this app.
        assertEquals(JPushInterface.getRegistrationID(phone.app), push.getString("PushID"));
        assertEquals("1.0", push.getString("ClientVersion"));
    }

    /** Each type's notification (title, else "系统消息"; the message as text) and the screen its tap opens. */
    @Test
    public void customMessagesNotifyByTypeAndTheTapOpensItsScreen() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        Phone.api("student/addStudent", "Phone=13800000001&RemarkName=%E5%B0%8F%E6%9D%8E&Coin=5", token);
        long student = new JSONObject(Phone.api("student/studentList", "", token))
                .getJSONArray("InfoList").getJSONObject(0).getLong("StudentID");
        // One day (86400 s) after now, in seconds, so the course is in the future.
        long start = System.currentTimeMillis() / 1000 + 86400;
        // editCourse takes a JSON body, so it goes through json() instead of the form-based
        // Phone.api.
        json("course/editCourse", "{\"id\":0,\"studentList\":[" + student + "],\"timeStart\":" + start + "}", token);
        long course = new JSONObject(Phone.api("course/courseList", "", token))
                .getJSONArray("CourseList").getJSONObject(0).getLong("id");
        // The shadow reads posted notifications by id; in these checks the id equals the push type
        // (1, 5, 4, 6).
        ShadowNotificationManager nm = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE));

        // the app is not on screen: a push still notifies, and its tap starts the app's screens
        phone.push("明天的课程已排好", "{\"PUSH_TYPE\":\"1\",\"CUSTOM_TITLE\":\"排课提醒\"}");
        Notification n = nm.getNotification(1);
        assertEquals("排课提醒", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("明天的课程已排好", n.extras.getString(Notification.EXTRA_TEXT));
        phone.tapNotification(1);
        phone.expect(() -> phone.top() instanceof ActivityMain, 3000);
        assertTrue(((RadioButton) phone.find("rb_main_tab_manage_course")).isChecked());

        // The student id travels as a string, and with no CUSTOM_TITLE the title falls back to
        // 系统消息.
        phone.push("小李的课时不足", "{\"PUSH_TYPE\":\"5\",\"CUSTOM_STUDENT_ID\":\"" + student + "\"}");
        assertEquals("系统消息", nm.getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        phone.tapNotification(5);
        phone.expect(() -> phone.top() instanceof ActivityStudentInfo
                && phone.screen().contains("小李"), 3000);
        // a push without its student id crashes nothing
        phone.push("学员的课时不足", "{\"PUSH_TYPE\":\"5\"}");

        // The course id lets the tap open that course's handling screen.
        phone.push("小李预约了课程", "{\"PUSH_TYPE\":\"4\",\"CUSTOM_COURSE_ID\":\"" + course + "\"}");
        phone.tapNotification(4);
        phone.expect(() -> phone.top() instanceof ActivityCoachToHandleStudentCourse
                && phone.screen().contains("默认课程"), 3000);

        // type 1 goes back to the open main screen, on its schedule tab
        phone.push("课表有变", "{\"PUSH_TYPE\":\"1\"}");
        phone.tapNotification(1);
        phone.expect(() -> phone.top() instanceof ActivityMain, 3000);
        assertTrue(((RadioButton) phone.find("rb_main_tab_manage_course")).isChecked());

        // Type 2 opens the main screen on its task tab.
        phone.push("有课程待处理", "{\"PUSH_TYPE\":\"2\"}");
        phone.tapNotification(2);
        phone.expect(() -> phone.top() instanceof ActivityMain, 3000);
        assertTrue(((RadioButton) phone.find("rb_main_tab_task")).isChecked());

        phone.push("系统将于今晚维护", "{\"PUSH_TYPE\":\"6\"}");
        assertEquals("系统将于今晚维护", nm.getNotification(6).extras.getString(Notification.EXTRA_TEXT));

        // a notification the push service showed itself is not posted again
        int shown = nm.size();
        // Mimics the push service announcing a notification it displayed itself; the category and
        // package match the app so its receiver gets it.
        phone.app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .addCategory(phone.app.getPackageName()).setPackage(phone.app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"PUSH_TYPE\":\"3\"}"));
        // Gives the receiver time to run before counting.
        phone.run(300);
        assertEquals(shown, nm.size());
        assertNull(nm.getNotification(3));
    }

    /** Type 7 posts nothing: it brings the server's new messages into today's task list and the badge. */
    @Test
    public void type7RefreshesTheMessagesOnTheTaskList() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        phone.launch();
        // the main screen has the server's messages (only the welcome) before the friend comes
        phone.expect(() -> phone.top() instanceof ActivityMain && MessageTest.messagesCached(), 8000);
        MessageTest.friendUsesInvitation(token);
        // The text is empty because type 7 shows nothing.
        phone.push("", "{\"PUSH_TYPE\":\"7\"}");
        phone.expect(() -> phone.screen().contains("好友接受了邀请"), 3000);
        // The badge counts the welcome plus the friend's message.
        assertEquals("2", ((TextView) phone.find("tv_un_handle_task_count")).getText().toString());
        assertEquals(0, shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** What the server stand-in keeps of this coach's push registration (it prints it to its log). */
    private static String registration(String phone) {
        try {
            // The group takes the rest of the first PUSH line for this number; '.' stops at the
            // line end.
            Matcher m = Pattern.compile("PUSH " + phone + " (.*)").matcher(
                    new String(Files.readAllBytes(Phone.SERVER_LOG.toPath()), "UTF-8"));
            return m.find() ? m.group(1) : null;
        } catch (IOException e) {
            // Rethrown unchecked so callers such as the polling lambda need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static void json(String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_ROOT + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // getInputStream sends the request and waits for the reply; an error status throws
        // IOException, so a rejected call fails the test.
        c.getInputStream().close();
    }
}

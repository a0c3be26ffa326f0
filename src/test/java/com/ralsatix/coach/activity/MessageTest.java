package com.ralsatix.coach.activity;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import com.ralsatix.coach.Phone;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemMainTasksCourse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** A coach with the server's messages: welcome, a friend's use of the invitation code, a certificate. */
    static String coachWithMessages(Phone phone) throws Exception {
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        friendUsesInvitation(token);
        Phone.api("user/submitCertificat", "CertificatID=2&Url=http://storage.coach-app.example/c.png", token);
        return token;
    }

    static void friendUsesInvitation(String token) throws Exception {
        String friend = Phone.newPhoneNumber();
        Phone.api("user/phoneVerification", "phone=" + friend, null);
        String login = Phone.api("user/login", "phone=" + friend + "&verification=" + Phone.smsCode(friend), null);
        Phone.api("user/useInvitation", "ShareCode=" + new JSONObject(Phone.api("user/invitation", "", token))
                .getString("ShareCode"), new JSONObject(login).getString("access_token"));
    }

    static String messages(String token) throws Exception {
        return Phone.api("user/message", "", token);
    }

    /**
     * The task list shows the messages the app has in its cache when the courses come in (the two
     * requests race as the main screen opens; with no course first, the list gives way to "add a
     * course"), so once the messages are in, the coach opens the messages and comes back.
     */
    static void messagesOnTaskList(Phone phone) throws Exception {
        phone.expect(() -> phone.top() instanceof ActivityMain && messagesCached(), 5000);
        phone.act("tap:ly_main_task_message");
        phone.act("back");
        phone.expect(() -> phone.top() instanceof ActivityMain && phone.screen().contains("证书已提交"), 5000);
    }

    /** Whether the main screen has stored the server's messages, which the task list reads. */
    static boolean messagesCached() {
        return !TextUtils.isEmpty(DBCacheUtils.getInstance().getData("messageListInCache"));
    }

    @Test
    public void messagesOpenMarkedReadDeleteOneAndClearAll() throws Exception {
        Phone phone = new Phone();
        String token = coachWithMessages(phone);
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        messagesOnTaskList(phone);
        assertEquals("3", ((TextView) phone.find("tv_un_handle_task_count")).getText().toString());

        phone.act("tap:ly_main_task_message");
        phone.expect(() -> phone.top() instanceof ActivityMessage
                && phone.screen().contains("好友接受了邀请"), 5000);
        View row = phone.find("证书已提交");
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_message_un_read).getVisibility());
        phone.act("tap:证书已提交");
        assertTrue(phone.screen(), phone.top() instanceof ActivityBrowser && phone.screen().contains("证书已提交"));
        phone.expect(() -> messages(token).matches(".*\"Title\": \"证书已提交\"[^}]*\"Status\": 1.*"), 3000);
        phone.act("back");
        phone.expect(View.INVISIBLE, () -> phone.find("证书已提交").findViewById(R.id.iv_message_un_read).getVisibility(), 5000);

        phone.longTap("好友接受了邀请");
        phone.act("tap:删除");
        phone.expect(() -> !phone.screen().contains("好友接受了邀请"), 5000);
        assertFalse(messages(token).contains("好友接受了邀请"));
        assertTrue(messages(token).contains("证书已提交"));

        phone.act("tap:清空");
        phone.expect(() -> !phone.screen().contains("证书已提交"), 5000);
        assertEquals("{\"MsgList\": []}", messages(token));
    }

    /** A message row's menu closed by a touch outside it leaves the rows as they are when another message is read. */
    @Test
    public void aMessageMenuClosedOutsideDeletesNothingOnTheNextTap() throws Exception {
        Phone phone = new Phone();
        String token = coachWithMessages(phone);
        phone.launch();
        messagesOnTaskList(phone);
        ListView list = (ListView) phone.find("lv_main_task");
        phone.longTap("好友接受了邀请");
        phone.touch(phone.windows().get(0), 0.5f, -0.5f);
        assertFalse(phone.screen().contains("删除"));
        phone.act("tap:证书已提交");
        phone.expect(() -> messages(token).matches(".*\"Title\": \"证书已提交\"[^}]*\"Status\": 1.*"), 3000);
        phone.run(500);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ItemMainTasksCourse) {
                titles.append(((ItemMainTasksCourse) item).taskListMsgTitle).append(' ');
            }
        }
        assertTrue(titles.toString(), titles.toString().contains("好友接受了邀请"));
    }

    /** A message opening with <img=https...jpg> (the welcome's) shows that image beside the rest of its text; others text only. */
    @Test
    public void articleMessagesShowTheirImageAndText() throws Exception {
        Phone phone = new Phone();
        coachWithMessages(phone);
        phone.launch();
        messagesOnTaskList(phone);
        articleAndText(phone);
        phone.act("tap:ly_main_task_message");
        phone.expect(() -> phone.top() instanceof ActivityMessage
                && phone.screen().contains("证书已提交"), 5000);
        articleAndText(phone);
        phone.act("tap:欢迎使用教练好");
        assertEquals("https://api.coach-app.example/pages/instructions", phone.top().getIntent().getStringExtra("loadUrl"));
    }

    static void articleAndText(Phone phone) throws Exception {
        assertTrue(phone.screen(), phone.screen().contains("\n  添加学员、排课、记录上课情况，都可以在这里完成。点开查看使用说明。\n"));
        assertEquals(null, phone.find("证书已提交").findViewById(R.id.iv_message_article));
        phone.expect(() -> loaded(phone.find("欢迎使用教练好").findViewById(R.id.iv_message_article)), 5000);
    }

    /** The image view shows a loaded image (at the end of its fade-in, if it has one), not the placeholder. */
    static boolean loaded(ImageView view) {
        Drawable d = view.getDrawable();
        return (d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d) instanceof GlideDrawable;
    }
}

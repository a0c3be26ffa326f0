/*
 * Covers the invite screens: the share code and counts, sharing to WeChat, SMS to a contact,
 * entering another coach's code, and the record list. openInvite fills the shared fields: the
 * phone, the token, and the coach's own share data fetched straight from the server. It then opens
 * the invite screen, so tests that call it compare the screen and outgoing messages with that
 * data. Other coaches are made only over the API, through otherCoach, never on a phone.
 */
package com.ralsatix.coach.activity;

import android.content.Intent;
import android.widget.ListView;

import com.ralsatix.coach.Phone;
import com.ralsatix.coach.entity.ItemLoginInfo;
import com.ralsatix.coach.entity.ItemShareData;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Invitations (ActivityInviteFriends, ActivityInviteFriendsRecord). */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private Phone phone;
    private String token;
    /**
     * The coach's share data as the server gives it, the reference for what the screen and shares
     * must contain.
     */
    private ItemShareData mine;

    private void openInvite() throws Exception {
        phone = new Phone();
        token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        mine = ItemShareData.parserShareData(Phone.api("user/invitation", "", token));
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:rb_main_tab_mine");
        phone.act("tap:邀请好友");
        // Waiting for the code on screen makes sure the share data loaded before a test acts.
        phone.expect(() -> phone.screen().contains(mine.shareCode), 5000);
    }

    /** Another coach, who signs up on their own phone; answers the access token. */
    private static String otherCoach() throws Exception {
        String number = Phone.newPhoneNumber();
        Phone.api("user/phoneVerification", "phone=" + number, null);
        // Logs the new number in by SMS code and keeps only its access token.
        return ItemLoginInfo.parserLoginInfoData(Phone.api("user/login",
                "phone=" + number + "&verification=" + Phone.smsCode(number), null)).accessToken;
    }

    @Test
    public void codeAndCountsShowAndShareGoesToWeChatFriendsOrMoments() throws Exception {
        openInvite();
        // A coach who has invited nobody sees 10 free messages and a VIP threshold of 10
        // invitations.
        phone.expect(() -> phone.screen().contains("可获免费短信\n  10条\n  邀请好友满(人)升级VIP\n  10\n"), 5000);
        // Taken before sharing, this list gains one request per share.
        List<BaseReq> sent = phone.weChat();
        String[] targets = {"朋友圈", "微信好友"};
        for (int i = 0; i < targets.length; i++) {
            phone.act("tap:ly_share_to_we_chat");
            phone.act("tap:" + targets[i]);
            final int n = i + 1;
            phone.expect(() -> sent.size() == n && phone.top() instanceof ActivityInviteFriends, 5000);
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(i);
            // The first try, 朋友圈, goes to the timeline scene; the second, 微信好友, goes to the
            // session scene.
            assertEquals(i == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession, req.scene);
            assertEquals(mine.shareTitle, req.message.title);
            assertEquals(mine.shareMsg, req.message.description);
            assertEquals(mine.shareUrl, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            // A thumbnail must be attached to the shared page.
            assertTrue(req.message.thumbData.length > 0);
        }
    }

    @Test
    public void smsInvitationGoesToThePickedContactWithTheShareText() throws Exception {
        openInvite();
        phone.contacts("张三", "13800000001", "李四", "13800000002");
        phone.act("tap:短信邀请通讯录好友");
        phone.expect(() -> phone.top() instanceof ActivityContactBookFriends
                && phone.screen().contains("李四"), 5000);
        phone.act("tap:李四");
        // external collects the intents sent out of the app; the first one is the SMS.
        phone.expect(() -> !phone.external.isEmpty(), 3000);
        Intent sms = phone.external.get(0);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:13800000002", sms.getDataString());
        // The SMS body is the share message and then the link, on two lines.
        assertEquals(mine.shareMsg + "\n" + mine.shareUrl, sms.getStringExtra("sms_body"));
        assertTrue(phone.top() instanceof ActivityInviteFriends);
    }

    @Test
    public void smsInvitationBeforeTheShareDataLoadedSendsNothing() throws Exception {
        phone = new Phone();
        token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        // the login lapses on the server: the share data can't load
        Phone.api("user/logout", "", token);
        phone.act("tap:rb_main_tab_mine");
        phone.act("tap:邀请好友");
        phone.contacts("李四", "13800000002");
        phone.act("tap:短信邀请通讯录好友");
        phone.act("tap:李四");
        phone.expect(() -> phone.top() instanceof ActivityInviteFriends, 3000);
        // Tapping the contact with no share data loaded sends nothing and returns to the invite
        // screen.
        assertTrue(phone.external.isEmpty());
    }

    @Test
    public void anotherCoachsCodeIsUsedOnceAndNeverOnesOwn() throws Exception {
        openInvite();
        String other = otherCoach();
        String code = ItemShareData.parserShareData(Phone.api("user/invitation", "", other)).shareCode;
        // The order matters: the lowercase code is accepted, so case is ignored, and the exact
        // code then fails as already used.
        String[][] tries = {{mine.shareCode, "不能使用自己的邀请码"}, {"ZZ", "邀请码不存在"},
                {code.toLowerCase(), null}, {code, "你已经使用过邀请码"}};
        for (String[] t : tries) {
            phone.act("tap:输入邀请码");
            assertTrue(phone.top() instanceof ActivityProfessionalInfoEdit);
            phone.act("type:et_professional_info=" + t[0]);
            phone.act("tap:tv_title_right");
            phone.expect(() -> phone.top() instanceof ActivityInviteFriends, 3000);
            if (t[1] != null) {
                phone.expect(t[1], ShadowToast::getTextOfLatestToast, 5000);
            } else {
                // A used code raises the remaining count to 20 for both coaches and the other
                // coach's invite count to 1.
                phone.expect(() -> Phone.api("user/notices", "", token).contains("\"RemainNumber\": 20,"), 5000);
                assertTrue(Phone.api("user/notices", "", other).contains("\"RemainNumber\": 20,"));
                assertTrue(Phone.api("user/invitation", "", other).contains("\"InviteCount\": 1}"));
            }
        }
    }

    @Test
    public void recordsListTheInvitedCoachesAndLoadMore() throws Exception {
        openInvite();
        // 21 coaches use the code, one more than the 20 that the first page shows.
        for (int i = 0; i < 21; i++) {
            Phone.api("user/useInvitation", "ShareCode=" + mine.shareCode, otherCoach());
        }
        phone.act("tap:过往邀请");
        ListView list = (ListView) phone.find("lv_invite_friends_record");
        phone.expect(() -> list.getAdapter().getCount() >= 20, 5000);
        // Header and footer views are subtracted, so only records are counted.
        assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        for (int i = 0; i < 3; i++) {
            // Three upward drags reach the end of the list, which loads the next page.
            phone.drag(list, .5f, .9f, .5f, .1f);
        }
        // The 21st record appears along with its reward text.
        phone.expect(() -> phone.screen().contains("接受邀请，获得10条短信")
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 21, 5000);
    }
}

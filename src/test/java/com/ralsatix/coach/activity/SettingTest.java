/*
 * Robolectric tests of the coach's settings page, feedback, the about page and the in-app browser.
 * Each test starts from the main screen's mine tab through openMine, which fills the shared phone
 * and token fields. Results are checked through toasts, the top activity, files on external
 * storage, the server log, the intents kept in phone.external and the WeChat requests from
 * phone.weChat. The last test plays the web page's side of the JavaScript bridge by hand: it reads
 * the message the app sent and answers with the share data taken from the page's HTML.
 */
package com.ralsatix.coach.activity;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.ralsatix.coach.Phone;
import com.ralsatix.coach.tools.SPUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** System settings, feedback, about and the web page (ActivitySystemSetting, ActivityUserSuggestion, ActivityAboutUs, ActivityBrowser). */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private Phone phone;
    private String token;

    private void openMine() throws Exception {
        phone = new Phone();
        token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:rb_main_tab_mine");
    }

    private void openSettings() throws Exception {
        openMine();
        phone.act("tap:系统设置");
        // the device config arrives
        phone.expect(() -> org.robolectric.util.ReflectionHelpers.getField(phone.top(), "mItem") != null, 5000);
    }

    /**
     * Fetches the URL's body as UTF-8 text. try-with-resources closes the stream even when reading
     * throws.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void settingsClearTheCacheAndOpenWelcomeInstructionsFeedbackAndAbout() throws Exception {
        openSettings();
        // A one-byte file under ralsatix/takephoto gives the cache something to clear. The check
        // below expects the whole ralsatix directory to be gone, not only the file.
        File cached = new File(Environment.getExternalStorageDirectory(), "ralsatix/takephoto/1.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        phone.act("tap:清除缓存");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ralsatix").exists());
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());

        phone.act("tap:欢迎页");
        assertTrue(phone.top() instanceof ActivityWelcome);
        // Three swipes page through the welcome screens. The test then waits for the settings
        // screen to return to the top.
        for (int i = 0; i < 3; i++) {
            phone.act("swipe");
        }
        phone.expect(() -> phone.top() instanceof ActivitySystemSetting, 3000);

        phone.act("tap:使用介绍");
        assertTrue(phone.screen(), phone.top() instanceof ActivityBrowser && phone.screen().contains("使用说明"));
        // The URL is read from the WebView's shadow and then fetched with get, to check the page's
        // title.
        String url = shadowOf((WebView) phone.find("web_view")).getLastLoadedUrl();
        assertEquals("https://api.coach-app.example/pages/instructions", url);
        assertTrue(get(url).contains("<title>使用说明</title>"));
        phone.act("back");

        phone.act("tap:用户反馈");
        assertTrue(phone.top() instanceof ActivityUserSuggestion);
        phone.act("back");
        phone.act("tap:关于我们");
        assertTrue(phone.top() instanceof ActivityAboutUs);
    }

    @Test
    public void feedbackNeedsAMessageAndReachesTheServer() throws Exception {
        openSettings();
        phone.act("tap:用户反馈");
        phone.act("type:et_contact=wx_wang");
        // Sending with only a contact filled in must be refused with a toast asking for the
        // feedback text.
        phone.act("tap:tv_title_right");
        assertEquals("请输入反馈信息", ShadowToast.getTextOfLatestToast());
        phone.act("type:et_suggestion=希望能按月统计课时");
        phone.act("tap:tv_title_right");
        phone.expect(() -> phone.screen().contains("感谢你的意见和建议"), 5000);
        phone.act("tap:确定");
        assertTrue(phone.top() instanceof ActivitySystemSetting);
        long id = SPUtils.getInstance().getCoachInfo().coachId;
        // The server log line holds the coach id from SPUtils, followed by the message and the
        // contact as JSON.
        assertTrue(new String(Files.readAllBytes(Phone.SERVER_LOG.toPath()), "UTF-8").contains("FEEDBACK " + id
                + " {\"Msg\": \"希望能按月统计课时\", \"Contact\": \"wx_wang\""));
    }

    @Test
    public void aboutShowsTheVersionAndCallsOrMailsAfterConfirming() throws Exception {
        openSettings();
        phone.act("tap:关于我们");
        assertTrue(phone.screen(), phone.screen().contains("当前版本: 1.0\n  400-800-1234\n  support@coach-app.example"));
        phone.act("tap:400-800-1234");
        assertTrue(phone.screen().contains("呼叫: 400-800-1234"));
        phone.act("tap:取消");
        // Cancelling the dialog starts nothing. After both dialogs are confirmed, exactly two
        // intents are kept: a dial intent, then a mail intent.
        assertTrue(phone.external.isEmpty());
        phone.act("tap:400-800-1234");
        phone.act("tap:确定");
        phone.act("tap:support@coach-app.example");
        phone.act("tap:确定");
        assertEquals(2, phone.external.size());
        assertEquals(Intent.ACTION_DIAL, phone.external.get(0).getAction());
        assertEquals("tel:400-800-1234", phone.external.get(0).getDataString());
        assertEquals(Intent.ACTION_SENDTO, phone.external.get(1).getAction());
        assertEquals("mailto:support@coach-app.example", phone.external.get(1).getDataString());
    }

    @Test
    public void aboutOnAPhoneWithoutDialerOrMailAppSaysSoAndStays() throws Exception {
        openSettings();
        phone.act("tap:关于我们");
        // With checkActivities(true), starting an intent that no activity handles fails, as it
        // would on a phone without those apps.
        shadowOf(phone.app).checkActivities(true);   // no app on this phone dials or mails
        phone.act("tap:400-800-1234");
        phone.act("tap:确定");
        assertEquals("没有可用的拨号应用", ShadowToast.getTextOfLatestToast());
        phone.act("tap:support@coach-app.example");
        phone.act("tap:确定");
        assertEquals("没有可用的邮件应用", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof ActivityAboutUs && phone.external.isEmpty());
    }

    @Test
    public void webPageWhoseBridgeAnswersShareDataIsSharedToWeChat() throws Exception {
        openMine();
        phone.act("tap:个人主页");
        assertTrue(phone.top() instanceof ActivityBrowser);
        WebView web = (WebView) phone.find("web_view");
        ShadowWebView page = shadowOf(web);
        String html = get(page.getLastLoadedUrl());
        assertTrue(html.contains("王教练的主页"));
        // The share button stays hidden until the page has given its share data.
        assertEquals(View.GONE, phone.find("iv_title_right").getVisibility());
        // The page loads: the bridge goes in and the app's message to the page is delivered
        phone.pageLoaded(web);
        // The bridge's last script passes the message as a JSON string literal. Wrapping it as the
        // value of m lets JSONObject unescape it, and the inner JSON gives the callbackId to
        // answer.
        Matcher sent = Pattern.compile("_handleMessageFromJava\\((.*)\\);").matcher(page.getLastEvaluatedJavascript());
        assertTrue(sent.find());
        String callbackId = new JSONObject(new JSONObject("{\"m\":" + sent.group(1) + "}").getString("m")).getString("callbackId");
        // The page's bridge (its script) answers with its share data through the message queue
        Matcher share = Pattern.compile("var share=(\\{.*?\\});").matcher(html);
        assertTrue(share.find());
        // Returning true means the app handles the queue URL itself. It then evaluates script to
        // fetch the queue, and that script's callback is fed the page's reply naming the
        // callbackId.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "wvjbscheme://__WVJB_QUEUE_MESSAGE__"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[{\"responseId\":\"" + callbackId
                + "\",\"responseData\":" + share.group(1) + "}]");
        phone.run(300);
        assertEquals(View.VISIBLE, phone.find("iv_title_right").getVisibility());

        // The list is taken before the share and read after it, so the request is expected to
        // appear in it once sent.
        List<BaseReq> wx = phone.weChat();
        phone.act("tap:iv_title_right");
        phone.act("tap:微信好友");
        phone.expect(() -> wx.size() == 1 && phone.top() instanceof ActivityBrowser, 5000);
        SendMessageToWX.Req req = (SendMessageToWX.Req) wx.get(0);
        JSONObject data = new JSONObject(share.group(1));
        // The friend choice maps to WXSceneSession. The title, description and URL come from the
        // page and its share data, and a thumbnail must be attached.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("王教练的主页", req.message.title);
        assertEquals(data.getString("msg"), req.message.description);
        assertEquals(page.getLastLoadedUrl(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);
    }
}

/*
 * Drives the coach app on a Robolectric Phone through sign-in, sign-out and account screens, and
 * checks each outcome on the screen and on the server. Most tests take a fresh phone number and
 * either sign it in with Phone.signIn or log in through the login screen. They then launch and
 * wait with expect for the right activity before acting. Server state is read back through
 * Phone.api, where a refused call surfaces as IOException. Local state is read and overwritten
 * directly through the SPUtils singleton. Every wait is bounded in milliseconds, so a screen that
 * never appears fails the test at its timeout.
 */
package com.ralsatix.coach.activity;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatix.coach.Phone;
import com.ralsatix.coach.entity.ItemCoachInfo;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VersionUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Fetches the coach's profile as JSON text; a token the server rejects surfaces as
     * IOException, which the logout test relies on.
     */
    private static String userInfo(String token) throws IOException {
        return Phone.api("user/userinfo", "id=0", token);
    }

    /** Launches the app with no one signed in and this version's welcome pages seen: the login screen. */
    private static void launchSignedOut(Phone phone) throws Exception {
        // Written before phone.launch so the stored value is already in place when the launcher
        // picks its first screen.
        SPUtils.getInstance().putInt("app_version_value", VersionUtils.getVersionCode(phone.app));
        phone.launch();
        // The 5000 ms wait is the check itself, so callers need no further assertion that login
        // shows.
        phone.expect(() -> phone.top() instanceof ActivityLogin, 5000);
    }

    @Test
    public void splashWithoutTokenGoesToLogin() throws Exception {
        Phone phone = new Phone();
        // Without a stored login, the login activity must appear within the helper's 5 s wait;
        // nothing else is checked.
        launchSignedOut(phone);
    }

    @Test
    public void splashWithTokenOpensMainAndRefreshesTheToken() throws Exception {
        Phone phone = new Phone();
        // signIn stores a login for a new number, with a coach name and city code 1:11, and
        // returns the token it stored, which the launch is expected to replace.
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        // A change in the stored token proves the launch refreshed it; the old token is kept only
        // for this comparison.
        phone.expect(() -> !token.equals(SPUtils.getInstance().getLoginInfo().accessToken), 5000);
        // The refreshed token must be accepted, because userInfo throws IOException if the server
        // refuses it.
        userInfo(SPUtils.getInstance().getLoginInfo().accessToken);
    }

    @Test
    public void welcomePagesOpenedFromSettingsCloseOnTheLastSwipe() throws Exception {
        Phone phone = new Phone();
        phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:我的");
        phone.act("tap:系统设置");
        // Opened from settings, the welcome pages must return to ActivitySystemSetting when done.
        phone.act("tap:ly_system_setting_welcome_page");
        assertTrue(phone.top() instanceof ActivityWelcome);
        // The third swipe, on the last page, closes the pages; the screen dump is the failure
        // message.
        phone.act("swipe");
        phone.act("swipe");
        phone.act("swipe");
        assertTrue(phone.screen(), phone.top() instanceof ActivitySystemSetting);
    }

    @Test
    public void smsLoginOfNewCoachGoesToCompleteProfileThenSavesIt() throws Exception {
        Phone phone = new Phone();
        String number = Phone.newPhoneNumber();
        launchSignedOut(phone);
        // A fresh number has no profile on the server, so a successful login leads to profile
        // completion.
        phone.act("type:et_login_input_phone_number=" + number);
        phone.act("tap:tv_get_verification_code");
        // The send button turning disabled shows the code request was answered and the countdown
        // began, so the code can be entered next.
        phone.expect(() -> !phone.find("tv_get_verification_code").isEnabled(), 5000);
        // The code: action is given the phone number where type: takes literal text.
        phone.act("code:et_login_input_verification_code=" + number);
        phone.act("tap:btn_login");
        phone.expect(() -> phone.top() instanceof ActivityCompletePersonalInfo, 5000);

        // The nickname is typed on a separate edit screen and confirmed with its title-bar right
        // button.
        phone.act("tap:ly_complete_user_info_nick_name");
        phone.act("type:et_personal_info=李教练");
        phone.act("tap:tv_title_right");
        phone.act("tap:ly_complete_user_info_sex");
        phone.act("tap:ly_personal_info_female");
        phone.act("tap:ly_complete_user_info_city");
        phone.act("tap:广州");
        // With name, sex and city set but no avatar, saving is refused with the 请完善资料 toast.
        phone.act("tap:btn_complete_user_info_save");
        assertEquals("请完善资料", ShadowToast.getTextOfLatestToast());

        phone.act("tap:ly_personal_info_avatar");
        phone.act("tap:从相册选择");
        phone.pickPicture(640, 480);
        // The placeholder drawable is kept so the wait below can tell when the cropped picture has
        // replaced it.
        Object placeholder = ((ImageView) phone.find("rv_person_avatar")).getDrawable();
        phone.crop();
        phone.expect(() -> ((ImageView) phone.find("rv_person_avatar")).getDrawable() != placeholder, 5000);
        phone.act("tap:btn_complete_user_info_save");
        phone.expect(() -> phone.top() instanceof ActivityMain, 8000);
        // The female choice is saved as Gender 2, and the avatar only has to be non-empty.
        JSONObject coach = new JSONObject(userInfo(SPUtils.getInstance().getLoginInfo().accessToken));
        assertEquals("李教练", coach.getString("RealName"));
        assertEquals(2, coach.getInt("Gender"));
        assertEquals("广州", coach.getString("CityName"));
        assertFalse(coach.getString("Avatar").isEmpty());
    }

    @Test
    public void smsLoginRefusesWrongPhoneEmptyCodeAndWrongCode() throws Exception {
        Phone phone = new Phone();
        String number = Phone.newPhoneNumber();
        launchSignedOut(phone);
        // A seven-digit number is refused with the 手机号错误 toast.
        phone.act("type:et_login_input_phone_number=1380000");
        phone.act("tap:tv_get_verification_code");
        assertEquals("手机号错误", ShadowToast.getTextOfLatestToast());
        phone.act("type:et_login_input_phone_number=" + number);
        // With a valid number and an empty code field, login is refused with 验证码有误, checked right
        // after the tap with no wait.
        phone.act("tap:btn_login");
        assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
        phone.act("tap:tv_get_verification_code");
        // Picks whichever of 000000 and 111111 differs from the real code, so the guess is surely
        // wrong.
        String wrong = Phone.smsCode(number).equals("000000") ? "111111" : "000000";
        phone.act("type:et_login_input_verification_code=" + wrong);
        phone.act("tap:btn_login");
        // The wrong code is judged only after a reply, hence the 5 s wait for the toast; the user
        // must still be on login.
        phone.expect("验证码错误", ShadowToast::getTextOfLatestToast, 5000);
        assertTrue(phone.top() instanceof ActivityLogin);
    }

    @Test
    public void sendCodeTappedTwiceBeforeTheReplyCountsDownOnceASecond() throws Exception {
        Phone phone = new Phone();
        launchSignedOut(phone);
        phone.act("type:et_login_input_phone_number=" + Phone.newPhoneNumber());
        TextView send = (TextView) phone.find("tv_get_verification_code");
        // Two clicks in a row, both before the reply, must still yield a single countdown.
        send.performClick();
        send.performClick();
        phone.expect(() -> !send.isEnabled(), 5000);
        // Runs 1.5 s so the label already shows a count, written as digits followed by s.
        phone.run(1500);
        int before = Integer.parseInt(send.getText().toString().replace("s", ""));
        long start = System.currentTimeMillis();
        phone.run(5000);
        long seconds = (System.currentTimeMillis() - start) / 1000;
        int after = Integer.parseInt(send.getText().toString().replace("s", ""));
        // Compares the drop with real seconds passed plus one for a tick at the edge: from 58s
        // over 5 s the label may fall to 52s at lowest, while a doubled countdown would reach
        // about 48s.
        assertTrue(before + "s, " + seconds + " s later " + after + "s", before - after <= seconds + 1);
    }

    @Test
    public void weChatLoginOfUnknownAccountBindsAPhoneThenGoesStraightIn() throws Exception {
        Phone phone = new Phone();
        String number = Phone.newPhoneNumber();
        // Set before launch; the same value is what the server must later report as WechatName.
        System.setProperty("wechat.account", "wx_" + number);
        launchSignedOut(phone);
        phone.act("tap:ly_login_by_weiChat");
        // A WeChat account the server does not know leads to binding a phone.
        phone.expect(() -> phone.top() instanceof ActivityUserBindPhone, 5000);
        phone.act("type:et_input_phone_number=" + number);
        phone.act("tap:tv_send_verification_code");
        // a wrong code first: the retry with the right one still binds the WeChat account
        phone.act("type:et_input_verification_code=" + (Phone.smsCode(number).equals("000000") ? "111111" : "000000"));
        phone.act("tap:btn_bind_phone_next_step");
        phone.expect("验证码错误", ShadowToast::getTextOfLatestToast, 5000);
        phone.act("code:et_input_verification_code=" + number);
        phone.act("tap:btn_bind_phone_next_step");
        // The newly bound account still lacks a profile, so completion follows.
        phone.expect(() -> phone.top() instanceof ActivityCompletePersonalInfo, 5000);
        String token = SPUtils.getInstance().getLoginInfo().accessToken;
        assertEquals("wx_" + number, new JSONObject(userInfo(token)).getString("WechatName"));

        // the same WeChat account on a phone where nobody is logged in
        Phone.api("user/editinfo", "RealName=WX&CityCode=1:11", token);
        Phone again = new Phone();
        // Clears the login the first phone left in SPUtils, so the second launch lands on login.
        SPUtils.getInstance().deleteLoginInfo();
        again.launch();
        again.expect(() -> again.top() instanceof ActivityLogin, 5000);
        again.act("tap:ly_login_by_weiChat");
        // Known and complete, the account goes straight to main with no binding step.
        again.expect(() -> again.top() instanceof ActivityMain, 5000);
        System.clearProperty("wechat.account");
    }

    @Test
    public void logoutEndsTheSessionOnServerAndPhone() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:我的");
        phone.act("tap:系统设置");
        phone.act("tap:ly_system_setting_logo_out");
        phone.expect(() -> phone.top() instanceof ActivityLogin, 5000);
        // A further 500 ms confirms login stays on top and no later redirect replaces it.
        phone.run(500);
        assertTrue(phone.top() instanceof ActivityLogin);
        // The local token must be empty, and the server must refuse the old one.
        assertTrue(TextUtils.isEmpty(SPUtils.getInstance().getLoginInfo().accessToken));
        try {
            userInfo(token);
            fail("the server still takes the token");
        } catch (IOException expected) {
        }
    }

    @Test
    public void accountSettingShowsTheWeChatName() throws Exception {
        Phone phone = new Phone();
        String number = Phone.newPhoneNumber();
        String unionId;
        try {
            // A WeChat login of an unknown account fails; its error message is JSON whose datum
            // carries the union id needed to bind.
            Phone.api("user/login", "wechatCode=wx:wx_" + number, null);
            throw new AssertionError("unknown account logged in");
        } catch (IOException e) {
            unionId = new JSONObject(e.getMessage()).getJSONObject("datum").getString("WechatUnionid");
        }
        Phone.api("user/phoneVerification", "phone=" + number, null);
        // A phone-code login with the union id ties the WeChat account to this number before the
        // app ever launches.
        Phone.api("user/login", "phone=" + number + "&verification=" + Phone.smsCode(number)
                + "&wechatUnionID=" + unionId, null);
        phone.signIn(number, "王教练", "1:11");
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:我的");
        phone.act("tap:账号设置");
        assertEquals("wx_" + number, ((android.widget.TextView) phone.find("tv_login_account_name")).getText().toString());
    }

    @Test
    public void storedCoachInfoIsAFreshCopyOnEveryGet() {
        ItemCoachInfo saved = new ItemCoachInfo();
        saved.coachRealName = "王教练";
        SPUtils.getInstance().saveCoachInfo(saved);
        ItemCoachInfo edited = SPUtils.getInstance().getCoachInfo();
        edited.coachRealName = "李教练";
        // Each get must build a new object, so editing a returned copy leaves the saved name
        // unchanged.
        assertNotSame(edited, SPUtils.getInstance().getCoachInfo());
        assertEquals("王教练", SPUtils.getInstance().getCoachInfo().coachRealName);
    }
}

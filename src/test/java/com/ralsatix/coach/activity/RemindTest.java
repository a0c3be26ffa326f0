/*
 * Robolectric tests that drive the signed-in coach's app to the reminder screen. They check,
 * against the server's API and its request log, that a lead time picked on the wheel is stored and
 * that buying SMS never changes the remaining count. Each test first calls openReminders, which
 * fills the shared phone and token fields the test then uses. logged counts matching text in the
 * server log before and after an action, so a test can wait for exactly one more answered request.
 */
package com.ralsatix.coach.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pingplusplus.android.Pingpp;
import com.ralsatix.coach.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders and SMS purchase (ActivityRemindNotify). */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {

    private Phone phone;
    private String token;

    private void openReminders() throws Exception {
        phone = new Phone();
        token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:rb_main_tab_mine");
        phone.act("tap:通知消息");
        phone.expect(() -> phone.screen().contains("10条"), 5000);
    }

    /**
     * Counts occurrences of the text in the whole server log. Splitting with limit -1 keeps
     * trailing empty pieces, so a log ending in the text still counts it: "axx" split on "x" gives
     * three pieces, which is two matches.
     */
    private static int logged(String what) throws Exception {
        return new String(Files.readAllBytes(Phone.SERVER_LOG.toPath()), "UTF-8").split(what, -1).length - 1;
    }

    @Test
    public void leadTimePickedOnTheWheelIsSaved() throws Exception {
        openReminders();
        assertTrue(phone.screen(), phone.screen().contains("上课前1小时"));
        phone.act("tap:ly_remind_before_course");
        View wheel = phone.find("wheel_view_certificate_type");
        phone.drag(wheel, .5f, .5f, .5f, .5f - 2.2f / 3);   // two rows up: "3小时" in the middle
        phone.act("tap:关闭");
        phone.expect(() -> phone.screen().contains("上课前3小时"), 5000);
        // EarlyWarn is stored in seconds: three hours is 3 × 3600 = 10800.
        assertTrue(Phone.api("user/notices", "", token).contains("\"EarlyWarn\": 10800"));
    }

    @Test
    public void buyingSmsMakesAChargeThatEndsUnpaidAndGrantsNothing() throws Exception {
        openReminders();
        // Taking the count before the tap lets the check below wait for exactly one more answered
        // proof request, whatever the log already holds.
        int charges = logged("androidSmsPayProof HTTP/1.1\" 200");
        phone.act("tap:充值100条短信");
        phone.expect(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()), 5000);
        phone.expect(charges + 1, () -> logged("androidSmsPayProof HTTP/1.1\" 200"), 5000);
        phone.run(500);
        // The remaining count is still the 10 shown when the screen opened, both on screen and on
        // the server.
        assertTrue(phone.screen(), phone.screen().contains("10条"));
        assertTrue(Phone.api("user/notices", "", token).contains("\"RemainNumber\": 10,"));
    }

    @Test
    public void paymentResultsOnlyPaidAsksTheServerWhichGrantsNothing() throws Exception {
        openReminders();
        phone.act("tap:充值500条短信");
        phone.expect(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Each pair is a pay_result extra and the toast it should bring. The null extra is
        // expected to show the same toast as fail.
        String[][] results = {{"fail", "支付失败"}, {"invalid", "支付插件未安装"}, {null, "支付失败"}, {"success", "支付成功"}};
        int checks = logged("androidSmsPayValid HTTP/1.1\" 400");
        for (String[] r : results) {
            // a payment service's answer, which only test code may make "paid"
            shadowOf(phone.top()).callOnActivityResult(Pingpp.REQUEST_CODE_PAYMENT, Activity.RESULT_OK,
                    new Intent().putExtra("pay_result", r[0]));
            phone.expect(r[1], ShadowToast::getTextOfLatestToast, 5000);
        }
        // Of the four results, only one more validation request is expected in the log, and the
        // server answers it with 400.
        phone.expect(checks + 1, () -> logged("androidSmsPayValid HTTP/1.1\" 400"), 5000);
        phone.run(500);
        assertTrue(phone.screen(), phone.screen().contains("10条"));
        assertTrue(Phone.api("user/notices", "", token).contains("\"RemainNumber\": 10,"));
    }
}

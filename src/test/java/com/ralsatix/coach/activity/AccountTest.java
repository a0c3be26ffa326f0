package com.ralsatix.coach.activity;

import com.ralsatix.coach.Phone;
import com.ralsatix.coach.tools.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void splashWithTokenOpensMainAndRefreshesTheToken() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        phone.launch();
        assertTrue(phone.screen(), phone.runUntil(() -> phone.top() instanceof ActivityMain, 5000));
        assertTrue(phone.runUntil(() -> !token.equals(SPUtils.getInstance().getLoginInfo().accessToken), 5000));
        System.out.println(phone.screen());
    }
}

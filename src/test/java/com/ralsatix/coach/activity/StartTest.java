/*
 * Drives a fresh install on a simulated phone: the app opens on the welcome pages, two swipes
 * still leave them on top, and only the third swipe moves on to the login screen.
 */
package com.ralsatix.coach.activity;

import com.ralsatix.coach.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallShowsWelcomePagesThenLogin() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityWelcome, 5000);
        phone.act("swipe");
        phone.act("swipe");
        assertTrue(phone.top() instanceof ActivityWelcome);
        phone.act("swipe");
        phone.expect(() -> phone.top() instanceof ActivityLogin, 3000);
    }
}

/*
 * Checks the update offer at start-up. A test may replace the backend's version file with one
 * announcing version 2; the app is then started and given time to check for updates. The tests
 * check the offer dialog, the one-day snooze kept in SPUtils, and the download handed to the
 * installer. After each test the file is restored from stubs/backend/version.json, so the next
 * test sees version 1 again.
 */
package com.ralsatix.coach.activity;

import android.content.Intent;

import com.ralsatix.coach.Phone;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.utils.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The version 1 file that republishVersion1 copies back over Phone.VERSION_FILE.
     */
    private static final File PUBLISHED = new File("stubs/backend/version.json");

    /** The server announces version 2 of the app (this one is 1). */
    private static void publishVersion2() throws Exception {
        Files.write(Phone.VERSION_FILE.toPath(), ("{\"VersionCode\": 2, \"VersionUpdateInfo\": \"2.0 课程提醒更及时\","
                + " \"AppLoadUrl\": \"http://storage.coach-app.example/coach.apk\"}").getBytes("UTF-8"));
    }

    @After
    public void republishVersion1() throws Exception {
        Files.copy(PUBLISHED.toPath(), Phone.VERSION_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Waits for the main screen, runs the phone 1.5 s more, then returns it so that calls can be
     * chained.
     */
    private static Phone startApp(Phone phone) throws Exception {
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.run(1500);
        return phone;
    }

    /** The same version offers nothing; a newer one is offered, and "暂不更新" holds it back until the next day. */
    @Test
    public void newerVersionIsOfferedOnceADay() throws Exception {
        Phone phone = new Phone();
        phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        assertFalse(startApp(phone).screen().contains("发现新版本"));
        // Two backs leave the app, so the next startApp launches it anew.
        phone.act("back");
        phone.act("back");

        publishVersion2();
        startApp(phone).expect(() -> phone.screen().contains("  发现新版本\n  2.0 课程提醒更及时\n"), 5000);
        phone.act("tap:暂不更新");
        assertFalse(phone.screen().contains("发现新版本"));
        // 暂不更新 stores today's date under cancel_update_app_version, and another start on the same
        // day offers nothing.
        assertEquals(TimeUtils.getStringByFormat(System.currentTimeMillis(), "yyyy-MM-dd"),
                SPUtils.getInstance().getString("cancel_update_app_version", null));
        phone.act("back");
        phone.act("back");
        assertFalse(startApp(phone).screen().contains("发现新版本"));
        phone.act("back");
        phone.act("back");

        // Moving the stored date back by one day brings the offer back.
        SPUtils.getInstance().putString("cancel_update_app_version",
                TimeUtils.getStringByFormat(System.currentTimeMillis() - 86400000L, "yyyy-MM-dd"));
        startApp(phone).expect(() -> phone.screen().contains("发现新版本"), 5000);
    }

    @Test
    public void updateNowDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        publishVersion2();
        Phone phone = new Phone();
        phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        startApp(phone).act("tap:立即更新");
        phone.expect(() -> !phone.external.isEmpty(), 5000);
        Intent install = phone.external.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer holds exactly the bytes of the backend's coach.apk.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/coach.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}

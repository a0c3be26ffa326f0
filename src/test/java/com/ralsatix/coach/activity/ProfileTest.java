/*
 * Drives the coach app in a Robolectric-simulated Phone against the server API and checks the mine
 * tab and each profile screen it opens. Most tests start with mine(), which creates the Phone and
 * sign-in token on first use, can preset profile fields through user/editinfo, then launches and
 * opens the mine tab. Tests act on views by id or by their shown text, then read back what the
 * server kept through info() or the list endpoints. stored() fetches an uploaded picture and
 * asserts the compress limits, and loaded() polls until Glide has put a real image in a view.
 */
package com.ralsatix.coach.activity;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.ralsatix.coach.Phone;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.entity.ItemCity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The coach's profile: mine page, personal info, city, photos, certificates, tags, professional info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceGeocoder.class)
public class ProfileTest {
    /**
     * Stays null until mine() or a test creates it; JUnit makes a new instance for each test, so
     * no Phone carries over between tests.
     */
    private Phone phone;
    /**
     * Access token from signIn, sent with every API call; info() and the list reads fail if it is
     * still null.
     */
    private String token;

    /**
     * Used as the avatar URL so the mine page has a real file to load; the "?v=2" form gives a
     * second, distinct URL string for the server to keep.
     */
    private static final String SHARED = "http://storage.coach-app.example/share.png";   // a file the storage host has

    /** A signed-in coach (a new one unless signed in already), with these profile fields set before, on the mine tab. */
    private void mine(String form) throws Exception {
        // A test that built its own phone and token keeps them here, so data it added before
        // launch, such as a student, stays on the same coach.
        if (phone == null) {
            phone = new Phone();
            token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        }
        // An empty form skips the edit, so the coach keeps the sign-in values: the name 王教练 and
        // city code 1:11 (Beijing, per the lookup test).
        if (!form.isEmpty()) {
            Phone.api("user/editinfo", form, token);
        }
        // Launching after the edit lets the main screen load the already-changed profile on its
        // first request.
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:rb_main_tab_mine");
    }

    /**
     * Reads the profile as the server holds it now, so assertions check what the app sent rather
     * than what it shows.
     */
    private JSONObject info() throws Exception {
        return new JSONObject(Phone.api("user/userinfo", "id=0", token));
    }

    /**
     * Form bodies need percent-encoding for Chinese text, commas and URL characters; for example
     * the ',' in a tag list becomes "%2C" and the ':' in "1:44:1" becomes "%3A".
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The picture the storage host keeps at this URL, checked against the app's compress limits (50 KB, 800 px). */
    private static BufferedImage stored(String url) throws Exception {
        // The whole file is read once so its byte length and its decoded size are checked on the
        // same bytes.
        byte[] file = new URL(url).openStream().readAllBytes();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        assertTrue(url + ": " + file.length + " bytes", file.length <= 50 * 1024);
        // The longer side decides the limit: a 3200x2400 camera picture must come back at most 800
        // wide, and the upload tests expect exactly 800.
        assertTrue(Math.max(image.getWidth(), image.getHeight()) <= 800);
        return image;
    }

    /** Whether the view shows a picture Glide loaded (after a cross-fade, the last layer). */
    private boolean loaded(String view) throws Exception {
        // runUntil keeps running the app for up to 5000 ms and returns whether the check ever
        // held, so callers assert on the result.
        return phone.runUntil(() -> {
            Drawable d = ((ImageView) phone.find(view)).getDrawable();
            // Looking at layer 1 lets the check pass while the fade from the placeholder is still
            // running.
            d = d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d;
            return d instanceof GlideDrawable;
        }, 5000);
    }

    @Test
    public void minePageShowsTheServersCoachAndOpensEachRow() throws Exception {
        // Built here rather than in mine() so a student can be added before launch; mine() then
        // finds the phone set and keeps this token.
        phone = new Phone();
        token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        Phone.api("student/addStudent", "Phone=13800000001&RemarkName=" + enc("张三") + "&Coin=5", token);
        mine("Avatar=" + enc(SHARED));
        // Read once after launch; its Rank and HomePage are compared with what the screen shows.
        JSONObject info = info();
        // The mine page fills in from an async request, so the test waits for the first value
        // before comparing the rest directly.
        phone.expect(() -> "1".contentEquals(((TextView) phone.find("tv_mine_coach_popular")).getText()), 3000);
        assertEquals(info.getLong("Rank") + "", ((TextView) phone.find("tv_mine_coach_rank")).getText().toString());
        assertEquals("王教练", ((TextView) phone.find("tv_mine_coach_name")).getText().toString());
        assertTrue(loaded("rv_mine_coach_avatar"));

        // rows and screens are parallel: tapping rows[i] must open screens[i], so a new row needs
        // its class at the same index.
        String[] rows = {"个人资料", "上传照片", "专业信息", "个人标签", "上传证书", "编辑课程", "通知消息", "邀请好友", "账号设置", "系统设置"};
        Class<?>[] screens = {ActivityPersonalInfo.class, ActivityUploadPhoto.class, ActivityProfessionalInfo.class,
                ActivityPersonalTags.class, ActivityPersonalCertificate.class, ActivityEditCourseType.class,
                ActivityRemindNotify.class, ActivityInviteFriends.class, ActivityAccountSetting.class, ActivitySystemSetting.class};
        // After each back, runUntil waits for the main screen to be on top again so the next tap
        // reaches the mine tab and not a closing screen.
        for (int i = 0; i < rows.length; i++) {
            phone.act("tap:" + rows[i]);
            assertEquals(rows[i], screens[i], phone.top().getClass());
            phone.act("back");
            assertTrue(rows[i], phone.runUntil(() -> phone.top() instanceof ActivityMain, 2000));
        }
        phone.act("tap:btn_personal_home_page");
        assertTrue(phone.top() instanceof ActivityBrowser);
        assertEquals(info.getString("HomePage"), phone.top().getIntent().getStringExtra("loadUrl"));
    }

    @Test
    public void personalInfoSendsACroppedCompressedAvatarAndTheEdits() throws Exception {
        mine("");
        phone.act("tap:个人资料");
        phone.act("tap:头像");
        phone.act("tap:tv_select_photo_from_camera");
        // A 1600x1200 landscape picture goes through the crop; the preview must become a 400-wide
        // bitmap and the stored avatar a square (equal width and height).
        phone.takePicture(1600, 1200);
        phone.crop();
        phone.expect(() -> ((ImageView) phone.find("rv_personal_data")).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) phone.find("rv_personal_data")).getDrawable()).getBitmap().getWidth() == 400, 3000);
        // Each field opens its own edit screen, where tv_title_right confirms that one field; the
        // tv_title_right tap after the screen check saves the whole profile.
        phone.act("tap:昵称");
        phone.act("type:et_personal_info=李教练");
        phone.act("tap:tv_title_right");
        phone.act("tap:性别");
        phone.act("tap:ly_personal_info_male");
        phone.act("tap:身高");
        phone.act("type:et_personal_info=180");
        phone.act("tap:tv_title_right");
        // 北京 comes from the sign-in city code, since no city was edited here.
        assertTrue(phone.screen(), phone.screen().contains("李教练\n  性别\n  男\n  所在城市\n  北京\n  身高\n  180cm"));
        phone.act("tap:tv_title_right");
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);

        JSONObject info = info();
        assertEquals("李教练", info.getString("RealName"));
        assertEquals(1, info.getInt("Gender"));
        assertEquals(180.0, info.getDouble("Height"), 0);
        // stored() also asserts the 50 KB and 800 px limits on the uploaded avatar.
        BufferedImage avatar = stored(info.getString("Avatar"));
        assertEquals(avatar.getWidth(), avatar.getHeight());
        phone.expect(() -> "李教练".contentEquals(((TextView) phone.find("tv_mine_coach_name")).getText()), 3000);
        assertTrue(loaded("rv_mine_coach_avatar"));
    }

    @Test
    public void personalInfoSendsOnlyTheChangedFields() throws Exception {
        mine("Avatar=" + enc(SHARED));
        phone.act("tap:个人资料");
        // meanwhile the coach changes avatar and city on another phone
        Phone.api("user/editinfo", "Avatar=" + enc(SHARED + "?v=2") + "&CityCode=" + enc("1:44:1"), token);
        // Only the weight changes here, yet the server must keep the avatar and city set
        // elsewhere, so the save may carry just the changed fields; resending the page's older
        // copy would undo them.
        phone.act("tap:体重");
        phone.act("type:et_personal_info=70");
        phone.act("tap:tv_title_right");
        phone.act("tap:tv_title_right");
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        JSONObject info = info();
        assertEquals(70.0, info.getDouble("Weight"), 0);
        assertEquals(SHARED + "?v=2", info.getString("Avatar"));
        assertEquals("广州", info.getString("CityName"));
    }

    @Test
    public void leavingWithChangesAsksWhetherToSave() throws Exception {
        mine("");
        phone.act("tap:个人资料");
        // With nothing changed, back leaves at once with no save prompt.
        phone.act("back");
        assertTrue(phone.top() instanceof ActivityMain);
        phone.act("tap:个人资料");
        phone.act("tap:胸围");
        phone.act("type:et_personal_info=90");
        phone.act("tap:tv_title_right");
        // After an edit, the title-bar back asks whether to save.
        phone.act("tap:ly_title_back");
        assertTrue(phone.screen(), phone.screen().contains("是否保存修改"));
        // 取消 leaves without saving, so Bust is still 0 on the server.
        phone.act("tap:取消");
        assertTrue(phone.top() instanceof ActivityMain);
        assertEquals(0, info().getDouble("Bust"), 0);
        phone.act("tap:个人资料");
        phone.act("tap:腰围");
        phone.act("type:et_personal_info=75");
        phone.act("tap:tv_title_right");
        // The system back key raises the same prompt; 确定 saves the waist and leaves.
        phone.act("back");
        phone.act("tap:确定");
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        assertEquals(75.0, info().getDouble("Waist"), 0);
        // Bust stays 0, showing the edit discarded earlier was not carried into this save.
        assertEquals(0, info().getDouble("Bust"), 0);
    }

    @Test
    public void chooseCityFromTheLocationSearchOrLetters() throws Exception {
        mine("");
        // Sets the device location and its locality name, which the geocoder shadow from the class
        // config hands to the city screen's location row.
        phone.at(31.23, 121.47, "上海市");
        phone.act("tap:个人资料");
        phone.act("tap:所在城市");
        phone.act("tap:广州");   // a hot city
        assertTrue(phone.screen(), phone.screen().contains("所在城市\n  广州\n"));
        phone.act("tap:所在城市");
        // Locating runs asynchronously, so the test waits for the located city to appear.
        phone.expect(() -> phone.screen().contains("当前定位城市\n  上海市\n"), 5000);
        phone.act("type:et_city_search=州");
        ListView list = (ListView) phone.find("lv_city_list");
        // Every search result must contain the typed character; 43 is how many listed cities do.
        assertEquals(43, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(((ItemCity) list.getItemAtPosition(i)).cityName.contains("州"));
        }
        phone.act("tap:iv_city_search_cancel");
        View bar = phone.find("side_bar_choose_city");
        // The side bar has 29 entries (!, @, A to Z, #); y = 20.5/29 is the centre of entry 20,
        // and with ! at 0, @ at 1 and A at 2, S (the 19th letter) sits at 2 + 18 = 20.
        phone.touch(bar, 0.5f, 20.5f / 29);   // "S" of ! @ A..Z #
        assertEquals("S", ((TextView) list.getChildAt(0).findViewById(com.ralsatix.coach.R.id.tv_city_first_Letters)).getText());
        // The big letter bubble is hidden again once the touch ends.
        assertEquals(View.GONE, phone.find("tv_choose_city_index").getVisibility());
        // 0.5/29 is the centre of entry 0, the located-city section.
        phone.touch(bar, 0.5f, 0.5f / 29);   // "!": the located city
        phone.act("tap:上海市");
        assertTrue(phone.top() instanceof ActivityPersonalInfo);
        assertTrue(phone.screen(), phone.screen().contains("所在城市\n  上海市\n"));
        phone.act("tap:tv_title_right");
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        // The server keeps the code 1:31 and the name without 市, while the app showed 上海市.
        assertEquals("1:31", info().getString("CityCode"));
        assertEquals("上海", info().getString("CityName"));
    }

    @Test
    public void cityListIsInPinyinOrderAndLooksUpCodes() throws Exception {
        // No sign-in is needed: launching alone caches the city list under key_city_list, which
        // parserCityData reads.
        phone = new Phone();
        phone.launch();
        phone.expect(() -> DBCacheUtils.getInstance().getData("key_city_list") != null, 5000);
        List<ItemCity> cities = ItemCity.parserCityData();
        // Item 0 is the locating placeholder and item 1 holds the 15 hot cities, so letter order
        // is checked from item 2.
        assertEquals("定位中...", cities.get(0).cityName);
        assertEquals(15, cities.get(1).hotCitys.size());
        // Starting at "A" makes any first letter before "A" fail the order check.
        String last = "A";
        int chongqing = -1;
        for (int i = 2; i < cities.size(); i++) {
            String letter = cities.get(i).cityFirstLetters;
            assertTrue(last + " before " + letter, last.compareTo(letter) <= 0);
            last = letter;
            // 重 also reads zhong, so the expected "C" checks that the list takes this city's
            // pinyin, not the character's other reading.
            chongqing = "重庆".equals(cities.get(i).cityName) ? i : chongqing;
        }
        assertEquals("C", cities.get(chongqing).cityFirstLetters);
        assertEquals("1:44:1", ItemCity.getCityCode("广州市"));
        assertEquals("1:31", ItemCity.getCityCode("上海市"));
        assertEquals("1:11", ItemCity.getCityCode("北京市"));
        // A name the list doesn't know gives null.
        assertNull(ItemCity.getCityCode("火星"));
    }

    @Test
    public void photosAreUploadedShownPreviewedAndDeleted() throws Exception {
        mine("");
        phone.act("tap:上传照片");
        phone.act("tap:ly_upload_photo_add_photo");
        phone.act("tap:tv_select_photo_from_camera");
        // A landscape 3200x2400 picture must be stored 800 wide, while the portrait 900x1200 album
        // picture below must be stored 800 high.
        phone.takePicture(3200, 2400);
        phone.expect(() -> phone.screen().contains("删除"), 5000);
        phone.act("tap:iv_title_right");
        phone.act("tap:tv_select_photo_from_album");
        phone.pickPicture(900, 1200);
        // Each photo row shows 删除, so splitting the screen text on it gives rows + 1 pieces: 3
        // pieces means two photos.
        phone.expect(() -> phone.screen().split("删除").length == 3, 5000);
        JSONArray photos = new JSONObject(Phone.api("user/photoList", "", token)).getJSONArray("Photos");
        assertEquals(2, photos.length());
        assertEquals(800, stored(photos.getJSONObject(0).getString("Url")).getWidth());
        assertEquals(800, stored(photos.getJSONObject(1).getString("Url")).getHeight());
        assertTrue(loaded("iv_photo_list_item"));

        // Tapping a photo opens the viewer on the first one, counted as 1/2; a swipe moves to 2/2
        // and a tap on the image closes it.
        phone.act("tap:ry_all_photo_list_item");
        assertEquals("1/2", ((TextView) phone.find("tv_image_viewer_index")).getText().toString());
        assertTrue(loaded("image"));
        phone.act("swipe");
        assertEquals("2/2", ((TextView) phone.find("tv_image_viewer_index")).getText().toString());
        phone.touch(phone.find("image"), 0.5f, 0.5f);
        assertTrue(phone.top() instanceof ActivityUploadPhoto);

        phone.act("tap:tv_delete_photo_item");
        // Cancelling the confirm leaves both photos on the server.
        phone.act("tap:取消");
        assertEquals(2, new JSONObject(Phone.api("user/photoList", "", token)).getJSONArray("Photos").length());
        phone.act("tap:tv_delete_photo_item");
        assertTrue(phone.screen().contains("确定删除照片?"));
        phone.act("tap:确定");
        // Polls the server until one photo is left, since the delete request is asynchronous.
        phone.expect(1, () -> new JSONObject(Phone.api("user/photoList", "", token)).getJSONArray("Photos").length(), 5000);
        phone.act("back");
        phone.act("tap:上传照片");
        // Reopening the screen must list one row: 2 pieces when split on 删除.
        phone.expect(() -> phone.screen().split("删除").length == 2, 3000);
    }

    @Test
    public void certificateNeedsTypeAndPhotoThenIsUnderReview() throws Exception {
        mine("");
        phone.act("tap:上传证书");
        phone.expect(() -> phone.screen().contains("还没有证书"), 5000);
        phone.act("tap:ly_add_certificate");
        // Saving checks the type first and then the photo, each with its own toast.
        phone.act("tap:btn_save_certificate");
        assertEquals("请选择证书类型", ShadowToast.getTextOfLatestToast());
        phone.act("tap:btn_select_certificate_type");
        // Dragging from 0.8 to 0.45 of the wheel's height moves it one row; run(1000) lets it
        // settle before the window closes.
        phone.drag(phone.find("wheel_view_certificate_type"), 0.5f, 0.8f, 0.5f, 0.45f);   // one row up
        phone.run(1000);
        phone.act("tap:tv_close_pop_window");
        // The button now shows the chosen type, reused below to find the new entry marked 审核中.
        String type = ((TextView) phone.find("btn_select_certificate_type")).getText().toString();
        assertEquals("ACE私人教练认证", type);
        phone.act("tap:btn_save_certificate");
        assertEquals("请选择证书照片", ShadowToast.getTextOfLatestToast());
        phone.act("tap:ly_upload_certificate_tag");
        phone.act("tap:tv_select_photo_from_album");
        phone.pickPicture(1000, 700);
        phone.expect(() -> phone.find("iv_certificate").isShown(), 3000);
        phone.act("tap:btn_save_certificate");
        phone.expect(() -> phone.top() instanceof ActivityPersonalCertificate
                && phone.screen().contains(type + "\n  审核中"), 5000);
        JSONObject cert = new JSONObject(Phone.api("user/certificates", "", token)).getJSONArray("CoachCertificates").getJSONObject(0);
        // The server keeps the chosen type as CertificateID 2 and State 0, the state the list
        // shows as 审核中.
        assertEquals(2, cert.getInt("CertificateID"));
        assertEquals(0, cert.getInt("State"));
        assertEquals(800, stored(cert.getString("Url")).getWidth());
        assertTrue(loaded("rv_certificate_img"));
    }

    @Test
    public void tagsAreToggledAddedAndSavedJoined() throws Exception {
        // Tags are stored comma-joined with a trailing comma; the page must show those two as
        // selected.
        mine("Tags=" + enc("瑜伽,私教定制,"));
        phone.act("tap:个人标签");
        phone.expect(() -> phone.screen().contains("自定义标签"), 3000);
        assertTrue(phone.find("瑜伽").isSelected());
        assertTrue(phone.find("私教定制").isSelected());
        assertFalse(phone.find("增肌").isSelected());
        // Taps toggle: 瑜伽 turns off while 增肌 and 康复训练 turn on.
        phone.act("tap:瑜伽");
        phone.act("tap:增肌");
        phone.act("tap:康复训练");
        phone.act("tap:自定义标签");
        // typeKeys enters the text key by key; the emoji (a surrogate pair) and the sun symbol
        // must be dropped, leaving 核心训练.
        phone.typeKeys("et_personal_tag", "核心\uD83D\uDE00训练\u2600");
        assertEquals("核心训练", ((TextView) phone.find("et_personal_tag")).getText().toString());
        // Confirming the custom tag adds it already selected.
        phone.act("tap:tv_title_right");
        assertTrue(phone.find("核心训练").isSelected());
        assertFalse(phone.find("瑜伽").isSelected());
        phone.act("tap:tv_title_right");
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        // The server returns the saved tags as objects, and the expected order is exact, so any
        // change to the order the app joins them in breaks this check.
        assertEquals("[{\"Name\":\"增肌\"},{\"Name\":\"私教定制\"},{\"Name\":\"核心训练\"},{\"Name\":\"康复训练\"}]",
                info().getJSONArray("Tags").toString());
    }

    @Test
    public void tagsDoneBeforeTheTagsLoadedStaysOnThePage() throws Exception {
        mine("Tags=" + enc("瑜伽,"));
        // the login lapses on the server: the default tags can't load
        Phone.api("user/logout", "", token);
        phone.act("tap:个人标签");
        // With the default tags not loaded, Done must not leave the page.
        phone.act("tap:tv_title_right");
        assertTrue(phone.top() instanceof ActivityPersonalTags);
    }

    @Test
    public void professionalInfoKeepsOnlyAnOrderedPriceRange() throws Exception {
        mine("");
        phone.act("tap:专业信息");
        phone.act("tap:ly_professional_info_work");
        phone.act("type:et_professional_info=超级猩猩健身");
        phone.act("tap:tv_title_right");
        phone.act("tap:ly_professional_info_graduate_university");
        phone.act("type:et_professional_info=北京体育大学");
        phone.act("tap:tv_title_right");
        phone.act("tap:ly_professional_info_course_price");
        // A lowest price of 300 above a highest of 200 is out of order, so the price row stays
        // empty and MinTuition stays 0.
        phone.act("type:et_lowest_price=300");
        phone.act("type:et_highest_price=200");
        phone.act("tap:tv_title_right");
        assertEquals("", ((TextView) phone.find("tv_professional_info_course_price")).getText().toString());
        phone.act("tap:tv_title_right");
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        JSONObject info = info();
        assertEquals("超级猩猩健身", info.getString("Employer"));
        assertEquals("北京体育大学", info.getString("University"));
        assertEquals(0, info.getLong("MinTuition"));

        phone.act("tap:专业信息");
        // Waits until the reopened page shows the saved values before editing the price again.
        phone.expect(() -> phone.screen().contains("超级猩猩健身"), 5000);
        phone.act("tap:ly_professional_info_course_price");
        phone.act("type:et_lowest_price=200");
        phone.act("type:et_highest_price=400");
        phone.act("tap:tv_title_right");
        // An ordered range of 200 and 400 shows as "200-400元" and is saved as MinTuition and
        // MaxTuition.
        assertEquals("200-400元", ((TextView) phone.find("tv_professional_info_course_price")).getText().toString());
        phone.act("tap:tv_title_right");
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        assertEquals(200, info().getLong("MinTuition"));
        assertEquals(400, info().getLong("MaxTuition"));
    }
}

/*
 * Exercises the student screens against the test backend. Each test signs in a new coach, seeds
 * students and courses through the server API, then drives the app through Phone and checks both
 * the screen text and the server's records. addStudent, info and courses talk only to the server,
 * while openStudents and openStudent launch the app and walk to the students tab or to one
 * student's info page, so seeding has to come before opening. The later tests check that closed
 * screens end their Volley request threads and that locally stored course counts follow the app's
 * own bookkeeping.
 */
package com.ralsatix.coach.activity;

import android.content.Intent;
import android.database.Cursor;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Phone;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.tools.StudentCourseCountCacheUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StudentTest {
    /**
     * The simulated phone, recreated before each test by signIn.
     */
    private Phone phone;
    /**
     * Session token of this test's coach, passed with every server call the helpers make.
     */
    private String token;

    /**
     * A fresh phone number per test gives each test its own coach account, which the empty-list
     * check after deleting a student relies on.
     */
    @Before
    public void signIn() throws Exception {
        phone = new Phone();
        token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
    }

    /**
     * Creates the student on the server, then reads its id back from the newest entry of the
     * student list, so nothing else may add a student in between.
     */
    private long addStudent(String name, String phoneNumber, int credits) throws Exception {
        // The name is URL-encoded so that Chinese names survive the form body; the phone number
        // and credit count are sent as they are.
        Phone.api("student/addStudent", "RemarkName=" + URLEncoder.encode(name, "UTF-8") + "&Phone=" + phoneNumber
                + "&Coin=" + credits, token);
        return info(0).getLong("StudentID");
    }

    /** The student as the server holds it; id 0: the newest. */
    private JSONObject info(long id) throws Exception {
        // With id 0 the first row of a one-row page of studentList is returned; for any other id,
        // studentInfo is asked and its whole answer is the student object.
        return id == 0 ? new JSONObject(Phone.api("student/studentList", "offset=0&limit=1", token))
                .getJSONArray("InfoList").getJSONObject(0)
                : new JSONObject(Phone.api("student/studentInfo", "id=" + id, token));
    }

    /** One course per status: the i-th on the i/3-th day before today, at 9, 10 or 11 o'clock. */
    private void courses(long id, int... statuses) throws Exception {
        // Builds the coursesInfo JSON array by hand: one object per status, separated by commas.
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < statuses.length; i++) {
            Calendar c = Calendar.getInstance();
            // (-i)/3 truncates toward zero, so courses 0 to 2 fall today, 3 to 5 yesterday, and so
            // on; course 4, for example, is yesterday at 10:00.
            c.add(Calendar.DAY_OF_MONTH, -i / 3);
            c.set(Calendar.HOUR_OF_DAY, 9 + i % 3);
            c.set(Calendar.MINUTE, 0);
            // The server takes times in seconds, and each course lasts one hour, hence the end at
            // start + 3600.
            long start = c.getTimeInMillis() / 1000;
            list.append(i == 0 ? "" : ",").append("{\"studentList\":[").append(id).append("],\"status\":")
                    .append(statuses[i]).append(",\"timeStart\":").append(start).append(",\"timeEnd\":")
                    .append(start + 3600).append('}');
        }
        // All the courses go to the server in a single updateCourses request, each listing only
        // this student.
        Phone.apiJson("course/updateCourses", "{\"queryTimeStart\":0,\"queryTimeEnd\":1,\"coursesInfo\":[" + list + "]}", token);
    }

    /**
     * Launches the app, waits for the main screen, switches to the students tab and waits until
     * the given text appears, so callers pass a seeded name or a title shown on that tab.
     */
    private void openStudents(String shown) throws Exception {
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:rb_main_tab_students");
        phone.expect(() -> phone.screen().contains(shown), 5000);
    }

    /**
     * Opens the list, taps the named student and waits until the info page shows its 剩余课程 row.
     */
    private void openStudent(String name) throws Exception {
        openStudents(name);
        phone.act("tap:" + name);
        phone.expect(() -> phone.top() instanceof ActivityStudentInfo
                && phone.screen().contains("剩余课程"), 5000);
    }

    @Test
    public void listShowsCountsRefreshesOnPullAndLoadsMore() throws Exception {
        // Seeds 21 students, S0 to S20, giving student i i credits, so the newest, S20, shows 20
        // unscheduled of 20 in total.
        for (int i = 0; i < 21; i++) {
            addStudent("S" + i, "1370000" + (1000 + i), i);
        }
        openStudents("S20");
        phone.expect(() -> phone.screen().contains("未排课:20\n  总课时:20"), 5000);
        // Because it is added after the list loaded, 新学员 appears only once the list is pulled down
        // from near its top.
        addStudent("新学员", "13900000000", 3);
        ListView list = (ListView) phone.find("lv_student_list");
        phone.drag(list, .5f, .05f, .5f, .95f);
        phone.expect(() -> phone.screen().contains("新学员"), 5000);
        // The list wraps its row adapter in a HeaderViewListAdapter, so row counts come from the
        // wrapped adapter and leave out header and footer views.
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // Swipes upward, at most 12 times, until the second page is in; the 22 rows are the 21
        // seeded students plus 新学员, and the last one, index 21, is the oldest, S0.
        for (int i = 0; i < 12 && rows.getWrappedAdapter().getCount() < 22; i++) {
            phone.drag(list, .5f, .9f, .5f, .1f);
        }
        phone.expect(22, () -> rows.getWrappedAdapter().getCount(), 5000);
        assertEquals("S0", ((ItemStudent) rows.getWrappedAdapter().getItem(21)).studentRemark);
    }

    @Test
    public void addStudentChecksNamePhoneAndCountThenListShowsIt() throws Exception {
        openStudents("学员管理");
        phone.act("tap:ly_title_right");
        // Each step fills the three fields and expects the matching toast while the add screen
        // stays open: first an empty name, then a ten-digit phone number, then a valid number with
        // no course count.
        for (String[] step : new String[][]{{"", "", "", "名称必填"}, {"张三", "1381234567", "", "手机号有误"},
{"张三", "13812345678", "", "课时必填"}}) {
            phone.act("type:et_add_student_student_name=" + step[0]);
            phone.act("type:et_add_student_student_phone=" + step[1]);
            phone.act("type:et_add_student_all_course=" + step[2]);
            phone.act("tap:btn_add_student_save");
            assertTrue(phone.screen(), phone.top() instanceof ActivityAddStudent && phone.screen().endsWith("[toast] " + step[3] + "\n"));
        }
        // Only the count is typed now; name and phone keep the values from the last step.
        phone.act("type:et_add_student_all_course=12");
        phone.act("tap:btn_add_student_save");
        phone.expect(() -> phone.top() instanceof ActivityMain
                && phone.screen().contains("张三\n  未排课:12\n  总课时:12"), 5000);
        JSONObject s = info(0);
        // The server holds the same name and phone, with 12 unscheduled courses, as the list row
        // shows.
        assertEquals("张三 13812345678 12", s.getString("RemarkName") + " " + s.getString("Phone") + " " + s.getInt("NumberOfNotCourse"));
    }

    @Test
    public void addStudentFromContactsSearchedByNameOrPinyinAndLetters() throws Exception {
        // Eighteen contacts in pinyin order of their initials, so 王五 at index 8 is the first under
        // W.
        String[] names = {"安娜", "Bob", "陈晨", "邓丽", "冯峰", "高歌", "何禾", "李四", "王五", "吴用", "谢谢", "徐徐",
                "杨洋", "叶子", "张三", "赵云", "周周", "朱朱"};
        String[] contacts = new String[names.length * 2];
        for (int i = 0; i < names.length; i++) {
            contacts[2 * i] = names[i];
            // Contacts go in as name and number pairs. 王五 gets a number with a country code and
            // dashes, which the add screen must show as 13900003333; the others get 1390000100
            // followed by the last digit of their index.
            contacts[2 * i + 1] = i == 8 ? "+86139-0000-3333" : "1390000100" + (i % 10);
        }
        List<Cursor> answered = phone.contacts(contacts);
        openStudents("学员管理");
        phone.act("tap:ly_title_right");
        phone.act("tap:ly_contact_friends");
        ListView list = (ListView) phone.find("lv_contact_list");
        phone.expect(() -> list.getCount() == names.length, 3000);
        // The first cursor the contacts query answered has been closed by the time the list is
        // filled.
        assertTrue(answered.get(0).isClosed());
        // A touch at 22.5/27 of the side bar's height picks W: it sets the index label and scrolls
        // the list so that 王五, at position 8, is the first visible row.
        phone.drag(phone.find("side_bar_choose_contact"), .5f, 22.5f / 27, .5f, 22.5f / 27);
        assertEquals("W", ((TextView) phone.find("tv_choose_contact_index")).getText().toString());
        assertEquals(8, list.getFirstVisiblePosition());
        // Search matches pinyin as well as Chinese, and each search here leaves one row under its
        // letter header.
        phone.act("type:et_contact_search=li");
        assertTrue(phone.screen(), phone.screen().contains("L\n  李四\n") && list.getCount() == 1);
        phone.act("type:et_contact_search=王");
        assertTrue(phone.screen(), phone.screen().contains("W\n  王五\n") && list.getCount() == 1);
        // Picking a contact returns to the add screen with the name filled in and the number
        // reduced to digits, without the +86 prefix.
        phone.act("tap:王五");
        assertTrue(phone.screen(), phone.top() instanceof ActivityAddStudent
                && phone.screen().contains("王五\n  13900003333\n"));
    }

    @Test
    public void infoShowsCountsCallsSwitchesSmsAndPicksDefaultCourseType() throws Exception {
        long id = addStudent("李四", "13700000001", 10);
        // 10 credits with one course of each status: 1 is scheduled, 3 attended, 6 missed.
        // Scheduled and attended courses each take a credit, leaving 8 unscheduled; only the
        // attended one is spent, leaving 9 remaining of 10.
        courses(id, 1, 3, 6);
        // A second course type gives the default-type picker 私教课 to offer.
        Phone.api("course/addCourseType", "Name=" + URLEncoder.encode("私教课", "UTF-8"), token);
        openStudent("李四");
        phone.expect(() -> phone.screen().contains("未排课: 8\n  总课时: 10\n  剩余课程: 9"), 5000);
        phone.act("tap:拨打电话");
        // The newest entry of phone.external must be a dial intent for the student's number.
        Intent dial = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_DIAL + " tel:13700000001", dial.getAction() + " " + dial.getData());
        // Each click on the switch at the right of the 课前提醒 row toggles the server's SMSAlerts,
        // first to 1, then back to 0.
        for (int alerts : new int[]{1, 0}) {
            phone.find("课前提醒").findViewById(R.id.iv_student_info_item_right).performClick();
            phone.expect(alerts, () -> info(id).getInt("SMSAlerts"), 5000);
        }
        phone.act("tap:默认课程类型");
        phone.expect(() -> phone.screen().contains("私教课"), 3000);
        phone.act("tap:私教课");
        assertTrue(phone.screen(), phone.top() instanceof ActivityStudentInfo && phone.screen().contains("默认课程类型\n  私教课"));
        // Leaving and reopening the student shows that the chosen type was kept, not just drawn on
        // screen.
        phone.act("back");
        phone.act("tap:李四");
        phone.expect(() -> phone.screen().contains("默认课程类型\n  私教课"), 3000);
    }

    @Test
    public void infoThatFailedToLoadStaysOpenWhenTheNameIsTapped() throws Exception {
        addStudent("李四", "13700000007", 3);
        openStudents("李四");
        // Logging out on the server invalidates the token, so the info page opens but its load
        // fails with the 登录已失效 toast.
        Phone.api("user/logout", "", token);
        phone.act("tap:李四");
        phone.expect(() -> phone.top() instanceof ActivityStudentInfo && phone.screen().contains("[toast] 登录已失效"), 5000);
        // On a page that never loaded, tapping the name must not leave the page.
        phone.act("tap:tv_student_info_remark_name");
        assertTrue(phone.screen(), phone.top() instanceof ActivityStudentInfo);
    }

    @Test
    public void renameThenDeleteStudent() throws Exception {
        long id = addStudent("张三", "13700000002", 4);
        openStudent("张三");
        phone.act("tap:编辑学员信息");
        // An empty name is refused with a toast, and the edit screen stays open for a second try.
        phone.act("type:et_student_name=");
        phone.act("tap:tv_title_right");
        assertTrue(phone.screen(), phone.screen().endsWith("[toast] 用户名不能为空\n"));
        phone.act("type:et_student_name=张三丰");
        phone.act("tap:tv_title_right");
        phone.expect(() -> phone.top() instanceof ActivityStudentInfo && phone.screen().contains("学员信息\n  张三丰"), 5000);
        assertEquals("张三丰", info(id).getString("RemarkName"));
        phone.act("tap:编辑学员信息");
        phone.act("tap:btn_delete_student");
        // Deleting asks for a confirmation that names the current remark name, then returns to the
        // main screen with the student gone both there and on the server.
        assertTrue(phone.screen(), phone.screen().contains("确定要删除张三丰么?"));
        phone.act("tap:确定");
        phone.expect(() -> phone.top() instanceof ActivityMain, 3000);
        phone.expect(() -> !phone.screen().contains("张三"), 3000);
        // getString renders an empty InfoList array as [].
        assertEquals("[]", new JSONObject(Phone.api("student/studentList", "offset=0&limit=20", token)).getString("InfoList"));
    }

    @Test
    public void addCourseCreditsCappedAt200() throws Exception {
        long id = addStudent("李四", "13700000003", 5);
        openStudent("李四");
        // Saving without typing a count adds nothing, and the server still holds 5.
        phone.act("tap:增加课程数量");
        phone.act("tap:ly_title_right");
        phone.expect(() -> phone.top() instanceof ActivityStudentInfo && info(id).getInt("NumberOfNotCourse") == 5, 5000);
        phone.act("tap:增加课程数量");
        // Each addition is capped at 200, so 250 adds only 200: 5 + 200 = 205.
        phone.act("type:et_new_add_course_count=250");
        phone.act("tap:ly_title_right");
        phone.expect(() -> phone.screen().contains("未排课: 205\n  总课时: 205"), 3000);
        assertEquals(205, info(id).getInt("NumberOfNotCourse"));
        phone.act("tap:增加课程数量");
        // A count too long for an int also adds the cap of 200, giving 405.
        phone.act("type:et_new_add_course_count=99999999999");
        phone.act("tap:ly_title_right");
        phone.expect(() -> phone.screen().contains("未排课: 405\n  总课时: 405"), 3000);
    }

    @Test
    public void courseTableLoadsMoreAndOpensScheduledOrReadOnlyDetail() throws Exception {
        long id = addStudent("李四", "13700000004", 30);
        // 17 courses in the 1, 3, 6 pattern spread over six days. Six scheduled and six attended
        // courses out of 30 credits leave 30 - 12 = 18 unscheduled and 30 - 6 = 24 remaining.
        courses(id, 1, 3, 6, 1, 3, 6, 1, 3, 6, 1, 3, 6, 1, 3, 6, 1, 3);
        openStudent("李四");
        phone.expect(() -> phone.screen().contains("未排课: 18\n  总课时: 30\n  剩余课程: 24"), 5000);
        phone.act("tap:查看课程表");
        ListView list = (ListView) phone.find("lv_student_course_table");
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // The table's first page holds 16 courses; swiping up loads the seventeenth.
        phone.expect(() -> rows.getWrappedAdapter().getCount() == 16, 3000);
        for (int i = 0; i < 8 && rows.getWrappedAdapter().getCount() < 17; i++) {
            phone.drag(list, .5f, .9f, .5f, .1f);
        }
        phone.expect(17, () -> rows.getWrappedAdapter().getCount(), 5000);
        // Two downward drags bring the top of the table back into view before the taps.
        phone.drag(list, .5f, .1f, .5f, .9f);
        phone.drag(list, .5f, .1f, .5f, .9f);
        // A 10:00 course is attended (status 3) and opens the read-only detail with 完成; a 09:00
        // course is scheduled (status 1) and opens the editable task detail.
        phone.act("tap:10:00-11:00");
        phone.expect(() -> phone.top() instanceof ActivityStudentCourseDetail && phone.screen().contains("完成"), 5000);
        phone.act("back");
        phone.act("tap:09:00-10:00");
        phone.expect(() -> phone.top() instanceof ActivityMainTaskCourseDetail, 5000);
    }

    @Test
    public void clearScheduledCoursesAfterConfirm() throws Exception {
        long id = addStudent("李四", "13700000005", 10);
        // Two scheduled courses and one attended, with 10 credits. Clearing returns the two
        // scheduled credits, leaving 9 unscheduled, 0 scheduled, 1 attended and no status-1 course
        // on the server.
        courses(id, 1, 1, 3);
        openStudent("李四");
        phone.act("tap:清空已排课程");
        assertTrue(phone.screen(), phone.screen().contains("确定删除李四的所有排课?"));
        phone.act("tap:确定");
        phone.expect(() -> phone.screen().endsWith("[toast] 删除成功\n"), 3000);
        JSONObject s = info(id);
        assertEquals("9 0 1", s.getInt("NumberOfNotCourse") + " " + s.getInt("NumberOfUnCourse") + " " + s.getInt("NumberOfOverCourse"));
        assertEquals("[]", new JSONObject(Phone.api("course/courseList", "Student=" + id + "&Status=1", token)).getString("CourseList"));
    }

    /** Does these steps; answers the request threads (Volley's dispatchers) that they started. */
    private Set<Thread> started(String... steps) throws Exception {
        // Every live thread is recorded first, so that only threads created during the steps are
        // returned.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        for (String step : steps) {
            phone.act(step);
        }
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matching on the class's package keeps only threads of Volley classes; any other
            // thread the steps start is ignored.
            if (t.getClass().getName().startsWith("com.android.volley.") && !before.contains(t)) {
                threads.add(t);
            }
        }
        return threads;
    }

    /** Closing a screen ends the request threads it started: student info, course table, photo list, schedule pages. */
    @Test
    public void closedScreensEndTheirRequestThreads() throws Exception {
        addStudent("李四", "13700000007", 3);
        openStudents("李四");
        // Opening the student and then its course table starts both screens' request threads;
        // after two backs, all of them must have ended.
        Set<Thread> student = started("tap:李四", "tap:查看课程表");
        assertTrue(phone.top() instanceof ActivityLookStudentCourseTable);
        phone.act("back");
        phone.act("back");
        phone.expect(0L, () -> student.stream().filter(Thread::isAlive).count(), 5000);
        phone.act("tap:rb_main_tab_mine");
        Set<Thread> photos = started("tap:上传照片");
        assertTrue(phone.top() instanceof ActivityUploadPhoto);
        phone.act("back");
        // the photo list's queue ends; the screen's own stays for a save that follows an upload
        phone.expect(5L, () -> photos.stream().filter(Thread::isAlive).count(), 5000);
        // The schedule tab and a switch of its day view start the schedule pages' threads, which
        // end only once the app is left.
        Set<Thread> schedule = started("tap:rb_main_tab_manage_course", "tap:lay_main_schedule_title_switch_day");
        for (int i = 0; i < 10 && phone.top() != null; i++) {
            phone.back();   // a second back within 2 s leaves the app
        }
        phone.expect(0L, () -> schedule.stream().filter(Thread::isAlive).count(), 5000);
    }

    /** The counts shown from the local store: fetched once from the server, then moved as the app moves them. */
    @Test
    public void courseCountsMoveAsTheAppCountsThem() throws Exception {
        long id = addStudent("李四", "13700000006", 10);
        TextView not = new TextView(phone.app), all = new TextView(phone.app), remain = new TextView(phone.app),
                unscheduled = new TextView(phone.app);
        // The first call fills the three views from the server: 10 unscheduled, 10 in total, 10
        // remaining, in the course_remain_normal colour.
        StudentCourseCountCacheUtils.setStudentAllCourseCount(Volley.newRequestQueue(phone.app), id, not, all, remain);
        phone.expect(() -> remain.getText().length() > 0, 3000);
        assertEquals("未排课:10 总课时:10 10", not.getText() + " " + all.getText() + " " + remain.getText());
        assertEquals(phone.app.getResources().getColor(R.color.course_remain_normal), remain.getCurrentTextColor());
        DBStudentCourseCountsUtils db = DBStudentCourseCountsUtils.getInstance();
        String sid = String.valueOf(id);
        db.setStudentManageCourseData(sid);         // not 9, scheduled 1
        db.setStudentManageCourseData(sid);         // not 8, scheduled 2
        db.setStudentHasGoCourseData(sid);          // scheduled 1, over 1
        db.setStudentNotGoCourseOrDeleteCourseData(sid);   // not 9, scheduled 0
        db.setStudentNotGoCourseOrDeleteCourseData(sid);   // not 10, scheduled stays 0
        db.addStudentCourseCount(sid, -10);         // not 0
        db.setStudentManageCourseData(sid);         // not stays 0, scheduled 1
        Phone.api("student/editStudent", "id=" + id + "&ClassNum=50", token);   // the store is not asked again
        // With no request queue, the views are filled from the counts held in the local store.
        StudentCourseCountCacheUtils.setStudentAllCourseCount(null, id, not, all, remain);
        StudentCourseCountCacheUtils.setStudentNotManageCourseCount(null, id, unscheduled);
        phone.expect(() -> unscheduled.getText().length() > 0, 3000);
        // The stored counts end at 0 unscheduled, 1 scheduled and 1 attended: the total of 2 is
        // their sum, 1 remains, the unscheduled view reads (0), and the server's ClassNum of 50
        // shows nowhere.
        assertEquals("未排课:0 总课时:2 1 (0)", not.getText() + " " + all.getText() + " " + remain.getText() + " " + unscheduled.getText());
        // With 1 remaining, the remaining count takes the course_status_normal colour instead of
        // course_remain_normal.
        assertEquals(phone.app.getResources().getColor(R.color.course_status_normal), remain.getCurrentTextColor());
    }
}

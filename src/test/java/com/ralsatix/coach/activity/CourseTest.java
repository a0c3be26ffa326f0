/*
 * Exercises course types and course scheduling, checking each change both on screen and on the
 * server through Phone.api. Tests seed a signed-in coach, a student, types and courses over the
 * API, then launch and drive the UI as a user would. The static helpers turn server lists into
 * compact strings, so one expect call can wait until a whole state matches. counts also reads the
 * app's local database, so its checks prove that server and app agree. Times are built from
 * TimeUtils day starts plus whole HOUR steps.
 */
package com.ralsatix.coach.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ralsatix.coach.Phone;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.entity.ItemStudentCourseCount;
import com.ralsatix.coach.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.ralsatix.coach.activity.ScheduleTest.HOUR;
import static com.ralsatix.coach.activity.ScheduleTest.course;
import static com.ralsatix.coach.activity.ScheduleTest.student;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {

    /** The coach's courses on the server: start (yyyy-MM-dd HH:mm), type id and status of each, oldest first. */
    static String courses(String token) throws Exception {
        // Asks for up to 100 courses from offset 0.
        JSONArray list = new JSONObject(Phone.api("course/courseList", "offset=0&limit=100", token)).getJSONArray("CourseList");
        StringBuilder sb = new StringBuilder();
        // Walks the array from its end, so the string runs in the reverse of the server's order;
        // timeStart is in seconds, hence the times 1000. Each entry ends with a semicolon, so no
        // courses gives an empty string.
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject c = list.getJSONObject(i);
            sb.append(TimeUtils.getStringByFormat(c.getLong("timeStart") * 1000, "yyyy-MM-dd HH:mm")).append(" type ")
                    .append(c.getLong("courseID")).append(" status ").append(c.getInt("status")).append(';');
        }
        return sb.toString();
    }

    /** A student's unscheduled/scheduled/finished counts on the server and, after a slash, as the app keeps them. */
    static String counts(Phone phone, String token, long student) throws Exception {
        JSONObject s = new JSONObject(Phone.api("student/studentInfo", "id=" + student, token));
        final ItemStudentCourseCount[] local = new ItemStudentCourseCount[1];
        // The database read answers through a callback, so its result is held in a one-element
        // array and polled for up to 2 s.
        DBStudentCourseCountsUtils.getInstance().getStudentCourseCountData(String.valueOf(student),
                data -> local[0] = data);
        phone.expect(() -> local[0] != null, 2000);
        // A student with 5 courses, one scheduled and none finished, reads 4/1/0 app 4/1/0 when
        // server and app agree.
        return s.getInt("NumberOfNotCourse") + "/" + s.getInt("NumberOfUnCourse") + "/" + s.getInt("NumberOfOverCourse")
                + " app " + local[0].studentNumberOfNotManageCourse + "/" + local[0].studentNumberOfHasManageCourse
                + "/" + local[0].studentNumberOfOverCourse;
    }

    /**
     * Matches the exact name; returns 0 when no type has it, which the tests treat as absent.
     */
    static long typeId(String token, String name) throws Exception {
        JSONArray types = new JSONObject(Phone.api("course/courseTypes", "", token)).getJSONArray("CourseTypeList");
        for (int i = 0; i < types.length(); i++) {
            if (name.equals(types.getJSONObject(i).getString("Name"))) {
                return types.getJSONObject(i).getLong("id");
            }
        }
        return 0;
    }

    static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** The user sets this day on the date picker that shows and taps its OK button. */
    static void pickDate(Phone phone, long day) throws Exception {
        // Takes the latest dialog, so this must follow the tap that opened the date picker.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one: a day whose MM is 03 is set
        // as month 2.
        d.updateDate(Integer.parseInt(TimeUtils.getStringByFormat(day, "yyyy")),
                Integer.parseInt(TimeUtils.getStringByFormat(day, "MM")) - 1,
                Integer.parseInt(TimeUtils.getStringByFormat(day, "dd")));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the confirmed date time to reach the form before the next step.
        phone.run(300);
    }

    /** The user turns the start-time wheel that shows by this many half hours and confirms. */
    static void pickTime(Phone phone, int halfHours) throws Exception {
        View wheel = phone.find("wheel_start_time");
        // A wheel row is 40 dp, converted to pixels by density: two rows at density 1.5 is a 120
        // px drag.
        float row = 40 * wheel.getResources().getDisplayMetrics().density;
        // Starts at 90% of the wheel's height so an upward drag has room.
        int[] from = Phone.at(wheel, 0.5f, 0.9f);
        phone.drag(from, new int[]{from[0], (int) (from[1] - halfHours * row)}, 50);
        // Gives the wheel a second to settle on its row before confirming.
        phone.run(1000);
        phone.act("tap:tv_dialog_confirm");
    }

    /** Whether the screen itself (not a dialog over it) shows this text. */
    static boolean listed(Phone phone, String text) {
        // Searches only the activity's decor view, so text in a dialog window does not count.
        return Phone.shownText(phone.top().getWindow().getDecorView(), text) != null;
    }

    /** A tap on the course at these hours on the day page that shows; its detail comes from the server. */
    static void openCourse(Phone phone, String hours) throws Exception {
        // Waits for the hour range on the day page, then presses its centre for 50 ms, which acts
        // as a tap.
        phone.expect(() -> Phone.shownText(phone.shown("sv_main_schedule_day"), hours) != null, 5000);
        phone.press(Phone.at(Phone.shownText(phone.shown("sv_main_schedule_day"), hours), 0.5f, 0.5f), 50);
        // Title and status come from the server, so the wait covers its reply; each course opened
        // here is Amy's and scheduled.
        phone.expect("Amy的课程 已排课", () -> text(phone, "tv_title") + " " + text(phone, "tv_coach_handle_student_course_status"), 5000);
    }

    @Test
    public void courseTypesAreAddedRenamedAndDeletedButNotTheDefault() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:rb_main_tab_mine");
        phone.act("tap:编辑课程");
        for (String name : new String[]{"瑜伽课", "拳击课"}) {
            // Each type is added from the title-bar button and must be listed before the next one
            // is added.
            phone.act("tap:iv_title_right");
            phone.act("type:et_course_type_name=" + name);
            phone.act("tap:btn_dialog_confirm");
            phone.expect(() -> listed(phone, name), 5000);
        }
        // A 1000 ms press is a long press, which brings up the menu holding 删除.
        phone.press(Phone.at(phone.find("默认课程"), 0.5f, 0.5f), 1000);
        phone.act("tap:删除");
        // The default type is refused with a toast and stays listed.
        assertTrue(phone.screen(), phone.screen().contains("[toast] 默认课程不能删除"));
        phone.press(Phone.at(phone.find("瑜伽课"), 0.5f, 0.5f), 1000);
        phone.act("tap:删除");
        phone.expect(() -> !listed(phone, "瑜伽课"), 5000);
        // the row below the deleted one is renamed
        phone.act("tap:编辑");
        phone.act("type:et_course_type_name=普拉提");
        phone.act("tap:btn_dialog_confirm");
        phone.expect(() -> listed(phone, "普拉提"), 5000);
        String list = phone.screen();
        // The dump must show only the default and the renamed type, in that order.
        assertTrue(list, list.contains("默认课程\n  普拉提\n") && !list.contains("瑜伽课") && !list.contains("拳击课"));
        // The server's list must match exactly, ids included, so a leftover or duplicated type
        // fails here.
        assertEquals("{\"CourseTypeList\": [{\"id\": " + typeId(token, "默认课程") + ", \"Name\": \"默认课程\"}, {\"id\": "
                + typeId(token, "普拉提") + ", \"Name\": \"普拉提\"}]}", Phone.api("course/courseTypes", "", token));
        // typeId answers 0 when a name is missing, so this proves the default type exists with a
        // real id.
        assertTrue(typeId(token, "默认课程") > 0);
    }

    @Test
    public void aCourseIsScheduledForAStudentOnADateTimeAndType() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        long amy = student(token, "Amy", 5);
        Phone.api("course/addCourseType", "Name=瑜伽课", token);
        // Marks every message read, so the task tab has nothing but the add-course prompt.
        Phone.api("user/editMessage", "EditAll=1&Status=1", token);
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        // with no course to do and no unread message, the task tab offers to add a course
        phone.act("tap:点击添加排课");
        phone.act("tap:btn_save_new_add_course");
        // Saving before a student is picked is refused with a toast.
        assertTrue(phone.screen().contains("[toast] 请选择学员"));
        phone.act("tap:btn_new_add_student_name");
        // The list shows the name with her count; once picked, the form shows 5 unscheduled of 5
        // total.
        phone.act("tap:Amy(5)");
        assertEquals("Amy 5 5", text(phone, "btn_new_add_student_name") + " " + text(phone, "tv_new_Add_course_not_schedule_course")
                + " " + text(phone, "tv_new_Add_course_total_course"));
        // Tomorrow's start: today's start plus 24 HOUR.
        long tomorrow = TimeUtils.getTodayStartTimeMillis() + 24 * HOUR;
        phone.act("tap:ly_new_add_course_date");
        pickDate(phone, tomorrow);
        // The form shows the date in 年月日 form, without leading zeros.
        assertEquals(TimeUtils.getStringByFormat(tomorrow, "yyyy年M月d日"), text(phone, "tv_new_add_course_date_time"));
        // the picker opens on 13:00: confirmed as it is, the time stays; turned by two rows, it is 14:00
        phone.act("tap:ly_new_add_course_time");
        phone.act("tap:tv_dialog_confirm");
        assertEquals("13:00-14:00", text(phone, "tv_new_add_hour_time"));
        phone.act("tap:ly_new_add_course_time");
        pickTime(phone, 2);
        assertEquals("14:00-15:00", text(phone, "tv_new_add_hour_time"));
        phone.act("tap:ly_new_add_course_type");
        phone.act("tap:瑜伽课");
        assertEquals("瑜伽课", text(phone, "tv_new_add_course_type"));
        phone.act("tap:btn_save_new_add_course");
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        // The server must hold exactly one course, tomorrow at 14:00 with the yoga type id and
        // status 1.
        phone.expect(TimeUtils.getStringByFormat(tomorrow, "yyyy-MM-dd") + " 14:00 type " + typeId(token, "瑜伽课")
                + " status 1;", () -> courses(token), 5000);
        // Scheduling takes one of Amy's 5: 4 unscheduled, 1 scheduled and 0 finished, on the
        // server and in the app alike.
        phone.expect("4/1/0 app 4/1/0", () -> counts(phone, token, amy), 5000);
    }

    @Test
    public void theCourseDetailMarksEndedCoursesAndChangesOrDeletesOne() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        long amy = student(token, "Amy", 5);
        Phone.api("course/addCourseType", "Name=瑜伽课", token);
        long today = TimeUtils.getTodayStartTimeMillis(), yesterday = today - 24 * HOUR;
        // Three default-type courses yesterday at 10:00, 12:00 and 14:00, all already over.
        course(token, amy, yesterday + 10 * HOUR);
        course(token, amy, yesterday + 12 * HOUR);
        course(token, amy, yesterday + 14 * HOUR);
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:rb_main_tab_manage_course");
        // The schedule opens on today; paging back must show yesterday.
        phone.expect(() -> text(phone, "tv_main_schedule_title_day_of_week").endsWith("(今天)"), 5000);
        phone.page(false);
        assertTrue(text(phone, "tv_main_schedule_title_day_of_week").endsWith("(昨天)"));
        // The first course is marked attended and the second missed, in that order.
        String[] done = {"btn_coach_handle_student_course_has_go_class", "btn_coach_handle_student_course_not_go_class"};
        for (int i = 0; i < 2; i++) {
            // i = 0 gives 10:00 - 11:00, and i = 1 gives 12:00 - 13:00.
            openCourse(phone, (10 + 2 * i) + ":00 - " + (11 + 2 * i) + ":00");
            phone.act("tap:" + done[i]);
            phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        }
        String day = TimeUtils.getStringByFormat(yesterday, "yyyy-MM-dd"), type = " type " + typeId(token, "默认课程");
        // Attended becomes status 3 and missed becomes 6, while the untouched 14:00 course stays
        // 1.
        phone.expect(day + " 10:00" + type + " status 3;" + day + " 12:00" + type + " status 6;" + day + " 14:00" + type
                + " status 1;", () -> courses(token), 5000);
        // 5 = 3 + 1 + 1: only the attended course counts as finished and only the 14:00 one as
        // scheduled.
        phone.expect("3/1/1 app 3/1/1", () -> counts(phone, token, amy), 5000);

        // the last one moves to tomorrow 15:00 as a yoga course
        openCourse(phone, "14:00 - 15:00");
        phone.act("tap:ly_course_set_date_time");
        pickDate(phone, today + 24 * HOUR);
        phone.act("tap:ly_course_set_hour_time");
        // Two half-hour rows giving 15:00 shows the picker opens on the course's own 14:00.
        pickTime(phone, 2);
        phone.act("tap:ly_course_set_type");
        phone.act("tap:瑜伽课");
        assertEquals("15:00-16:00 瑜伽课", text(phone, "tv_coach_handle_student_course_hour_time") + " "
                + text(phone, "tv_coach_handle_student_course_type"));
        // The title-bar right button saves the changed date, time and type.
        phone.act("tap:tv_title_right");
        // Only the end of the list is checked, because the moved course is now the latest.
        phone.expect(() -> courses(token).endsWith(TimeUtils.getStringByFormat(today + 24 * HOUR, "yyyy-MM-dd") + " 15:00 type "
                + typeId(token, "瑜伽课") + " status 1;"), 5000);
        // not ended, it can't be marked yet; deleted, its credit comes back
        phone.act("tap:tv_main_schedule_title_day_of_week");
        phone.page(true);
        openCourse(phone, "15:00 - 16:00");
        // The block for marking attendance is hidden while the course has not ended.
        assertEquals(View.GONE, phone.find("ly_coach_handle_student_course_has_due").getVisibility());
        phone.act("tap:btn_delete_manage_course");
        phone.expect(day + " 10:00" + type + " status 3;" + day + " 12:00" + type + " status 6;", () -> courses(token), 5000);
        // Deleting the scheduled course returns its credit: 3/1/1 becomes 4/0/1.
        phone.expect("4/0/1 app 4/0/1", () -> counts(phone, token, amy), 5000);
    }

    @Test
    public void aCourseWhoseDetailFailedToLoadIsStillDeleted() throws Exception {
        Phone phone = new Phone();
        String number = Phone.newPhoneNumber(), token = phone.signIn(number, "王教练", "1:11");
        // Today's start plus 34 hours is tomorrow at 10:00.
        course(token, student(token, "Amy", 5), TimeUtils.getTodayStartTimeMillis() + 34 * HOUR);
        // The coach's only course sits at index 0.
        long id = new JSONObject(Phone.api("course/courseList", "", token)).getJSONArray("CourseList").getJSONObject(0).getLong("id");
        // the login lapses as the course's notification is tapped, and is taken again before the delete
        Phone.api("user/logout", "", token);
        phone.push("Amy预约了课程", "{\"PUSH_TYPE\":\"4\",\"CUSTOM_COURSE_ID\":\"" + id + "\"}");
        // The detail is loaded with a token the server has dropped, so it fails and shows a toast.
        phone.tapNotification(4);
        phone.expect(() -> phone.top() instanceof ActivityCoachToHandleStudentCourse
                && phone.screen().contains("[toast] 获取数据失败"), 5000);
        // Signs the same number in again, with name and city passed as null, for a token the
        // server accepts.
        String again = phone.signIn(number, null, null);
        phone.act("tap:btn_delete_manage_course");
        phone.expect(() -> !(phone.top() instanceof ActivityCoachToHandleStudentCourse), 5000);
        // The delete must work even though the detail never loaded; an empty string means no
        // course is left.
        assertEquals("", courses(again));
    }
}

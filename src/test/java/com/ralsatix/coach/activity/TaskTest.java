/*
 * Tests the task tab of the main screen, which lists the coach's courses up to tonight, newest
 * first, below the message rows, with a badge counting open tasks. Seeding goes through server
 * helpers borrowed from ScheduleTest and CourseTest. tasks() reads the listed course times back
 * off the adapter as one string, so whole lists can be compared at once. The last test calls
 * ItemCourseTime directly to check which start times the time picker offers.
 */
package com.ralsatix.coach.activity;

import android.view.View;
import android.widget.ListView;

import com.ralsatix.coach.Phone;
import com.ralsatix.coach.adapter.AdapterMainTask;
import com.ralsatix.coach.entity.ItemCourseTime;
import com.ralsatix.coach.entity.ItemMainTasksCourse;
import com.ralsatix.coach.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ralsatix.coach.activity.CourseTest.counts;
import static com.ralsatix.coach.activity.CourseTest.courses;
import static com.ralsatix.coach.activity.CourseTest.pickTime;
import static com.ralsatix.coach.activity.CourseTest.text;
import static com.ralsatix.coach.activity.ScheduleTest.HOUR;
import static com.ralsatix.coach.activity.ScheduleTest.course;
import static com.ralsatix.coach.activity.ScheduleTest.student;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /** The course times listed on the task tab, top to bottom (the rows below the message rows). */
    static String tasks(Phone phone) {
        // Rows of other types, such as messages, are skipped; each course row adds its times as
        // HH:mm-HH:mm followed by a space, and the last space is trimmed.
        ListView list = (ListView) phone.find("lv_main_task");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ItemMainTasksCourse && ((ItemMainTasksCourse) item).itemType == AdapterMainTask.TYPE_ITEM_NORMAL) {
                sb.append(TimeUtils.getStringByFormat(((ItemMainTasksCourse) item).courseStartTime, "HH:mm-"))
                        .append(TimeUtils.getStringByFormat(((ItemMainTasksCourse) item).courseEndTime, "HH:mm "));
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void theMainScreenHasFourTabsATaskBadgeAndLeavesOnTwoBackPresses() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        long amy = student(token, "Amy", 5);
        // A single course at 10:00 yesterday, 14 hours before today began.
        course(token, amy, TimeUtils.getTodayStartTimeMillis() - 14 * HOUR);
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        // the welcome message and yesterday's course are to do (the list counts the messages it has
        // when the courses come in, so it is pulled once the messages are in)
        phone.expect(MessageTest::messagesCached, 5000);
        phone.drag(phone.find("lv_main_task"), .5f, .05f, .5f, .95f);
        // The badge reads 2, for the welcome message and yesterday's course, and is visible.
        phone.expect(() -> "2".equals(text(phone, "tv_un_handle_task_count")), 5000);
        assertEquals(View.VISIBLE, phone.find("tv_un_handle_task_count").getVisibility());
        // Each tab tap brings up its own view; returning to the task tab hides the students list
        // again.
        phone.act("tap:rb_main_tab_manage_course");
        assertTrue(phone.find("lay_main_schedule_title_switch_day").isShown());
        phone.act("tap:rb_main_tab_students");
        assertTrue(phone.find("lv_student_list").isShown());
        phone.act("tap:rb_main_tab_mine");
        assertTrue(phone.find("编辑课程").isShown());
        phone.act("tap:rb_main_tab_task");
        assertTrue(phone.find("lv_main_task").isShown() && !phone.find("lv_student_list").isShown());
        // The first back only shows the exit toast; the second finishes the activity.
        phone.act("back");
        assertTrue(phone.screen().contains("[toast] 再按一次退出教练好"));
        assertFalse(phone.top().isFinishing());
        phone.act("back");
        assertTrue(phone.top() == null || phone.top().isFinishing());
    }

    @Test
    public void tasksUpToTonightAreListedRefreshedAndLoadedByPages() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        // Eighteen one-hour courses from yesterday 00:00 to 17:00, plus one tomorrow at 00:00 that
        // must not be listed.
        long amy = student(token, "Amy", 30), today = TimeUtils.getTodayStartTimeMillis();
        for (int i = 0; i < 18; i++) {
            course(token, amy, today - 24 * HOUR + i * HOUR);
        }
        course(token, amy, today + 24 * HOUR);
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        ListView list = (ListView) phone.find("lv_main_task");
        // the newest sixteen of yesterday, not tomorrow's, below the unread welcome message (pulled once it is in)
        phone.expect(MessageTest::messagesCached, 5000);
        phone.drag(list, .5f, .05f, .5f, .95f);
        // The first load lists the message row and sixteen courses, with headers and footers left
        // out of the count.
        phone.expect(1 + 16, () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(), 5000);
        // Swipes upward, at most ten times, until the second page is in.
        for (int i = 0; i < 10 && list.getFooterViewsCount() + list.getAdapter().getCount() < 20; i++) {
            phone.drag(Phone.at(list, 0.5f, 0.9f), Phone.at(list, 0.5f, 0.1f), 0);
        }
        // All eighteen of yesterday's courses, newest first.
        phone.expect("17:00-18:00 16:00-17:00 15:00-16:00 14:00-15:00 13:00-14:00 12:00-13:00 11:00-12:00 10:00-11:00 "
                + "09:00-10:00 08:00-09:00 07:00-08:00 06:00-07:00 05:00-06:00 04:00-05:00 03:00-04:00 02:00-03:00 "
                + "01:00-02:00 00:00-01:00", () -> tasks(phone), 5000);
        // a course added meanwhile shows after pulling the list down
        course(token, amy, today);
        // Scrolls back to the top in at most ten drags; the one further drag after it pulls to
        // refresh.
        for (int i = 0; i < 10 && list.getFirstVisiblePosition() > 0; i++) {
            phone.drag(Phone.at(list, 0.5f, 0.1f), Phone.at(list, 0.5f, 0.9f), 0);
        }
        phone.drag(Phone.at(list, 0.5f, 0.1f), Phone.at(list, 0.5f, 0.9f), 0);
        // The new course at today 00:00 is newer than all of yesterday's, so it is listed first.
        phone.expect(() -> tasks(phone).startsWith("00:00-01:00 17:00-18:00"), 5000);
    }

    @Test
    public void aTaskIsMarkedOrDeletedOnALongPressAndEditedOnATap() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        // Three ended courses yesterday, at 10, 12 and 14 o'clock, and one today at 23:00 that has
        // not ended yet.
        long amy = student(token, "Amy", 5), today = TimeUtils.getTodayStartTimeMillis(), yesterday = today - 24 * HOUR;
        for (int h : new int[]{10, 12, 14}) {
            course(token, amy, yesterday + h * HOUR);
        }
        course(token, amy, today + 23 * HOUR);
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.expect("23:00-00:00 14:00-15:00 12:00-13:00 10:00-11:00", () -> tasks(phone), 5000);
        // a course not yet ended can only be deleted
        phone.press(Phone.at(phone.find("23:00-00:00"), 0.5f, 0.5f), 1000);
        assertFalse(phone.find("ly_has_go_class").isShown());
        phone.act("tap:删除排课");
        phone.run(500);
        // 已上课 sets the 10:00 course to status 3 and 未上课 sets the 12:00 one to status 6; both leave
        // the list, so only 14:00 remains.
        phone.press(Phone.at(phone.find("10:00-11:00"), 0.5f, 0.5f), 1000);
        phone.act("tap:已上课");
        phone.run(500);
        phone.press(Phone.at(phone.find("12:00-13:00"), 0.5f, 0.5f), 1000);
        phone.act("tap:未上课");
        phone.expect("14:00-15:00", () -> tasks(phone), 5000);
        // courses(token) lists the server's courses as date, time, type and status; the type is
        // the id of 默认课程.
        String day = TimeUtils.getStringByFormat(yesterday, "yyyy-MM-dd"), type = " type " + CourseTest.typeId(token, "默认课程");
        phone.expect(day + " 10:00" + type + " status 3;" + day + " 12:00" + type + " status 6;" + day + " 14:00" + type
                + " status 1;", () -> courses(token), 5000);
        // The server's counts and the app's counts agree.
        phone.expect("3/1/1 app 3/1/1", () -> counts(phone, token, amy), 5000);
        // the time picker leaves out the half hours around the day's other courses: three rows up from 14:00 is 11:00
        phone.act("tap:14:00-15:00");
        phone.run(500);
        assertTrue(phone.top() instanceof ActivityMainTaskCourseDetail);
        phone.act("tap:ly_main_task_detail_time");
        // With 12:00 taken, the picker leaves out 11:30 to 12:30, so the rows above 14:00 are
        // 13:30, 13:00 and then 11:00.
        pickTime(phone, -3);
        assertEquals("11:00-12:00", text(phone, "tv_course_detail_course_hour_time"));
        phone.act("tap:tv_title_right");
        phone.expect("11:00-12:00", () -> tasks(phone), 5000);
        phone.expect("2", () -> text(phone, "tv_un_handle_task_count"), 5000);
        // Only the time changed: the course moved from 14:00 to 11:00 and kept status 1.
        phone.expect(day + " 10:00" + type + " status 3;" + day + " 11:00" + type + " status 1;" + day + " 12:00" + type
                + " status 6;", () -> courses(token), 5000);
    }

    @Test
    public void freeTimesLeaveOutTheHalfHoursAroundTheDaysOtherCourses() throws Exception {
        long day = TimeUtils.getTodayStartTimeMillis();
        // A cached day with courses at 10:00 and 14:00 today and one at 10:00 tomorrow; times are
        // in seconds.
        String cache = "{\"CourseList\":[{\"timeStart\":" + (day + 10 * HOUR) / 1000 + "},{\"timeStart\":"
                + (day + 14 * HOUR) / 1000 + "},{\"timeStart\":" + (day + 34 * HOUR) / 1000 + "}]}";
        ItemCourseTime free = ItemCourseTime.parserCanManageCourseTimeFromCache(cache, day + 14 * HOUR);
        // 00:00 to 23:00 by half hours but 09:30 to 10:30; the edited course and the next day's block nothing
        assertEquals(47 - 3, free.courseFreeTimes.size());
        // Index 18 is 09:00, 18 half hours after midnight; the next free time jumps to 11:00
        // because 09:30, 10:00 and 10:30 are gone.
        assertEquals("09:00 11:00", TimeUtils.getStringByFormat(free.courseFreeTimes.get(18), "HH:mm") + " "
                + TimeUtils.getStringByFormat(free.courseFreeTimes.get(19), "HH:mm"));
        // currentTimePosition points at the edited course's own start, 14:00.
        assertEquals(day + 14 * HOUR, (long) free.courseFreeTimes.get(free.currentTimePosition));
        // An empty cache leaves all 47 times free, and the current position then falls on 13:00,
        // one hour before the course's 14:00.
        ItemCourseTime all = ItemCourseTime.parserCanManageCourseTimeFromCache("", day + 14 * HOUR);
        assertEquals(47, all.courseFreeTimes.size());
        assertEquals(day + 13 * HOUR, (long) all.courseFreeTimes.get(all.currentTimePosition));
        // with no cache the times are still those of the course's day, here yesterday's
        ItemCourseTime before = ItemCourseTime.parserCanManageCourseTimeFromCache("", day - 10 * HOUR);
        assertEquals(day - 11 * HOUR, (long) before.courseFreeTimes.get(before.currentTimePosition));
    }
}

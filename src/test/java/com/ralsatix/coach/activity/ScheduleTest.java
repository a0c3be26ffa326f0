/*
 * Robolectric tests of the coach's schedule: the day and week grids, dragging students and courses
 * on them, and sending changed days to the server, including resends after failures. Static
 * helpers seed server data through the API (student, course) and read it back (courses, credits).
 * slot and weekSlot turn an hour into a screen point inside a grid so a drag lands on a chosen
 * half hour. Most tests sign in, seed courses, open the schedule, act, then wait for the server to
 * show the change. One test calls ItemMainScheduleRow's parsing, padding and JSON building
 * directly, with no UI.
 */
package com.ralsatix.coach.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsatix.coach.Phone;
import com.ralsatix.coach.entity.ItemMainScheduleRow;
import com.ralsatix.coach.entity.ItemMainScheduleRow.Type;
import com.ralsatix.coach.entity.ItemMainScheduleSendData;
import com.ralsatix.coach.fragment.FragmentMainSchedule;
import com.ralsatix.coach.service.ServiceSendMainSchedule;
import com.ralsatix.coach.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Milliseconds in an hour. The server's times are in seconds, so values are divided by 1000
     * before sending and multiplied by 1000 when read.
     */
    static final long HOUR = 3600000L;

    /**
     * Adds a student with a random phone number made of 138 and eight digits (10000000 to
     * 99999998) and the given credits. It then returns the ID of the first entry of a one-item
     * student list, which the tests use as the student just added.
     */
    static long student(String token, String name, int credits) throws Exception {
        Phone.api("student/addStudent", "Phone=138" + (10000000 + (int) (Math.random() * 89999999)) + "&RemarkName=" + name
                + "&Coin=" + credits, token);
        return new JSONObject(Phone.api("student/studentList", "offset=0&limit=1", token))
                .getJSONArray("InfoList").getJSONObject(0).getLong("StudentID");
    }

    static void course(String token, long student, long startMillis) throws Exception {
        // Start and end are sent in seconds, with the end one hour after the start. The course has
        // a single student.
        Phone.apiJson("course/editCourse", "{\"id\":0,\"timeStart\":" + startMillis / 1000 + ",\"timeEnd\":"
                + (startMillis + HOUR) / 1000 + ",\"studentList\":[" + student + "]}", token);
    }

    /** The start times (as HH:mm) of the coach's courses from this day on, for one day. */
    static String courses(String token, long day) throws Exception {
        // Queries the 24 hours from day, limited to 100 courses. The list is read from its last
        // entry to its first, so with the server's newest-first order the times come out earliest
        // first, as in "10:00 12:00". With no courses, the result is the empty string.
        JSONArray list = new JSONObject(Phone.api("course/courseList", "TimeStart=" + day / 1000 + "&TimeEnd="
                + (day + 24 * HOUR) / 1000 + "&offset=0&limit=100", token)).getJSONArray("CourseList");
        StringBuilder sb = new StringBuilder();
        for (int i = list.length() - 1; i >= 0; i--) {
            sb.append(TimeUtils.getStringByFormat(list.getJSONObject(i).getLong("timeStart") * 1000, "HH:mm")).append(' ');
        }
        return sb.toString().trim();
    }

    static int credits(String token, long student) throws Exception {
        // NumberOfNotCourse is read as the credits left. A student added with 4 has 2 once two
        // courses are booked.
        return new JSONObject(Phone.api("student/studentInfo", "id=" + student, token)).getInt("NumberOfNotCourse");
    }

    /** Whether a view inside this one, on screen or scrolled off it, shows this text. */
    static boolean has(View in, String text) {
        // contentEquals compares against whatever CharSequence the TextView holds, so styled or
        // built text matches on its characters.
        if (in instanceof TextView && text.contentEquals(((TextView) in).getText())) {
            return true;
        }
        // The loop runs only for ViewGroups. It walks every child depth first, whatever its
        // visibility or scroll position, which lets tests look at rows scrolled off screen.
        for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
            if (has(((ViewGroup) in).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A point in the day grid three quarters down this half hour (where a dropped course starts at it). */
    static int[] slot(View grid, double hour) {
        // In the day grid a half hour is 24 dp, converted to pixels with the screen density.
        return slot(grid, 0.5f, 24 * grid.getResources().getDisplayMetrics().density, hour);
    }

    /** The same in a grid whose column is at this fraction of its width, with this half-hour height. */
    static int[] slot(View grid, float x, float half, double hour) {
        int[] top = Phone.at(grid, x, 0);
        // Starts at the grid's top edge on screen and subtracts the scroll so that hours scrolled
        // off still count. It then adds the top padding and goes down hour × 2 + 0.75 half hours.
        // For example, hour 14 with 24 px half hours lands 28.75 × 24 = 690 px below the padded
        // top.
        return new int[]{top[0], (int) (top[1] - grid.getScrollY() + grid.getPaddingTop() + half * (hour * 2 + 0.75))};
    }

    /** The same in the week grid, whose half hour is half as high as a day column is wide. */
    static int[] weekSlot(View week, float x, double hour) {
        // The half-hour height is half the width of the first child of the grid's first child,
        // which is taken as one day column.
        return slot(week, x, ((ViewGroup) ((ViewGroup) week).getChildAt(0)).getChildAt(0).getWidth() / 2f, hour);
    }

    @Test
    public void dayPagesShowCoursesAndDragsAreSentWhenLeaving() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        // Amy starts with 4 credits. The two courses at 10:00 and 12:00 leave 2 unscheduled, which
        // the student list shows as 未排(2)节.
        long amy = student(token, "Amy", 4);
        long today = TimeUtils.getTodayStartTimeMillis();
        course(token, amy, today + 10 * HOUR);
        course(token, amy, today + 12 * HOUR);
        openSchedule(phone);
        phone.expect(() -> Phone.shownText(phone.shown("sv_main_schedule_day"), "10:00 - 11:00") != null, 5000);
        TextView dayOfWeek = (TextView) phone.find("tv_main_schedule_title_day_of_week");
        assertTrue(dayOfWeek.getText().toString(), dayOfWeek.getText().toString().endsWith("(今天)"));

        // Paging forward shows the next day, which holds none of Amy's courses. Tapping the title
        // brings the pager back to today.
        phone.page(true);
        assertTrue(dayOfWeek.getText() + phone.screen(), dayOfWeek.getText().toString().endsWith("(明天)"));
        assertFalse(has(phone.shown("sv_main_schedule_day"), "Amy"));
        phone.act("tap:tv_main_schedule_title_day_of_week");
        phone.run(1000);
        assertTrue(dayOfWeek.getText().toString().endsWith("(今天)"));

        View grid = phone.shown("sv_main_schedule_day"), students = phone.shown("lv_main_schedule_day_students");
        phone.expect(() -> Phone.shownText(students, "未排(2)节") != null, 5000);
        // a student dropped back on the list takes nothing; dropped on the grid, one unscheduled course
        int[] amyRow = Phone.at(Phone.shownText(students, "Amy"), 0.5f, 0.5f);
        // A drop 40 px below the row's centre is still on the list, so the unscheduled count must
        // not change.
        phone.drag(amyRow, new int[]{amyRow[0], amyRow[1] + 40}, 800);
        assertNotNull(phone.screen(), Phone.shownText(students, "未排(2)节"));
        phone.drag(amyRow, slot(grid, 14), 800);
        assertNotNull(phone.screen(), Phone.shownText(grid, "14:00 - 15:00"));
        assertNotNull(Phone.shownText(students, "未排(1)节"));
        // a course dragged down moves; dragged off the grid it is removed and its credit comes back
        phone.drag(Phone.at(Phone.shownText(grid, "10:00 - 11:00"), 0.5f, 0.5f), slot(grid, 16), 800);
        assertNotNull(Phone.shownText(grid, "16:00 - 17:00"));
        phone.drag(Phone.at(Phone.shownText(grid, "12:00 - 13:00"), 0.5f, 0.5f), amyRow, 800);
        assertNull(Phone.shownText(grid, "12:00 - 13:00"));
        assertNotNull(Phone.shownText(students, "未排(2)节"));
        // While the schedule tab stays open, nothing has been sent, so the server still has the
        // original times.
        assertEquals("10:00 12:00", courses(token, today));

        // Switching to another tab sends the changed day. The new 14:00 course and the move of
        // 10:00 to 16:00 replace the removed 12:00 course, so two courses use two of the four
        // credits.
        phone.act("tap:rb_main_tab_task");
        phone.expect("14:00 16:00", () -> courses(token, today), 5000);
        phone.expect(2, () -> credits(token, amy), 5000);
    }

    @Test
    public void weekPagesNewCourseOnAnEmptySlotAndADragSentWithTheWeek() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        long amy = student(token, "Amy", 4);
        long today = TimeUtils.getTodayStartTimeMillis();
        Calendar c = Calendar.getInstance();
        // day counts Sunday as 0. other is the next day, or Friday when today is Saturday, so both
        // columns are on the week page shown.
        int day = c.get(Calendar.DAY_OF_WEEK) - 1, other = day == 6 ? 5 : day + 1;
        course(token, amy, today + 10 * HOUR);
        TextView back = openWeek(phone);
        phone.page(true);
        // Next week's title offers a way back and names the distance.
        assertEquals("返回本周(1周后)", back.getText().toString());
        assertFalse(has(phone.shown("sv_main_schedule_week_days"), "Amy"));
        phone.act("tap:tv_main_schedule_title_week_back_to_today");
        phone.run(1000);
        assertEquals("本周", back.getText().toString());

        View grid = phone.shown("sv_main_schedule_week_days");
        phone.expect(() -> Phone.shownText(grid, "Amy") != null, 5000);
        // a tap on the second half of an empty hour opens a new course for that hour
        phone.press(weekSlot(grid, (day + 0.5f) / 7, 15.5), 50);
        phone.run(1000);
        assertTrue(phone.top() instanceof ActivityNewAddScheduleCourse);
        assertEquals("15:00-16:00", ((TextView) phone.find("tv_new_add_hour_time")).getText().toString());
        phone.act("back");
        // the course dragged to another day is sent with the week when the week view is left
        phone.drag(weekSlot(grid, (day + 0.5f) / 7, 10.25), weekSlot(grid, (other + 0.5f) / 7, 10), 800);
        // The drag starts at 10.25, inside the 10:00 course. Until the week view is left, the
        // server still has the course today at 10:00.
        assertEquals("10:00", courses(token, today));
        phone.act("tap:lay_main_schedule_title_switch_week");
        // Switching to the day view sends the week. The course is now on the other day, today is
        // empty, and one course out of 4 credits leaves 3.
        phone.expect("10:00", () -> courses(token, today + (other - day) * 24 * HOUR), 5000);
        assertEquals("", courses(token, today));
        phone.expect(3, () -> credits(token, amy), 5000);
    }

    /** Starts the app of the signed-in coach and opens the schedule tab, which shows today. */
    static void openSchedule(Phone phone) throws Exception {
        phone.launch();
        phone.expect(() -> phone.top() instanceof ActivityMain, 5000);
        phone.act("tap:rb_main_tab_manage_course");
    }

    /** Opens the schedule's week view and waits until it shows this week; returns the week's title. */
    static TextView openWeek(Phone phone) throws Exception {
        openSchedule(phone);
        phone.act("tap:lay_main_schedule_title_switch_day");
        TextView back = (TextView) phone.find("tv_main_schedule_title_week_back_to_today");
        phone.expect("本周", () -> back.getText().toString(), 5000);
        return back;
    }

    /** A finger swiping the grid down twice, as far as it goes: the grid shows the start of the day. */
    static void toMidnight(Phone phone, View grid) throws Exception {
        // Each swipe moves the finger from 10% to 90% of the grid's height with no duration. The
        // test takes two of them as enough to reach the top.
        for (int i = 0; i < 2; i++) {
            phone.drag(Phone.at(grid, 0.5f, 0.1f), Phone.at(grid, 0.5f, 0.9f), 0);
        }
    }

    @Test
    public void aCourseDraggedToTheFirstHalfHourOfADayStartsAtMidnight() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        long amy = student(token, "Amy", 4), today = TimeUtils.getTodayStartTimeMillis();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, other = day == 6 ? 5 : day + 1;
        // otherDay is the start of the other day, counted in whole days from today.
        long otherDay = today + (other - day) * 24 * HOUR;
        // Both days get a course at 01:00, so each can be dragged into the first half hour of its
        // day.
        course(token, amy, today + HOUR);
        course(token, amy, otherDay + HOUR);
        openSchedule(phone);
        phone.expect(() -> has(phone.shown("sv_main_schedule_day"), "01:00 - 02:00"), 5000);
        View grid = phone.shown("sv_main_schedule_day");
        toMidnight(phone, grid);
        // slot(grid, 0) is 0.75 half hours below the top, inside the first half hour, so the
        // course is expected to start at 00:00.
        phone.drag(Phone.at(Phone.shownText(grid, "01:00 - 02:00"), 0.5f, 0.5f), slot(grid, 0), 800);
        assertNotNull(phone.screen(), Phone.shownText(grid, "00:00 - 01:00"));
        // the week view opens while the day is being sent
        phone.act("tap:lay_main_schedule_title_switch_day");
        phone.expect("00:00", () -> courses(token, today), 5000);
        phone.expect(() -> has(phone.shown("sv_main_schedule_week_days"), "Amy"), 5000);
        View week = phone.shown("sv_main_schedule_week_days");
        toMidnight(phone, week);
        // In the other day's column, the drag goes from 1.25, inside the 01:00 course, to 0.
        phone.drag(weekSlot(week, (other + 0.5f) / 7, 1.25), weekSlot(week, (other + 0.5f) / 7, 0), 800);
        phone.act("tap:lay_main_schedule_title_switch_week");
        phone.expect("00:00", () -> courses(token, otherDay), 5000);
        // Two courses out of 4 credits leave 2.
        phone.expect(2, () -> credits(token, amy), 5000);
    }

    @Test
    public void tapsOnADayOrWeekThatFailedToLoadOpenNothing() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        openWeek(phone);
        // the login lapses on the server: the next week and the next day can't be loaded
        Phone.api("user/logout", "", token);
        phone.page(true);
        phone.expect("加载失败，点击重试", () -> ((TextView) phone.shown("tv_main_schedule_week_status_bar")).getText().toString(), 5000);
        View week = phone.shown("sv_main_schedule_week_days");
        // A press at 14:30 in the middle column of the week that failed to load must not open a
        // new-course screen.
        phone.press(weekSlot(week, 0.5f, 14.5), 50);
        phone.act("tap:lay_main_schedule_title_switch_week");
        phone.page(true);
        phone.expect("加载失败，点击重试", () -> ((TextView) phone.shown("tv_main_schedule_day_status_bar")).getText().toString(), 5000);
        phone.press(slot(phone.shown("sv_main_schedule_day"), 14), 50);
        // Both presses, on the failed week and on the failed day, leave the main activity on top.
        assertTrue(phone.screen(), phone.top() instanceof ActivityMain);
    }

    @Test
    public void aDayThatFailsToSendComesBackOnItsPageAndIsSentAgain() throws Exception {
        Phone phone = new Phone();
        // The phone number is kept so the same coach can sign in again after the server ends the
        // session.
        String number = Phone.newPhoneNumber(), token = phone.signIn(number, "王教练", "1:11");
        long amy = student(token, "Amy", 4), today = TimeUtils.getTodayStartTimeMillis();
        openSchedule(phone);
        phone.expect(() -> Phone.shownText(phone.shown("lv_main_schedule_day_students"), "Amy") != null, 5000);
        View grid = phone.shown("sv_main_schedule_day");
        phone.drag(Phone.at(Phone.shownText(phone.shown("lv_main_schedule_day_students"), "Amy"), 0.5f, 0.5f),
                slot(grid, 14), 800);
        // the login lapses on the server: the day can't be sent, nor loaded again
        Phone.api("user/logout", "", token);
        phone.act("tap:rb_main_tab_task");
        // Leaving the tab tries to send the day, and coming back tries to reload it. Both fail
        // with the lapsed login.
        phone.act("tap:rb_main_tab_manage_course");
        phone.expect("加载失败，点击重试", () -> ((TextView) phone.shown("tv_main_schedule_day_status_bar")).getText().toString(), 5000);
        // logged in again, a tap on the bar loads the page with the day that was not sent, and leaving sends it
        String again = phone.signIn(number, null, null);
        phone.act("tap:tv_main_schedule_day_status_bar");
        phone.expect(() -> Phone.shownText(grid, "14:00 - 15:00") != null, 5000);
        // The grid shows the day kept on the phone. The server still has no course until the tab
        // is left below.
        assertEquals("", courses(again, today));
        phone.act("tap:rb_main_tab_task");
        phone.expect("14:00", () -> courses(again, today), 5000);
        phone.expect(3, () -> credits(again, amy), 5000);
    }

    @Test
    public void aSendThatFailsTwiceIsStillKeptAndGoesWithTheNextSend() throws Exception {
        Phone phone = new Phone();
        String number = Phone.newPhoneNumber(), token = phone.signIn(number, "王教练", "1:11");
        long amy = student(token, "Amy", 4), today = TimeUtils.getTodayStartTimeMillis();
        // The service is built and created on its own, so days are handed to it without going
        // through the UI.
        ServiceSendMainSchedule service = Robolectric.buildService(ServiceSendMainSchedule.class).create().get();
        // One day's send data: a new course (courseID 0) from 10:00 to 11:00 for Amy, with times
        // in seconds.
        String day = "[{\"timeStart\":" + (today + 10 * HOUR) / 1000 + ",\"timeEnd\":" + (today + 11 * HOUR) / 1000
                + ",\"status\":0,\"courseID\":0,\"studentName\":\"Amy\",\"studentList\":[" + amy + "]}]";
        Phone.api("user/logout", "", token);
        // Sent while logged out, this day and then the next one fail. The test waits for each send
        // to finish before going on.
        service.addSendSingleData(true, today, day);
        phone.expect(() -> !service.isSending(), 5000);
        service.addSendSingleData(true, today + 24 * HOUR, "[]");
        phone.expect(() -> !service.isSending(), 5000);
        String again = phone.signIn(number, null, null);
        assertEquals("", courses(again, today));
        // After the coach signs in again, a send for a third day is expected to carry the kept
        // failed day with it, so the 10:00 course appears.
        service.addSendSingleData(true, today + 48 * HOUR, "[]");
        phone.expect(() -> !service.isSending(), 5000);
        phone.expect("10:00", () -> courses(again, today), 5000);
    }

    /**
     * One server course row for student 7, lasting an hour from start, with the given id and
     * status. courseID and the remark are the same in every row.
     */
    static String row(int id, long start, int status) {
        return "{\"id\":" + id + ",\"timeStart\":" + start / 1000 + ",\"timeEnd\":" + (start + HOUR) / 1000
                + ",\"courseID\":5,\"status\":" + status + ",\"StuRemarks\":\"Amy\",\"studentList\":[7]}";
    }

    @Test
    public void rowsAreParsedPaddedToWholeDaysAndSentByTheirPlaceInTheDay() throws Exception {
        long day = TimeUtils.getTodayStartTimeMillis();
        String json = "{\"CourseList\":[" + row(2, day + 12 * HOUR, 3) + "," + row(1, day + 10 * HOUR, 1) + ","
                + row(3, day + 14 * HOUR, 2) + "]}";
        // status 2 is left out; the server's newest-first order is turned round
        List<ItemMainScheduleRow> rows = ItemMainScheduleRow.parserRows(json);
        // Rows 2 (status 3) and 1 (status 1) remain, turned round into 10:00 then 12:00. Status 1
        // is expected as Normal and status 3 as Done.
        assertEquals(2, rows.size());
        assertEquals(Type.Normal + " " + Type.Done, rows.get(0).type + " " + rows.get(1).type);
        // a day is 48 half hours: 20 empty ones, the 10:00 course, two empty, the 12:00 course, 22 empty
        List<ItemMainScheduleRow> whole = ItemMainScheduleRow.makeItemsAWholeDay(rows, day);
        // Each one-hour course takes one row in place of two half hours: 20 + 1 + 2 + 1 + 22 = 46,
        // with the courses at indexes 20 and 23.
        assertEquals(46, whole.size());
        assertEquals(Type.Normal + " " + Type.Done, whole.get(20).type + " " + whole.get(23).type);
        // Padding the same rows twice gives equal lists. The list changed below must compare
        // unequal.
        assertTrue(ItemMainScheduleRow.isTheSameList(ItemMainScheduleRow.makeItemsAWholeDay(rows, day),
                ItemMainScheduleRow.makeItemsAWholeDay(ItemMainScheduleRow.parserRows(json), day)));
        // a new course put in the place of 16:00 is sent at 16:00, without an id; the others keep theirs
        ItemMainScheduleRow added = new ItemMainScheduleRow();
        added.type = Type.Normal;
        added.studentId = 7;
        // After index 23 each index is two half hours behind, so index 30 is half hour 32, which
        // is 16:00. Removing index 31 and replacing index 30 makes one row for 16:00 to 17:00.
        whole.remove(31);
        whole.set(30, added);
        assertFalse(ItemMainScheduleRow.isTheSameList(ItemMainScheduleRow.makeItemsAWholeDay(rows, day),
                new ArrayList<>(whole)));
        // Three courses are sent in day order. The 10:00 row keeps id 1 but is sent with status 0,
        // while the 12:00 row keeps id 2 and status 3.
        JSONArray sent = ItemMainScheduleRow.parserListToJsonArray(whole, day);
        assertEquals(3, sent.length());
        assertEquals("1 0 2 3", sent.getJSONObject(0).getInt("id") + " " + sent.getJSONObject(0).getInt("status") + " "
                + sent.getJSONObject(1).getInt("id") + " " + sent.getJSONObject(1).getInt("status"));
        JSONObject last = sent.getJSONObject(2);
        // The added row's times come from its place in the list, 16:00 to 17:00 in seconds. It
        // carries no id and student 7.
        assertEquals((day + 16 * HOUR) / 1000 + " " + (day + 17 * HOUR) / 1000 + " false 7", last.getLong("timeStart") + " "
                + last.getLong("timeEnd") + " " + last.has("id") + " " + last.getJSONArray("studentList").getInt(0));
        // kept for a resend, it gives the same day back; a week puts each course on its day
        ItemMainScheduleSendData kept = new ItemMainScheduleSendData();
        kept.startTime = day;
        kept.data = sent.toString();
        List<ItemMainScheduleRow> back = ItemMainScheduleRow.parserDataJsonToDayList(kept);
        // Read back from the kept JSON, the day has 48 − 3 = 45 rows. The courses sit at the same
        // indexes 20, 23 and 30.
        assertEquals(45, back.size());
        assertEquals(Type.Normal + " " + Type.Done + " " + Type.Normal, back.get(20).type + " " + back.get(23).type + " "
                + back.get(30).type);
        // Moving the start two days earlier puts the courses on the week's day at index 2. A day
        // without courses keeps all 48 half hours.
        kept.startTime = day - 2 * 24 * HOUR;
        List<List<ItemMainScheduleRow>> week = ItemMainScheduleRow.parserDataJsonToWeekList(kept);
        assertEquals(7, week.size());
        assertEquals(Type.Normal + " " + Type.Done + " " + Type.Normal, week.get(2).get(20).type + " "
                + week.get(2).get(23).type + " " + week.get(2).get(30).type);
        assertEquals(48, week.get(3).size());
    }

    @Test
    public void backToThisWeekFromTheNextSendsTheCourseMovedThere() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        long amy = student(token, "Amy", 4), week = 7 * 24 * HOUR;
        // sunday is the start of this week's Sunday, DAY_OF_WEEK − 1 days before today. The course
        // is set a week later at 10:00.
        long sunday = TimeUtils.getTodayStartTimeMillis() - (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1) * 24 * HOUR;
        course(token, amy, sunday + week + 10 * HOUR);
        TextView back = openWeek(phone);
        phone.page(true);
        View next = phone.shown("sv_main_schedule_week_days");
        phone.expect(() -> Phone.shownText(next, "Amy") != null, 5000);
        // In the Sunday column, 0.5 / 7 of the width, the drag goes from inside the 10:00 course
        // to 12:00.
        phone.drag(weekSlot(next, 0.5f / 7, 10.25), weekSlot(next, 0.5f / 7, 12), 800);
        // this week is the page before: the pager goes back to it and the week left is sent
        phone.act("tap:tv_main_schedule_title_week_back_to_today");
        assertEquals("本周", back.getText().toString());
        phone.expect("12:00", () -> courses(token, sunday + week), 5000);
    }

    @Test
    public void theDayAndWeekViewsComeBackOnceWhenTheScreenIsRecreated() throws Exception {
        Phone phone = new Phone();
        String token = phone.signIn(Phone.newPhoneNumber(), "王教练", "1:11");
        course(token, student(token, "Amy", 4), TimeUtils.getTodayStartTimeMillis() + 10 * HOUR);
        openWeek(phone);
        phone.act("tap:lay_main_schedule_title_switch_week");
        phone.expect(() -> Phone.shownText(phone.shown("sv_main_schedule_day"), "10:00 - 11:00") != null, 5000);
        // the phone is turned: the activity is made again from its saved state, with one schedule tab holding one day and one week view
        phone.top().recreate();
        phone.run(1500);
        int schedules = 0;
        // Every schedule fragment in the recreated activity is counted. Each may hold at most two
        // child fragments, one day view and one week view.
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMainSchedule) {
                schedules++;
                assertTrue(f.getChildFragmentManager().getFragments().toString(), f.getChildFragmentManager().getFragments().size() <= 2);
            }
        }
        assertEquals(1, schedules);
        phone.expect(() -> Phone.shownText(phone.shown("sv_main_schedule_day"), "10:00 - 11:00") != null, 5000);
    }
}

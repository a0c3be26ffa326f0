/*
 * Fills TextViews with a student's course counts, reading the local cache first and asking the
 * server when the cache has none. Both public setters turn the long id into a string and call
 * setStudentNotManageCourse, which calls getStudentCourseDataFromCache. A cache entry flagged
 * isNull leads to getStudentInfoFromServer, which parses the response, reports the counts and then
 * saves the student through DBStudentCourseCountsUtils. Both paths end in the same
 * GetStudentCourseCount callback, which writes either one bracketed count or three labelled
 * values.
 */
package com.ralsatix.coach.tools;

import android.text.TextUtils;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.ralsatix.coach.App;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.entity.ItemStudentCourseCount;

import java.util.HashMap;

import org.json.JSONException;

public class StudentCourseCountCacheUtils {

    /**
     * On success the listener gets the counts before the student is saved to the local database.
     * If parsing fails with a JSONException, it is printed and the listener gets onError.
     */
    private static void getStudentInfoFromServer(final RequestQueue mQueue, final String studentId, final GetStudentCourseCount listener) {
        // Base request params, with the student id added under "id".
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", studentId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "student/studentInfo", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemStudent itemStudent = ItemStudent.parserStudentData(response);
                    ItemStudentCourseCount itemStudentCourseCount = new ItemStudentCourseCount();
                    // Each count is turned into an int through its string form, e.g. 12 becomes
                    // "12" and then 12.
                    itemStudentCourseCount.studentNumberOfNotManageCourse = Integer.parseInt(String.valueOf(itemStudent.studentNumberOfNotManageCourse));
                    itemStudentCourseCount.studentNumberOfOverCourse = Integer.parseInt(String.valueOf(itemStudent.studentNumberOfOverCourse));
                    itemStudentCourseCount.studentNumberOfHasManageCourse = Integer.parseInt(String.valueOf(itemStudent.studentNumberOfHasManageCourse));
                    // isNull false marks these as real counts; the cache path checks the same
                    // flag.
                    itemStudentCourseCount.isNull = false;
                    if (listener != null) {
                        listener.onSuccess(itemStudentCourseCount);
                    }
                    DBStudentCourseCountsUtils.getInstance().saveStudentData(itemStudent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError();
                }
            }

            @Override
            public void onError(String error) {
                // A null error string is not passed on, so the views keep their previous text.
                if (error != null) {
                    listener.onError();
                }
            }
        });
    }


    /**
     * The cache answers through a callback; isNull there means no stored counts, so the server is
     * asked instead.
     */
    private static void getStudentCourseDataFromCache(final RequestQueue queue, final String studentId, final GetStudentCourseCount listener) {
        DBStudentCourseCountsUtils.getInstance().getStudentCourseCountData(studentId, new DBStudentCourseCountsUtils.GetStudentCourseCount() {
            @Override
            public void getData(ItemStudentCourseCount itemStudentCourseCount) {
                if (itemStudentCourseCount.isNull) {
                    getStudentInfoFromServer(queue, studentId, listener);
                } else {
                    listener.onSuccess(itemStudentCourseCount);
                }
            }
        });
    }

    private static void setStudentNotManageCourse(final RequestQueue queue, final String studentId, final TextView tvUnManageCourse, final TextView tvAllCourseCount, final TextView tvRemainCourseCount) {
        // An empty id does nothing: no lookup and no callback.
        if (!TextUtils.isEmpty(studentId)) {
            getStudentCourseDataFromCache(queue, studentId, new GetStudentCourseCount() {
                @Override
                public void onSuccess(ItemStudentCourseCount itemStudent) {
                    // A null tvAllCourseCount selects the compact form used by
                    // setStudentNotManageCourseCount, where only one view is set, e.g. 3
                    // unscheduled gives "(3)".
                    if (tvAllCourseCount == null) {
                        tvUnManageCourse.setText("(" + itemStudent.studentNumberOfNotManageCourse + ")");
                    } else {
                        String unManageCourseCountTxt = "未排课:" + itemStudent.studentNumberOfNotManageCourse;
                        // Each view is set only when its text differs from what it already shows.
                        if (!tvUnManageCourse.getText().toString().equals(unManageCourseCountTxt)) {
                            tvUnManageCourse.setText(unManageCourseCountTxt);
                        }

                        // Total is unscheduled + finished + scheduled, e.g. 3 + 5 + 4 gives
                        // 总课时:12.
                        String allCourseCountTxt = "总课时:" + (itemStudent.studentNumberOfNotManageCourse + itemStudent.studentNumberOfOverCourse + itemStudent.studentNumberOfHasManageCourse);
                        if (!tvAllCourseCount.getText().toString().equals(allCourseCountTxt)) {
                            tvAllCourseCount.setText(allCourseCountTxt);
                        }

                        // Remaining is unscheduled + scheduled, e.g. 3 + 4 = 7; below 10 it gets
                        // course_status_normal, otherwise course_remain_normal.
                        long remainCourseCount = itemStudent.studentNumberOfNotManageCourse + itemStudent.studentNumberOfHasManageCourse;
                        tvRemainCourseCount.setTextColor(remainCourseCount < 10 ? App.getInstance().getResources().getColor(R.color.course_status_normal) : App.getInstance().getResources().getColor(R.color.course_remain_normal));
                        if (!tvRemainCourseCount.getText().toString().equals(String.valueOf(remainCourseCount))) {
                            tvRemainCourseCount.setText(String.valueOf(remainCourseCount));
                        }
                    }
                }

                @Override
                public void onError() {
                    // On error the compact form shows "(0)" and the full form keeps only the bare
                    // labels.
                    if (tvAllCourseCount == null) {
                        tvUnManageCourse.setText("(0)");
                    } else {
                        tvUnManageCourse.setText("未排课:");
                        tvAllCourseCount.setText("总课时:");
                        tvRemainCourseCount.setText("");
                    }
                }
            });
        }
    }

    /**
     * Compact form: one view showing the unscheduled count in brackets.
     */
    public static void setStudentNotManageCourseCount(RequestQueue queue, long studentId, TextView textView) {
        setStudentNotManageCourse(queue, String.valueOf(studentId), textView, null, null);
    }

    /**
     * Full form: unscheduled, total and remaining counts in three views, the last one coloured by
     * the remaining count.
     */
    public static void setStudentAllCourseCount(RequestQueue queue, long studentId, TextView tvUnManageCourse, TextView tvAllCourseCount, TextView tvRemainCourseCount) {
        setStudentNotManageCourse(queue, String.valueOf(studentId), tvUnManageCourse, tvAllCourseCount, tvRemainCourseCount);
    }

    /**
     * Callback shared by the cache path and the server path.
     */
    public interface GetStudentCourseCount {
        void onSuccess(ItemStudentCourseCount itemStudent);

        void onError();
    }
}

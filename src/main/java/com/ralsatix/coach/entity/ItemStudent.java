/*
 * Maps student JSON into ItemStudent objects. A list parser walks the InfoList array, and a single
 * parser reads the same keys from one bare object. A lookup scans the raw list text for one
 * student's pending course count, and a save method parses a list and hands each student to the
 * course-count database helper. Both parsers repeat the same key-to-field mapping, so a key change
 * must be made in both.
 */
package com.ralsatix.coach.entity;

import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:学生数据
 */

public class ItemStudent extends JsonParserBase {
    public long studentId;
    public String studentRealName;
    public String studentNickName;
    public String studentRemark;
    public String studentPhone;
    public String studentAvatar;
    public long studentStatus;
    public long studentGender;
    public long studentNumberOfOverCourse;//学生课程总数
    public long studentNumberOfNotManageCourse;//待处理课程数
    public long studentNumberOfHasManageCourse;//已处理课程数
    /**
     * Milliseconds, from the LastCourseTimeStamp seconds value times 1000.
     */
    public long studentLatestGoCourseTime;
    /**
     * True when SMSAlerts is 0, which includes a missing key, since getLong then yields 0.
     */
    public boolean isSmsAlert;
    public String sortKey;
    public int courseId;
    public String studentNamePinyin;
    public List<ItemStudent> studentsNamesClassifyPinyin;

    // get student info list
    public static List<ItemStudent> parserStudentsData(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        // A missing or non-array InfoList gives an empty array, so the result is an empty list
        // rather than an error.
        JSONArray studentArray = getJSONArray(jsonObject, "InfoList");
        List<ItemStudent> itemStudents = new ArrayList<>();
        for (int i = 0; i < studentArray.length(); i++) {
            JSONObject jsonObjectStudent = studentArray.getJSONObject(i);
            ItemStudent itemStudent = new ItemStudent();
            itemStudent.studentId = getLong(jsonObjectStudent, "StudentID");
            itemStudent.studentRealName = getString(jsonObjectStudent, "RealName");
            itemStudent.studentNickName = getString(jsonObjectStudent, "Nickname");
            itemStudent.studentRemark = getString(jsonObjectStudent, "RemarkName");
            itemStudent.studentPhone = getString(jsonObjectStudent, "Phone");
            itemStudent.studentAvatar = getString(jsonObjectStudent, "Avatar");
            itemStudent.studentStatus = getLong(jsonObjectStudent, "State");
            itemStudent.studentGender = getLong(jsonObjectStudent, "Gender");
            // The pending count comes from NumberOfNotCourse while the handled count below comes
            // from NumberOfUnCourse; keep this pairing in mind when editing.
            itemStudent.studentNumberOfNotManageCourse = getLong(jsonObjectStudent, "NumberOfNotCourse");
            itemStudent.studentNumberOfOverCourse = getLong(jsonObjectStudent, "NumberOfOverCourse");
            itemStudent.studentNumberOfHasManageCourse = getLong(jsonObjectStudent, "NumberOfUnCourse");
            // Example: 1500000000 seconds becomes 1500000000000 ms; a missing timestamp stays 0.
            itemStudent.studentLatestGoCourseTime = getLong(jsonObjectStudent, "LastCourseTimeStamp") * 1000;
            itemStudent.isSmsAlert = getLong(jsonObjectStudent, "SMSAlerts") == 0;
            itemStudents.add(itemStudent);
        }
        return itemStudents;
    }

    // get student info
    public static ItemStudent parserStudentData(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        ItemStudent itemStudent = new ItemStudent();
        // Reads the keys straight from the given object, not from an InfoList wrapper.
        itemStudent.studentId = getLong(jsonObject, "StudentID");
        itemStudent.studentRealName = getString(jsonObject, "RealName");
        itemStudent.studentNickName = getString(jsonObject, "Nickname");
        itemStudent.studentRemark = getString(jsonObject, "RemarkName");
        itemStudent.studentPhone = getString(jsonObject, "Phone");
        itemStudent.studentAvatar = getString(jsonObject, "Avatar");
        itemStudent.studentStatus = getLong(jsonObject, "State");
        itemStudent.studentGender = getLong(jsonObject, "Gender");
        itemStudent.studentNumberOfNotManageCourse = getLong(jsonObject, "NumberOfNotCourse");
        itemStudent.studentNumberOfOverCourse = getLong(jsonObject, "NumberOfOverCourse");
        itemStudent.studentNumberOfHasManageCourse = getLong(jsonObject, "NumberOfUnCourse");
        itemStudent.studentLatestGoCourseTime = getLong(jsonObject, "LastCourseTimeStamp") * 1000;
        itemStudent.isSmsAlert = getLong(jsonObject, "SMSAlerts") == 0;
        return itemStudent;
    }

    // get student need manage course counts
    public static long getStudentUnScheduleCourseCount(String studentInfoListJsonData, long studentId) throws JSONException {
        // Null or empty text, or no entry whose StudentID equals studentId, returns -1, distinct
        // from a real count of 0.
        if (studentInfoListJsonData != null && studentInfoListJsonData.length() > 0) {
            JSONObject jsonObject = new JSONObject(studentInfoListJsonData);
            JSONArray studentArray = getJSONArray(jsonObject, "InfoList");
            for (int i = 0; i < studentArray.length(); i++) {
                JSONObject jsonObjectStudent = studentArray.getJSONObject(i);
                long StudentID = getLong(jsonObjectStudent, "StudentID");
                if (StudentID == studentId) {
                    // The first matching entry wins; later entries with the same ID are never
                    // reached.
                    return getLong(jsonObjectStudent, "NumberOfNotCourse");
                }
            }
        }
        return -1;
    }

    // put student course count data to db
    public static void saveStudentCourseCountData(String jsonData) throws JSONException {
        // The whole list is parsed before any save runs, so a JSONException means nothing is
        // saved.
        List<ItemStudent> studentCourseCountData = ItemStudent.parserStudentsData(jsonData);
        for (ItemStudent cacheStudentsList : studentCourseCountData) {
            // Students are passed to the shared helper one at a time; sortKey, courseId and the
            // pinyin fields are still at their defaults here.
            DBStudentCourseCountsUtils.getInstance().saveStudentData(cacheStudentsList);
        }
    }
}

/*
 * Parses course records into ItemCourseInfo, either from one course object or from the first entry
 * of a "CourseList" array. Both paths read the same keys, turn the second-based start and end
 * values into milliseconds, and keep only the first id in "studentList".
 */
package com.ralsatix.coach.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCourseInfo extends JsonParserBase{
	
	//课程id
	public long courseId;
	//课程开始时间
	public long courseStartTime;
	//课程结束时间
	public long courseEndTime;
	//学生名字
	public String studentName;
	//课程种类id
	public long courseTypeId;
	//课程的状态
	public long courseStatus;
	//学员id
	public long studentId;

	/**
	 * Throws JSONException if the text is not a JSON object.
	 */
	public static ItemCourseInfo parserCourseInfo(String mCourseInfoJson) throws JSONException {
		JSONObject mJsonObject = new JSONObject(mCourseInfoJson);
		ItemCourseInfo mItemCourseInfo = new ItemCourseInfo();
		mItemCourseInfo.courseId = getLong(mJsonObject, "id");
		// Multiplying the int by 1000L widens it to long before the product, so 1700000000 s
		// becomes 1700000000000 ms without int overflow.
		mItemCourseInfo.courseStartTime = getInt(mJsonObject, "timeStart") * 1000L;
		mItemCourseInfo.courseEndTime = getInt(mJsonObject, "timeEnd") * 1000L;
		mItemCourseInfo.studentName = getString(mJsonObject, "StuRemarks");
		mItemCourseInfo.courseTypeId = getLong(mJsonObject, "courseID");
		mItemCourseInfo.courseStatus = getLong(mJsonObject, "status");
		JSONArray mStudentIdArray = getJSONArray(mJsonObject, "studentList");
		// Only index 0 is kept. An empty studentList makes getLong(0) throw JSONException.
		mItemCourseInfo.studentId = mStudentIdArray.getLong(0);
		return mItemCourseInfo;
	}
	
	/**
	 * 根据开始时间和结束时间获取课程信息，因为可能存在多个课程，取第一个课程信息即可
	 * @param mCourseInfoJsonByGetTime
	 * @return
	 * @throws JSONException
	 */
	public static ItemCourseInfo parserCourseInfoByTime(String mCourseInfoJsonByGetTime) throws JSONException {
		// Throws JSONException if the text is not a JSON object.
		JSONObject mJsonObject = new JSONObject(mCourseInfoJsonByGetTime);
		ItemCourseInfo mItemCourseInfo = new ItemCourseInfo();
		JSONArray mCourseListArray = getJSONArray(mJsonObject, "CourseList");
		for (int i = 0; i < mCourseListArray.length(); i++) {
			// The break at i == 1 limits the loop to the first course. An empty CourseList returns
			// an instance whose fields are all 0 or null.
			if(i == 1) break;
			JSONObject mCourseObject = mCourseListArray.getJSONObject(i);
			mItemCourseInfo.courseId = getLong(mCourseObject, "id");
			mItemCourseInfo.courseStartTime = getInt(mCourseObject, "timeStart") * 1000L;
			mItemCourseInfo.courseEndTime = getInt(mCourseObject, "timeEnd") * 1000L;
			mItemCourseInfo.studentName = getString(mCourseObject, "StuRemarks");
			mItemCourseInfo.courseTypeId = getLong(mCourseObject, "courseID");
			mItemCourseInfo.courseStatus = getLong(mCourseObject, "status");
			JSONArray mStudentIdArray = getJSONArray(mCourseObject, "studentList");
			mItemCourseInfo.studentId = mStudentIdArray.getLong(0);
		}
		return mItemCourseInfo;
	}
}

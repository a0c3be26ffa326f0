/*
 * Handles course-type JSON in three ways. It can look up one name by id in the cached
 * "courseTypeInCache" text, parse the list into ItemCourseType objects, or store each non-zero id
 * with its name through DBCourseTypeUtils. All three expect the same layout: an object whose
 * "CourseTypeList" holds items with "id" and "Name".
 */
package com.ralsatix.coach.entity;

import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCourseType extends JsonParserBase{
	//课程种类id
	public long courseTypeId;
	//课程种类
	public String courseTypeName;

	//根据课程种类id，得到课程名称
	public static String parserCourseTypeName(long mCourseId) throws JSONException {
		// An id of 0, no matching entry, or an unparsable cache all return this default name.
		String curCourseName = "默认课程";
		if(mCourseId != 0) {
			String mCourseTypesJson = DBCacheUtils.getInstance().getData("courseTypeInCache");
			try {
				// Parse errors inside this block are caught and printed rather than thrown, and
				// the default name is returned instead.
				JSONObject mJsonObject = new JSONObject(mCourseTypesJson);
				JSONArray mCourseTypeArray = getJSONArray(mJsonObject, "CourseTypeList");
				for (int i = 0; i < mCourseTypeArray.length(); i++) {
					JSONObject mCourseTypeObject = mCourseTypeArray.getJSONObject(i);
					// The id is read with getInt and widened to long for the comparison, while the
					// other two methods read the same key with getLong.
					long courseTypeId = getInt(mCourseTypeObject, "id");
					if(courseTypeId == mCourseId) {
						curCourseName = getString(mCourseTypeObject, "Name");
						// The first entry whose id matches wins.
						return curCourseName;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return curCourseName;
	}
	
	/**
	 * Throws JSONException if the text is not a JSON object; the result keeps the array order.
	 */
	public static List<ItemCourseType> parserCourseTypeData(String mCourseTypeJson) throws JSONException {
		List<ItemCourseType> mItemCourseTypes = new ArrayList<ItemCourseType>();
		JSONObject mJsonObject = new JSONObject(mCourseTypeJson);
		JSONArray mCourseTypeArray = getJSONArray(mJsonObject, "CourseTypeList");
		for (int i = 0; i < mCourseTypeArray.length(); i++) {
			JSONObject mCourseTypeObject = mCourseTypeArray.getJSONObject(i);
			ItemCourseType mItemCourseType = new ItemCourseType();
			mItemCourseType.courseTypeId = getLong(mCourseTypeObject, "id");
			mItemCourseType.courseTypeName = getString(mCourseTypeObject, "Name");
			mItemCourseTypes.add(mItemCourseType);
		}
		return mItemCourseTypes;
	}
	
	/**
	 * 将课程种类类型和类型id存入数据库中
	 * @param mCourseTypeJson
	 * @throws JSONException
	 */
	public static void saveCourseTypeInDataBase(String mCourseTypeJson) throws JSONException {
		JSONObject mJsonObject = new JSONObject(mCourseTypeJson);
		JSONArray mCourseTypeArray = getJSONArray(mJsonObject, "CourseTypeList");
		for (int i = 0; i < mCourseTypeArray.length(); i++) {
			JSONObject mCourseTypeObject = mCourseTypeArray.getJSONObject(i);
			long courseTypeId = getLong(mCourseTypeObject, "id");
			String courseTypeName = getString(mCourseTypeObject, "Name");
			// Entries with id 0 are not stored, matching the lookup above, which treats 0 as the
			// default course. Each stored id is keyed by its decimal string.
			if(courseTypeId != 0) {
				DBCourseTypeUtils.getInstance().saveData(String.valueOf(courseTypeId), courseTypeName);
			}
		}
	}
}

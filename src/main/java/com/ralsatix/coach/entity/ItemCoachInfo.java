/*
 * Maps a single coach-profile JSON object onto a fresh ItemCoachInfo, field by field, through the
 * JsonParserBase readers. Body measurements are read as doubles, while ids, gender, rank,
 * popularity and tuition are read as longs. The "Tags" array of objects is flattened into one
 * comma-joined string. Nothing is kept between calls.
 */
package com.ralsatix.coach.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCoachInfo extends JsonParserBase{
	
	//教练id
	public long coachId;
	//教练电话
	public String coachPhone;
	//真实姓名
	public String coachRealName;
	//头像
	public String coachAvatar;
	//性别
	public long coachGender;
	//个人首页
	public String coachHomePage;
	//身高
	public double coachHeight;
	//体重
	public double coachWeight;
	//胸围
	public double coachBust;
	//腰围
	public double coachWaist;
	//臀围
	public double coachHips;
	//所在省份code
	public String coachProvinceCode;
	//所在省份城市code
	public String coachCityCode;
	//城市名字
	public String coachCityName;
	//标签
	public String coachTags;
	//微信名字
	public String coachWechatName;
	//微信城市
	public String coachWechatCityName;
	//排名
	public long coachRank;
	//人气
	public long coachPopular;
	//毕业大学
	public String coachGraduateUniversity;
	//工作单位
	public String coachWorkCompany;
	//最少收费
	public long coachMinTuition;
	//最大收费
	public long coachMaxTuition;
	
	/**
	 * Throws JSONException if the text is not a JSON object.
	 */
	public static ItemCoachInfo parserCoachInfo(String mCoachInfo) throws JSONException {
		JSONObject mJsonObject = new JSONObject(mCoachInfo);
		ItemCoachInfo mItemCoachInfo = new ItemCoachInfo();
		mItemCoachInfo.coachId = getLong(mJsonObject, "CoachID");
		mItemCoachInfo.coachPhone = getString(mJsonObject, "Phone");
		mItemCoachInfo.coachRealName = getString(mJsonObject, "RealName");
		mItemCoachInfo.coachAvatar = getString(mJsonObject, "Avatar");
		mItemCoachInfo.coachGender = getLong(mJsonObject, "Gender");
		mItemCoachInfo.coachHomePage = getString(mJsonObject, "HomePage");
		mItemCoachInfo.coachHeight = getDouble(mJsonObject, "Height");
		mItemCoachInfo.coachWeight = getDouble(mJsonObject, "Weight");
		mItemCoachInfo.coachBust = getDouble(mJsonObject, "Bust");
		mItemCoachInfo.coachWaist = getDouble(mJsonObject, "Waist");
		mItemCoachInfo.coachHips = getDouble(mJsonObject, "Hips");
		mItemCoachInfo.coachProvinceCode = getString(mJsonObject, "ProvinceCode");
		mItemCoachInfo.coachCityCode = getString(mJsonObject, "CityCode");
		mItemCoachInfo.coachCityName = getString(mJsonObject, "CityName");
		JSONArray mTagsArray = getJSONArray(mJsonObject, "Tags");
		StringBuffer mTagsStringBuffer = new StringBuffer();
		// Every tag's Name is followed by a comma, so the result keeps a trailing comma: tags "A"
		// and "B" give "A,B,", and an empty array gives "".
		for (int i = 0; i < mTagsArray.length(); i++) {
			JSONObject mTagsObject = mTagsArray.getJSONObject(i);
			mTagsStringBuffer.append(getString(mTagsObject, "Name"));
			mTagsStringBuffer.append(",");
		}
		mItemCoachInfo.coachTags = mTagsStringBuffer.toString();
		mItemCoachInfo.coachWechatName = getString(mJsonObject, "WechatName");
		mItemCoachInfo.coachWechatCityName = getString(mJsonObject, "WechatCityName");
		mItemCoachInfo.coachRank = getLong(mJsonObject, "Rank");
		mItemCoachInfo.coachPopular = getLong(mJsonObject, "Popular");
		// The JSON keys differ from the field names here: "University" fills
		// coachGraduateUniversity and "Employer" fills coachWorkCompany.
		mItemCoachInfo.coachGraduateUniversity = getString(mJsonObject, "University");
		mItemCoachInfo.coachWorkCompany = getString(mJsonObject, "Employer");
		// Minimum and maximum tuition are read independently; nothing here checks that the minimum
		// is at most the maximum.
		mItemCoachInfo.coachMinTuition = getLong(mJsonObject, "MinTuition");
		mItemCoachInfo.coachMaxTuition = getLong(mJsonObject, "MaxTuition");
		
		return mItemCoachInfo;
	}

}

/*
 * Builds the list behind a city picker: a placeholder entry for the located city, one entry
 * wrapping fifteen hot cities, then every cached city sorted with PinyinComparator. The cached
 * city JSON comes from DBCacheUtils under "key_city_list". getCityCode scans that same cache to
 * map a place name to its city code. Each entry carries a CityItemType and a first-letter key.
 */
package com.ralsatix.coach.entity;

import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.widget.sideBar.CharacterParser;
import com.ralsatix.coach.widget.sideBar.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCity extends JsonParserBase{
	//城市名字
	public String cityName;
	//城市code编码
	public String cityCode;
	//所属类型
	public CityItemType type;
	//分类的首字母
	public String cityFirstLetters;
	//热门城市列表
	public List<ItemCity> hotCitys;

	/**
	 * CITY_LOCATE and CITY_HOT are each given to one synthetic entry in parserCityData; every
	 * cached city gets CITY_NORMAL.
	 */
	public static enum CityItemType{CITY_LOCATE, CITY_HOT, CITY_NORMAL}
	
	public static List<ItemCity> parserCityData() throws JSONException {
		// hotCityNames and hotCityCodes are parallel arrays: index i of one pairs with index i of
		// the other, so both must keep the same length and order.
		String[] hotCityNames = {"北京", "上海", "广州", "深圳", "杭州", "重庆", "成都", "天津", "武汉", "南京", "苏州", "西安", "昆明", "长沙", "大连"};
		String[] hotCityCodes = {"1:11", "1:31", "1:44:1", "1:44:3", "1:33:1", 
				"1:50", "1:51:1", "1:12", "1:42:1", "1:32:1", "1:32:5", "1:61:1", "1:53:1", "1:43:1", "1:21:2"};
		
		List<ItemCity> mCityData = new ArrayList<ItemCity>();
		//定位城市
		ItemCity locateCity = new ItemCity();
		locateCity.type = CityItemType.CITY_LOCATE;
		locateCity.cityName = "定位中...";
		// The two leading entries get "!" and "@" as letter keys, apart from the A–Z keys that
		// normal cities receive.
		locateCity.cityFirstLetters = "!";
		mCityData.add(locateCity);
		//热门城市，因为是List，所以这里复用实体类
		List<ItemCity> hotCities = new ArrayList<ItemCity>();
		for (int i = 0; i < hotCityNames.length; i++) {
			ItemCity hotCity = new ItemCity();
			hotCity.cityName = hotCityNames[i];
			hotCity.cityCode = hotCityCodes[i];
			hotCities.add(hotCity);
		}
		// The individual hot cities have no type or letter key. They live only in this wrapper's
		// hotCitys list, and the wrapper itself has an empty name.
		ItemCity hotCity = new ItemCity();
		hotCity.cityName = "";
		hotCity.type = CityItemType.CITY_HOT;
		hotCity.cityFirstLetters = "@";
		hotCity.hotCitys = hotCities;
		mCityData.add(hotCity);
		//获取已经排序好的城市数据
		mCityData.addAll(getSortCityByFirstLetters());
		
		return mCityData;
	}
	
	/**
	 * 获取已经排序好的城市数据
	 * @return
	 * @throws JSONException
	 */
	public static List<ItemCity> getSortCityByFirstLetters() throws JSONException {
		//获取城市列表json
		String mCityJson = DBCacheUtils.getInstance().getData("key_city_list");
		// Throws JSONException if the cached text is not a JSON array.
		JSONArray cityArray = new JSONArray(mCityJson);
		//用来接收最后的数据
		List<ItemCity> mSortList = new ArrayList<ItemCity>();
		for (int i = 0; i < cityArray.length(); i++) {
			JSONObject cityObject = cityArray.getJSONObject(i);
			ItemCity mSortObject = new ItemCity();
			mSortObject.type = CityItemType.CITY_NORMAL;
			mSortObject.cityName = getString(cityObject, "cityName");
			mSortObject.cityCode = getString(cityObject, "cityCode");
			//汉字转换成拼音
			String pinyin = CharacterParser.getInstance().getSelling(mSortObject.cityName);
			//重庆直接指定拼音为chongqing
			if (mSortObject.cityName.equals("重庆")) {
				// The converter's output is replaced for 重庆 so that its key comes out as C.
				pinyin = "chongqing";
			}
			//取出首字母
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// If the first character is not A–Z after upper-casing, cityFirstLetters stays null.
			if(sortString.matches("[A-Z]")){
				mSortObject.cityFirstLetters = sortString;
			}
			mSortList.add(mSortObject);
		}
		
		//根据a-z进行排序已经转换后的市名
		java.util.Collections.sort(mSortList, new PinyinComparator());
		return mSortList;
	}
	
	/**
	 * Returns the code of the first cached city whose trimmed name occurs inside mCityName. For
	 * example, "北京市" matches the entry "北京". Earlier entries win when several match, and the
	 * method returns null when none matches.
	 */
	public static String getCityCode(String mCityName) throws JSONException {
		String mCityJson = DBCacheUtils.getInstance().getData("key_city_list");
		JSONArray cityArray = new JSONArray(mCityJson);
		for (int i = 0; i < cityArray.length(); i++) {
			JSONObject cityObject = cityArray.getJSONObject(i);
			//获取一个城市名字
			String locationName = getString(cityObject, "cityName").trim();
			//获取对应城市的cityCode
			String cityCode = getString(cityObject, "cityCode");
			if (mCityName.contains(locationName)) {
				return cityCode;
			}
		}
		return null;
	}
}

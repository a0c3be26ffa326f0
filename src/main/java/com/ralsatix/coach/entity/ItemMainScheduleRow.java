/*
 * Models a coach's schedule as a sequence of lessons and empty half-hour slots. parserRows and
 * parserJsonArrayToList build lesson rows from server JSON or from a saved
 * ItemMainScheduleSendData, converting second timestamps to milliseconds. makeItemsAWholeDay and
 * makeItemsAWholeWeek then pad the gaps with Empty rows. parserListToJsonArray walks such a padded
 * list back into JSON by replaying slot lengths from a start time, counting one hour per lesson
 * and half an hour per Empty row.
 */
package com.ralsatix.coach.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMainScheduleRow extends JsonParserBase{
	//Empty、Normal和Insert可以用来表示一个课程时间段的类型,如果需要返回一个纯空的时间段,构造好之后,type属性的默认值就是Empty
	public Type type = Type.Empty;
	/**
	 * startTime and endTime are epoch milliseconds; both parsers multiply the JSON seconds by
	 * 1000.
	 */
	public long startTime;
	public long endTime;
	public int courseSpeciesId;
	/**
	 * Raw status code from the source JSON. parserRows maps 1 to Normal while
	 * parserJsonArrayToList maps 0 to Normal, and parserListToJsonArray writes Normal back as 0.
	 */
	public int status;
	public int studentId;
	public String studentName;
	public int id;
	public static enum Type{Empty,Normal,Insert,Done,Overdue}

	/**
	 * Math.random() is in [0,1), so ids run from -1 down to -1,000,000,000 and are always
	 * negative. The parsers overwrite this id with the JSON id, and parserListToJsonArray sends an
	 * id only when it is positive.
	 */
	public ItemMainScheduleRow(){
		//本地新建的时间段使用随机负数id
		id = (int) -(Math.random() * 1000000000 + 1);
	}

	/**
	 * Copies field by field and keeps the source id, overwriting the constructor's random one. A
	 * null newType keeps the source type.
	 */
	public static ItemMainScheduleRow copyItem(ItemMainScheduleRow srcItem,Type newType){
		ItemMainScheduleRow newItem = new ItemMainScheduleRow();
		newItem.id = srcItem.id;
		newItem.startTime = srcItem.startTime;
		newItem.endTime = srcItem.endTime;
		newItem.courseSpeciesId = srcItem.courseSpeciesId;
		newItem.status = srcItem.status;
		if(newType != null){
			newItem.type = newType;
		}else{
			newItem.type = srcItem.type;
		}
		newItem.studentName = srcItem.studentName;
		newItem.studentId = srcItem.studentId;
		return newItem;
	}

/***把ItemMainScheduleRow列表中的元素拷贝一份并组成一个新的列表并返回
 * @param srcList
 * @return
 */
public static List<ItemMainScheduleRow> copyList(List<ItemMainScheduleRow> srcList){
	List<ItemMainScheduleRow> newList = new ArrayList<ItemMainScheduleRow>();
	// Each element goes through copyItem with a null type, so types are kept and later field edits
	// on the copies leave srcList's rows unchanged.
	for(ItemMainScheduleRow item:srcList)newList.add(copyItem(item,null));
	return newList;
}
/**
 * Reads "CourseList" into lesson rows and keeps only those whose status is 1, 3 or 6.
 */
public static List<ItemMainScheduleRow> parserRows(String jsonResult) throws JSONException{
	JSONObject jsonObject = new JSONObject(jsonResult);
	List<ItemMainScheduleRow> timeList = new ArrayList<ItemMainScheduleRow>();
	//JA -> Json Array
	JSONArray jaTemp = getJSONArray(jsonObject,"CourseList");
	for(int i = 0; i < jaTemp.length(); i++){
		JSONObject tempItem = jaTemp.getJSONObject(i);
		ItemMainScheduleRow itemRow = new ItemMainScheduleRow();
		itemRow.id = getInt(tempItem,"id");
		//时间戳转换为毫秒再存入
		itemRow.startTime = getLong(tempItem,"timeStart") * 1000;
		itemRow.endTime = getLong(tempItem,"timeEnd") * 1000;
		itemRow.courseSpeciesId = getInt(tempItem,"courseID");
		//状态 1：Normal 3：Done 6：Overdue,其余状态跳过
		itemRow.status = getInt(tempItem, "status");
		if(itemRow.status == 1){
			itemRow.type = Type.Normal;
		}else if(itemRow.status == 3){
			itemRow.type = Type.Done;
		}else if(itemRow.status == 6){
			itemRow.type = Type.Overdue;
		}else{
			// Rows with any other status are dropped before their student data is read, so they
			// never reach the list.
			continue;
		}
		itemRow.studentName = getString(tempItem, "StuRemarks");
		//只取第一个学员
		JSONArray studentIdJSONArray = getJSONArray(tempItem, "studentList");
		if(studentIdJSONArray.length() > 0){
			// When studentList is empty, studentId stays 0.
			itemRow.studentId = studentIdJSONArray.getInt(0);//通过getInt() 找到数据
		}
		// Inserting at index 0 reverses the JSON order, so courses A, B, C come out as C, B, A.
		// makeItemsAWholeDay pads by comparing each row with the previous row's end, so it needs
		// ascending start times.
		timeList.add(0,itemRow);
	}
	return timeList;
}

/***根据时间点列表生成一天的课程表List  一天48个时间段(包含空节)
 * @param srcList
 * @param sendTime
 * @return
 */
public static List<ItemMainScheduleRow> makeItemsAWholeDay(List<ItemMainScheduleRow> srcList,long sendTime){
	//一天48个时间段，48×0.5个小时=24小时
	final int everyItemTime = 30;//每个Item的时长(分钟)
	//长整型
	final long onceDayTimeMillis = 60 * 60 *24 * 1000L;
	//resultList是我们最终返回的List
	List<ItemMainScheduleRow> resultList = new ArrayList<ItemMainScheduleRow>();
	// tempTime tracks the end of the last placed row and starts at sendTime.
	long tempTime = sendTime;
	long nextTime;
	for(int i = 0; i < srcList.size(); i++){
		ItemMainScheduleRow currItem = srcList.get(i);
		if(currItem.startTime > tempTime){
			nextTime = currItem.startTime - tempTime;
			// The gap is floored to whole half-hours. A lesson starting 75 minutes after tempTime
			// gets 2 Empty rows (75 / 30 = 2), and the leftover 15 minutes is dropped.
			for(int j = 0;j < nextTime / (60 * 1000 * everyItemTime); j++){
				//用空节补满课程之前的时间
				resultList.add(new ItemMainScheduleRow());
			}
		}
		resultList.add(currItem);
		tempTime = currItem.endTime;
	}
	// Fills the rest of the day in 30-minute steps. With no lessons this adds 48 Empty rows; a
	// lesson ending at sendTime + 23h leaves 2 rows.
	while(tempTime < sendTime + onceDayTimeMillis){
		resultList.add(new ItemMainScheduleRow());
		//时间段换档
		tempTime += everyItemTime * 60 * 1000;
	}
	return resultList;

}

/***把包含所有时间段的单个时间段列表按照每天组成七个不同的时间段列表放到一个大的列表中返回
 * @param srcList
 * @param sendTime
 * @return
 */
public static List<List<ItemMainScheduleRow>> makeItemsAWholeWeek(List<ItemMainScheduleRow> srcList,long sendTime){
	final int everyItemTime = 30;//每个Item的时长(分钟)
	// 24 * 60 / 30 = 48 half-hour slots per day.
	final int itemsPerDay = 24 * 60 / everyItemTime;
	//长整型
	final long onceDayTimeMillis = 60 * 60 *24 * 1000L;
	final long onceWeekTimeMillis = onceDayTimeMillis * 7;
	//resultList是我们最终返回的List,dayList是整周的时间段
	List<List<ItemMainScheduleRow>> resultList = new ArrayList<List<ItemMainScheduleRow>>();
	List<ItemMainScheduleRow> dayList = new ArrayList<ItemMainScheduleRow>();
	long tempTime = sendTime;
	long nextTime;
	for(int i = 0; i < srcList.size(); i++){
		ItemMainScheduleRow currItem = srcList.get(i);
		// Empty rows in srcList are skipped, so an already padded list can be passed back in and
		// is re-padded from its lessons alone.
		if(currItem.type == Type.Empty)continue;
		if(currItem.startTime > tempTime){
			nextTime = currItem.startTime - tempTime;
			for(int j = 0;j < nextTime / (60 * 1000 * everyItemTime); j++){
				//用空节补满课程之前的时间
				dayList.add(new ItemMainScheduleRow());
			}
		}
		dayList.add(currItem);
		tempTime = currItem.endTime;
	}
	// Pads up to sendTime plus seven days; with no lessons this gives 7 × 48 = 336 Empty rows.
	while(tempTime < sendTime + onceWeekTimeMillis){
		dayList.add(new ItemMainScheduleRow());
		//时间段换档
		tempTime += everyItemTime * 60 * 1000;
	}
	// Splits dayList into days by counting half-hours: an Empty row adds 1 and a lesson adds 2,
	// whatever its real length. A day closes when the count reaches 48 times the next day number,
	// for example after 48 Empty rows or after 46 Empty rows plus one lesson.
	int index = 0;
	int halfHourCount = 0;
	int days = 0;
	List<ItemMainScheduleRow> thisDayList = new ArrayList<ItemMainScheduleRow>();
	while(index < dayList.size()){
		thisDayList.add(dayList.get(index));
		if(dayList.get(index).type == Type.Empty){
			halfHourCount++;
		}else{
			//课程占一个小时,即两个时间段
			halfHourCount += 2;
		}
		// If a lesson carries the count from 47 to 49, 49 / 48 still equals 1, so the day closes
		// there and the extra half-hour counts toward the next day. Rows after the last completed
		// day stay in thisDayList and are not returned.
		if((halfHourCount / itemsPerDay) == (days + 1)){
			//满一天的时间段后换下一天
			resultList.add(thisDayList);
			thisDayList = new ArrayList<ItemMainScheduleRow>();
			days++;
		}
		index++;
	}
	return resultList;
}

/***通过传入时间段的列表和起始时间,将这一周(或者这一天)的时间段生成按照课程状态的JsonArray,用于提交给服务端
 * @param sourceList
 * @param sendTime
 * @return
 * @throws JSONException
 */
public static JSONArray parserListToJsonArray(List<ItemMainScheduleRow> sourceList,long sendTime) throws JSONException{
	JSONArray plantList = new JSONArray();
	long tempTime = sendTime;
	for(int i = 0; i < sourceList.size(); i++){
		JSONObject plantObj = new JSONObject();
		ItemMainScheduleRow currItem = sourceList.get(i);
		//开始时间转换为秒
		plantObj.put("timeStart", (tempTime / 1000));
		if(currItem.type == Type.Normal){
			plantObj.put("status", 0);
			//一个小时后加入timeEnd
			tempTime += 60 * 60 * 1000;
			plantObj.put("timeEnd", tempTime / 1000);
		}else if(currItem.type == Type.Done){
			plantObj.put("status", 3);
			//一个小时后加入timeEnd
			tempTime += 60 * 60 * 1000;
			plantObj.put("timeEnd", tempTime / 1000);
		}else if(currItem.type == Type.Overdue){
			plantObj.put("status", 6);
			//一个小时后加入timeEnd
			tempTime += 60 * 60 * 1000;
			plantObj.put("timeEnd", tempTime / 1000);
		}else{
			//空节只推进半小时,不加入结果
			tempTime += 30 * 60 * 1000;
			plantObj.put("timeEnd", (tempTime / 1000));
			plantObj.put("status", 0);
			// The object built for an Empty row is discarded by continue; only the half-hour
			// advance of tempTime matters.
			continue;
		}
		// Rows created locally carry negative ids, so the "id" key is left out for them.
		if(currItem.id > 0){
			plantObj.put("id", currItem.id);
		}
		plantObj.put("courseID", currItem.courseSpeciesId);
		plantObj.put("studentName", currItem.studentName);
		JSONArray studentList = new JSONArray();
		// Only the single studentId is sent, which is 0 when none was set.
		studentList.put(currItem.studentId);
		plantObj.put("studentList", studentList);
		plantList.put(plantObj);
	}
	return plantList;
}

/***把保存的json数据解析并生成一天的时间段列表
* @param json
* @return
* @throws JSONException
*/
public static List<ItemMainScheduleRow> parserDataJsonToDayList(ItemMainScheduleSendData json) throws JSONException{
	List<ItemMainScheduleRow> timeList = parserJsonArrayToList(json);
	return makeItemsAWholeDay(timeList,json.startTime);
}
/**
 * Week counterpart of parserDataJsonToDayList. Both read json.data as a JSON array with the keys
 * parserListToJsonArray writes and use json.startTime as the padding origin.
 */
public static List<List<ItemMainScheduleRow>> parserDataJsonToWeekList(ItemMainScheduleSendData json) throws JSONException{
	List<ItemMainScheduleRow> timeList = parserJsonArrayToList(json);
	return makeItemsAWholeWeek(timeList,json.startTime);
}

/***把保存的JsonArray解析为只包含课程的时间段列表,每个课程时长一个小时
* @param json
* @return
* @throws JSONException
*/
private static List<ItemMainScheduleRow> parserJsonArrayToList(ItemMainScheduleSendData json) throws JSONException{
	List<ItemMainScheduleRow> timeList = new ArrayList<ItemMainScheduleRow>();
	// json.data must be JSON array text; malformed text throws JSONException.
	JSONArray ja = new JSONArray(json.data);
	for(int i = 0; i < ja.length(); i++){
		JSONObject jo = ja.getJSONObject(i);
		ItemMainScheduleRow currItem = new ItemMainScheduleRow();
		currItem.startTime = getLong(jo,"timeStart") * 1000;
		// endTime is fixed at one hour after the start; no end time is read from the data.
		currItem.endTime = currItem.startTime + 60 * 60 * 1000;
		//状态 0：Normal 3：Done 6：Overdue
		currItem.status = getInt(jo, "status");
		switch(currItem.status){
		case 0:
			currItem.type = Type.Normal;
			break;
		case 3:
			currItem.type = Type.Done;
			break;
		case 6:
			currItem.type = Type.Overdue;
			break;
		// Unknown status codes leave the type Empty, but the row is still added.
		// makeItemsAWholeWeek skips such a row, while makeItemsAWholeDay places it like a lesson.
		default:
			break;
		}
		currItem.id = getInt(jo, "id");
		currItem.courseSpeciesId = getInt(jo, "courseID");
		JSONArray studentIdJSONArray = getJSONArray(jo, "studentList");
		//只取学生列表的第一个
		currItem.studentId = studentIdJSONArray.getInt(0);
		currItem.studentName = getString(jo, "studentName");
		timeList.add(currItem);
	}
	return timeList;
}

/***判断两个列表去掉空节后是否相同
* @param newList
* @param listSendToFragment
* @return
*/
public static boolean isTheSameList(List<ItemMainScheduleRow> newList,
		List<ItemMainScheduleRow> listSendToFragment) {
	// An empty listSendToFragment counts as equal to anything, and this check runs before any
	// removal.
	if(listSendToFragment.size() == 0)return true;
	//先去掉两个列表中的空节
	for(int i = newList.size()-1; i >= 0; i--){
		// Empty rows are removed from the callers' own lists, not from copies, so both arguments
		// are changed in place.
		if(newList.get(i).type == Type.Empty)newList.remove(i);
	}
	for(int i = listSendToFragment.size()-1; i >= 0; i--){
		if(listSendToFragment.get(i).type == Type.Empty)listSendToFragment.remove(i);
	}
	boolean isTheSameList = true;
	if(newList.size() != listSendToFragment.size())return false;
	// Compares rows pairwise by index, so the same lessons in a different order count as
	// different; studentName is not compared.
	for(int i = newList.size()-1; i >= 0; i--){
		ItemMainScheduleRow newItem = newList.get(i);
		ItemMainScheduleRow newItem2 = listSendToFragment.get(i);
		if(    newItem.type != newItem2.type
			|| newItem.id != newItem2.id
			|| newItem.startTime != newItem2.startTime
			|| newItem.endTime != newItem2.endTime
			|| newItem.courseSpeciesId != newItem2.courseSpeciesId
			|| newItem.status != newItem2.status
			|| newItem.studentId != newItem2.studentId)
			return false;
	}
	return isTheSameList;
}
}

/*
 * Builds entries for the home screen's mixed list. itemType 0 rows are lessons from a "CourseList"
 * reply, while types 1 and 2 are messages read from the local cache under "messageListInCache".
 * Each parser fills only the fields its kind uses and leaves the rest at their defaults, so
 * readers branch on itemType. parserTaskAllStatusCourseTimeData keeps only start and end times.
 */
package com.ralsatix.coach.entity;

import android.text.TextUtils;

import com.ralsatix.coach.db.tabutils.DBCacheUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMainTasksCourse extends JsonParserBase{
	public long courseSpeciesId;
	public long courseStartTime;
	public long courseEndTime;
	public long courseScheduleId;
	public long courseScheduleStatus;
	public List<ItemStudent> studentsList;
	public String studentIds;
	public String studentName;

	public boolean taskListIsUnReadMsg;//是否是未读消息
	public String taskListMsgTitle;
	public String taskListMsgContent;
	public String taskListMsgArticleImgUrl;
	public String taskListMsgLink;
	public long taskListMsgId;

	public int itemType;//2为带图消息 1为消息 0为 任务课
	/**服务端将msg图片按照如下方式打包  <img=http://img.example/files/uploads/sample.jpg>
	* 主页消息列表,最多取5条未读消息
	* @return
	* @throws JSONException
	*/
	public static List<ItemMainTasksCourse> parserMainTaskMessageData() throws JSONException {
		//缓存中的消息列表
		String lastMsgJsonData = DBCacheUtils.getInstance().getData("messageListInCache");

		// A null or empty cache value returns an empty list before any JSON is parsed.
		List<ItemMainTasksCourse> lastMsgTasksList = new ArrayList<ItemMainTasksCourse>();
		if(TextUtils.isEmpty(lastMsgJsonData)) return lastMsgTasksList;
		JSONObject mJSONObject = new JSONObject(lastMsgJsonData);
		JSONArray mLastMsgTaskArray = getJSONArray(mJSONObject, "MsgList");
		for(int i = 0; i < mLastMsgTaskArray.length(); i++){
			ItemMainTasksCourse itemTasksList = new ItemMainTasksCourse();
			itemTasksList.itemType = 1;
			JSONObject lastMsgTaskItem = mLastMsgTaskArray.getJSONObject(i);
			itemTasksList.taskListMsgId = getLong(lastMsgTaskItem, "MsgID");
			itemTasksList.taskListMsgTitle = getString(lastMsgTaskItem, "Title");
			itemTasksList.taskListMsgContent = getString(lastMsgTaskItem, "Msg");
			String msgString = getString(lastMsgTaskItem, "Msg");
			//判断msg是否携带图片链接
			if(msgString.startsWith("<img=http") && msgString.contains(".jpg>")){
				itemTasksList.itemType = 2;
				//截取图片标签,取出其中的链接,剩余部分作为正文
				String urlXML = msgString.substring(0,msgString.indexOf(".jpg>")+".jpg>".length());
				itemTasksList.taskListMsgArticleImgUrl = urlXML.substring(urlXML.indexOf("http"),urlXML.length()-1);
				// urlXML is the message's own prefix, so indexOf returns 0 and the content is
				// everything after the tag.
				itemTasksList.taskListMsgContent = msgString.substring(msgString.indexOf(urlXML)+urlXML.length(), msgString.length());
			}
			itemTasksList.taskListMsgLink = getString(lastMsgTaskItem, "Url");
			//0是未读消息
			itemTasksList.taskListIsUnReadMsg = (getLong(lastMsgTaskItem, "Status") == 0);
			// Read messages are dropped, and parsing stops at the fifth unread one, so at most
			// five items come back, in cache order.
			if(itemTasksList.taskListIsUnReadMsg){
				lastMsgTasksList.add(itemTasksList);
				//显示五条未读消息
				if(lastMsgTasksList.size() == 5){
					break;
				}
			}
		}
		return lastMsgTasksList;
	}
	
	//主页上的课程列表
	public static List<ItemMainTasksCourse> parserCourseListData(String courseListData) throws JSONException{
		JSONObject jsonObject = new JSONObject(courseListData);
		List<ItemMainTasksCourse> timeList = new ArrayList<ItemMainTasksCourse>();
		//JA -> Json Array
		JSONArray jaTemp = getJSONArray(jsonObject,"CourseList");
		for(int i = 0; i < jaTemp.length(); i++){
			JSONObject tempItem = jaTemp.getJSONObject(i);
			ItemMainTasksCourse itemRow = new ItemMainTasksCourse();
			itemRow.itemType = 0;
			// Unlike ItemMainScheduleRow.parserRows, rows of every status are kept and every
			// student is listed, not just the first.
			itemRow.courseScheduleId = getLong(tempItem, "id");
			//时间戳转换为毫秒再存入
			itemRow.courseStartTime = getLong(tempItem,"timeStart") * 1000;
			itemRow.courseEndTime = getLong(tempItem,"timeEnd") * 1000;
			itemRow.courseSpeciesId = getLong(tempItem,"courseID");
			itemRow.courseScheduleStatus = getInt(tempItem, "status");
			itemRow.studentName = getString(tempItem, "StuRemarks");
			//获取学员的数据
			JSONArray studentIdJSONArray = getJSONArray(tempItem, "studentList");
			List<ItemStudent> studentList = new ArrayList<ItemStudent>();
			for(int j = 0;j < studentIdJSONArray.length(); j++){
				ItemStudent itemStudent = new ItemStudent();
				itemStudent.studentId = studentIdJSONArray.getLong(j);
				studentList.add(itemStudent);
			}
			itemRow.studentsList = studentList;
			// studentIds keeps the raw array text, for example "[12,34]".
			itemRow.studentIds = studentIdJSONArray.toString();
			timeList.add(itemRow);
		}
		return timeList;
	}
	
	//服务器上所有的课程安排的时间
	public static List<ItemMainTasksCourse> parserTaskAllStatusCourseTimeData(String courseListData) throws JSONException{
		JSONObject jsonObject = new JSONObject(courseListData);
		List<ItemMainTasksCourse> timeList = new ArrayList<ItemMainTasksCourse>();
		//JA -> Json Array
		JSONArray jaTemp = getJSONArray(jsonObject,"CourseList");
		for(int i = 0; i < jaTemp.length(); i++){
			JSONObject tempItem = jaTemp.getJSONObject(i);
			// Only the times are filled; itemType stays 0 and the other fields keep their
			// defaults.
			ItemMainTasksCourse itemRow = new ItemMainTasksCourse();
			//时间戳转换为毫秒再存入
			itemRow.courseStartTime = getLong(tempItem,"timeStart") * 1000;
			itemRow.courseEndTime = getLong(tempItem,"timeEnd") * 1000;
			timeList.add(itemRow);
		}
		return timeList;
	}
}

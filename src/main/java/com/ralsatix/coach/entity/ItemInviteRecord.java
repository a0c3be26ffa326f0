/*
 * Turns an invitation-list JSON reply into one record per invited friend, holding name, avatar and
 * message text. parserInviteData reads the "InvitedList" array through the inherited
 * JsonParserBase getters and keeps the array's order.
 */
package com.ralsatix.coach.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemInviteRecord extends JsonParserBase{
	public String invitePeopleName;         //好友名字
	public String invitePeopleAvatar;       //好友头像
	public String inviteMsg;                //邀请内容
	
	public static List<ItemInviteRecord> parserInviteData(String inviteJson) throws JSONException{
		JSONObject inviteObj = new JSONObject(inviteJson);
		JSONArray inviteInfoArray = getJSONArray(inviteObj, "InvitedList");
		List<ItemInviteRecord> inviteList = new ArrayList<ItemInviteRecord>();
		ItemInviteRecord itemInviteRecord;
		JSONObject mJSONObject;
		// One record is appended per array element, so an empty "InvitedList" gives an empty list,
		// not null.
		for(int i = 0;i < inviteInfoArray.length();i++){
			mJSONObject = inviteInfoArray.getJSONObject(i);
			itemInviteRecord = new ItemInviteRecord();
			itemInviteRecord.invitePeopleAvatar = getString(mJSONObject, "Avatar");
			itemInviteRecord.inviteMsg = getString(mJSONObject, "Msg");
			itemInviteRecord.invitePeopleName = getString(mJSONObject, "Name");
			inviteList.add(itemInviteRecord);
		}
		return inviteList;
	}
}

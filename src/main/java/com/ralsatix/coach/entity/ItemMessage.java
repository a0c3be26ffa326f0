/*
 * Parses a message-list reply into ItemMessage entries in array order and keeps read and unread
 * messages alike. An entry whose text opens with an image tag is split into an image URL and body
 * text.
 */
package com.ralsatix.coach.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMessage extends JsonParserBase{
	public int msgType; //1为带图的文本混排 0为 全文本
	public long msgId;
	public String msgTitle;
	public String msgContent;
	public String msgArticleImgUrl;
	public String msgLink;
	public boolean isUnReadMsg;

	/**服务端将msg图片按照如下方式打包  <img=http://img.example/files/uploads/sample.jpg>
	* @return
	* @throws JSONException
	*/
	public static List<ItemMessage> parserMessageListData(String msgListData) throws JSONException {
		JSONObject jsonObject = new JSONObject(msgListData);
		List<ItemMessage> msgList = new ArrayList<ItemMessage>();
		//JA -> Json Array
		JSONArray jaTemp = getJSONArray(jsonObject,"MsgList");
		for(int i = 0; i < jaTemp.length(); i++){
			ItemMessage msgItem = new ItemMessage();
			JSONObject tempItem = jaTemp.getJSONObject(i);
			msgItem.msgType = 0;
			msgItem.msgId = getLong(tempItem, "MsgID");
			msgItem.msgTitle = getString(tempItem, "Title");
			msgItem.msgContent = getString(tempItem, "Msg");
			String msgString = getString(tempItem, "Msg");
			//判断msg是否携带图片链接
			if(msgString.startsWith("<img=http") && msgString.contains(".jpg>")){
				msgItem.msgType = 1;
				//截取图片标签,取出其中的链接,剩余部分作为正文
				String urlXML = msgString.substring(0,msgString.indexOf(".jpg>")+".jpg>".length());
				// Skips the "<img=" part and drops the closing ">", so the URL keeps its ".jpg"
				// ending.
				msgItem.msgArticleImgUrl = urlXML.substring(urlXML.indexOf("http"),urlXML.length()-1);
				msgItem.msgContent = msgString.substring(msgString.indexOf(urlXML)+urlXML.length(), msgString.length());
			}
			msgItem.msgLink = getString(tempItem, "Url");
			//0是未读消息
			msgItem.isUnReadMsg = (getLong(tempItem, "Status") == 0);
			msgList.add(msgItem);
		}
		return msgList;
	}
}

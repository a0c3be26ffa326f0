/*
 * Builds one push message from the push's custom JSON and its separately passed text, which
 * becomes msgContent unchanged.
 */
package com.ralsatix.coach.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPushMessage extends JsonParserBase {
    public int msgType;
    public String msgTitle;
    public String msgContent;
    public String msgCourseId;
    public String msgStudentId;
    public String msgTxtLink;
    public String msgWebUrl;

    public static ItemPushMessage parserPushMessageData(String customData, String message) throws JSONException {
        JSONObject jsonObject = new JSONObject(customData);
        ItemPushMessage itemPushMessage = new ItemPushMessage();
        itemPushMessage.msgContent = message;
        // getString gives null for a missing or JSON-null PUSH_TYPE, and Integer.parseInt then
        // throws NumberFormatException, not JSONException; "3" gives 3.
        itemPushMessage.msgType = Integer.parseInt(getString(jsonObject, "PUSH_TYPE"));
        itemPushMessage.msgTitle = getString(jsonObject, "CUSTOM_TITLE");
        // An empty or missing title falls back to a fixed default title; the other fields stay
        // null when their keys are absent.
        if (TextUtils.isEmpty(itemPushMessage.msgTitle)) {
            itemPushMessage.msgTitle = "系统消息";
        }
        itemPushMessage.msgCourseId = getString(jsonObject, "CUSTOM_COURSE_ID");
        itemPushMessage.msgStudentId = getString(jsonObject, "CUSTOM_STUDENT_ID");
        itemPushMessage.msgTxtLink = getString(jsonObject, "CUSTOM_URL");
        itemPushMessage.msgWebUrl = getString(jsonObject, "CUSTOM_MSG_URL");
        return itemPushMessage;
    }
}

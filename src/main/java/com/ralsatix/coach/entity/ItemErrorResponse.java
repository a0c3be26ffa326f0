/*
 * Models a server error reply as a numeric code, a message and an optional "datum" object. It can
 * also build a fixed fallback reply JSON for network failures, in a form the parser accepts.
 */
package com.ralsatix.coach.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemErrorResponse{
	//服务器返回的状态值
	public int code;
	//服务器返回的错误信息
	public String message;
	//服务器返回的JSONObject（备用）
	public JSONObject datumObject;
	
	public static ItemErrorResponse parserErrorResponseData(String mErrorResponseJson) throws JSONException {
		JSONObject mJsonObject = new JSONObject(mErrorResponseJson);
		ItemErrorResponse mItemErrorResponse = new ItemErrorResponse();
		// These use JSONObject's own getters, so a missing or non-numeric "code", or a missing
		// "message", throws JSONException.
		mItemErrorResponse.code = mJsonObject.getInt("code");
		mItemErrorResponse.message = mJsonObject.getString("message");
		// datumObject stays null when "datum" is absent or is JSON null.
		if(mJsonObject.has("datum") && !mJsonObject.isNull("datum")) {
			mItemErrorResponse.datumObject = mJsonObject.getJSONObject("datum");
		}
		return mItemErrorResponse;
	}
	
	public static String createErrorResponseJson() throws JSONException {
		JSONObject mJsonObject = new JSONObject();
		mJsonObject.put("message", "网络不给力呀");
		// The code is stored as the string "1000"; getInt in the parser converts numeric strings,
		// so this reply parses back to code 1000.
		mJsonObject.put("code", "1000");
		// In org.json, putting a null value removes the key, so "datum" is absent from the output
		// and the parser leaves datumObject null.
		mJsonObject.put("datum", null);
		return mJsonObject.toString();
	}
}

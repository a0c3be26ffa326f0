/*
 * Maps a login reply's token fields and phone number onto one ItemLoginInfo, using the JSON key
 * names noted beside each field.
 */
package com.ralsatix.coach.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemLoginInfo extends JsonParserBase{
	
	public String accessToken;     //access_token
	public String tokenType;       //token_type
	public long tokenDuration;     //expires_in
	public String refreshToken;    //refresh_token
	public String userPhoneNumber; //phone
	
	public static ItemLoginInfo parserLoginInfoData(String loginData) throws JSONException{
		JSONObject loginObj = new JSONObject(loginData);
		ItemLoginInfo loginInfoItem = new ItemLoginInfo();
		loginInfoItem.accessToken = getString(loginObj, "access_token");
		loginInfoItem.tokenType = getString(loginObj, "token_type");
		// The value is stored exactly as read from "expires_in"; no unit conversion is applied
		// here.
		loginInfoItem.tokenDuration = getLong(loginObj, "expires_in");
		loginInfoItem.refreshToken = getString(loginObj, "refresh_token");
		loginInfoItem.userPhoneNumber = getString(loginObj, "phone");
		return loginInfoItem;
	}
}

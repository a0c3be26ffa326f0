/*
 * Parses a device-configuration JSON object into three strings read by key through JsonParserBase:
 * an instruction URL, a company contact and a company email. Throws JSONException if the text is
 * not a JSON object.
 */
package com.ralsatix.coach.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDeviceConfig extends JsonParserBase{
	//设置说明Url
	public String instructionUrl;
	//公司联系方式
	public String companyContact;
	//公司邮箱
	public String companyEmail;
	
	public static ItemDeviceConfig parserDeviceConfig(String mDeviceConfigJson) throws JSONException {
		JSONObject mJsonObject = new JSONObject(mDeviceConfigJson);
		ItemDeviceConfig mDeviceConfig = new ItemDeviceConfig();
		mDeviceConfig.instructionUrl = getString(mJsonObject, "InstructionUrl");
		mDeviceConfig.companyContact = getString(mJsonObject, "CompanyContact");
		mDeviceConfig.companyEmail = getString(mJsonObject, "CompanyEmail");
		return mDeviceConfig;
	}
}

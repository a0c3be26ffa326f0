/*
 * Extracts the "id" string from a JSON object; the class has no fields and exists only for this
 * static parser.
 */
package com.ralsatix.coach.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemCharge extends JsonParserBase {

	
	public static String parserCharge(String mChargeJson) throws JSONException {
		JSONObject mChargeJsonObject = new JSONObject(mChargeJson);
		String charge = getString(mChargeJsonObject, "id");
		return charge;
	}
}

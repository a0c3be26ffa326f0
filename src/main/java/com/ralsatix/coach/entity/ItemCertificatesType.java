/*
 * Parses the "Certificates" array of a JSON object into a list of certificate-type id and name
 * pairs, one ItemCertificatesType per element, in array order.
 */
package com.ralsatix.coach.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCertificatesType extends JsonParserBase{
	//证书类型id
	public long certificateTypeId;
	//证书类型名字
	public String certificatesTypeName;
	
	/**
	 * Throws JSONException if the input text is not a JSON object; an empty array yields an empty
	 * list.
	 */
	public static List<ItemCertificatesType> parserCertificatesType(String mCertificatesJson) throws JSONException {
		JSONObject mJsonObject = new JSONObject(mCertificatesJson);
		JSONArray mCertificatesJsonArray = getJSONArray(mJsonObject, "Certificates");
		List<ItemCertificatesType> mItemCertificatesTypeList = new ArrayList<ItemCertificatesType>();
		for (int i = 0; i < mCertificatesJsonArray.length(); i++) {
			JSONObject certificatesObject = mCertificatesJsonArray.getJSONObject(i);
			ItemCertificatesType mSortObject = new ItemCertificatesType();
			// The type id is read as a long here, while ItemCertificates keeps its
			// certificatesTypeId as an int.
			mSortObject.certificateTypeId = getLong(certificatesObject, "ID");
			mSortObject.certificatesTypeName = getString(certificatesObject, "Name");
			mItemCertificatesTypeList.add(mSortObject);
		}
		return mItemCertificatesTypeList;
	}
}

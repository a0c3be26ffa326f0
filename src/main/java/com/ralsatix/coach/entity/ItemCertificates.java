/*
 * Turns a JSON object into a list of certificate records. parserCertificatesList reads the
 * "CoachCertificates" array and copies each element's fields onto a new ItemCertificates through
 * the JsonParserBase readers, keeping the array order.
 */
package com.ralsatix.coach.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCertificates extends JsonParserBase{
	//证书id
	public int certificatesId;
	//证书类型id
	public int certificatesTypeId;
	//证书名字
	public String certificatesName;
	//证书通过状态
	public boolean isCertificatePass;
	//证书图片url
	public String certificateImgUrl;
	
	/**
	 * Throws JSONException if the text is not a JSON object. An empty array gives an empty list,
	 * since the loop never runs.
	 */
	public static List<ItemCertificates> parserCertificatesList(String mCertificatesJson) throws JSONException {
		JSONObject mJsonObject = new JSONObject(mCertificatesJson);
		JSONArray mCertificatesJsonArray = getJSONArray(mJsonObject, "CoachCertificates");
		List<ItemCertificates> mItemCertificatesList = new ArrayList<ItemCertificates>();
		for (int i = 0; i < mCertificatesJsonArray.length(); i++) {
			JSONObject certificatesObject = mCertificatesJsonArray.getJSONObject(i);
			ItemCertificates mSortObject = new ItemCertificates();
			mSortObject.certificatesId = getInt(certificatesObject, "ID");
			mSortObject.certificatesTypeId = getInt(certificatesObject, "CertificateID");
			mSortObject.certificatesName = getString(certificatesObject, "CertificateName");
			// Any State other than 0, negative values included, counts as passed; only exactly 0
			// means not passed.
			mSortObject.isCertificatePass = (getInt(certificatesObject, "State") == 0)? false : true;
			mSortObject.certificateImgUrl = getString(certificatesObject, "Url");
			mItemCertificatesList.add(mSortObject);
		}
		return mItemCertificatesList;
	}
}

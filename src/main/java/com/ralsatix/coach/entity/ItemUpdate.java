/*
 * Reads a version number, update text and download address from one JSON object.
 */
package com.ralsatix.coach.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemUpdate extends JsonParserBase {
    public int versionCode;
    public String updateInfo;
    public String appDownLoadUrl;

    public static ItemUpdate parserUpdateInfo(String updateInfoJsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(updateInfoJsonData);
        ItemUpdate itemUpdate = new ItemUpdate();
        // getInt gives 0 when VersionCode is missing, but unlike getLong it throws JSONException
        // for a JSON null.
        itemUpdate.versionCode = getInt(jsonObject, "VersionCode");
        itemUpdate.updateInfo = getString(jsonObject, "VersionUpdateInfo");
        itemUpdate.appDownLoadUrl = getString(jsonObject, "AppLoadUrl");
        return itemUpdate;
    }

}

/*
 * Reads a share link, message, thumbnail and title from one JSON object.
 */
package com.ralsatix.coach.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemWebShareData extends JsonParserBase {
    public String shareMsg;
    public String shareUrl;
    public String shareImageUrl;
    public String shareTitle;

    public static ItemWebShareData parserWebShareData(String jsonData) throws JSONException {
        JSONObject dataJsonObject = new JSONObject(jsonData);
        ItemWebShareData itemWebShareData = new ItemWebShareData();
        // The keys are lower-case (url, msg, thumbnail, title), unlike the capitalised keys in
        // ItemShareData; any missing key leaves its field null.
        itemWebShareData.shareUrl = getString(dataJsonObject, "url");
        itemWebShareData.shareMsg = getString(dataJsonObject, "msg");
        itemWebShareData.shareImageUrl = getString(dataJsonObject, "thumbnail");
        itemWebShareData.shareTitle = getString(dataJsonObject, "title");
        return itemWebShareData;
    }
}

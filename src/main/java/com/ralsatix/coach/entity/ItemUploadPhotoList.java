/*
 * Collects the Url of each object in the Photos array, in order, into a new list; the photoList
 * field is not filled.
 */
package com.ralsatix.coach.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemUploadPhotoList extends JsonParserBase {
    public List<String> photoList;

    public static List<String> parserDataFromServer(String jsonData) throws JSONException {
        JSONObject dataJsonObject = new JSONObject(jsonData);
        List<String> photoList = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(dataJsonObject, "Photos");
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element must be an object or getJSONObject throws; an element without Url adds
            // null.
            photoList.add(getString(jsonArray.getJSONObject(i), "Url"));
        }
        return photoList;
    }
}

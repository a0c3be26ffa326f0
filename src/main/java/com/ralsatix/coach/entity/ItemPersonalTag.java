/*
 * Turns comma-separated tag text into ItemPersonalTag rows. parserTagsData reads the Tags field of
 * a JSON object, marks every tag unselected and appends one custom-tag entry at the end.
 * parserPersonalTagsData splits a raw string and marks every tag selected.
 */
package com.ralsatix.coach.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPersonalTag extends JsonParserBase {
    public String tagName;
    public boolean isSelected;

    public static List<ItemPersonalTag> parserTagsData(String cacheRecommendTags) throws JSONException {
        List<ItemPersonalTag> itemPersonalTags = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(cacheRecommendTags);
        // This is org.json's own getString, so a missing Tags key throws JSONException. split
        // drops trailing empty parts, so "a,b," gives two tags, and three rows once the custom
        // entry is added.
        String[] tagArray = jsonObject.getString("Tags").split(",");
        for (int i = 0; i < tagArray.length; i++) {
            ItemPersonalTag itemPersonalTag = new ItemPersonalTag();
            itemPersonalTag.isSelected = false;
            itemPersonalTag.tagName = tagArray[i];
            itemPersonalTags.add(itemPersonalTag);
        }
        ItemPersonalTag itemCustomTag = new ItemPersonalTag();
        itemCustomTag.isSelected = false;
        itemCustomTag.tagName = "自定义标签";
        itemPersonalTags.add(itemCustomTag);
        return itemPersonalTags;
    }

    public static List<ItemPersonalTag> parserPersonalTagsData(String studentTagStr) {
        String[] tagsArray = studentTagStr.split(",");
        List<ItemPersonalTag> itemPersonalTags = new ArrayList<>();
        for (int i = 0; i < tagsArray.length; i++) {
            ItemPersonalTag itemPersonalTag = new ItemPersonalTag();
            itemPersonalTag.isSelected = true;
            itemPersonalTag.tagName = tagsArray[i];
            itemPersonalTags.add(itemPersonalTag);
        }
        return itemPersonalTags;
    }
}

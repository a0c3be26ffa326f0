/*
 * Parses one JSON object into share text, links, an image address and three counters; missing
 * string keys leave null and missing counters leave 0.
 */
package com.ralsatix.coach.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemShareData extends JsonParserBase {
    public String shareMsg;
    public String shareUrl;
    public String shareCode;
    public String shareImageUrl;
    public String shareTitle;
    public long canGetMsgCounts;
    public long friendsCounts;
    public long hasInviteFriendsCounts;

    public static ItemShareData parserShareData(String shareData) throws JSONException {
        ItemShareData itemShareData = new ItemShareData();
        JSONObject jsonObject = new JSONObject(shareData);
        itemShareData.shareCode = getString(jsonObject, "ShareCode");
        itemShareData.shareUrl = getString(jsonObject, "ShareUrl");
        itemShareData.shareMsg = getString(jsonObject, "ShareMsg");
        itemShareData.shareImageUrl = getString(jsonObject, "ShareImageUrl");
        itemShareData.shareTitle = getString(jsonObject, "ShareTitle");
        // The JSON keys differ from the field names: friendsCounts is read from UpgradeVipNum,
        // canGetMsgCounts from EachInviteMsgNum and hasInviteFriendsCounts from InviteCount.
        itemShareData.friendsCounts = getLong(jsonObject, "UpgradeVipNum");
        itemShareData.canGetMsgCounts = getLong(jsonObject, "EachInviteMsgNum");
        itemShareData.hasInviteFriendsCounts = getLong(jsonObject, "InviteCount");
        return itemShareData;
    }
}

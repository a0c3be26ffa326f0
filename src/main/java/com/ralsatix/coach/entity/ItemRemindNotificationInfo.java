/*
 * Reads four numeric reminder and VIP values from one JSON object into longs.
 */
package com.ralsatix.coach.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemRemindNotificationInfo extends JsonParserBase {
    public long remainMessageCount;
    public long earlyWarnTime;
    public long vipFree;
    public long vipValidTime;

    public static ItemRemindNotificationInfo parserRemindNotifyData(String remindNotifyData) throws JSONException {
        JSONObject jsonObject = new JSONObject(remindNotifyData);
        ItemRemindNotificationInfo itemRemindNotificationInfo = new ItemRemindNotificationInfo();
        // getLong yields 0 for a missing key, a JSON null or an empty string, so an absent field
        // reads as 0 rather than failing; a non-numeric string still throws JSONException.
        itemRemindNotificationInfo.remainMessageCount = getLong(jsonObject, "RemainNumber");
        itemRemindNotificationInfo.earlyWarnTime = getLong(jsonObject, "EarlyWarn");
        itemRemindNotificationInfo.vipFree = getLong(jsonObject, "VipFree");
        itemRemindNotificationInfo.vipValidTime = getLong(jsonObject, "VipValidTime");
        return itemRemindNotificationInfo;
    }

}

/*
 * Holds schedule items whose sending failed, one row per data type and start time, so they can be
 * read back within five minutes of their send time. saveFailItem replaces the row for an item's
 * type and start time on the handler's thread. getFailItems and getSingleItem read synchronously;
 * getFailItems, getSingleItem when it meets a stale row, and removeOverdueData delete rows whose
 * sendTime is older than the window.
 */
package com.ralsatix.coach.db.tabutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsatix.coach.db.DBUtilsBase;
import com.ralsatix.coach.entity.ItemMainScheduleSendData;

import java.util.ArrayList;
import java.util.List;

public class DBScheduleUtils extends DBUtilsBase {

    private static final String TABLE_NAME = "tb_waiting_send_course_schedule";
    //id无用
    public static final String SQL_CREATE_TABLE = " create table if not exists " +
            TABLE_NAME + " ( id INTEGER PRIMARY KEY AUTOINCREMENT , sendTime number , dataType number , dataStartTime text ," +
            "data text ) ";
    /**
     * Column names shared by the queries, createContentValues and the cursor reads; sendTime holds
     * the item's lastSendTime.
     */
    private static final String COLUMN_TYPE = "dataType";
    private static final String COLUMN_START_TIME = "dataStartTime";
    private static final String COLUMN_UPDATE_TIME = "sendTime";
    private static final String COLUMN_DATA = "data";

    private static DBScheduleUtils sInstance = null;

    public static DBScheduleUtils getInstance() {
        if (null == sInstance) {
            sInstance = new DBScheduleUtils();
        }
        return sInstance;
    }


    public void saveFailItem(final ItemMainScheduleSendData item) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // getSingleItem removes the stored row for this day or week, so the item goes in anew
                getSingleItem(item.type, item.startTime);
                getWritableDatabase().insert(TABLE_NAME, null, createContentValues(item));

            }
        });
    }

    public List<ItemMainScheduleSendData> getFailItems() {
        // The cutoff is now minus 300000 ms (5 × 60 × 1000); e.g. at now = 1,000,000 the cutoff is
        // 700,000, so a row sent at 800,000 is returned and one sent at 650,000 is skipped.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME,
                new String[]{COLUMN_UPDATE_TIME, COLUMN_TYPE, COLUMN_START_TIME, COLUMN_DATA}, COLUMN_UPDATE_TIME + " > " + (System.currentTimeMillis() - 5 * 60 * 1000), null, null, null, null);
        List<ItemMainScheduleSendData> items = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ItemMainScheduleSendData item = new ItemMainScheduleSendData();
                item.lastSendTime = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATE_TIME));
                item.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
                item.startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                item.data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                items.add(item);
            } while (cursor.moveToNext());
        }
        close(null, cursor);
        SQLiteDatabase database = getWritableDatabase();
        // Stale rows are deleted after the read, with the cutoff computed again; returned rows
        // stay in the table, so a later call returns them again while they are within the window.
        database.delete(TABLE_NAME, COLUMN_UPDATE_TIME + " < " + (System.currentTimeMillis() - 5 * 60 * 1000), null);
        return items;
    }

    public ItemMainScheduleSendData getSingleItem(final int type, final long startTime) {
        ItemMainScheduleSendData item = null;
        // Type and start time go into the SQL as numbers; the first matching row becomes the item.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME,
                new String[]{COLUMN_UPDATE_TIME, COLUMN_TYPE, COLUMN_START_TIME, COLUMN_DATA}, COLUMN_TYPE + " = " + type + " and " + COLUMN_START_TIME + " = " + startTime, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                item = new ItemMainScheduleSendData();
                item.lastSendTime = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATE_TIME));
                item.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
                item.startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                item.data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                // Deleting every row for this type and start time turns the read into a take: the
                // caller gets the row and the table no longer holds it.
                getWritableDatabase().delete(TABLE_NAME, COLUMN_TYPE + " = " + type + " and " + COLUMN_START_TIME + " = " + startTime, null);
            }
        } finally {
            close(null, cursor);
        }
        // A found row older than five minutes is not returned: the remaining stale rows are purged
        // table-wide and null comes back, as it does when nothing matches.
        if (item != null && item.lastSendTime < System.currentTimeMillis() - 5 * 60 * 1000) {
            getWritableDatabase().delete(TABLE_NAME, COLUMN_UPDATE_TIME + " < " + (System.currentTimeMillis() - 5 * 60 * 1000), null);
            item = null;
        }
        return item;
    }

    protected void updateData(String tableName, ItemMainScheduleSendData item) {
        SQLiteDatabase database = getWritableDatabase();
        // Matches rows by type and start time rather than by id, and rewrites all four columns
        // from the item.
        database.update(tableName, createContentValues(item), COLUMN_TYPE + " = " + item.type + " and " + COLUMN_START_TIME + " = " + item.startTime, null);
        close(database, null);
    }


    private ContentValues createContentValues(ItemMainScheduleSendData item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UPDATE_TIME, item.lastSendTime);
        values.put(COLUMN_TYPE, item.type);
        values.put(COLUMN_START_TIME, item.startTime);
        values.put(COLUMN_DATA, item.data);
        return values;
    }


    public void removeOverdueData() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same five-minute cutoff as the reads, taken when the posted task runs rather
                // than when it is posted.
                getWritableDatabase().delete(TABLE_NAME, COLUMN_UPDATE_TIME + " < " + (System.currentTimeMillis() - 5 * 60 * 1000), null);
            }
        });
    }
}

/*
 * Shared base for the table helpers: it reaches the database through the DBHelper instance for the
 * App context, offers insert and update-by-id writes that close the database afterwards, and
 * checks table existence through sqlite_master. Subclasses queue their work on mHandler.
 */
package com.ralsatix.coach.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.ralsatix.coach.App;

public abstract class DBUtilsBase {
    /**
     * Bound to the Looper of the thread that builds the instance, so every task posted here runs
     * on that thread, one after another; a thread without a Looper makes construction throw.
     */
    protected Handler mHandler = new Handler();

    protected DBUtilsBase() {}

    protected DBHelper getDBHelper() {
        return DBHelper.getInstance(App.getInstance());
    }

    protected SQLiteDatabase getWritableDatabase() {
        return getDBHelper().getWritableDatabase();
    }

    protected SQLiteDatabase getReadableDatabase() {
        return getDBHelper().getReadableDatabase();
    }

    protected void insertData(String tableName, ContentValues contentValues){
        SQLiteDatabase database = getWritableDatabase();
        database.insert(tableName, null, contentValues);
        close(database, null);
    }

    protected void updateData(String tableName, ContentValues contentValues, String id) {
        SQLiteDatabase database = getWritableDatabase();
        // Matches rows by the id column; an id with no row updates nothing.
        database.update(tableName, contentValues, "id = ?", new String[]{id});
        close(database, null);
    }

    protected void close(SQLiteDatabase database, Cursor cursor){
        if(database != null){
            database.close();
        }
        if(cursor != null){
            cursor.close();
        }
    }

    protected boolean isTableExists(String tableName) {
        boolean hasTable = false;
        String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
        Cursor cursor = getWritableDatabase().rawQuery(sql, new String[]{"table", tableName});
        // COUNT(*) always yields one row, so this reads the count; a name with no table gives 0
        // and so false.
        if (cursor.moveToFirst()) {
            int temp = cursor.getInt(0);
            cursor.close();
            hasTable = temp > 0;
        }
        return hasTable;
    }
}

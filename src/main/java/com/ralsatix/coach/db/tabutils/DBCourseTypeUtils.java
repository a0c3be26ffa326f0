/*
 * Stores course type text keyed by course id in tb_course_type_data and looks it up in both
 * directions. Each posted operation except deleteTable first creates the table if it is missing,
 * then runs on the inherited handler's thread in posting order. setCourseTypeTxt builds on the
 * callback read to fill a TextView, while getData(String) and getCourseTypeId query at once on the
 * caller's thread.
 */
package com.ralsatix.coach.db.tabutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.DBUtilsBase;

/**
 * 课程类型相关dbUtils
 */
public class DBCourseTypeUtils extends DBUtilsBase{
    public static final String SQL_CREATE_TABLE = " create table if not exists tb_course_type_data " +
            "( id text primary key , data text )  ";

    public static final String TABLE_NAME = "tb_course_type_data";
    private static DBCourseTypeUtils sInstance = null;

    public static DBCourseTypeUtils getInstance() {
        if (null == sInstance) {
            sInstance = new DBCourseTypeUtils();
        }
        return sInstance;
    }

    public void saveData(final String courseId, final String data){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                saveOrUpdate(courseId, data);
            }
        });
    }


    /**
     * The callback receives null when no row has this id, and it runs on the handler's thread, not
     * the caller's.
     */
    public void getData(final String courseId, final DBHelper.GetDbData callBack){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                callBack.getData(getData(courseId));
            }
        });
    }


    public void deleteCourseType(final String courseTypeId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                deleteCourseTypeData(courseTypeId);
            }
        });
    }

    /**
     * Skips the write when the stored text equals the new one, updates when a row exists and
     * inserts otherwise; e.g. saving "yoga" twice for one id writes only once.
     */
    private void saveOrUpdate(String key, String data){
        String dataFromDb = getData(key);
        if(data.equals(dataFromDb)){
            return;
        }
        if(dataFromDb != null){
            updateData(key, data);
        } else {
            insertData(key, data);
        }
    }

    public String getData(String key){
        String sql = "select * from "+TABLE_NAME+" where id = ?";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{key});
        String data = null;
        // id is column 0 and data column 1; the primary key allows at most one match.
        while (cursor.moveToNext()){
            data = cursor.getString(1);
        }
        close(null,cursor);
        return data;
    }


    private void insertData(String key, String data) {
        ContentValues values = new ContentValues();
        values.put("id", key);
        values.put("data", data);
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    private void updateData(String key, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        getWritableDatabase().update(TABLE_NAME, values, "id = ?", new String[]{key});
    }

    /**
     * Lets the posted operations run after the table has been dropped or never created, since
     * SQLite rejects a query on a missing table.
     */
    private void checkTableExist() {
        if(!isTableExists(TABLE_NAME)){
            getWritableDatabase().execSQL(SQL_CREATE_TABLE);
        }
    }


    private void deleteCourseTypeData(String courseTypeId) {
        SQLiteDatabase database = getWritableDatabase();
        // Removes only the row whose id matches; an unknown id deletes nothing.
        database.delete(TABLE_NAME, "id = ? " , new String[]{ courseTypeId});
        close(database, null);
    }

    /**
     * The text is set inside the callback, so it arrives after the queued read, on the handler's
     * thread; a missing row passes null to setText.
     */
    public void setCourseTypeTxt(String courseId, final TextView textView) {
       getData(courseId, new DBHelper.GetDbData() {
           @Override
           public void getData(String data) {
               textView.setText(data);
           }
       });
    }

    public String getCourseTypeId(String courseType){
        String sql = "select * from "+TABLE_NAME+" where data = ?";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{courseType});
        String data = null;
        // data is not a key, so several ids can share one type; the loop keeps the id of the last
        // row returned, and no match gives null.
        while (cursor.moveToNext()){
            data = cursor.getString(0);
        }
        close(null, cursor);
        return data;
    }


    private void deleteData(){
        SQLiteDatabase database = getWritableDatabase();
        database.delete(TABLE_NAME, null, null);
    }

    public void deleteTable(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deleteData();
            }
        });

    }

}

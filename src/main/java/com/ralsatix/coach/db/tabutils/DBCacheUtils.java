/*
 * Keeps string values under string keys in tb_cache. The public saveData, callback getData and
 * deleteTable queue their work on the inherited handler, so they run in posting order on its
 * thread, and the callback is invoked there too. The plain getData(String) reads at once on the
 * caller's thread.
 */
package com.ralsatix.coach.db.tabutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.DBUtilsBase;

/**
 * 用来保存一些内部数据
 */
public class DBCacheUtils extends DBUtilsBase{
    public static final String SQL_CREATE_TABLE = " create table if not exists tb_cache(id text primary key , data text )  ";

    public static final String TABLE_NAME = "tb_cache";
    private static DBCacheUtils sInstance = null;

    public static DBCacheUtils getInstance() {
        if (null == sInstance) {
            sInstance = new DBCacheUtils();
        }
        return sInstance;
    }

    public void saveData(final String key, final String data){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                saveOrUpdate(key, data);
            }
        });
    }

    public void getData(final String key, final DBHelper.GetDbData getDbData){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getDbData.getData(getData(key));
            }
        });
    }

    /**
     * Reads first to choose the write: an equal stored value skips the write, a stored value leads
     * to an update, and no row leads to an insert; e.g. with "k" holding "a", saving "a" writes
     * nothing and saving "b" updates the row.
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
        // Column 1 is data, after id; since id is the primary key at most one row matches, and no
        // match leaves null.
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
        // Unlike the inherited overloads, this leaves the database open.
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    private void updateData(String key, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        getWritableDatabase().update(TABLE_NAME, values, "id = ?", new String[]{key});
    }


    /**
     * Empties the table but keeps it, so later saves need no create step.
     */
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

/*
 * Stores one current course type id per student in a two-column table keyed by id, and reads it
 * back with a fallback to the id of the default course type. Writes and callback reads are posted
 * to mHandler, and each creates the table first if needed. getData(String) and getData(String,
 * boolean) instead query on the calling thread. Saving reads the stored value first and writes
 * only when it has changed.
 */
package com.ralsatix.coach.db.tabutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.TextView;

import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.DBUtilsBase;

/**
 * 学员当前课程类型(id + courseTypeId)
 */
public class DBStudentCurrentCourseTypeUtil extends DBUtilsBase {
    public static final String TABLE_NAME = "tb_student_current_course_type_data";
    public static final String SQL_CREATE_TABLE = " create table if not exists " + TABLE_NAME + " ( " +
            "id text" + " primary key " + ", data text " + ")  ";

    private static DBStudentCurrentCourseTypeUtil sInstance = null;

    public static DBStudentCurrentCourseTypeUtil getInstance() {
        if (sInstance == null) {
            sInstance = new DBStudentCurrentCourseTypeUtil();
        }
        return sInstance;
    }

    public void saveData(final String userId, final String data){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                saveOrUpdate(userId, data);
            }
        });
    }

    /**
     * 获取指定学员的当前课程类型
     * @param userId
     * @param callBack
     */
    public void getData(final String userId, final DBHelper.GetDbData callBack){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                callBack.getData(getData(userId));
            }
        });
    }

    private void saveOrUpdate(String userId, String data){
        // isNeedShow is false so the fallback id is never mistaken for a stored value, which means
        // null here signals that no row exists. data must be non-null. An unchanged value causes
        // no write, so saving "7" over "7" does nothing, while a stored empty string still takes
        // the update path.
        String oldData = getData(userId, false);
        if (!data.equals(oldData)) {
            if (oldData != null) {
                updateData(userId, data);
            } else {
                insertData(userId, data);
            }
        }
    }

    /**
     * Returns the data column of the last matching row, or null if no row matches. When that value
     * is null or empty and isNeedShow is true, it returns instead the course type id that
     * DBCourseTypeUtils resolves for the default-course name literal.
     */
    public String getData(String userId, boolean isNeedShow){
        String data = null;
        String sql = "select * from " + TABLE_NAME + " where id = ?";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{
                userId,
        });

        while (cursor.moveToNext()) {
            data = cursor.getString(1);
        }
        close(null, cursor);
        if (TextUtils.isEmpty(data) && isNeedShow) {
            data = DBCourseTypeUtils.getInstance().getCourseTypeId("默认课程");
        }
        return data;
    }

    /**
     * Always requests the fallback, so callers get the stored value or the default course type id.
     */
    public String getData(String userId){
       return getData(userId, true);
    }

    /**
     * 插入指定学员的当前课程类型
     * @param userId
     * @param data
     */
    private void insertData(String userId, String data){
        ContentValues values = new ContentValues();
        values.put("id", userId);
        values.put("data", data);
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * 更新指定学员的当前课程类型
     * @param userId
     * @param data
     */
    private void updateData(String userId, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        getWritableDatabase().update(TABLE_NAME, values, "id = ?", new String[]{
                userId,
        });
    }

    private void checkTableExist() {
        if (!isTableExists(DBStudentCurrentCourseTypeUtil.TABLE_NAME)) {
            getWritableDatabase().execSQL(SQL_CREATE_TABLE);
        }
    }

    /**
     * The callback receives the value after the fallback from getData(String), so the literal
     * label is set only when both the stored id and the default id are empty. Otherwise
     * DBCourseTypeUtils renders the label for the id.
     */
    public void setStudentCurrentCourseTypeTxt(String studentId, final TextView textView){
        getData(studentId, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (TextUtils.isEmpty(data)) {
                    textView.setText("默认课程");
                } else {
                    DBCourseTypeUtils.getInstance().setCourseTypeTxt(data, textView);
                }
            }
        });
    }

    private void deleteData(){
        getWritableDatabase().delete(DBStudentCurrentCourseTypeUtil.TABLE_NAME, null, null);
    }

    /**
     * Posts the removal of every row to mHandler; the table itself stays.
     */
    public void deleteTable(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deleteData();
            }
        });
    }
}

/*
 * Opens one SQLite database that the table helper classes share. getInstance builds a single
 * helper on the application context. onCreate runs each table class's create statement when the
 * database file is first made. deleteSqLiteTable empties those same five tables in place. A new
 * table has to be added to both onCreate and deleteSqLiteTable, or logout leaves its rows behind.
 */
package com.ralsatix.coach.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.db.tabutils.DBScheduleUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCurrentCourseTypeUtil;

/**
 * The app's single SQLite helper. All tables are created with the database.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "coach.db";
    /**
     * onUpgrade does nothing, so raising this version leaves existing tables unchanged; a schema
     * change reaches only freshly created databases.
     */
    private static final int DB_VERSION = 1;
    /**
     * DBScheduleUtils keeps its table name private.
     */
    private static final String TABLE_SCHEDULE = "tb_waiting_send_course_schedule";

    private static DBHelper sInstance;

    /**
     * Callback that hands back a single string result.
     */
    public interface GetDbData {
        void getData(String data);
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is stored rather than the caller's, so this process-wide
            // helper never keeps an activity alive.
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBCacheUtils.SQL_CREATE_TABLE);
        db.execSQL(DBCourseTypeUtils.SQL_CREATE_TABLE);
        db.execSQL(DBScheduleUtils.SQL_CREATE_TABLE);
        db.execSQL(DBStudentCourseCountsUtils.SQL_CREATE_TABLE);
        db.execSQL(DBStudentCurrentCourseTypeUtil.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Empties every table (on logout). The tables stay, so the database is usable at once.
     */
    public void deleteSqLiteTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(DBCacheUtils.TABLE_NAME, null, null);
        db.delete(DBCourseTypeUtils.TABLE_NAME, null, null);
        // This name must equal the table in DBScheduleUtils.SQL_CREATE_TABLE, or the schedule rows
        // are not cleared here.
        db.delete(TABLE_SCHEDULE, null, null);
        db.delete(DBStudentCourseCountsUtils.TABLE_NAME, null, null);
        db.delete(DBStudentCurrentCourseTypeUtil.TABLE_NAME, null, null);
    }
}

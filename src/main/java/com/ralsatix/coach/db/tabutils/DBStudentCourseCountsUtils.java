/*
 * Keeps one row per student holding a remark name and three course counters in a local SQLite
 * table, with the counters stored as text and parsed to int when read. Every public operation
 * posts a Runnable to mHandler. That Runnable first creates the table if it is absent, then calls
 * a private helper that opens the database, reads or writes the row matched by studentId, and
 * closes it. The counter helpers move one unit between the not-managed, has-managed and over
 * counts as a course changes state. Each does a read-modify-write on the row, so the result
 * depends on the order in which calls are posted. Reads are handed back through callbacks rather
 * than return values.
 */
package com.ralsatix.coach.db.tabutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.TextView;

import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.DBUtilsBase;
import com.ralsatix.coach.entity.ItemStudent;
import com.ralsatix.coach.entity.ItemStudentCourseCount;

/**
 * 学员数据列表
 */
public class DBStudentCourseCountsUtils extends DBUtilsBase {
    public static final String TABLE_NAME = "tb_student_course_count_data";
    /**
     * Columns are created in the order id, studentId, studentRemarkName, then the three counters,
     * and queryStudentRemarkName reads by position, so it relies on this order. id is never
     * supplied on insert, so SQLite assigns it. Every where clause matches on studentId, which has
     * no uniqueness constraint.
     */
    public static final String SQL_CREATE_TABLE = " create table if not exists " + TABLE_NAME + " ( " +
            "id Integer " +
            ",  studentId text " +
            ", studentRemarkName text " +
            ",  numberOfNotManageCourse text " +
            ", numberOfOverCourse text " +
            ", numberOfHasManageCourse text " +
            ",  PRIMARY KEY (id) " +
            ") ";

    private static DBStudentCourseCountsUtils sInstance = null;

    /**
     * Lazily creates one shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static DBStudentCourseCountsUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DBStudentCourseCountsUtils();
        }
        return sInstance;
    }

    /**
     * Called at the start of every posted Runnable in this class, so the table exists before any
     * query runs; execSQL runs only when isTableExists reports the table missing.
     */
    private void checkTableExist() {
        if (!isTableExists(DBStudentCourseCountsUtils.TABLE_NAME)) {
            getWritableDatabase().execSQL(SQL_CREATE_TABLE);
        }
    }

    /**
     * Updates rather than inserts when a row with this studentId already exists, so saving the
     * same student twice overwrites the remark and counters instead of adding a second row.
     */
    private void saveOrUpdateStudentData(ItemStudent itemStudent){
        if (isStudentExist(String.valueOf(itemStudent.studentId))) {
            updateStudentData(itemStudent);
        } else {
            insertStudentData(itemStudent);
        }
    }

    /**
     * Runs the query on the calling thread rather than through mHandler, and returns true when at
     * least one row matches.
     */
    public boolean isStudentExist(String studentId){
        boolean isExist = false;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from " + TABLE_NAME + " where studentId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                studentId,
        });
        if (cursor.getCount() > 0) {
            isExist = true;
        }
        close(db, cursor);
        return isExist;
    }

    private void insertStudentData(ItemStudent itemStudent){
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Each field is converted with String.valueOf, so a counter is stored as its decimal text;
        // for example, 3 becomes "3".
        values.put(Param.studentId, String.valueOf(itemStudent.studentId));
        values.put(Param.studentRemarkName, String.valueOf(itemStudent.studentRemark));
        values.put(Param.numberOfNotManageCourse, String.valueOf(itemStudent.studentNumberOfNotManageCourse));
        values.put(Param.numberOfOverCourse, String.valueOf(itemStudent.studentNumberOfOverCourse));
        values.put(Param.numberOfHasManageCourse, String.valueOf(itemStudent.studentNumberOfHasManageCourse));

        db.insert(TABLE_NAME, null, values);

        close(db, null);
    }

    private void updateStudentData(ItemStudent itemStudent){
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // studentId is left out of the values because it serves only as the match key in the where
        // clause.
        values.put(Param.studentRemarkName, String.valueOf(itemStudent.studentRemark));
        values.put(Param.numberOfNotManageCourse, String.valueOf(itemStudent.studentNumberOfNotManageCourse));
        values.put(Param.numberOfOverCourse, String.valueOf(itemStudent.studentNumberOfOverCourse));
        values.put(Param.numberOfHasManageCourse, String.valueOf(itemStudent.studentNumberOfHasManageCourse));

        db.update(TABLE_NAME, values, "studentId = ?", new String[]{
                String.valueOf(itemStudent.studentId),
        });

        close(db, null);
    }

    private String queryStudentRemarkName(String studentId){
        String studentRemarkName = null;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from " + TABLE_NAME + " where studentId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                studentId,
        });
        // With select * and the create order, index 2 is studentRemarkName. If several rows match,
        // the last one read wins, and null is returned when none match.
        while (cursor.moveToNext()) {
            studentRemarkName = cursor.getString(2);
        }
        close(db, cursor);
        return studentRemarkName;
    }

    private void updateStudentRemarkName(String studentId, String studentRemarkName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Param.studentRemarkName, studentRemarkName);

        db.update(TABLE_NAME, values, "studentId = ?", new String[]{
                studentId,
        });

        close(db, null);
    }

    private void deleteStudentData(String studentId){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, "studentId = ? ", new String[]{
                studentId,
        });

        close(db, null);
    }

    /**
     * Reads the single column named by columnName, which is concatenated into the SQL; its only
     * caller passes a Param constant. A missing row, or null or empty text, yields 0. Otherwise
     * the text is parsed, so "4" gives 4, and non-numeric text would throw NumberFormatException.
     */
    private int queryStudentCourseCountColumnName(String studentId, String columnName){
        int cacheNumber = 0;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select " + columnName + " from " + TABLE_NAME + " where studentId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                studentId,
        });
        String numberStr = null;
        while (cursor.moveToNext()) {
            numberStr = cursor.getString(0);
        }

        close(db, cursor);

        if (!TextUtils.isEmpty(numberStr)) {
            cacheNumber = Integer.parseInt(numberStr);
        }

        return cacheNumber;
    }

    /**
     * Reads the stored count, adds addCount and writes the sum back; for example, a stored "2"
     * with addCount 3 becomes "5". If the student has no row, the update matches nothing and no
     * row is created.
     */
    private void increaseNumberOfNotManageCourse(String studentId, int addCount){
        int cacheNumberOfNotManageCourse = queryStudentCourseCountColumnName(studentId, Param.numberOfNotManageCourse);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Param.numberOfNotManageCourse, String.valueOf(cacheNumberOfNotManageCourse + addCount));
        db.update(TABLE_NAME, values, "studentId = ?", new String[]{
                studentId,
        });
        close(db, null);
    }

    /**
     * Moves one course from not-managed to has-managed. numberOfNotManageCourse drops by one but
     * never below zero, and numberOfHasManageCourse rises by one, so (not 2, has 1) becomes (1, 2)
     * and (0, 3) becomes (0, 4). numberOfOverCourse is selected but not used here.
     */
    private void updateAddCourse(String studentId){
        int studentNumberOfNotManageCourse = 0;
        int studentNumberOfHasManageCourse = 0;

        SQLiteDatabase db = getWritableDatabase();
        String sql = "select " +
                Param.numberOfNotManageCourse +
                "," + Param.numberOfOverCourse +
                "," + Param.numberOfHasManageCourse +
                " from " + TABLE_NAME + " where studentId = ?";

        Cursor cursor = db.rawQuery(sql, new String[]{
                studentId,
        });
        while (cursor.moveToNext()) {
            // Null or empty text counts as 0, so the arithmetic below starts from a number.
            if (TextUtils.isEmpty(cursor.getString(0))) {
                studentNumberOfNotManageCourse = 0;
            } else {
                studentNumberOfNotManageCourse = Integer.parseInt(cursor.getString(0));
            }

            if (TextUtils.isEmpty(cursor.getString(2))) {
                studentNumberOfHasManageCourse = 0;
            } else {
                studentNumberOfHasManageCourse = Integer.parseInt(cursor.getString(2));
            }
        }

        ContentValues values = new ContentValues();

        values.put(Param.numberOfNotManageCourse, String.valueOf((studentNumberOfNotManageCourse - 1) >= 0 ? (studentNumberOfNotManageCourse - 1) : 0));
        values.put(Param.numberOfHasManageCourse, String.valueOf(studentNumberOfHasManageCourse + 1));

        // The update uses the same db before close(db, cursor). When no row matches, the local
        // counters stay at 0 and the update writes nothing.
        db.update(TABLE_NAME, values, "studentId = ?", new String[]{
                studentId,
        });

        close(db, cursor);
    }

    /**
     * Moves one course from has-managed to over. The over count rises by one and has-managed drops
     * by one, floored at zero, so (over 5, has 1) becomes (6, 0), and (over 5, has 0) also becomes
     * (6, 0).
     */
    private void updateHasGoCourse(String studentId){
        int studentNumberOfHasManageCourse = 0;
        int studentNumberOfOverCourse = 0;

        SQLiteDatabase db = getWritableDatabase();
        String sql = "select " +
                Param.numberOfNotManageCourse +
                "," + Param.numberOfOverCourse +
                "," + Param.numberOfHasManageCourse +
                " from " + TABLE_NAME + " where studentId = ?";

        Cursor cursor = db.rawQuery(sql, new String[]{
                studentId,
        });
        while (cursor.moveToNext()) {
            if (TextUtils.isEmpty(cursor.getString(1))) {
                studentNumberOfOverCourse = 0;
            } else {
                studentNumberOfOverCourse = Integer.parseInt(cursor.getString(1));
            }

            if (TextUtils.isEmpty(cursor.getString(2))) {
                studentNumberOfHasManageCourse = 0;
            } else {
                studentNumberOfHasManageCourse = Integer.parseInt(cursor.getString(2));
            }
        }

        ContentValues values = new ContentValues();

        values.put(Param.numberOfOverCourse, String.valueOf(studentNumberOfOverCourse + 1));
        values.put(Param.numberOfHasManageCourse, String.valueOf((studentNumberOfHasManageCourse - 1) >= 0 ? (studentNumberOfHasManageCourse - 1) : 0));

        db.update(TABLE_NAME, values, "studentId = ?", new String[]{
                studentId,
        });

        close(db, cursor);
    }

    /**
     * Moves one course back from has-managed to not-managed. Not-managed rises by one and
     * has-managed drops by one, floored at zero, so (not 0, has 2) becomes (1, 1).
     */
    private void updateNotGoCourse(String studentId){
        int studentNumberOfHasManageCourse = 0;
        int studentNumberOfNotManageCourse = 0;

        SQLiteDatabase db = getWritableDatabase();
        String sql = "select " +
                Param.numberOfNotManageCourse +
                "," + Param.numberOfOverCourse +
                "," + Param.numberOfHasManageCourse +
                " from " + TABLE_NAME + " where studentId = ?";

        Cursor cursor = db.rawQuery(sql, new String[]{
                studentId,
        });
        while (cursor.moveToNext()) {
            if (TextUtils.isEmpty(cursor.getString(0))) {
                studentNumberOfNotManageCourse = 0;
            } else {
                studentNumberOfNotManageCourse = Integer.parseInt(cursor.getString(0));
            }

            if (TextUtils.isEmpty(cursor.getString(2))) {
                studentNumberOfHasManageCourse = 0;
            } else {
                studentNumberOfHasManageCourse = Integer.parseInt(cursor.getString(2));
            }
        }

        ContentValues values = new ContentValues();

        values.put(Param.numberOfNotManageCourse, String.valueOf(studentNumberOfNotManageCourse + 1));
        values.put(Param.numberOfHasManageCourse, String.valueOf((studentNumberOfHasManageCourse - 1) >= 0 ? (studentNumberOfHasManageCourse - 1) : 0));

        db.update(TABLE_NAME, values, "studentId = ?", new String[]{
                studentId,
        });

        close(db, cursor);
    }

    /**
     * isNull reports whether any row matched, which lets callers tell an unknown student from one
     * whose counters are all 0; the counter fields are assigned only when a row exists.
     */
    private ItemStudentCourseCount getStudentCourseData(String studentId){
        ItemStudentCourseCount itemStudent = new ItemStudentCourseCount();

        SQLiteDatabase db = getWritableDatabase();
        String sql = "select " +
                Param.numberOfNotManageCourse +
                "," + Param.numberOfOverCourse +
                "," + Param.numberOfHasManageCourse +
                " from " + TABLE_NAME + " where studentId = ?";

        Cursor cursor = db.rawQuery(sql, new String[]{
                studentId,
        });

        if (cursor.getCount() == 0) {
            itemStudent.isNull = true;
        } else {
            itemStudent.isNull = false;
        }

        while (cursor.moveToNext()) {
            // Indexes 0 to 2 follow the select list order (not-managed, over, has-managed), not
            // the table's column order.
            itemStudent.studentNumberOfNotManageCourse = TextUtils.isEmpty(cursor.getString(0)) ? 0 : Integer.parseInt(cursor.getString(0));
            itemStudent.studentNumberOfOverCourse = TextUtils.isEmpty(cursor.getString(1)) ? 0 : Integer.parseInt(cursor.getString(1));
            itemStudent.studentNumberOfHasManageCourse = TextUtils.isEmpty(cursor.getString(2)) ? 0 : Integer.parseInt(cursor.getString(2));
        }
        close(db, cursor);
        return itemStudent;
    }

    /**
     * Removes every row but keeps the table itself.
     */
    private void deleteData(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(DBStudentCourseCountsUtils.TABLE_NAME, null, null);
    }

    public void deleteStudentTable(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                deleteData();
            }
        });
    }

    public void saveStudentData(final ItemStudent itemStudent){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                saveOrUpdateStudentData(itemStudent);
            }
        });
    }

    public void getStudentRemarkName(final String studentId, final DBHelper.GetDbData callBack){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                callBack.getData(queryStudentRemarkName(studentId));
            }
        });
    }

    public void changeStudentRemarkName(final String studentId, final String studentRemarkName){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                updateStudentRemarkName(studentId, studentRemarkName);
            }
        });
    }

    public void deleteStudent(final String studentId){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                deleteStudentData(studentId);
            }
        });
    }

    /**
     * Fills textView from the stored remark through the asynchronous lookup. With a stored remark,
     * the text is set only when the current text differs from the bare remark; if
     * defaultRemarkName equals the suffix literal, that suffix is appended to the remark. With no
     * stored remark, defaultRemarkName is shown unless it is empty or equals that same literal,
     * and in those cases the view is left unchanged.
     */
    public void setStudentRemarkNameText(final String studentId, final String defaultRemarkName, final TextView textView){
        getStudentRemarkName(studentId, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (!TextUtils.isEmpty(data)) {
                    if (!textView.getText().toString().equals(data)) {
                        textView.setText((!TextUtils.isEmpty(defaultRemarkName) && defaultRemarkName.equals("的课程")) ? (data + "的课程") : (data));
                    }
                } else {
                    if (!TextUtils.isEmpty(defaultRemarkName) && !defaultRemarkName.equals("的课程")) {
                        textView.setText(defaultRemarkName);
                    }
                }
            }
        });
    }

    public void addStudentCourseCount(final String studentId, final int courseCount){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                increaseNumberOfNotManageCourse(studentId, courseCount);
            }
        });
    }

    /**
     * The callback receives a new ItemStudentCourseCount on every call; check isNull before
     * relying on its counters.
     */
    public void getStudentCourseCountData(final String studentId, final GetStudentCourseCount callBack){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                callBack.getData(getStudentCourseData(studentId));
            }
        });
    }

    public void setStudentHasGoCourseData(final String studentId){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                updateHasGoCourse(studentId);
            }
        });
    }

    public void setStudentNotGoCourseOrDeleteCourseData(final String studentId){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                updateNotGoCourse(studentId);
            }
        });
    }

    public void setStudentManageCourseData(final String studentId){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                updateAddCourse(studentId);
            }
        });
    }

    /**
     * Callback for getStudentCourseCountData, invoked from inside the Runnable posted to mHandler.
     */
    public interface GetStudentCourseCount{
        void getData(ItemStudentCourseCount data);
    }

    /**
     * Column names used both as ContentValues keys and inside the SQL strings; they must match the
     * names in SQL_CREATE_TABLE.
     */
    private class Param{
        static final String studentId = "studentId";
        static final String studentRemarkName = "studentRemarkName";
        static final String numberOfNotManageCourse = "numberOfNotManageCourse";
        static final String numberOfOverCourse = "numberOfOverCourse";
        static final String numberOfHasManageCourse = "numberOfHasManageCourse";
    }
}

/*
 * Plain holder for three int course counts and an isNull flag, with no parsing.
 */
package com.ralsatix.coach.entity;

public class ItemStudentCourseCount {
    public boolean isNull;
    public int studentNumberOfOverCourse;//学生课程总数
    public int studentNumberOfNotManageCourse;//待处理课程数
    public int studentNumberOfHasManageCourse;//已处理课程数
}

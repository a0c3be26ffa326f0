/*
 * Builds the fixed, ordered list of seven student-info rows, each pairing a string resource with
 * an ItemType and a divider flag.
 */
package com.ralsatix.coach.entity;

import com.ralsatix.coach.R;

import java.util.ArrayList;
import java.util.List;

public class ItemStudentInfoList {
    public ItemType studentInfoItemType;
    public int studentInfoItemNameResource;
    public boolean isAddDivider;

    /**
     * Each call creates new row objects, so changing one list does not affect lists from later
     * calls.
     */
    public static List<ItemStudentInfoList> getStudentInfoList() {
        List<ItemStudentInfoList> itemStudentInfoLists = new ArrayList<>();
        // Index i in this array is paired with the type set by case i below, so reordering or
        // inserting an entry here needs the same change in the switch; an entry with no case keeps
        // a null type.
        int[] studentInfo = new int[]{R.string.txt_student_info_look_student_course_table,
                R.string.txt_student_info_remind_before_class, R.string.txt_student_info_default_course_type,
                R.string.txt_student_info_edit_student_info, R.string.txt_student_info_manage_single_class,
                R.string.txt_student_info_new_add_total_course_time, R.string.txt_student_info_clear_has_manage_course};
        for (int i = 0; i < studentInfo.length; i++) {
            ItemStudentInfoList itemStudentInfoList = new ItemStudentInfoList();
            itemStudentInfoList.studentInfoItemNameResource = studentInfo[i];
            itemStudentInfoList.isAddDivider = false;
            switch (i) {
                case 0:
                    itemStudentInfoList.studentInfoItemType = ItemType.StudentInfoListLookCourseTable;
                    break;
                case 1:
                    itemStudentInfoList.studentInfoItemType = ItemType.StudentInfoListRemindBeforeClass;
                    break;
                case 2:
                    // Only the third row, the default course type, gets a divider; every other row
                    // keeps the false set before the switch.
                    itemStudentInfoList.isAddDivider = true;
                    itemStudentInfoList.studentInfoItemType = ItemType.StudentInfoListDefaultCourseType;
                    break;
                case 3:
                    itemStudentInfoList.studentInfoItemType = ItemType.StudentInfoListEditStudentInfo;
                    break;
                case 4:
                    itemStudentInfoList.studentInfoItemType = ItemType.StudentInfoListManageSingleCourse;
                    break;
                case 5:
                    itemStudentInfoList.studentInfoItemType = ItemType.StudentInfoListNewAddTotalCourseCount;
                    break;
                case 6:
                    itemStudentInfoList.studentInfoItemType = ItemType.StudentInfoListClearHasManageCourse;
                    break;
            }
            itemStudentInfoLists.add(itemStudentInfoList);
        }
        return itemStudentInfoLists;
    }

    /**
     * The switch assigns these constants by case number, not by ordinal, so reordering the enum
     * does not change the list.
     */
    public enum ItemType {
        StudentInfoListLookCourseTable, StudentInfoListRemindBeforeClass, StudentInfoListDefaultCourseType, StudentInfoListEditStudentInfo,
        StudentInfoListManageSingleCourse, StudentInfoListNewAddTotalCourseCount, StudentInfoListClearHasManageCourse
    }
}

/*
 * Computes the half-hour course slots of a day for a time picker. A day is split into 47
 * timestamps starting at its midnight. The manage-course parsers then drop every slot that an
 * existing course on that day touches, plus the slots half an hour on either side. They also find
 * the index of the requested time among the slots left. Day bounds come from TimeUtils, by
 * formatting a time as yyyy-MM-dd and parsing it back with a clock suffix. Results come back as an
 * ItemCourseTime holding the slot list and a highlight index.
 */
package com.ralsatix.coach.entity;

import android.text.TextUtils;

import com.ralsatix.coach.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ItemCourseTime implements Serializable{
	//可预约的课程时间list
	public List<Long> courseFreeTimes;
	//当前进入页面时候的选中的时间（通过下拉关闭页面的时候，高亮显示条目的position）
	public int currentTimePosition;
	
	/**
	 * 获取一天半小时时间30分钟间隔列表
	 * @param mStartLastTimeInMillis
	 * @return
	 */
	public static List<Long> parserAllHalfHourCourseTime(long mStartLastTimeInMillis) {
		// The day is taken from mStartLastTimeInMillis, so any time within that day gives the same
		// list.
		List<Long> mAllHalfHourTimesList = new ArrayList<Long>();
		//获取一天的00：00：00时间戳
		long mOneDayStartTime = TimeUtils.getStringTimeToTimestamp(TimeUtils.getStringByFormat(mStartLastTimeInMillis, "yyyy-MM-dd") + " 00:00:00");
		//每隔半小时一个时间点
		for (int i = 0; i < 47; i++) {
			// The int product peaks at 1800000 × 46 = 82800000, well within int range, before it
			// is added to the long day start. Indices 0–46 cover 00:00 through 23:00, so 23:30 is
			// not a slot.
			mAllHalfHourTimesList.add((1800 * 1000 * i) + mOneDayStartTime);
		}
		return mAllHalfHourTimesList;
	}

	/**
	 * 解析当前天的半小时时间点
	 * @return
	 */
	public static ItemCourseTime parserAllCourseTime() {
		// Passing 0 makes the overload below use today's date and keep its default highlight.
		return parserAllCourseTime(0);
	}
	
	/**
	 * 解析一天的半小时时间点
	 * @param courseDateTime 选中的时间，为0时取当前天
	 * @return
	 */
	public static ItemCourseTime parserAllCourseTime(long courseDateTime) {
		ItemCourseTime mItemCourseTime = new ItemCourseTime();
		List<Long> mItemCourseTimes = new ArrayList<Long>();
		long mTempDateTime = 0;
		// 26 is the default highlight; at 30 minutes per slot, index 26 is 13:00. It changes only
		// when courseDateTime is non-zero and equals a slot exactly.
		mItemCourseTime.currentTimePosition = 26;
		//获取一天的00：00：00时间戳
		long oneDayStartTime = TimeUtils.getStringTimeToTimestamp(TimeUtils.getStringByFormat(courseDateTime == 0 ? System.currentTimeMillis() : courseDateTime, "yyyy-MM-dd") + " 00:00:00");
		//每隔半小时一个时间点
		for (int i = 0; i < 47; i++) {
			// Slot i is the day start plus i × 1,800,000 ms; for example, i = 3 gives 01:30.
			mTempDateTime = oneDayStartTime + (1800 * i * 1000);
			mItemCourseTimes.add(mTempDateTime);
			//判断条目的高亮项
			if(courseDateTime != 0 && courseDateTime == mTempDateTime) {
				mItemCourseTime.currentTimePosition = i;
			}
		}
		mItemCourseTime.courseFreeTimes = mItemCourseTimes;
		return mItemCourseTime;
	}
	
	/**
	 * 根据教练管课界面服务器返回的所有状态的课程数据和外联添加课程的时间，动态得到可以预约的时间
	 * @param mAllStatusCourseItems
	 * @param mCourseDateTime
	 * @return
	 */
	public static ItemCourseTime parserCanManageCourseTime(List<ItemMainTasksCourse> mAllStatusCourseItems, long mCourseDateTime) {
		//获取选中天的开始时间和最后时间
		long mSelectedDayStartTime = TimeUtils.getStringTimeToTimestamp(TimeUtils.getStringByFormat(mCourseDateTime, 
				"yyyy-MM-dd") + " 00:00:00");
		// The end bound is 23:59:00, and the check below uses a strict <, so a course starting at
		// or after 23:59 is not counted.
		long mSelectedDayEndTime = TimeUtils.getStringTimeToTimestamp(TimeUtils.getStringByFormat(mCourseDateTime, 
				"yyyy-MM-dd") + " 23:59:00");
		//获取默认一天的可预约的时间list
		List<Long> mOneDayCourseTakeUpTime = ItemCourseTime.parserAllHalfHourCourseTime(mCourseDateTime);
		//被占用的时间点
		List<Long> mHaveBeenCertainedBookList = new ArrayList<Long>();
		//等待解析被占用时间
		for (int i = 0; i < mAllStatusCourseItems.size(); i++) {
			//根据服务器返回的 某天开始时间得到，当天的课程时间，进行判断
			long courseStartTime = mAllStatusCourseItems.get(i).courseStartTime;
			//根据服务器返回的课程时间，通过时间转换得到当天 课程开始时间，通过课程开始时间计算出对应时间点
	        if (courseStartTime >= mSelectedDayStartTime && courseStartTime < mSelectedDayEndTime && courseStartTime != mCourseDateTime) {
				//因为，只要添加课程，就是占用一个时间点和前后，所以这里添加三个时间点
	        	mHaveBeenCertainedBookList.add(courseStartTime - 1800000);
	        	// A course at T blocks T − 30 min, T and T + 30 min; a course at 10:00 removes
	        	// 09:30, 10:00 and 10:30. A course starting exactly at mCourseDateTime is skipped,
	        	// so it blocks nothing. A neighbour that falls outside the day matches no slot and
	        	// is ignored.
	        	mHaveBeenCertainedBookList.add(courseStartTime);
	        	mHaveBeenCertainedBookList.add(courseStartTime + 1800000);
			}
		}
		//根据已经被占用的时间点，删除可预约列表中对应的时间点
		ItemCourseTime mItemCourseTime = new ItemCourseTime();
		// Repeated blocked times are harmless, because a second pass finds nothing left to remove.
		for (int i = 0; i < mHaveBeenCertainedBookList.size(); i++) {
			long haveBookTime = mHaveBeenCertainedBookList.get(i);
			//集合删除，必须倒序循环
			for (int j = mOneDayCourseTakeUpTime.size() - 1; j >= 0; j--) {
				long oneDayOneHalfCourseTime = mOneDayCourseTakeUpTime.get(j);
				if (oneDayOneHalfCourseTime == haveBookTime) {
					// remove(int) removes by index here, not by value.
					mOneDayCourseTakeUpTime.remove(j);
				}
			}
		}
		//将当前的时间点转换为数组中的index
        for (int i = 0; i < mOneDayCourseTakeUpTime.size(); i++) {
        	// get(i) unboxes to long, so this compares values rather than Long references.
        	if(mCourseDateTime == mOneDayCourseTakeUpTime.get(i)) {
        		// If mCourseDateTime is not on a half-hour boundary, or its slot was removed,
        		// currentTimePosition stays at its default 0.
        		mItemCourseTime.currentTimePosition = i;
        		break;
        	}
		}
		mItemCourseTime.courseFreeTimes = mOneDayCourseTakeUpTime;

		return mItemCourseTime;
	}

	/**
	 * 根据教练管课界面服务器返回的所有状态的课程数据和外联添加课程的时间，动态得到可以预约的时间
	 * @param courseTimeCache 根据选中日期的服务器缓存的所有状态的课程数据
	 * @param courseDateTime 当前选中的时间
	 * @return
	 */
	public static ItemCourseTime parserCanManageCourseTimeFromCache(String courseTimeCache, long courseDateTime) {
		ItemCourseTime mItemCourseTime = new ItemCourseTime();
		if (TextUtils.isEmpty(courseTimeCache)) {
			// An empty cache gives every slot of courseDateTime's day, with the 13:00 default
			// highlight.
			mItemCourseTime.courseFreeTimes = ItemCourseTime.parserAllCourseTime(courseDateTime).courseFreeTimes;
			// The highlight comes from the today overload, which passes 0 and therefore always
			// reports index 26.
			mItemCourseTime.currentTimePosition = ItemCourseTime.parserAllCourseTime().currentTimePosition;
			return mItemCourseTime;
		}
		ArrayList<Long> mHaveBeenCertainedBookList;
		try {
			// A JSONException from here on is caught below, and the result falls back to the full
			// day.
			List<ItemMainTasksCourse> mAllStatusCourseItems = ItemMainTasksCourse.parserTaskAllStatusCourseTimeData(courseTimeCache);
			//获取选中天的开始时间和最后时间
			long mSelectedDayStartTime = TimeUtils.getStringTimeToTimestamp(TimeUtils.getStringByFormat(courseDateTime, 
					"yyyy-MM-dd") + " 00:00:00");
			long mSelectedDayEndTime = TimeUtils.getStringTimeToTimestamp(TimeUtils.getStringByFormat(courseDateTime, 
					"yyyy-MM-dd") + " 23:59:00");
			//获取默认一天的可预约的时间list
			List<Long> mOneDayCourseTakeUpTime = ItemCourseTime.parserAllHalfHourCourseTime(courseDateTime);
			//被占用的时间点
			mHaveBeenCertainedBookList = new ArrayList<Long>();
			//等待解析被占用时间
			for (int i = 0; i < mAllStatusCourseItems.size(); i++) {
				//根据服务器返回的 某天开始时间得到，当天的课程时间，进行判断
				long courseStartTime = mAllStatusCourseItems.get(i).courseStartTime;
				//根据服务器返回的课程时间，通过时间转换得到当天 课程开始时间，通过课程开始时间计算出对应时间点
		        if (courseStartTime >= mSelectedDayStartTime && courseStartTime < mSelectedDayEndTime && courseStartTime != courseDateTime) {
					//因为，只要添加课程，就是占用一个时间点和前后，所以这里添加三个时间点
		        	mHaveBeenCertainedBookList.add(courseStartTime - 1800000);
		        	// This applies the same three-slot blocking and same-day bounds as
		        	// parserCanManageCourseTime, using the courses parsed from the cache.
		        	mHaveBeenCertainedBookList.add(courseStartTime);
		        	mHaveBeenCertainedBookList.add(courseStartTime + 1800000);
				}
			}
			//根据已经被占用的时间点，删除可预约列表中对应的时间点
			for (int i = 0; i < mHaveBeenCertainedBookList.size(); i++) {
				long haveBookTime = mHaveBeenCertainedBookList.get(i);
				//集合删除，必须倒序循环
				for (int j = mOneDayCourseTakeUpTime.size() - 1; j >= 0; j--) {
					long oneDayOneHalfCourseTime = mOneDayCourseTakeUpTime.get(j);
					if (oneDayOneHalfCourseTime == haveBookTime) {
						mOneDayCourseTakeUpTime.remove(j);
					}
				}
			}
			//将当前的时间点转换为数组中的index
	        for (int i = 0; i < mOneDayCourseTakeUpTime.size(); i++) {
	        	// As in the uncached version, a time that matches no remaining slot leaves the
	        	// index at 0.
	        	if(courseDateTime == mOneDayCourseTakeUpTime.get(i)) {
	        		mItemCourseTime.currentTimePosition = i;
	        		break;
	        	}
			}
			mItemCourseTime.courseFreeTimes = mOneDayCourseTakeUpTime;

			return mItemCourseTime;
		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse error the stack trace is printed, and the same full-day list with index
			// 26 is returned as for an empty cache.
			mItemCourseTime.courseFreeTimes = ItemCourseTime.parserAllCourseTime(courseDateTime).courseFreeTimes;
			mItemCourseTime.currentTimePosition = ItemCourseTime.parserAllCourseTime().currentTimePosition;
		}
		return mItemCourseTime;
	}
}

package com.ralsatix.coach.entity;

/**
 * Plain holder with no parsing; fields are set by callers.
 */
public class ItemContact {
	//姓名
	public String name;
	//电话号码
	public String number;
	//名字拼音
	public String pinyin;
	//排序key
	public String sortKey;
}

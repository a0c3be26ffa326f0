/*
 * Holds a saved schedule: its start time plus lesson JSON-array text in data.
 */
package com.ralsatix.coach.entity;

/***在排程界面向服务器提交的数据的容器
*/
public class ItemMainScheduleSendData {
	//排程类型
	public int type;
	public long startTime;
	public String data;
	//最后一次提交给服务器的时间
	public long lastSendTime;
}

/*
 * Produces the fixed rows of the "mine" settings menu. Each row pairs a drawable and a string
 * resource with a MineItemType, in the order the enum declares them. The two parallel arrays and
 * the switch are matched by index, so adding a row means extending all three together.
 */
package com.ralsatix.coach.entity;

import com.ralsatix.coach.R;

import java.util.ArrayList;
import java.util.List;

public class ItemMineList {
	
	/**
	 * Declaration order matches the array indexes used in getItemMineListData.
	 */
	public enum MineItemType{
		MINE_ITEM_PERSONAL_DATA,         //个人资料
		MINE_ITEM_UPLOAD_PHOTO,	         //上传照片
		MINE_ITEM_PROFESSIONAL_INFO,     //专业信息
		MINE_ITEM_PERSONAL_TAG,          //个人标签
		MINE_ITEM_UPLOAD_CERTIFICATE,    //上传证书
		MINE_ITEM_EDIT_COURSE,           //编辑课程菜单
		MINE_ITEM_NOTIFY_MSG,            //通知消息
		MINE_ITEM_INVITE_FRIEND,         //邀请好友
		MINE_ITEM_ACCOUNT_SETTING,       //账号设置
		MINE_ITEM_SYSTEM_SETTING         //系统设置
	};
	
	public MineItemType mineItemType;
	public int itemIconResource;
	public int itemNameId;
	/**
	 * Set only on the upload-certificate and notification-message rows.
	 */
	public boolean isShowDivider;
	
	/**
	 * Builds a new list on every call, so callers own what they get back.
	 */
	public static List<ItemMineList> getItemMineListData(){
		int[] iconResource = {R.drawable.ic_mine_item_user_info ,R.drawable.ic_mine_item_photo_upload ,R.drawable.ic_mine_item_professional_info,R.drawable.ic_mine_item_personal_tag,R.drawable.ic_mine_item_upload_certificate,R.drawable.ic_mine_item_edit_course,R.drawable.ic_mine_item_notification_message,R.drawable.ic_mine_item_invite_friends,R.drawable.ic_mine_item_accunt_setting,R.drawable.ic_mine_item_system_setting};
		int[] iconDesrcName = {R.string.txt_personal_info,R.string.txt_photo_upload,R.string.txt_professional_info,R.string.txt_personal_tag,R.string.txt_upload_certificate,R.string.txt_edit_course,R.string.txt_notification_message,R.string.txt_invite_friends,R.string.txt_account_setting,R.string.txt_system_setting};
		List<ItemMineList> mineItemList = new ArrayList<ItemMineList>();
		ItemMineList itemMineList;
		// The loop length comes from iconResource. iconDesrcName must be at least as long, or the
		// read throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < iconResource.length; i++){
			itemMineList = new ItemMineList();
			itemMineList.itemIconResource = iconResource[i];
			itemMineList.itemNameId = iconDesrcName[i];
			itemMineList.isShowDivider = false;
			// Indexes 4 and 6 are MINE_ITEM_UPLOAD_CERTIFICATE and MINE_ITEM_NOTIFY_MSG, the only
			// rows that get a divider.
			if( i==4 || i==6){
				itemMineList.isShowDivider = true;
			}
			switch (i) {
			case 0:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_PERSONAL_DATA;
				break;
			case 1:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_UPLOAD_PHOTO ;
				break;
			case 2:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_PROFESSIONAL_INFO;
				break;
			case 3:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_PERSONAL_TAG;
				break;
			case 4:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_UPLOAD_CERTIFICATE;
				break;
			case 5:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_EDIT_COURSE;
				break;
			case 6:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_NOTIFY_MSG;
				break;
			case 7:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_INVITE_FRIEND;
				break;
			case 8:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_ACCOUNT_SETTING;
				break;
			case 9:
				itemMineList.mineItemType = MineItemType.MINE_ITEM_SYSTEM_SETTING;
				break;
			// Not reached with the ten array entries; an eleventh entry would leave mineItemType
			// null.
			default:
				break;
			}
			mineItemList.add(itemMineList);
		}
		return mineItemList;
	}
}

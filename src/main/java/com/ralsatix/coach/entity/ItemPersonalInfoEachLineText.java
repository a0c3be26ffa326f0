/*
 * Supplies the fixed rows of the personal-info screen, one per PersonalInfoLineText value, and
 * pairs each with its label string resource. Row order, the label array and the switch cases are
 * matched by index. Dividers go on the avatar and city rows.
 */
package com.ralsatix.coach.entity;

import com.ralsatix.coach.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every field is an enum or a primitive, so rows serialise with default Java serialisation.
 */
public class ItemPersonalInfoEachLineText implements Serializable{
	public enum PersonalInfoLineText{
		AVATAR,NICK_NAME,GENDER,CITY,HEIGHT,WEIGHT,BUST,WAIST,HIPS
	}
	public PersonalInfoLineText personalInfoLineTextType;
	public int personalInfoClassNameResource;
	public boolean isShowDivider;
	
	/**
	 * Returns a fresh list on each call, built in enum order.
	 */
	public static List<ItemPersonalInfoEachLineText> getPersonalInfoEachLineText(){
		int[] classNames = {R.string.txt_personal_info_avatar ,R.string.txt_personal_info_nick_name ,R.string.txt_personal_info_sex,R.string.txt_personal_info_city,R.string.txt_personal_info_height,R.string.txt_personal_info_weight,R.string.txt_personal_info_bust,R.string.txt_personal_info_waist,R.string.txt_personal_info_hips};
		List<ItemPersonalInfoEachLineText> itemPersonalInfoTextList = new ArrayList<ItemPersonalInfoEachLineText>();
		ItemPersonalInfoEachLineText itemPersonalInfoEachLineText;
		// The loop runs once per label, nine times, matching the nine enum constants.
		for(int i = 0; i < classNames.length; i++){
			itemPersonalInfoEachLineText = new ItemPersonalInfoEachLineText();
			itemPersonalInfoEachLineText.personalInfoClassNameResource = classNames[i];
			itemPersonalInfoEachLineText.isShowDivider = false;
			// Index 0 is AVATAR and index 3 is CITY; only these rows get isShowDivider.
			if( i==3 || i==0){
				itemPersonalInfoEachLineText.isShowDivider = true;
			}
			switch (i) {
			case 0:
				itemPersonalInfoEachLineText.personalInfoLineTextType = PersonalInfoLineText.AVATAR;
				break;
			case 1:
				itemPersonalInfoEachLineText.personalInfoLineTextType = PersonalInfoLineText.NICK_NAME ;
				break;
			case 2:
				itemPersonalInfoEachLineText.personalInfoLineTextType = PersonalInfoLineText.GENDER;
				break;
			case 3:
				itemPersonalInfoEachLineText.personalInfoLineTextType = PersonalInfoLineText.CITY;
				break;
			case 4:
				itemPersonalInfoEachLineText.personalInfoLineTextType = PersonalInfoLineText.HEIGHT;
				break;
			case 5:
				itemPersonalInfoEachLineText.personalInfoLineTextType = PersonalInfoLineText.WEIGHT;
				break;
			case 6:
				itemPersonalInfoEachLineText.personalInfoLineTextType = PersonalInfoLineText.BUST;
				break;
			case 7:
				itemPersonalInfoEachLineText.personalInfoLineTextType = PersonalInfoLineText.WAIST;
				break;
			case 8:
				itemPersonalInfoEachLineText.personalInfoLineTextType = PersonalInfoLineText.HIPS;
				break;
			// Never taken for the nine labels; a tenth label would leave personalInfoLineTextType
			// null.
			default:
				break;
			}
			itemPersonalInfoTextList.add(itemPersonalInfoEachLineText);
		}
		return itemPersonalInfoTextList;
	}
}

/*
 * Orders cities by their first-letters string and places every entry whose value is "#" after all
 * others; two "#" entries compare equal.
 */
package com.ralsatix.coach.widget.sideBar;

import com.ralsatix.coach.entity.ItemCity;

import java.util.Comparator;

/**
 * Func:字母排序
 */
public class PinyinComparator implements Comparator<ItemCity> {

	@Override
	public int compare(ItemCity o1, ItemCity o2) {
		if (o2.cityFirstLetters.equals("#")) {
			return o1.cityFirstLetters.equals("#") ? 0 : -1;
		} else if (o1.cityFirstLetters.equals("#")) {
			return 1;
		} else {
			return o1.cityFirstLetters.compareTo(o2.cityFirstLetters);
		}
	}

}

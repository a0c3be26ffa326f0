package com.ralsatix.coach.widget.sideBar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Index bar for the contact list: "A" to "Z" and "#". Behaves like SideBar.
 */
public class ContactSideBar extends SideBar {

    public interface OnTouchingLetterChangedListener extends SideBar.OnTouchingLetterChangedListener {
    }

    public ContactSideBar(Context context) {
        this(context, null);
    }

    public ContactSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
                "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    }
}

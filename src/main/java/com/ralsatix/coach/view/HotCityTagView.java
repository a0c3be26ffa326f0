/*
 * Text tag for a FlowLayout with a fixed 32 dp height and a width that fits three tags across the
 * screen. initTag must run after the view has been added to a FlowLayout, since it casts and
 * changes the layout params the parent assigned. initMargin uses the params that initTag stored.
 */
package com.ralsatix.coach.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.widget.FlowLayout;

public class HotCityTagView extends TextView {
    private FlowLayout.LayoutParams mLayoutParams;

    public HotCityTagView(Context context) {
        super(context);
    }

    public void initTag(String text) {
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();
        setText(text);
        initMargin(ScreenUtils.dip2px(getContext(), 10), 0, 0, ScreenUtils.dip2px(getContext(), 5));
        setBackgroundResource(R.drawable.shape_hot_city_tag);
        setGravity(Gravity.CENTER);
        setTextSize(12);
        mLayoutParams.height = ScreenUtils.dip2px(getContext(), 32);
        // Example: if 65 dp is 195 px on a 1080 px screen, each tag is (1080 - 195) / 3 = 295 px
        // wide.
        mLayoutParams.width = (ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(getContext(), 65)) / 3;
    }

    /**
     * Works only after initTag, because mLayoutParams stays null until initTag sets it.
     */
    public void initMargin(int marginLeft, int marginTop, int marginRight, int marginBottom) {
        mLayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    }
}

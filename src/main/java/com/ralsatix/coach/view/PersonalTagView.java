/*
 * Text tag for a FlowLayout that is 32 dp high and as wide as its single, ellipsized line of text.
 * Its background comes from a drawable resource and its text color from a color state list, so its
 * look can follow the view's state. initTag must run after the view is in a FlowLayout, since it
 * casts the assigned params. initMargin depends on the params initTag stores.
 */
package com.ralsatix.coach.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.widget.FlowLayout;

public class PersonalTagView extends TextView {
    private FlowLayout.LayoutParams mLayoutParams;
    private Context mContext;

    public PersonalTagView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The 5 dp right margin and 10 dp bottom margin space neighbouring tags apart horizontally and
     * vertically within the flow.
     */
    public void initTag(String text) {
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();
        setText(text);
        int padding = ScreenUtils.dip2px(getContext(), 5);
        initPadding(padding, padding, padding, padding);
        initMargin(0, 0, ScreenUtils.dip2px(getContext(), 5), ScreenUtils.dip2px(getContext(), 10));
        setBackgroundResource(R.drawable.selector_personal_tag_bg);
        // getColorStateList returns a ColorStateList rather than one color, so the text color can
        // change with states such as pressed or selected.
        setTextColor(mContext.getResources().getColorStateList(R.color.personal_tag_txt_bg));
        setGravity(Gravity.CENTER);
        setTextSize(12);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        mLayoutParams.height = ScreenUtils.dip2px(getContext(), 32);
        mLayoutParams.width = FlowLayout.LayoutParams.WRAP_CONTENT;
    }

    public void initPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Calling this before initTag throws NullPointerException, because mLayoutParams is still
     * null.
     */
    public void initMargin(int marginLeft, int marginTop, int marginRight, int marginBottom) {
        mLayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    }
}

/*
 * Builds one cell for a flow layout: a round 50 dp avatar stacked above a one-line, 12 sp white
 * name, the cell taking a quarter of the screen width. The constructors only keep the context;
 * nothing is drawn until initView runs. initView must be called after the view has been added to a
 * FlowLayout, because it reads and changes the layout params that the parent already assigned.
 */
package com.ralsatix.coach.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.widget.FlowLayout;
import com.ralsatix.coach.widget.roundedimageview.RoundedImageView;

public class ChooseStudentEachItemView extends LinearLayout {
    /**
     * Kept by every constructor and used by initView for dp conversion, screen width and
     * resources.
     */
    private Context mContext;

    public ChooseStudentEachItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable(context);
    }

    public ChooseStudentEachItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVariable(context);
    }

    public ChooseStudentEachItemView(Context context) {
        super(context);
        initVariable(context);
    }

    private void initVariable(Context context) {
        mContext = context;
    }

    /**
     * Precondition: the parent must be a FlowLayout. With no parent, getLayoutParams is null and
     * the width assignment throws NullPointerException. Calling it twice appends a second avatar
     * and name, because children are added, not replaced.
     */
    public void initView(String text, String avatarUrl) {
        FlowLayout.LayoutParams fp = (FlowLayout.LayoutParams) getLayoutParams();
        // Example: on a 1080 px wide screen each cell is 270 px wide, so four cells fit in a row.
        fp.width = ScreenUtils.getScreenWidth(mContext) / 4;
        fp.setMargins(0, ScreenUtils.dip2px(mContext, 5), 0, ScreenUtils.dip2px(mContext, 10));
        setLayoutParams(fp);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        //头像
        RoundedImageView rvStudentAvatar = new RoundedImageView(mContext);
        // The image is added before its params are read, because a new view has null params until
        // this LinearLayout gives it its default ones.
        addView(rvStudentAvatar);
        rvStudentAvatar.setOval(true);
        LayoutParams rvParams = (LayoutParams) rvStudentAvatar.getLayoutParams();
        rvParams.width = ScreenUtils.dip2px(mContext, 50);
        rvParams.height = ScreenUtils.dip2px(mContext, 50);
        rvStudentAvatar.setLayoutParams(rvParams);
        ImageUtils.loadImage(mContext, avatarUrl, rvStudentAvatar, R.drawable.ic_default_avatar, false, null);
        //姓名
        TextView textView = new TextView(mContext);
        addView(textView);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, ScreenUtils.dip2px(mContext, 3), 0, 0);
        textView.setLayoutParams(lp);
        textView.setTextSize(12);
        textView.setMaxLines(1);
        // valueOf("END") resolves to TruncateAt.END, so a long name is cut to one line ending in
        // an ellipsis.
        textView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        textView.setText(text);
        textView.setTextColor(mContext.getResources().getColor(R.color.white));
    }
}

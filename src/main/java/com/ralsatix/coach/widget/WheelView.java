package com.ralsatix.coach.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: a ScrollView over a column of equal-height rows. The row in the middle is the
 * selection. offset blank rows pad the top and bottom so the first and last items can reach the
 * middle; the view shows offset * 2 + 1 rows. Indexes passed to the listener count the padding,
 * so item i is reported as i + offset.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private static final int CHECK_DELAY = 50;

    private LinearLayout views;
    private List<String> items = new ArrayList<String>();
    private int offset = 1;
    private int itemHeight;
    /** Index into items waiting to be scrolled to once laid out, or -1. */
    private int pendingSelection = -1;
    private int lastCheckedY;
    private OnWheelViewListener onWheelViewListener;

    private final Runnable scrollCheck = new Runnable() {
        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastCheckedY) {
                lastCheckedY = y;
                postDelayed(this, CHECK_DELAY);
                return;
            }
            int remainder = y % itemHeight;
            if (remainder == 0) {
                int index = Math.min(y / itemHeight, items.size() - 1);
                if (onWheelViewListener != null && index >= 0) {
                    onWheelViewListener.onSelected(index + offset, items.get(index));
                }
            } else {
                smoothScrollTo(0, remainder > itemHeight / 2 ? y - remainder + itemHeight : y - remainder);
                postDelayed(this, CHECK_DELAY);
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** Selects items[position]; kept until the items are laid out when called before setItems. */
    public void setSeletion(int position) {
        pendingSelection = position;
        requestLayout();
    }

    public void setItems(List<String> list) {
        items = new ArrayList<String>(list);
        views.removeAllViews();
        for (int i = 0; i < offset * 2 + items.size(); i++) {
            int index = i - offset;
            TextView tv = new TextView(getContext());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);
            tv.setSingleLine(true);
            tv.setText(index >= 0 && index < items.size() ? items.get(index) : "");
            views.addView(tv);
        }
        if (pendingSelection < 0) {
            pendingSelection = 0;
        }
        requestLayout();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        onWheelViewListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingSelection >= 0 && !items.isEmpty()) {
            int position = Math.min(pendingSelection, items.size() - 1);
            pendingSelection = -1;
            scrollTo(0, position * itemHeight);
            highlight(getScrollY());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        highlight(t);
    }

    /** Dark text for the row in the middle, grey for the others. */
    private void highlight(int scrollY) {
        int middle = (scrollY + itemHeight / 2) / itemHeight + offset;
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(i == middle ? Color.parseColor("#0288ce") : Color.parseColor("#bbbbbb"));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            lastCheckedY = getScrollY();
            removeCallbacks(scrollCheck);
            postDelayed(scrollCheck, CHECK_DELAY);
        }
        return super.onTouchEvent(ev);
    }
}

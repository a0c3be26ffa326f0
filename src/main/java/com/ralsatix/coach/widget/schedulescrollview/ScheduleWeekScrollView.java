/*
 * Hosts seven day columns side by side in a scroll view and routes screen-coordinate gestures to
 * the column under the finger. init must run first: it builds the columns and gives each one an
 * OnItemDragListener that forwards events to the outer callback. Gesture entry points turn global
 * coordinates into a day index and a y inside that column. A drag reaches the columns as
 * onLongClick, then a run of onMove calls, then onTouchUp. One creating-course flag lives here, so
 * a new-course animation in any column blocks clicks in all of them.
 */
package com.ralsatix.coach.widget.schedulescrollview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralsatix.coach.entity.ItemMainScheduleRow;
import com.ralsatix.coach.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleWeekScrollView extends ObservableScrollView {

    /**
     * Shared by all day columns through OnItemDragListener.
     */
    private boolean mIsCreatingCourse;
    private long mThisWeekStartTime;
    /**
     * Passed to each day column as its half-hour slot height.
     */
    protected int mItemHeight;
    /**
     * Content height; a y beyond it is treated as outside.
     */
    protected int mMainHeight;
    protected int mPaddingTop;
    protected int mPaddingBottom;
    protected ScheduleWeekDayRowRelativeLayout[] mDayLayouts;

    private ScheduleWeekScrollView.DragCallBack mCallBack;

    public ScheduleWeekScrollView(Context context) {
        super(context);
    }

    public ScheduleWeekScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleWeekScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each column is two slot heights wide, and the container is height pixels tall.
     */
    public void init(int paddingTop, int paddingBottom, int height, int itemHeight, ScheduleWeekScrollView.DragCallBack callBack) {
        mPaddingTop = paddingTop;
        mPaddingBottom = paddingBottom;
        mMainHeight = height;
        mItemHeight = itemHeight;
        mCallBack = callBack;

        mDayLayouts = new ScheduleWeekDayRowRelativeLayout[7];

        LinearLayout ll = new LinearLayout(getContext());
        addView(ll, LinearLayout.LayoutParams.MATCH_PARENT, height);

        ll.setOrientation(LinearLayout.HORIZONTAL);

        setPadding(0, paddingTop, 0, paddingBottom);

        for (int i = 0; i < 7; i++) {
            mDayLayouts[i] = new ScheduleWeekDayRowRelativeLayout(getContext());
            ll.addView(mDayLayouts[i], itemHeight * 2, LinearLayout.LayoutParams.MATCH_PARENT);
            mDayLayouts[i].initContainer(i, itemHeight, new OnItemDragListener());
        }

    }

    /**
     * Maps screen coordinates to (day, y within the day content), or to (-1, -1) when outside.
     * Days split the visible width evenly: a width of 700 gives 100 pixels per day, so x 350 from
     * the left edge is day 3. y adds the scroll offset and removes the top padding.
     */
    protected Point getLocalPositionByGlobalPosition(int globalX, int globalY) {
        Rect rectScreen = new Rect();
        getGlobalVisibleRect(rectScreen);
        if (rectScreen.contains(globalX, globalY)) {
            int visibleWidth = rectScreen.right - rectScreen.left;
            int localX = globalX - rectScreen.left;
            int dayDisplayWidth = visibleWidth / 7;
            int currentWeekDay = localX / dayDisplayWidth;
            // Integer division can give 7 near the right edge when the width is not a multiple of
            // 7, for example width 703 and x 702.
            if (currentWeekDay < 7) {
                int localY = globalY - rectScreen.top + mCurrentScrolledY - mPaddingTop;
                if (localY >= 0 && localY <= mMainHeight) {
                    return new Point(currentWeekDay, localY);
                }
            }
        }
        return new Point(-1, -1);
    }

    public void setWeekStartTime(long thisWeekStartTimeMillis) {
        mThisWeekStartTime = thisWeekStartTimeMillis;
        long thisTodayStartTimeMillis = TimeUtils.getTodayStartTimeMillis();
        for (int i = 0; i < 7; i++) {
            // The int product is at most 518,400,000 for day 6, which stays in range. Today is
            // found by exact equality of day starts.
            mDayLayouts[i].changeDayStartTimeMillis(mThisWeekStartTime + i * 24 * 3600 * 1000);
            mDayLayouts[i].setTodayBackground(mThisWeekStartTime + i * 24 * 3600 * 1000 == thisTodayStartTimeMillis);
        }
    }

    public void onLongClick(int globalX, int globalY) {
        Point point = getLocalPositionByGlobalPosition(globalX, globalY);
        for (int i = 0; i < 7; i++) {
            if (point.x == i) {
                mDayLayouts[i].onLongClick(point.y);
            }
        }
    }

    public void onItemClick(int globalX, int globalY) {
        Point point = getLocalPositionByGlobalPosition(globalX, globalY);
        for (int i = 0; i < 7; i++) {
            if (point.x == i) {
                mDayLayouts[i].onItemClick(point.y);
            }
        }
    }

    /**
     * Every column other than the one under the finger gets -1, which drops its preview, so a
     * preview stays only in the current day.
     */
    public void onMove(int globalX, int globalY) {
        Point point = getLocalPositionByGlobalPosition(globalX, globalY);
        for (int i = 0; i < 7; i++) {
            if (point.x == i) {
                mDayLayouts[i].onTouch(point.y);
            } else {
                mDayLayouts[i].onTouch(-1);
            }
        }
    }

    /**
     * All columns get the release, but only those with an accepted preview commit anything.
     */
    public void onTouchUp() {
        for (int i = 0; i < 7; i++) {
            mDayLayouts[i].onTouchUp();
        }
    }

    /**
     * Expects at least seven lists, with list i going to day i.
     */
    public void notifyDataSetChanged(List<List<ItemMainScheduleRow>> data) {
        for (int i = 0; i < 7; i++) {
            mDayLayouts[i].notifyDataSetChanged(data.get(i));
        }
    }

    public void clearItems() {
        // Guards calls made before init.
        if (mDayLayouts != null) {
            for (int i = 0; i < 7; i++) {
                mDayLayouts[i].clearItems();
            }
        }
    }

    /**
     * Concatenates the committed rows of days 0 through 6, in that order.
     */
    public List<ItemMainScheduleRow> getCurrentItems() {
        List<ItemMainScheduleRow> data = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            data.addAll(mDayLayouts[i].getCurrentItems());
        }
        return data;
    }

    /**
     * Forwards day events to the outer callback and keeps the creating-course flag in this view.
     */
    private class OnItemDragListener implements ScheduleWeekDayRowRelativeLayout.DragCallBack {

        @Override
        public void onItemLongClick(ItemMainScheduleRow dragItem, int day) {
            mCallBack.onItemLongClick(dragItem, day);
        }

        @Override
        public void onItemClick(ItemMainScheduleRow dragItem) {
            mCallBack.onItemClick(dragItem);
        }

        @Override
        public void onEmptyItemClick(long newCourseStartTime) {
            mCallBack.onEmptyItemClick(newCourseStartTime);
        }

        @Override
        public ItemMainScheduleRow getDraggingItem() {
            return mCallBack.getDraggingItem();
        }

        @Override
        public void setCreatingCourse(boolean isCreatingCourse) {
            mIsCreatingCourse = isCreatingCourse;
        }

        @Override
        public boolean getIsCreatingCourse() {
            return mIsCreatingCourse;
        }

    }

    public interface DragCallBack {

        void onItemLongClick(ItemMainScheduleRow dragItem, int day);

        void onItemClick(ItemMainScheduleRow dragItem);

        void onEmptyItemClick(long newCourseStartTime);

        ItemMainScheduleRow getDraggingItem();
    }
}

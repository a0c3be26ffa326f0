/*
 * Lays out one day's schedule as a vertical column of half-hour slots, and lets a dragged course
 * be previewed and dropped into it. Rows come from ItemMainScheduleRow lists, where an Empty row
 * fills one slot and any other row fills two. mItems holds the committed layout. mCurrentItems
 * holds the displayed one, which may carry an Insert placeholder; refreshItems turns it into
 * positioned views, cached under a key built from id and type. A drag runs onLongClick, then
 * repeated onTouch calls that rebuild the preview through handleInsertItem, then onTouchUp, which
 * commits the preview into mItems. A click on a free hour animates a new-course marker and reports
 * its start time.
 */
package com.ralsatix.coach.widget.schedulescrollview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemMainScheduleRow;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleWeekDayRowRelativeLayout extends DraggableRelativeLayout {

    /**
     * Pixel height of one half-hour slot; a row's top is this times the number of slots above it.
     */
    private int mHalfHourHeight;

    /**
     * Day index passed back through DragCallBack.onItemLongClick so the receiver knows which
     * column started the drag.
     */
    private int mId;
    /**
     * Last part position handled by handleInsertItem, so touch events that stay within the same
     * part are skipped; it is -1 after the finger leaves the column.
     */
    private int mCurrentInsertMinPartPosition;

    /**
     * Views now shown, keyed by idToKey so that a row changing type gets a separate view.
     */
    private SparseArray<View> mItemViews;
    /**
     * Committed layout and the baseline every preview is built from; after onLongClick it holds
     * two Empty rows where the dragged course was.
     */
    private List<ItemMainScheduleRow> mItems;
    /**
     * Displayed layout, possibly with an Insert placeholder; refreshItems positions views from
     * this list.
     */
    private List<ItemMainScheduleRow> mCurrentItems;
    /**
     * Day start in epoch milliseconds; refreshItems derives each placed row's start and end time
     * from it.
     */
    protected long mDayStartTimeMillis;

    /**
     * True while mCurrentItems holds an accepted preview that onTouchUp should commit.
     */
    private boolean mIsInserted;

    private ScheduleWeekDayRowRelativeLayout.DragCallBack mCallBack;

    public ScheduleWeekDayRowRelativeLayout(Context context) {
        super(context);
        setTodayBackground(false);
    }

    public ScheduleWeekDayRowRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTodayBackground(false);
    }

    public ScheduleWeekDayRowRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTodayBackground(false);
    }

    /**
     * Must run before any other method, since it creates the lists and the view map. The
     * superclass gets 48 slot heights, which covers 24 hours, and two slot heights, which is one
     * hour.
     */
    public void initContainer(int id, int halfHourHeight, DragCallBack callBack) {
        mId = id;
        mCallBack = callBack;
        mItemViews = new SparseArray<>();
        mItems = new ArrayList<>();
        mCurrentItems = new ArrayList<>();
        mHalfHourHeight = halfHourHeight;
        initContainer(mHalfHourHeight * 48, mHalfHourHeight * 2);

    }

    /**
     * Syncs child views with the list in three steps: copy it into mCurrentItems, drop cached
     * views whose key no longer appears, then place each non-Empty row at the running slot count.
     * Example: [Empty, Normal, Empty, Normal] puts the first Normal at slot 1 and the second at
     * slot 4.
     */
    private void refreshItems(List<ItemMainScheduleRow> list) {

        // The copy is skipped when the argument is mCurrentItems itself, because clearing first
        // would empty the source before addAll reads it.
        if (list != mCurrentItems) {
            mCurrentItems.clear();
            mCurrentItems.addAll(ItemMainScheduleRow.copyList(list));
        }

        // Walks backward because removing a SparseArray entry shifts the positions of later
        // entries.
        for (int i = mItemViews.size() - 1; i >= 0; i--) {
            int key = mItemViews.keyAt(i);
            boolean isNeedRemove = true;
            for (ItemMainScheduleRow data : mCurrentItems) {
                if (key == idToKey(data)) {
                    isNeedRemove = false;
                    break;
                }
            }
            if (isNeedRemove) {
                removeItem(mItemViews.get(key));
                mItemViews.remove(key);
            }
        }
        // Counts the half-hour slots above the current row: Empty adds one, a placed row adds two.
        int count = 0;
        for (int i = 0; i < mCurrentItems.size(); i++) {

            ItemMainScheduleRow data = mCurrentItems.get(i);

            if (data.type == ItemMainScheduleRow.Type.Empty) {
                count++;
                continue;
            }

            View itemView;
            // A cached view is reused, so an existing row is moved rather than inflated again.
            if (mItemViews.get(idToKey(data)) == null) {
                itemView = getRowView(data);
                mItemViews.append(idToKey(data), itemView);
            } else {
                itemView = mItemViews.get(idToKey(data));
            }
            addOrMoveItem(itemView, mHalfHourHeight * count);
            changeItemViewData(itemView, data, count);
            count += 2;
        }
    }

    /**
     * Sets the row's times from its slot: count times 30 minutes after the day start, lasting one
     * hour. For count 4 the start is the day start plus 7,200,000 ms. The int product stays in
     * range for a day's 48 slots. The object is shared with mItems once onTouchUp copies the rows
     * over.
     */
    private void changeItemViewData(View itemView, ItemMainScheduleRow data, int count) {
        data.startTime = mDayStartTimeMillis + (count * 1000 * 60 * 30);
        data.endTime = data.startTime + 3600000;
        TextView tvStudentName = (TextView) itemView.findViewById(R.id.tv_main_schedule_day_item_student_name);
        tvStudentName.setText(data.studentName);
    }

    @SuppressLint("InflateParams")
    private View getRowView(ItemMainScheduleRow data) {
        View itemView = null;
        if (data.type == ItemMainScheduleRow.Type.Insert) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_main_schedule_week_day_insert, null);
        } else if (data.type == ItemMainScheduleRow.Type.Normal) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_main_schedule_week_day_normal, null);
        } else if (data.type == ItemMainScheduleRow.Type.Done) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_main_schedule_week_day_done, null);
        } else if (data.type == ItemMainScheduleRow.Type.Overdue) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_main_schedule_week_day_overdue, null);
        }
        return itemView;
    }

    /**
     * Rebuilds the preview for the finger's part position, where a part is a quarter of
     * mItemHeight, an Empty row spans 2 parts and any other row 4. An accepted placement takes two
     * Empty rows out of a copy of mItems and adds one Insert row, so the day keeps its slot count.
     * Example: for [Empty, Empty, Normal, Empty] and part 5, the scan passes 2 and then 4 parts
     * and lands in the Normal row, at part 1 of it.
     */
    private void handleInsertItem(int minPartPosition) {
        // 设置Insert时判断是否移动了位置
        if (minPartPosition == mCurrentInsertMinPartPosition) {
            return;
        }

        mCurrentInsertMinPartPosition = minPartPosition;

        //判断触控点不在此ScheduleDayLayout内时的处理
        if (minPartPosition < 0) {
            refreshItems(mItems);
            return;
        }

        //查找触点位于第几个子项中，以及子项中的第几部分（空白子项与非空子项被分成的部分数是不一样的）
        int index = -1;
        ItemMainScheduleRow data = null;
        int minPartPositionInItem = 0;
        int partCount = 0;
        for (int i = 0; i < mItems.size(); i++) {
            data = mItems.get(i);
            int cursor = data.type == ItemMainScheduleRow.Type.Empty ? 2 : 4;
            if (partCount + cursor > minPartPosition) {
                index = i;
                minPartPositionInItem = minPartPosition - partCount;
                break;
            }
            partCount += cursor;
        }

        //触点没有位于任何子项中时的处理
        if (index == -1) {
            return;
        }

        // Edits go to a copy so that mItems stays the baseline for the next touch.
        List<ItemMainScheduleRow> list = new ArrayList<>(mItems);

        //触点位于一个空白项中时的处理
        if (data.type == ItemMainScheduleRow.Type.Empty) {
            // The && binds before the ||. The upper half of an Empty row other than the first, or
            // the last row, searches upward. The lower half, or the first row, searches downward.
            if (minPartPositionInItem == 0 && index != 0 || index == list.size() - 1) {
                //如果是上部，向上查找
                for (int i = index - 1; i >= 0; i--) {
                    if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                        mIsInserted = true;
                        // The higher index is removed first so that i stays valid. Rows between
                        // the two Empty rows move up one slot: [Empty, Normal, Empty] touched in
                        // row 2 becomes [Normal, Insert].
                        list.remove(index);
                        list.remove(i);
                        list.add(index - 1, ItemMainScheduleRow.copyItem(mCallBack.getDraggingItem(), ItemMainScheduleRow.Type.Insert));
                        break;
                    } else if (mItems.get(i).type == ItemMainScheduleRow.Type.Done || mItems.get(i).type == ItemMainScheduleRow.Type.Overdue || i == 0) {
                        mIsInserted = false;
                        ToastUtils.show("上方无法移动");
                        break;
                    }
                }
            } else {
                //如果是下部，向下查找
                for (int i = index + 1; i < mItems.size(); i++) {
                    if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                        mIsInserted = true;
                        // The later index goes first so that index still points at the touched
                        // row. [Empty, Normal, Empty] touched in row 0 becomes [Insert, Normal].
                        list.remove(i);
                        list.remove(index);
                        list.add(index, ItemMainScheduleRow.copyItem(mCallBack.getDraggingItem(), ItemMainScheduleRow.Type.Insert));
                        break;
                    } else if (mItems.get(i).type == ItemMainScheduleRow.Type.Done || mItems.get(i).type == ItemMainScheduleRow.Type.Overdue || i == mItems.size() - 1) {
                        mIsInserted = false;
                        ToastUtils.show("下方无法移动");
                        break;
                    }
                }
            }
        }

        //触点位于一个普通项中时的处理
        if (data.type == ItemMainScheduleRow.Type.Normal) {
            int indexEmptyToTop = -1;
            int indexEmptyToBottom = -1;

            //从当前位置一直往上，找到最近的空白项，indexEmptyToTop为 -1 时表示没找到，-2 时遇到了不可进入的元素
            for (int i = index; i >= 0; i--) {
                // The scan starts at index, which is Normal, so the first possible match is the
                // row above.
                if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                    indexEmptyToTop = i;
                    break;
                } else if (mItems.get(i).type == ItemMainScheduleRow.Type.Done || mItems.get(i).type == ItemMainScheduleRow.Type.Overdue) {
                    indexEmptyToTop = -2;
                    break;
                }
            }
            //从当前位置一直往下，找到最近的空白项，indexEmptyToBottom为 -1 时表示没找到，-3 时遇到了不可进入的元素
            for (int i = index; i < mItems.size(); i++) {
                if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                    indexEmptyToBottom = i;
                    break;
                } else if (mItems.get(i).type == ItemMainScheduleRow.Type.Done || mItems.get(i).type == ItemMainScheduleRow.Type.Overdue) {
                    indexEmptyToBottom = -3;
                    break;
                }
            }
            //有不可进入的元素，不移动
            if (indexEmptyToTop == -2 || indexEmptyToBottom == -3) {
                // A blocking row refuses the move with no toast.
                mIsInserted = false;
            } else {
                // Parts 0 and 1 are the upper half of the Normal row, so the Insert goes above it;
                // parts 2 and 3 put it below.
                if (minPartPositionInItem <= 1) {
                    if (indexEmptyToTop == -1) {
                        mIsInserted = false;
                        ToastUtils.show("上方无法移动");
                    } else if (indexEmptyToBottom == -1) {
                        mIsInserted = false;
                        ToastUtils.show("下方无法移动");
                    } else {
                        mIsInserted = true;
                        // Trace for [Empty, Empty, Normal, Empty] at index 2: removing 3 gives [E,
                        // E, N], adding at 2 gives [E, E, I, N], and removing 1 gives [E, I, N].
                        // The Normal row moves down half an hour and the slot count stays 5.
                        list.remove(indexEmptyToBottom);
                        list.add(index, ItemMainScheduleRow.copyItem(mCallBack.getDraggingItem(), ItemMainScheduleRow.Type.Insert));
                        list.remove(indexEmptyToTop); // 事实上，先remove那么index就偏了一个
                    }
                } else if (minPartPositionInItem > 1) {
                    if (indexEmptyToTop == -1) {
                        mIsInserted = false;
                        ToastUtils.show("上方无法移动");
                    } else if (indexEmptyToBottom == -1) {
                        mIsInserted = false;
                        ToastUtils.show("下方无法移动");
                    } else {
                        mIsInserted = true;
                        list.remove(indexEmptyToBottom);
                        // index + 1 puts the Insert after the touched row, which moves up half an
                        // hour: [E, E, N, E] becomes [E, N, I].
                        list.add(index + 1, ItemMainScheduleRow.copyItem(mCallBack.getDraggingItem(), ItemMainScheduleRow.Type.Insert));
                        list.remove(indexEmptyToTop);
                    }
                }
            }
        }

        // When placement was refused, mItems is redrawn, which drops any earlier preview.
        if (mIsInserted) {
            refreshItems(list);
        } else {
            refreshItems(mItems);
        }

    }

    /**
     * Packs id and type into one key so the same course shown as Normal and as Insert maps to
     * different views. For id 7 this gives 71 for Normal, 72 for Insert, 73 for Done and 74 for
     * Overdue.
     */
    private int idToKey(ItemMainScheduleRow data) {
        if (data.type == ItemMainScheduleRow.Type.Normal) {
            return data.id * 10 + 1;
        } else if (data.type == ItemMainScheduleRow.Type.Insert) {
            return data.id * 10 + 2;
        } else if (data.type == ItemMainScheduleRow.Type.Done) {
            return data.id * 10 + 3;
        } else if (data.type == ItemMainScheduleRow.Type.Overdue) {
            return data.id * 10 + 4;
        }
        return data.id * 10;
    }

    /**
     * Only stores the value; row times change at the next refreshItems.
     */
    public void changeDayStartTimeMillis(long dayStartTimeMillis) {
        mDayStartTimeMillis = dayStartTimeMillis;
    }

    /**
     * Replaces the committed list and the displayed list from the caller's data.
     */
    public void notifyDataSetChanged(List<ItemMainScheduleRow> data) {
        mItems = ItemMainScheduleRow.copyList(data);
        refreshItems(data);
    }

    @Override
    public void clearItems() {
        mItemViews.clear();
        mCurrentItems.clear();
        mItems.clear();
        setTodayBackground(false);
        super.clearItems();
    }

    public void setTodayBackground(boolean isToday) {
        // Alpha 0x06 gives a faint white tint for today and a faint black tint for other days.
        setBackgroundColor(Color.parseColor(isToday ? "#06ffffff" : "#06000000"));
    }

    /**
     * Starts a drag from a Normal row, which is then shown as an Insert placeholder. In mItems the
     * two-slot row becomes two Empty rows, so handleInsertItem treats the vacated hour as free.
     * mIsInserted is set so that a release without moving puts the course back in place.
     */
    public void onLongClick(int y) {
        if (mCallBack.getIsCreatingCourse())
            return;
        int position = getItemPositionByLocalY(y);
        // The position is computed from mItems but indexes mCurrentItems; the two match whenever
        // no preview is shown.
        if (position != -1 && mCurrentItems.size() > position && mCurrentItems.get(position).type == ItemMainScheduleRow.Type.Normal) {
            ItemMainScheduleRow dragItem = ItemMainScheduleRow.copyItem(mCurrentItems.get(position), ItemMainScheduleRow.Type.Normal);
            // The new type changes the view key, so refreshItems removes the normal view and
            // inflates the Insert layout.
            mCurrentItems.get(position).type = ItemMainScheduleRow.Type.Insert;
            refreshItems(mCurrentItems);
            mItems.remove(position);
            // Adding twice at the same index puts two Empty rows where one hour-long row was.
            mItems.add(position, new ItemMainScheduleRow());
            mItems.add(position, new ItemMainScheduleRow());
            mIsInserted = true;
            mCallBack.onItemLongClick(dragItem, mId);
        }
    }

    /**
     * An Empty row starts a new course only if an Empty neighbour makes up a full hour, and the
     * earlier of the two rows is the start. Any non-Empty row is passed to the callback.
     */
    public void onItemClick(int y) {
        if (mCallBack.getIsCreatingCourse())
            return;
        int position = getItemPositionByLocalY(y);
        if (position != -1 && position < mCurrentItems.size()
                && mCurrentItems.get(position).type == ItemMainScheduleRow.Type.Empty) {
            long offsetTime;
            // Example: for [Normal, Empty, Empty] and position 2, the row above is Empty, so the
            // loop sums row 0 only: 3,600,000 ms, one hour into the day.
            if (position > 0 && mCurrentItems.get(position - 1).type == ItemMainScheduleRow.Type.Empty) {
                offsetTime = 0;
                for (int i = 0; i < position - 1; i++) {
                    if (mCurrentItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                        offsetTime += 30 * 60 * 1000;
                    } else {
                        offsetTime += 60 * 60 * 1000;
                    }
                }
                startCreateCourseAnimator(offsetTime);
            } else if (position < mCurrentItems.size() - 1 && mCurrentItems.get(position + 1).type == ItemMainScheduleRow.Type.Empty) {
                offsetTime = 0;
                for (int i = 0; i < position; i++) {
                    if (mCurrentItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                        offsetTime += 30 * 60 * 1000;
                    } else {
                        offsetTime += 60 * 60 * 1000;
                    }
                }
                startCreateCourseAnimator(offsetTime);
            }
        }
        if (position != -1 && position < mCurrentItems.size()
                && mCurrentItems.get(position).type != ItemMainScheduleRow.Type.Empty) {
            if (mCallBack != null) {
                mCallBack.onItemClick(mCurrentItems.get(position));
            }
        }
    }

    @SuppressLint("InflateParams")
    private void startCreateCourseAnimator(final long offsetTime) {

        mCallBack.setCreatingCourse(true);

        // The offset is a whole number of half hours, so dividing by 1,800,000 gives the slot:
        // 3,600,000 ms is slot 2.
        final int startPosition = (int) (offsetTime / (30 * 60 * 1000));
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_main_schedule_week_day_new, null);
        addView(view, LayoutParams.MATCH_PARENT, mItemHeight * 1);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.topMargin = startPosition * mHalfHourHeight;
        view.setLayoutParams(lp);

        ObjectAnimator animatorX;
        ObjectAnimator animatorY;
        animatorX = ObjectAnimator.ofFloat(view, "scaleX", new float[]{0f, 1f}).setDuration(500);
        animatorX.setInterpolator(new OvershootInterpolator());
        animatorY = ObjectAnimator.ofFloat(view, "scaleY", new float[]{0f, 1f}).setDuration(500);
        animatorY.setInterpolator(new OvershootInterpolator());

        // Only the X animator has a listener; both animators run 500 ms, so its end marks the end
        // of the growth.
        animatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCallBack.onEmptyItemClick(mDayStartTimeMillis + offsetTime);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeView(view);
                        mCallBack.setCreatingCourse(false);
                    }
                }, 300);

            }
        });
        animatorX.start();
        animatorY.start();
    }

    /**
     * Maps y to a row index in mItems, in units of half mItemHeight, where an Empty row spans 1
     * unit and any other row 2. j counts the units above row i: a match returns i, and
     * overshooting means y lies in the second unit of the row before. Example: for [Normal, Empty]
     * and unit 1, row 0 ends at 2, which is past 1, so 0 is returned. Returns -1 for negative y or
     * when no row start is reached.
     */
    private int getItemPositionByLocalY(int y) {
        if (y >= 0) {
            int tempPosition = -1;
            //把子项分割为 mItemHeight 的一半后被分成了多少份
            int partPosition = y / (mItemHeight / 2);
            //初始数据为空的时候给 mItems 添加 48 项 Empty 数据
            if (mItems.size() == 0) {
                // This changes mItems, so a click on a day that never received data still maps to
                // a slot.
                for (int i = 0; i < 48; i++) {
                    mItems.add(new ItemMainScheduleRow());
                }
            }
            for (int j = 0, i = 0; i < mItems.size(); i++) {
                if (j == partPosition) {
                    tempPosition = i;
                    break;
                }
                if (j > partPosition) {
                    tempPosition = i - 1;
                    break;
                }
                if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                    j += 1;
                } else {
                    j += 2;
                }

            }
            return tempPosition;
        }
        return -1;
    }

    /**
     * Converts y into quarter-item parts for handleInsertItem. Negative y, sent when the finger is
     * outside this column, becomes -1, which restores the committed layout.
     */
    public void onTouch(int y) {
        if (y >= 0) {
            int minPartPosition = y / (mItemHeight / 4);
            handleInsertItem(minPartPosition);
        } else {
            handleInsertItem(-1);
        }

    }

    /**
     * Commits an accepted preview: the Insert placeholder becomes Normal, the refresh swaps in the
     * normal view, and mItems takes the displayed rows.
     */
    public void onTouchUp() {
        if (mIsInserted) {
            for (ItemMainScheduleRow data : mCurrentItems) {
                if (data.type == ItemMainScheduleRow.Type.Insert) {
                    data.type = ItemMainScheduleRow.Type.Normal;
                    refreshItems(mCurrentItems);
                    break;
                }
            }
            mItems.clear();
            // mItems then holds the same row objects as mCurrentItems.
            mItems.addAll(mCurrentItems);
        }
        mIsInserted = false;
    }

    public List<ItemMainScheduleRow> getCurrentItems() {
        // Returns the committed list itself, not the preview.
        return mItems;
    }

    /**
     * Implemented in ScheduleWeekScrollView, which keeps one creating-course flag for all seven
     * day columns.
     */
    public interface DragCallBack {
        void onItemLongClick(ItemMainScheduleRow dragItem, int day);

        void onItemClick(ItemMainScheduleRow dragItem);

        void onEmptyItemClick(long newCourseStartTime);

        /**
         * Supplies the dragged course; handleInsertItem copies it as an Insert row on every
         * accepted preview.
         */
        ItemMainScheduleRow getDraggingItem();

        void setCreatingCourse(boolean isCreatingCourse);

        boolean getIsCreatingCourse();
    }
}

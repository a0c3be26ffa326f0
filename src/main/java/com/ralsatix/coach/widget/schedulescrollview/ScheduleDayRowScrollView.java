/*
 * Lays out one day's schedule as a vertical column in which each empty slot fills half an hour and
 * each lesson fills a full hour, and lets the user long-press a Normal lesson and drag it to
 * another time. Two lists drive it: mItems holds the committed layout, and mCurrentItems holds
 * what is on screen, which during a drag is a preview built from mItems with the dragged lesson
 * placed as an Insert row. onLongClick starts a drag, onMove feeds quarter-hour positions to
 * handleInsertItem, and onTouchUp commits the preview. refreshItems turns whichever list is chosen
 * into positioned views, reusing them through mItemViews.
 */
package com.ralsatix.coach.widget.schedulescrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemMainScheduleRow;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDayRowScrollView extends DraggableSingleScrollView {

    /**
     * Identifier handed back to the callback together with the long-pressed item.
     */
    private int mId;
    /**
     * Pixel height of one half-hour slot (24dp); every row offset and every row time is a multiple
     * of it.
     */
    private int mHalfHourHeight;
    protected long mDayStartTimeMillis;
    /**
     * Row views keyed by idToKey, so a view is reused only while both its item's id and its type
     * stay the same.
     */
    private SparseArray<View> mItemViews;
    /**
     * True while mCurrentItems holds a valid placement of the dragged lesson; onTouchUp commits
     * the preview only then.
     */
    private boolean mIsInserted;
    /**
     * Last quarter-hour part passed to handleInsertItem, used to skip repeated moves within the
     * same quarter.
     */
    private int mCurrentInsertMinPartPosition;
    private DragCallBack mCallBack;
    private List<ItemMainScheduleRow> mCurrentItems;
    /**
     * Committed layout and the base of every drag preview; if no data was set, the first hit-test
     * fills it with 48 empty slots.
     */
    private List<ItemMainScheduleRow> mItems;

    public ScheduleDayRowScrollView(Context context) {
        super(context);
    }

    public ScheduleDayRowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleDayRowScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initContainer(int id, long dayStartTimeMillis, DragCallBack callBack) {
        mId = id;
        mDayStartTimeMillis = dayStartTimeMillis;
        mCallBack = callBack;

        mItemViews = new SparseArray<>();
        mItems = new ArrayList<>();
        mCurrentItems = new ArrayList<>();

        mHalfHourHeight = ScreenUtils.dip2px(getContext(), 24.0F);
        // The day spans 48 half-hours, the last argument is one hour (the height of a lesson row),
        // and the first two are one and a half slots each.
        initContainer((int) (mHalfHourHeight * 1.5), (int) (mHalfHourHeight * 1.5),
                mHalfHourHeight * 48, mHalfHourHeight * 2);
    }

    private void refreshItems(List<ItemMainScheduleRow> items) {
        int halfHourCount = 0;

        // Skipping the copy when refreshing from mCurrentItems itself keeps clear() from emptying
        // the list before addAll reads it.
        if (items != mCurrentItems) {
            mCurrentItems.clear();
            mCurrentItems.addAll(ItemMainScheduleRow.copyList(items));
        }

        // Walking backwards keeps the remaining indices valid while entries are removed; any view
        // whose key no longer matches an item is dropped, for example a lesson whose type switched
        // from Normal to Insert.
        for (int i = mItemViews.size() - 1; i >= 0; i--) {
            int key = mItemViews.keyAt(i);
            boolean isNeedRemove = true;
            for (ItemMainScheduleRow item : mCurrentItems) {
                if (key == idToKey(item)) {
                    isNeedRemove = false;
                    break;
                }
            }
            if (isNeedRemove) {
                removeItem(mItemViews.get(key));
                mItemViews.remove(key);
            }
        }

        View itemView;
        for (int i = 0; i < mCurrentItems.size(); i++) {
            ItemMainScheduleRow item = mCurrentItems.get(i);

            // an empty slot takes half an hour, a lesson takes a full hour
            if (item.type == ItemMainScheduleRow.Type.Empty) {
                halfHourCount++;
                continue;
            }

            // A missing key means a new item or a changed type, so a fresh view is inflated.
            if (mItemViews.get(idToKey(item)) == null) {
                itemView = getRowView(item);
                mItemViews.append(idToKey(item), itemView);
            } else {
                itemView = mItemViews.get(idToKey(item));
            }
            // A lesson's top is the count of half-hours above it; [Empty, Empty, lesson] places
            // the lesson at 2 × mHalfHourHeight.
            addOrMoveItem(itemView, mHalfHourHeight * halfHourCount);

            changeItemViewData(itemView, item, halfHourCount);

            halfHourCount += 2;
        }
    }

    private void changeItemViewData(View itemView, ItemMainScheduleRow item, int halfHourCount) {
        // Times follow the layout rather than any stored value: halfHourCount 3 starts the lesson
        // 90 minutes after mDayStartTimeMillis and ends it an hour later, and the item itself
        // keeps these new times.
        item.startTime = mDayStartTimeMillis + halfHourCount * 1000 * 60 * 30;
        item.endTime = item.startTime + 1000 * 60 * 60;

        TextView tvStudentName = itemView.findViewById(R.id.tv_main_schedule_day_item_student_name);
        tvStudentName.setText(item.studentName);

        TextView tvTime = itemView.findViewById(R.id.tv_main_schedule_day_item_time);
        tvTime.setText(
                TimeUtils.formatDate(item.startTime, "HH:mm") + " - " +
                        TimeUtils.formatDate(item.endTime, "HH:mm")
        );
    }

    @SuppressLint("InflateParams")
    private View getRowView(ItemMainScheduleRow item) {
        // Empty rows never reach this method, because refreshItems skips them before asking for a
        // view.
        View view = null;

        if (item.type == ItemMainScheduleRow.Type.Insert) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_main_schedule_day_insert, null);
        } else if (item.type == ItemMainScheduleRow.Type.Normal) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_main_schedule_day_normal, null);
        } else if (item.type == ItemMainScheduleRow.Type.Done) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_main_schedule_day_done, null);
        } else if (item.type == ItemMainScheduleRow.Type.Overdue) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_main_schedule_day_overdue, null);
        }

        return view;
    }

    /**
     * Only Normal lessons can be dragged. The lesson stays on screen as an Insert row, so if the
     * finger lifts without moving, onTouchUp turns it back to Normal in the same place.
     */
    public void onLongClick(int rawX, int rawY) {
        int position = getItemPositionByGlobalY(rawX, rawY);
        if (position != -1 && mCurrentItems.size() > position) {
            if (mCurrentItems.get(position).type == ItemMainScheduleRow.Type.Normal) {
                ItemMainScheduleRow draggingItem = ItemMainScheduleRow.copyItem(
                        mCurrentItems.get(position), ItemMainScheduleRow.Type.Normal);
                mCurrentItems.get(position).type = ItemMainScheduleRow.Type.Insert;
                refreshItems(mCurrentItems);

                // the dragged lesson leaves two empty half-hour slots behind
                mItems.remove(position);
                mItems.add(position, new ItemMainScheduleRow());
                mItems.add(position, new ItemMainScheduleRow());

                mIsInserted = true;
                // The callback receives the Normal-typed item built by copyItem, not the row now
                // marked Insert.
                mCallBack.onItemLongClick(draggingItem, mId);
            }
        }
    }

    public void onItemClick(int rawX, int rawY) {
        int position = getItemPositionByGlobalY(rawX, rawY);
        // Taps on empty slots, or taps made while no callback is set, are ignored.
        if (position != -1 && mCurrentItems.size() > position &&
                mCurrentItems.get(position).type != ItemMainScheduleRow.Type.Empty &&
                mCallBack != null) {
            mCallBack.onItemClick(mCurrentItems.get(position));
        }
    }

    /**
     * Walks mItems, summing half-hour sizes (1 for Empty, 2 for a lesson). With [Empty, lesson,
     * Empty] and a touch in half-hour 2, the sums run 0, 1, 3; at index 2 the sum 3 passes 2, so
     * index 1, the lesson, is returned. A touch outside the content, or one that falls below the
     * start of the last row, gives -1.
     */
    private int getItemPositionByGlobalY(int mRawX, int mRawY) {
        // Before hit-testing, the scroll offset is reduced by the same one-and-a-half-slot amount
        // that was passed to initContainer.
        int localMotionY = getLocalYByGlobalY(mRawX, mRawY,
                mCurrentScrolledY - (int) (mHalfHourHeight * 1.5));

        if (localMotionY >= 0) {
            int halfHourPosition = localMotionY / (mItemHeight / 2);

            if (mItems.size() == 0) {
                for (int i = 0; i < 48; i++) {
                    mItems.add(new ItemMainScheduleRow());
                }
            }

            int position = 0;
            for (int i = 0; i < mItems.size(); i++) {
                if (position == halfHourPosition) {
                    return i;
                } else if (position > halfHourPosition) {
                    return i - 1;
                } else {
                    if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                        position += 1;
                    } else {
                        position += 2;
                    }
                }
            }
        }

        return -1;
    }

    // minPartPosition counts quarter-hour parts from the top of the day
    private void handleInsertItem(int minPartPosition) {
        // Runs on every move event, so the preview is rebuilt only when the finger crosses into a
        // new quarter-hour part.
        if (minPartPosition != mCurrentInsertMinPartPosition) {
            mCurrentInsertMinPartPosition = minPartPosition;
        } else {
            return;
        }

        if (minPartPosition >= 0) {
            int position = -1;
            int minPartPositionInOwnItem = 0;

            // Finds the row holding the quarter, counting Empty rows as 2 parts and lessons as 4.
            // With [Empty, Normal, Empty] and minPartPosition 3, the lesson covers parts 2–5, so
            // position is 1 and minPartPositionInOwnItem is 1.
            int totalMinPartCount = 0;
            ItemMainScheduleRow item = null;
            for (int i = 0; i < mItems.size(); i++) {
                item = mItems.get(i);

                int itemMinPartCount = 4;
                if (item.type == ItemMainScheduleRow.Type.Empty) {
                    itemMinPartCount = 2;
                }
                if (totalMinPartCount + itemMinPartCount > minPartPosition) {
                    position = i;
                    minPartPositionInOwnItem = minPartPosition - totalMinPartCount;
                    break;
                } else {
                    totalMinPartCount += itemMinPartCount;
                }
            }

            if (position != -1) {
                // All changes go to a copy, so mItems stays the untouched base for the next move
                // or for falling back.
                List<ItemMainScheduleRow> items = new ArrayList<>(mItems);

                if (item.type == ItemMainScheduleRow.Type.Empty) {
                    // The first quarter of an empty slot (unless it is the first row), or the very
                    // last row, borrows an empty slot from above; anything else borrows from
                    // below. Rows in between shift one half-hour toward the borrowed slot.
                    if (minPartPositionInOwnItem == 0 && position != 0 ||
                            position == items.size() - 1) {
                        // The upward search stops at the first Empty row. A Done or Overdue row
                        // cannot shift, so it blocks the move, and reaching the first row without
                        // finding an Empty also blocks it.
                        for (int i = position - 1; i >= 0; i--) {
                            if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                                mIsInserted = true;

                                // Removing the hovered slot before the one above keeps index i
                                // valid. The lesson then goes at position - 1, where the hovered
                                // slot ends up once the earlier slot is gone. Two half-hour slots
                                // out and one hour-long row in keeps the day at 48 half-hours.
                                items.remove(position);
                                items.remove(i);
                                items.add(position - 1,
                                        ItemMainScheduleRow.copyItem(mCallBack.getDraggingItem(),
                                                ItemMainScheduleRow.Type.Insert));
                                break;
                            } else if (mItems.get(i).type == ItemMainScheduleRow.Type.Done ||
                                    mItems.get(i).type == ItemMainScheduleRow.Type.Overdue ||
                                    i == 0) {
                                mIsInserted = false;

                                // A blocked move shows a toast and then, with mIsInserted false,
                                // falls back to redrawing mItems.
                                ToastUtils.show("上方无法移动");
                                break;
                            }
                        }
                    } else {
                        for (int i = position + 1; i < mItems.size(); i++) {
                            if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                                mIsInserted = true;

                                // Here the lower slot i is removed first, so position keeps
                                // pointing at the hovered slot, and the lesson takes that index.
                                items.remove(i);
                                items.remove(position);
                                items.add(position,
                                        ItemMainScheduleRow.copyItem(mCallBack.getDraggingItem(),
                                                ItemMainScheduleRow.Type.Insert));
                                break;
                            } else if (mItems.get(i).type == ItemMainScheduleRow.Type.Done ||
                                    mItems.get(i).type == ItemMainScheduleRow.Type.Overdue ||
                                    i == mItems.size() - 1) {
                                mIsInserted = false;

                                ToastUtils.show("下方无法移动");
                                break;
                            }
                        }
                    }
                }

                // When a lesson is hovered, the dragged lesson goes before it in the hovered
                // lesson's top two quarters and after it otherwise, using up the nearest Empty row
                // above and the nearest one below. -1 means a scan reached the edge without
                // finding an Empty; -2 and -3 mean a Done or Overdue row is in the way.
                if (item.type == ItemMainScheduleRow.Type.Normal) {
                    int topEmptyPosition = -1;
                    int bottomEmptyPosition = -1;

                    for (int i = position; i >= 0; i--) {
                        if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                            topEmptyPosition = i;
                            break;
                        } else if (mItems.get(i).type == ItemMainScheduleRow.Type.Done ||
                                mItems.get(i).type == ItemMainScheduleRow.Type.Overdue) {
                            topEmptyPosition = -2;
                            break;
                        }
                    }

                    for (int i = position; i < mItems.size(); i++) {
                        if (mItems.get(i).type == ItemMainScheduleRow.Type.Empty) {
                            bottomEmptyPosition = i;
                            break;
                        } else if (mItems.get(i).type == ItemMainScheduleRow.Type.Done ||
                                mItems.get(i).type == ItemMainScheduleRow.Type.Overdue) {
                            bottomEmptyPosition = -3;
                            break;
                        }
                    }

                    // A fixed row on either side cancels the placement without a toast; a missing
                    // Empty row shows one.
                    if (topEmptyPosition == -2 || bottomEmptyPosition == -3) {
                        mIsInserted = false;
                    } else {
                        if (minPartPositionInOwnItem <= 1) {
                            if (topEmptyPosition == -1) {
                                mIsInserted = false;

                                ToastUtils.show("上方无法移动");
                            } else if (bottomEmptyPosition == -1) {
                                mIsInserted = false;

                                ToastUtils.show("下方无法移动");
                            } else {
                                mIsInserted = true;

                                // Order matters: bottomEmptyPosition lies past position and
                                // topEmptyPosition lies before it, so each index is still right
                                // when it is used. With [Empty, A, Empty] hovered at the top of A:
                                // remove 2, add at 1, remove 0, giving [dragged, A].
                                items.remove(bottomEmptyPosition);
                                items.add(position,
                                        ItemMainScheduleRow.copyItem(mCallBack.getDraggingItem(),
                                                ItemMainScheduleRow.Type.Insert));
                                items.remove(topEmptyPosition);
                            }
                        } else if (minPartPositionInOwnItem > 1) {
                            if (topEmptyPosition == -1) {
                                mIsInserted = false;

                                ToastUtils.show("上方无法移动");
                            } else if (bottomEmptyPosition == -1) {
                                mIsInserted = false;

                                ToastUtils.show("下方无法移动");
                            } else {
                                mIsInserted = true;

                                // Same steps, but the dragged lesson lands after the hovered one.
                                items.remove(bottomEmptyPosition);
                                items.add(position + 1,
                                        ItemMainScheduleRow.copyItem(mCallBack.getDraggingItem(),
                                                ItemMainScheduleRow.Type.Insert));
                                items.remove(topEmptyPosition);
                            }
                        }
                    }
                }

                // A rejected placement redraws mItems, which no longer shows the dragged lesson
                // anywhere.
                if (mIsInserted) {
                    refreshItems(items);
                } else {
                    refreshItems(mItems);
                }
            }
        } else {
            // A negative part means the finger has left this view, so the preview is dropped.
            refreshItems(mItems);
        }
    }

    /**
     * Converts a screen Y to content Y by adding localCurrentY to the offset inside the visible
     * rectangle. It returns -1 when the touch is outside that rectangle or the result falls
     * outside 0..mMainHeight.
     */
    protected int getLocalYByGlobalY(int rawX, int rawY, int localCurrentY) {
        Rect globalVisibleRect = new Rect();
        getGlobalVisibleRect(globalVisibleRect);

        int localY = -1;
        if (globalVisibleRect.contains(rawX, rawY)) {
            localY = rawY - globalVisibleRect.top + localCurrentY;
            if (localY < 0 || localY > mMainHeight) {
                localY = -1;
            }
        }

        return localY;
    }

    // the view key combines the item id with its type
    private int idToKey(ItemMainScheduleRow item) {
        // Type codes 1–4 fill the last decimal digit and Empty adds nothing. For example, id 7
        // gives key 71 as Normal and 72 as Insert, so retyping a row yields a new key and a new
        // view.
        int key = item.id * 10;

        if (item.type == ItemMainScheduleRow.Type.Normal) {
            key += 1;
        } else if (item.type == ItemMainScheduleRow.Type.Insert) {
            key += 2;
        } else if (item.type == ItemMainScheduleRow.Type.Done) {
            key += 3;
        } else if (item.type == ItemMainScheduleRow.Type.Overdue) {
            key += 4;
        }

        return key;
    }

    /**
     * Only stores the value; the times shown on rows change at the next refreshItems.
     */
    public void changeDayStartTimeMillis(long dayStartTimeMillis) {
        mDayStartTimeMillis = dayStartTimeMillis;
    }

    public void notifyDataSetChanged(List<ItemMainScheduleRow> items) {
        // Both the committed list and the displayed list are rebuilt from the given items.
        mItems = ItemMainScheduleRow.copyList(items);
        refreshItems(items);
    }

    @Override
    public void clearItems() {
        // Clearing the view map here makes later refreshes inflate fresh views.
        mItemViews.clear();
        mCurrentItems.clear();
        mItems.clear();

        super.clearItems();
    }

    /**
     * Divides the content Y into quarters of mItemHeight and passes that part index on; a touch
     * outside the view passes -1.
     */
    public void onMove(int rawX, int rawY) {
        int localMotionY = getLocalYByGlobalY(rawX, rawY,
                mCurrentScrolledY - (int) (mHalfHourHeight * 1.5));

        if (localMotionY >= 0) {
            handleInsertItem(localMotionY / (mItemHeight / 4));
        } else {
            handleInsertItem(-1);
        }
    }

    /**
     * Ends a drag. When a placement is active, the Insert row turns back into Normal and
     * mCurrentItems becomes the new mItems. It returns true only when such a row was found, and
     * mIsInserted is reset in every case.
     */
    public boolean onTouchUp() {
        boolean isChanged = false;
        if (mIsInserted) {
            for (ItemMainScheduleRow item : mCurrentItems) {
                if (item.type == ItemMainScheduleRow.Type.Insert) {
                    item.type = ItemMainScheduleRow.Type.Normal;

                    refreshItems(mCurrentItems);

                    isChanged = true;
                    break;
                }
            }

            mItems.clear();
            // After this, mItems holds the same item objects as mCurrentItems.
            mItems.addAll(mCurrentItems);
        }

        mIsInserted = false;

        return isChanged;
    }

    /**
     * Returns the committed layout rather than any preview, as the live list.
     */
    public List<ItemMainScheduleRow> getCurrentItems() {
        return mItems;
    }

    /**
     * getDraggingItem must return the dragged lesson while handleInsertItem runs, since the
     * preview rows are built from it.
     */
    public interface DragCallBack {

        void onItemLongClick(ItemMainScheduleRow item, int id);

        void onItemClick(ItemMainScheduleRow item);

        ItemMainScheduleRow getDraggingItem();
    }
}

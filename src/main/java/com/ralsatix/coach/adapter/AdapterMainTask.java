/*
 * Backs the main task list, mixing course rows with plain and article message rows, and handles
 * the long-press menu that changes or removes an entry on the server. Rows carry their position as
 * a tag. The click and long-click listeners read the item from that tag, and the long click stores
 * the position in mSelectedItemPosition and sets isShowMsgWindowDeleteMsg before showTaskPopWindow
 * opens the menu. A menu choice then posts through the shared Volley queue, and on success the row
 * is removed, the host activity's unhandled-task count is adjusted and the empty view is toggled.
 * The context must be an ActivityMain, since every success path casts it.
 */
package com.ralsatix.coach.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityBrowser;
import com.ralsatix.coach.activity.ActivityMain;
import com.ralsatix.coach.activity.ActivityMainTaskCourseDetail;
import com.ralsatix.coach.db.DBHelper;
import com.ralsatix.coach.db.tabutils.DBCacheUtils;
import com.ralsatix.coach.db.tabutils.DBCourseTypeUtils;
import com.ralsatix.coach.db.tabutils.DBStudentCourseCountsUtils;
import com.ralsatix.coach.entity.ItemCourseTime;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.entity.ItemMainTasksCourse;
import com.ralsatix.coach.fragment.FragmentMainTask;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.StudentCourseCountCacheUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.PullToRefreshAndLoadMoreListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Row types are the values of ItemMainTasksCourse.itemType, so every item must hold one of these
 * three constants. getView picks its layout from that value, and getViewTypeCount reports three of
 * them.
 */
public class AdapterMainTask extends BaseAdapter implements View.OnClickListener {
    public static final int TYPE_ITEM_NORMAL = 0;
    public static final int TYPE_ITEM_MESSAGE = 1;
    public static final int TYPE_ITEM_MESSAGE_ARTICLE = 2;
    /**
     * Message items parsed by ItemMainTasksCourse.parserMainTaskMessageData come first, followed
     * by course items in the order the caller gave them. The date headers and the first-row
     * message header rely on this order.
     */
    public List<ItemMainTasksCourse> mItems;
    private Context mContext;
    private RequestQueue mQueue;
    private PopupWindow mMenuPopWindow;
    private Dialog mWaitDialog;
    private OnCourseItemClickListener mCourseItemListener;
    private OnCourseItemLongClickListener mCourseItemLongClickListener;
    /**
     * Set by the long-click listener and read later by the menu handlers and their network
     * callbacks, so it holds whatever row was long-pressed last.
     */
    private int mSelectedItemPosition;
    private View parentView;
    private View popWindowBgView;
    private View emptyView;
    /**
     * True when the open menu belongs to a message row. It switches both the delete label and what
     * the delete row does.
     */
    private boolean isShowMsgWindowDeleteMsg;
    private PullToRefreshAndLoadMoreListView pullToRefreshAndLoadMoreListView;

    /**
     * Builds the adapter's own request queue and the single wait dialog that all course requests
     * share. The views passed in are toggled later by the popup and by the empty-page check.
     */
    public AdapterMainTask(Context context, View parentView, View popWindowBgView, View emptyView, PullToRefreshAndLoadMoreListView lvMainTaskCourse) {
        this.mContext = context;
        this.mItems = new ArrayList<ItemMainTasksCourse>();
        mQueue = Volley.newRequestQueue(mContext);
        mCourseItemListener = new OnCourseItemClickListener();
        mCourseItemLongClickListener = new OnCourseItemLongClickListener();
        this.parentView = parentView;
        this.popWindowBgView = popWindowBgView;
        this.emptyView = emptyView;
        this.mWaitDialog = DialogUtils.createWaitProgressDialog(mContext, null);
        this.pullToRefreshAndLoadMoreListView = lvMainTaskCourse;

    }

    /** Stops the adapter's request queue; its owner calls this when it is destroyed. */
    public void stopQueue() {
        mQueue.stop();
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        ItemMainTasksCourse item = mItems.get(position);
        return item.itemType;
    }

    @Override
    public ItemMainTasksCourse getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a layout for the row type only when no view is recycled, and caches its children in
     * a ViewHolder tag. Because the list recycles only views of the same type, the holder always
     * has the fields this type needs. The binding below then runs for every row, so each branch
     * must set every visibility it uses, or a recycled row keeps the old state.
     */
    public View getView(int position, View view, ViewGroup parent) {
        ItemMainTasksCourse item = getItem(position);
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            switch (getItemViewType(position)) {
                case TYPE_ITEM_NORMAL:
                    view = View.inflate(mContext, R.layout.item_main_task_course_list_normal, null);
                    viewHolder.allCourseItem = view.findViewById(R.id.ly_course_item);
                    viewHolder.tvStudentName = (TextView) view.findViewById(R.id.tv_student_name);
                    viewHolder.tvCourseType = (TextView) view.findViewById(R.id.tv_courser_type);
                    viewHolder.tvCourseTime = (TextView) view.findViewById(R.id.tv_course_time);
                    viewHolder.ivCourseType = (ImageView) view.findViewById(R.id.iv_course_type);
                    viewHolder.tvStudentUnScheduleCourseCount = (TextView) view.findViewById(R.id.tv_student_not_schedule_course_count);
                    viewHolder.tvItemHeader = (TextView) view.findViewById(R.id.tv_course_schedule_time);
                    break;
                case TYPE_ITEM_MESSAGE:
                    view = View.inflate(mContext, R.layout.item_message_list, null);
                    viewHolder.allMsgItem = view.findViewById(R.id.ly_msg_item);
                    viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_msg_title);
                    viewHolder.tvContent = (TextView) view.findViewById(R.id.tv_msg_msg_explain);
                    viewHolder.ivMessageUnRead = (ImageView) view.findViewById(R.id.iv_message_un_read);
                    viewHolder.tvItemHeader = (TextView) view.findViewById(R.id.tv_message_header);
                    break;
                case TYPE_ITEM_MESSAGE_ARTICLE:
                    view = View.inflate(mContext, R.layout.item_message_article_list, null);
                    viewHolder.ivMessageArticle = (ImageView) view.findViewById(R.id.iv_message_article);
                    viewHolder.allMsgItem = view.findViewById(R.id.ly_msg_item);
                    viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_msg_title);
                    viewHolder.tvContent = (TextView) view.findViewById(R.id.tv_msg_msg_explain);
                    viewHolder.ivMessageUnRead = (ImageView) view.findViewById(R.id.iv_message_un_read);
                    viewHolder.tvItemHeader = (TextView) view.findViewById(R.id.tv_message_header);
                    break;
            }
            view.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) view.getTag();
        switch (getItemViewType(position)) {
            case TYPE_ITEM_NORMAL:
                // A normal row reads studentsList.get(0), so it must have at least one student.
                // The unscheduled count, the remark name and the course type text are filled in by
                // the helpers, which may look them up asynchronously.
                StudentCourseCountCacheUtils.setStudentNotManageCourseCount(mQueue, item.studentsList.get(0).studentId, viewHolder.tvStudentUnScheduleCourseCount);
                DBStudentCourseCountsUtils.getInstance().setStudentRemarkNameText(String.valueOf(item.studentsList.get(0).studentId), item.studentName, viewHolder.tvStudentName);
                DBCourseTypeUtils.getInstance().setCourseTypeTxt(String.valueOf(item.courseSpeciesId), viewHolder.tvCourseType);
                viewHolder.tvCourseTime.setText(TimeUtils.getStringByFormat(item.courseStartTime, "HH:mm") + "-" + TimeUtils.getStringByFormat(item.courseEndTime, "HH:mm"));

                // The position tag is how both listeners find the item. It is reset on each bind
                // because recycled views move between positions.
                viewHolder.allCourseItem.setTag(position);
                viewHolder.allCourseItem.setOnClickListener(mCourseItemListener);
                viewHolder.allCourseItem.setOnLongClickListener(mCourseItemLongClickListener);

                long currentTime = System.currentTimeMillis();
                boolean isSelected = false;
                // This is the same as currentTime <= courseEndTime. For a 10:00–11:00 course, 9:30
                // and 10:30 select the icon, and 11:05 does not.
                if ((currentTime >= item.courseStartTime && currentTime <= item.courseEndTime) || currentTime < item.courseStartTime)
                    isSelected = true;
                viewHolder.ivCourseType.setSelected(isSelected);

                // The day header shows only on the first course of each calendar day. For example,
                // if rows 3 and 4 both start on the same day, row 4 hides its header and row 3
                // keeps it. Position 0 always shows the header, and a course directly after a
                // message row is compared against that message's courseStartTime.
                if (position != 0 && TimeUtils.getStringByFormat(item.courseStartTime, "yyyy-MM-dd").equals(TimeUtils.getStringByFormat(getItem(position - 1).courseStartTime, "yyyy-MM-dd"))) {
                    viewHolder.tvItemHeader.setVisibility(View.GONE);
                } else {
                    viewHolder.tvItemHeader.setVisibility(View.VISIBLE);
                    viewHolder.tvItemHeader.setText(TimeUtils.getStringByFormat(item.courseStartTime, "MM月dd日 ") + TimeUtils.getWeek(item.courseStartTime, false));
                }
                break;
            case TYPE_ITEM_MESSAGE:
                if (item.taskListIsUnReadMsg)
                    viewHolder.ivMessageUnRead.setVisibility(View.VISIBLE);
                else
                    viewHolder.ivMessageUnRead.setVisibility(View.INVISIBLE);
                viewHolder.tvTitle.setText(item.taskListMsgTitle);
                viewHolder.tvContent.setText(item.taskListMsgContent);

                viewHolder.allMsgItem.setTag(position);
                viewHolder.allMsgItem.setOnClickListener(mCourseItemListener);
                viewHolder.allMsgItem.setOnLongClickListener(mCourseItemLongClickListener);

                // Only the very first row shows the message section header. This assumes messages
                // sit at the top of the list.
                if (position == 0) {
                    viewHolder.tvItemHeader.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvItemHeader.setVisibility(View.GONE);
                }
                break;
            case TYPE_ITEM_MESSAGE_ARTICLE:
                if (item.taskListIsUnReadMsg)
                    viewHolder.ivMessageUnRead.setVisibility(View.VISIBLE);
                else
                    viewHolder.ivMessageUnRead.setVisibility(View.INVISIBLE);
                viewHolder.tvTitle.setText(item.taskListMsgTitle);
                viewHolder.tvContent.setText(item.taskListMsgContent);
                // The article image falls back to the default photo drawable while loading or if
                // no image is available.
                ImageUtils.loadImage(mContext, item.taskListMsgArticleImgUrl, viewHolder.ivMessageArticle, R.drawable.ic_photo_list_default, true, null);

                viewHolder.allMsgItem.setTag(position);
                viewHolder.allMsgItem.setOnClickListener(mCourseItemListener);
                viewHolder.allMsgItem.setOnLongClickListener(mCourseItemLongClickListener);
                if (position == 0) {
                    viewHolder.tvItemHeader.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvItemHeader.setVisibility(View.GONE);
                }
                break;
        }
        return view;
    }

    /**
     * Handles the three menu rows. Each one dismisses the popup first, and that dismissal also
     * hides the background view through the dismiss listener. The has-go row posts status 3 and
     * the not-go row posts status 6.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_has_go_class:
                mMenuPopWindow.dismiss();
                sendCourseStatusDataToServer(3L);
                break;
            case R.id.ly_not_go_class:
                mMenuPopWindow.dismiss();
                sendCourseStatusDataToServer(6L);
                break;
            case R.id.ly_delete_manage_class:
                mMenuPopWindow.dismiss();
                // For a message row, delete means marking it read with the removal flag still set,
                // so the success callback also drops the row.
                if (isShowMsgWindowDeleteMsg)
                    EditMsgStatusToServer(getItem(mSelectedItemPosition));
                else
                    deleteStudentManageCourse();
                break;
        }
    }

    /**
     * The popup is created on first use and then reused, so every call sets the visibilities,
     * background and label again rather than trusting the last state. Passing true hides the
     * has-go and not-go rows and their dividers, leaving delete alone, with the selector that
     * styles it as the only entry.
     */
    public void showTaskPopWindow(boolean isShowCourseWindowOnlyDeleteClass) {
        popWindowBgView.setVisibility(View.VISIBLE);
        View contentView;
        if (mMenuPopWindow == null) {
            contentView = View.inflate(mContext, R.layout.dialog_long_click_menu, null);
            mMenuPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // The background is a fully transparent ColorDrawable, so only the inflated layout is
            // visible.
            mMenuPopWindow.setBackgroundDrawable(new ColorDrawable(0));
        } else {
            contentView = mMenuPopWindow.getContentView();
        }

        LinearLayout lyAllPopWindowItem = (LinearLayout) contentView.findViewById(R.id.ly_main_task_pop_window);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lyAllPopWindowItem.getLayoutParams();
        // The menu is 90% of the screen width. On a 1080-pixel-wide screen that is 972 pixels.
        lp.width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.9F);
        lyAllPopWindowItem.setLayoutParams(lp);

        LinearLayout lyHasGoClass = (LinearLayout) contentView.findViewById(R.id.ly_has_go_class);
        LinearLayout lyNotGoClass = (LinearLayout) contentView.findViewById(R.id.ly_not_go_class);
        LinearLayout lyDeleteClass = (LinearLayout) contentView.findViewById(R.id.ly_delete_manage_class);
        TextView tvDelete = (TextView) contentView.findViewById(R.id.tv_delete);
        lyHasGoClass.setVisibility(isShowCourseWindowOnlyDeleteClass ? View.GONE : View.VISIBLE);
        lyNotGoClass.setVisibility(isShowCourseWindowOnlyDeleteClass ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.view_has_go_class_divider).setVisibility(isShowCourseWindowOnlyDeleteClass ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.view_not_go_class_divider).setVisibility(isShowCourseWindowOnlyDeleteClass ? View.GONE : View.VISIBLE);
        lyDeleteClass.setBackgroundResource(isShowCourseWindowOnlyDeleteClass ? R.drawable.selector_main_task_pop_window_only_delete_manage_class_bg : R.drawable.selector_main_task_pop_window_delete_manage_class_bg);
        // The label depends on isShowMsgWindowDeleteMsg, so the long-click listener must set the
        // flag before it calls this method.
        tvDelete.setText(isShowMsgWindowDeleteMsg ? "删除" : "删除排课");

        lyHasGoClass.setOnClickListener(this);
        lyNotGoClass.setOnClickListener(this);
        lyDeleteClass.setOnClickListener(this);
        // Whether the popup closes from a menu choice, an outside touch or back, this hides the
        // background view shown at the start of this method.
        mMenuPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popWindowBgView.setVisibility(View.GONE);
            }
        });
        mMenuPopWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }


    /**
     * Deletes the course at mSelectedItemPosition on the server. On success it lowers the
     * unhandled count, has the activity save its cached course data, updates the student's local
     * counts, and then removes the row.
     */
    public void deleteStudentManageCourse() {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // StudentCourseID comes from the item's courseScheduleId.
        params.put("StudentCourseID", "" + getItem(mSelectedItemPosition).courseScheduleId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/delCourse", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                ((ActivityMain) mContext).deleteOneUnHandleTaskCount();
                ((ActivityMain) mContext).saveMainTaskAllStatusCourse();
                //删除本地缓存排课数据
                DBStudentCourseCountsUtils.getInstance().setStudentNotGoCourseOrDeleteCourseData(String.valueOf(getItem(mSelectedItemPosition).studentsList.get(0).studentId));
                mItems.remove(mSelectedItemPosition);
                notifyDataSetChanged();
                // Once the last row is removed, the list is hidden and the empty view is shown.
                checkIsEmptyPage();
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
            }
        });
    }

    /**
     * Posts the new status for the selected course. The local student counts are updated only for
     * status 6 or 3; any other value would still remove the row and lower the count.
     */
    private void sendCourseStatusDataToServer(final long courseStatus) {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", "" + getItem(mSelectedItemPosition).courseScheduleId);
        params.put("status", "" + courseStatus);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "course/editCourse", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                ((ActivityMain) mContext).deleteOneUnHandleTaskCount();
                ((ActivityMain) mContext).saveMainTaskAllStatusCourse();
                // As with deletion, the student id has to be read here, while
                // mSelectedItemPosition still points at this row.
                if (courseStatus == 6L)
                    DBStudentCourseCountsUtils.getInstance().setStudentNotGoCourseOrDeleteCourseData(String.valueOf(getItem(mSelectedItemPosition).studentsList.get(0).studentId));
                else if (courseStatus == 3L)
                    DBStudentCourseCountsUtils.getInstance().setStudentHasGoCourseData(String.valueOf(getItem(mSelectedItemPosition).studentsList.get(0).studentId));
                mItems.remove(mSelectedItemPosition);
                notifyDataSetChanged();
                checkIsEmptyPage();
            }

            @Override
            public void onError(String errorResponse) {
                mWaitDialog.dismiss();
                // The error body is parsed for a message to show as a toast. If the body is not
                // valid JSON, nothing is shown and the stack trace is printed.
                try {
                    ItemErrorResponse itemErrorResponse = ItemErrorResponse.parserErrorResponseData(errorResponse);
                    ToastUtils.show(itemErrorResponse.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The click path also calls this, after clearing isShowMsgWindowDeleteMsg, so only the menu's
     * delete removes the row. No wait dialog is shown, and errors are ignored.
     */
    private void EditMsgStatusToServer(final ItemMainTasksCourse item) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The message id and the fixed EditAll and Status values make up the whole request beyond
        // the base params.
        params.put("MsgID", "" + item.taskListMsgId);
        params.put("EditAll", "0");
        params.put("Status", "1");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/editMessage", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The flag is read when the response arrives, not when the request was sent, so a
                // long press made in between can change whether a row is removed.
                if (isShowMsgWindowDeleteMsg) {
                    mItems.remove(mSelectedItemPosition);
                    notifyDataSetChanged();
                }
                // A message leaves the unhandled count once, when it is first read.
                if (item.taskListIsUnReadMsg) {
                    item.taskListIsUnReadMsg = false;
                    ((ActivityMain) mContext).deleteOneUnHandleTaskCount();
                }
            }

            @Override
            public void onError(String errorResponse) {

            }
        });
    }

    /**
     * Shows either the list or the empty view, never both. A null or empty mItems counts as empty.
     */
    private void checkIsEmptyPage() {
        pullToRefreshAndLoadMoreListView.setVisibility(mItems == null || mItems.size() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(mItems == null || mItems.size() == 0 ? View.VISIBLE : View.GONE);
    }


    /**
     * Replaces the contents with the current messages followed by the given items. If parsing the
     * messages throws, the catch skips addAll(items), so the list stays empty apart from any
     * messages added before the failure. The activity's unhandled count is then set to the total
     * number of rows, messages included.
     */
    public void notifySetDataChange(List<ItemMainTasksCourse> items) {
        mItems.clear();

        try {
            mItems.addAll(ItemMainTasksCourse.parserMainTaskMessageData());
            mItems.addAll(items);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
        ((ActivityMain) mContext).updateUnHandleTaskCount(mItems.size());

    }

    /**
     * Appends a further page. A null list is ignored and leaves the count unchanged. The activity
     * count again becomes the full row total, messages included.
     */
    public void notifyMoreDataChange(List<ItemMainTasksCourse> items) {
        if (items != null) {
            mItems.addAll(items);
            notifyDataSetChanged();
            ((ActivityMain) mContext).updateUnHandleTaskCount(mItems.size());
        }
    }

    /**
     * Returning true consumes the long press, so the click listener on the same view does not also
     * fire.
     */
    private class OnCourseItemLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            int position = (Integer) v.getTag();
            final ItemMainTasksCourse itemMainTasksCourse = getItem(position);
            mSelectedItemPosition = position;
            switch (itemMainTasksCourse.itemType) {
                case TYPE_ITEM_NORMAL:
                    // A course that has not yet ended can only be deleted. Once it is past its end
                    // time, the menu also offers the has-go and not-go choices.
                    long currentTime = System.currentTimeMillis();
                    isShowMsgWindowDeleteMsg = false;
                    //课程正在上课中或尚未开始，只能删除排课
                    if ((currentTime >= itemMainTasksCourse.courseStartTime && currentTime <= itemMainTasksCourse.courseEndTime) ||
                            currentTime < itemMainTasksCourse.courseStartTime) {
                        showTaskPopWindow(true);
                    } else {
                        showTaskPopWindow(false);
                    }
                    break;
                case TYPE_ITEM_MESSAGE:
                    // Message rows always get the delete-only layout, with the label switched to
                    // the message wording.
                    isShowMsgWindowDeleteMsg = true;
                    showTaskPopWindow(true);
                    break;
            }
            return true;
        }
    }

    private class OnCourseItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            final ItemMainTasksCourse itemMainTasksCourse = getItem(position);
            switch (itemMainTasksCourse.itemType) {
                case TYPE_ITEM_NORMAL:
                    // The cache key joins a fixed prefix with the coach id. The detail screen
                    // opens only from the callback, after the cached data arrives, and it is given
                    // the times parsed from that data for this course's start time.
                    DBCacheUtils.getInstance().getData("key_save_all_status_main_task_in_cache@" + SPUtils.getInstance().getCoachInfo().coachId, new DBHelper.GetDbData() {
                        @Override
                        public void getData(String data) {
                            ActivityMainTaskCourseDetail.redirectToActivity(mContext, itemMainTasksCourse, ItemCourseTime.parserCanManageCourseTimeFromCache(data, itemMainTasksCourse.courseStartTime), FragmentMainTask.REQUEST_CODE);
                        }
                    });
                    break;
                case TYPE_ITEM_MESSAGE:
                case TYPE_ITEM_MESSAGE_ARTICLE:
                    // The request is sent without waiting, and the browser opens at once whatever
                    // the result. A tap reads the message and deletes no row.
                    isShowMsgWindowDeleteMsg = false;
                    EditMsgStatusToServer(itemMainTasksCourse);
                    ActivityBrowser.redirectToActivity(mContext, itemMainTasksCourse.taskListMsgTitle, itemMainTasksCourse.taskListMsgLink);
                    break;
            }
        }
    }

    /**
     * One holder type serves all three layouts. Course rows fill the student, course and time
     * fields, message rows fill the title, content and unread fields, and only article rows set
     * ivMessageArticle. Every type sets tvItemHeader, each from its own layout id.
     */
    class ViewHolder {
        TextView tvStudentName, tvCourseType, tvCourseTime;
        ImageView ivCourseType;
        View allCourseItem;
        TextView tvStudentUnScheduleCourseCount;
        View allMsgItem;
        public TextView tvTitle;
        public TextView tvContent;
        public ImageView ivMessageUnRead;
        public ImageView ivMessageArticle;
        public TextView tvItemHeader;
    }
}

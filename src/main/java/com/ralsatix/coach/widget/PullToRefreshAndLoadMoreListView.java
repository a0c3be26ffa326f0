/*
 * ListView with a pull-down refresh header and a load-more footer that triggers itself. The header
 * is measured and added in init, then hidden by a negative top padding equal to its height.
 * onTouchEvent turns the finger drag into that padding and into a progress frame, moving through
 * four states: hidden, pulling, release-to-refresh and refreshing. Releasing past the threshold
 * calls onRefresh, and the caller must call setCompleteRefresh to hide the header again. onScroll
 * shows a loading footer near the end of the list, which calls onLoadMore. The caller then reports
 * the outcome through setHasMore or setLoadError.
 */
package com.ralsatix.coach.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.utils.TimeUtils;
import com.ralsatix.coach.view.RefreshPullToImage;
import com.ralsatix.coach.view.RefreshRotateImage;
import com.ralsatix.coach.widget.circularprogressview.CircularProgressView;

public class PullToRefreshAndLoadMoreListView extends ListView implements OnClickListener, AbsListView.OnScrollListener {
    private View headerView;
    private View viewFooter;
    private CircularProgressView cpvLoading;
    private TextView tvLoadNoMore;
    private TextView tvLoadMoreError;
    /**
     * Footer state last shown, passed to onClickFooter so the listener can react, for example by
     * retrying after ERROR.
     */
    private FooterStatus mCurrentStatus = FooterStatus.GONE;

    private RefreshPullToImage ivRefreshPullTo;     //下拉提示图标
    private RefreshRotateImage ivRefreshing;    //刷新中图标

    private TextView tvPullToRefreshStatus;
    private TextView tvPullToRefreshTime;

    /**
     * Set to true when the LOADING footer is shown and cleared only by setHasMore. While it is
     * true, later scrolls do not call onLoadMore again.
     */
    private boolean mIsFooterLoading;

    /**
     * Page size used by setHasMore: when the list holds at most half of it, the footer is removed
     * instead of showing "no more".
     */
    private int mFirstLoadMaxCount;
    /**
     * How many positions before the end of the adapter the next load starts. It is 0 until
     * initVariable sets it.
     */
    private int mLoadMoreBeforeBottomNumber;
    /**
     * Updated from onScroll. The touch handler records a drag start only while this is 0, that is,
     * while the list is at its top.
     */
    private int mFirstVisibleItem;
    /**
     * False until setHasMore(true), so no load-more is triggered before the caller says more data
     * exists.
     */
    private boolean mHasMore;

    private OnLoadMoreListener mLoadMoreListener;
    private OnNewScrollListener mOnScrollListener;

    private static final int HIDE_HEADER = 100;
    private static final int PULL_TO_REFRESH = 101;
    private static final int RELEASE_TO_REFRESH = 102;
    private static final int REFRESH_ING = 103;

    private int mRefreshState;//HIDE_HEADER、PULL_TO_REFRESH、RELEASE_TO_REFRESH、REFRESH_ING
    private boolean isRecordY;                      //是否记录下按下时的Y轴坐标
    /**
     * Measured once in init. Every drag threshold and padding value below is relative to it.
     */
    private int headerViewHeight;                   //头部高度
    private float startTouchY;                      //手指按下时的Y轴坐标
    private float currentMoveY;                     //手指移动的Y轴距离
    private static final int ZOOM_CONSTANT = 2;     //缩放常数,使head跟随手指移动的速度

    private String mTxtReleaseRefresh;               //"松开立即刷新"
    private String mTxtRefreshTime;                  //时间
    private String mTxtPullToRefresh;                //"下拉刷新"
    private String mTxtRefreshing;

    private OnRefreshListener mOnRefreshListener;

    public PullToRefreshAndLoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshAndLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshAndLoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        headerView = View.inflate(context, R.layout.view_listview_header, null);
        ivRefreshPullTo = (RefreshPullToImage) headerView.findViewById(R.id.iv_head_pull_to_refresh_dynamic);
        ivRefreshing = (RefreshRotateImage) headerView.findViewById(R.id.iv_pull_to_refresh_ing);
        tvPullToRefreshStatus = (TextView) headerView.findViewById(R.id.tv_header_pull_to_refresh_status);
        tvPullToRefreshTime = (TextView) headerView.findViewById(R.id.tv_header_pull_to_refresh_time);

        // The header has not been laid out yet, so it is measured by hand here; otherwise
        // getMeasuredHeight would return 0 and the header could not be hidden.
        measureView(headerView);
        addHeaderView(headerView);
        headerViewHeight = headerView.getMeasuredHeight();
        //让Item的内边距向上偏移header完全隐藏的高度
        headerView.setPadding(0, -headerViewHeight, 0, 0);
        mRefreshState = HIDE_HEADER;

        mTxtReleaseRefresh = "松开立即刷新";
        mTxtRefreshTime = "还未更新";
        mTxtPullToRefresh = "下拉刷新";
        mTxtRefreshing = "正在获取数据...";

        //底部加载更多
        viewFooter = View.inflate(context, R.layout.view_listview_footer, null);
        cpvLoading = (CircularProgressView) viewFooter.findViewById(R.id.cpv_footer_loading);
        tvLoadNoMore = (TextView) viewFooter.findViewById(R.id.tv_footer_no_more);
        tvLoadMoreError = (TextView) viewFooter.findViewById(R.id.tv_footer_error);

        // A footer click reports mCurrentStatus to the load-more listener.
        viewFooter.setOnClickListener(this);
        // Turns off the platform's overscroll edge effect, leaving the header as the only feedback
        // when the list is pulled at its top.
        setOverScrollMode(OVER_SCROLL_NEVER);
        // The list is its own scroll listener. Callers use setOnNewScrollListener, because calling
        // setOnScrollListener would replace this listener and stop the load-more checks.
        setOnScrollListener(this);
    }

    /**
     * Must be called for load-more to work, since the listener is null until then.
     */
    public void initVariable(int firstLoadMaxCount, int loadMoreBeforeBottomNumber, OnLoadMoreListener loadMoreListener) {
        this.mFirstLoadMaxCount = firstLoadMaxCount;
        this.mLoadMoreListener = loadMoreListener;
        this.mLoadMoreBeforeBottomNumber = loadMoreBeforeBottomNumber;
    }

    /**
     * Clears the loading flag so the next scroll near the end can load again. When hasMore is
     * true, the footer is left as it is. When it is false, an adapter must be set. The count comes
     * from the header-wrapping adapter, so it includes the header row and any attached footer.
     * Example: with firstLoadMaxCount 20, a count of 10 or less removes the footer.
     */
    public void setHasMore(boolean hasMore) {
        this.mHasMore = hasMore;
        mIsFooterLoading = false;
        if (!mHasMore) {
            if (getAdapter().getCount() <= (mFirstLoadMaxCount / 2)) {
                showFooter(FooterStatus.GONE);
            } else {
                showFooter(FooterStatus.NO_MORE);
            }
        }
    }

    /**
     * mIsFooterLoading stays true here, so scrolling does not start another load. A retry has to
     * come from the footer click, which reports ERROR.
     */
    public void setLoadError() {
        showFooter(FooterStatus.ERROR);
    }

    /**
     * Showing LOADING also calls onLoadMore straight away.
     */
    public void setFooterLoading() {
        showFooter(FooterStatus.LOADING);
    }

    /**
     * Only the footer gets this color; the list keeps its own background.
     */
    public void setBackgroundColor(int color) {
        viewFooter.setBackgroundColor(color);
    }

    /**
     * Always passes the event on to super, so normal scrolling keeps working alongside the header
     * handling.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mFirstVisibleItem == 0 && !isRecordY) {
                    isRecordY = true;
                    startTouchY = ev.getY();
                }
                break;
            // A gesture that a parent takes over ends here as a release would.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A release that has not passed the threshold hides the header.
                if (mRefreshState == PULL_TO_REFRESH) {
                    //未拉到松开刷新的位置就松手,收起头部
                    mRefreshState = HIDE_HEADER;
                    changeRefreshTxtState(mRefreshState);
                }
                // Example: with a 100 px header and a 260 px drag, -100 + 130 = 30 > 0, so the
                // padding snaps back to 0 and the header shows at exactly its full height.
                // mOnRefreshListener must already be set, or this branch throws
                // NullPointerException.
                if (mRefreshState == RELEASE_TO_REFRESH) {
                    int afterRefreshHeaderPaddingTop = (int) (-headerViewHeight + currentMoveY / ZOOM_CONSTANT);
                    if (afterRefreshHeaderPaddingTop > 0) {
                        headerView.setPadding(0, 0, 0, 0);
                    }
                    //行为:松开即刷新,随即进入刷新中的状态,并且回调onRefresh
                    mRefreshState = REFRESH_ING;
                    // onRefresh is called before the header switches to the refreshing text and
                    // spinning icon.
                    mOnRefreshListener.onRefresh();
                    changeRefreshTxtState(mRefreshState);
                }
                //重置记录标记,下次按下时重新记录起点
                isRecordY = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float tempY = ev.getY();
                // A drag start is also recorded on move, because the finger may go down while the
                // list is scrolled and reach the top only later.
                if (mFirstVisibleItem == 0 && !isRecordY) {
                    isRecordY = true;
                    startTouchY = tempY;
                }
                // While a refresh runs, moves do not change the header.
                if (mRefreshState != REFRESH_ING && isRecordY) {
                    currentMoveY = tempY - startTouchY;
                    // Example: with a 100 px header, a 120 px drag gives -100 + 60 = -40 and
                    // progress 0.6, which is frame 2. A 200 px drag gives 0 and progress 1, the
                    // release threshold. A 300 px drag gives +50, and progress is capped at 1.
                    float currentHeight = -headerViewHeight + currentMoveY / ZOOM_CONSTANT;
                    float currentProgress = 1f + currentHeight / headerViewHeight;
                    if (currentProgress >= 1f) {
                        currentProgress = 1f;
                    }
                    if (mRefreshState == RELEASE_TO_REFRESH && isRecordY) {
                        // Keeps the list pinned at position 0 while the header is pulled, so the
                        // drag does not scroll the items.
                        setSelection(0);
                        if (-headerViewHeight + currentMoveY / ZOOM_CONSTANT < 0) {
                            mRefreshState = PULL_TO_REFRESH;
                            changeRefreshTxtState(mRefreshState);
                        } else if (currentMoveY <= 0) {
                            mRefreshState = HIDE_HEADER;
                            changeRefreshTxtState(mRefreshState);
                        }
                    }
                    if (mRefreshState == PULL_TO_REFRESH && isRecordY) {
                        setSelection(0);
                        if (-headerViewHeight + currentMoveY / ZOOM_CONSTANT >= 0) {
                            mRefreshState = RELEASE_TO_REFRESH;
                            changeRefreshTxtState(mRefreshState);
                        } else if (currentMoveY <= 0) {
                            mRefreshState = HIDE_HEADER;
                            changeRefreshTxtState(mRefreshState);
                        }
                    }
                    // This check comes after the other two, so a drag that starts from hidden gets
                    // its header padding applied in the same event.
                    if (mRefreshState == HIDE_HEADER && isRecordY) {
                        if (currentMoveY >= 0) {
                            mRefreshState = PULL_TO_REFRESH;
                        }
                    }
                    // The padding rises from -height toward 0 at half the finger speed. The header
                    // is fully shown at a drag of twice its height.
                    if (mRefreshState == PULL_TO_REFRESH) {
                        //item的paddingTop,实现下拉时压缩和放大的效果
                        headerView.setPadding(0, (int) (-headerViewHeight + (currentMoveY / ZOOM_CONSTANT)), 0, 0);
                        ivRefreshPullTo.setCurrentProgress(currentProgress);
                    }
                    // Past the threshold the padding becomes positive, so the header keeps moving
                    // down with the finger.
                    if (mRefreshState == RELEASE_TO_REFRESH) {
                        headerView.setPadding(0, (int) (-headerViewHeight + currentMoveY / ZOOM_CONSTANT), 0, 0);
                        ivRefreshPullTo.setCurrentProgress(currentProgress);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    //改变下拉刷新字样
    private void changeRefreshTxtState(int refreshState) {
        // HIDE_HEADER resets the padding and icons but leaves the status text unchanged. The two
        // pull states change only the text. REFRESH_ING changes the text, swaps the icons and
        // starts the spin.
        switch (refreshState) {
            case HIDE_HEADER:
                headerView.setPadding(0, -headerViewHeight, 0, 0);
                ivRefreshPullTo.setVisibility(View.VISIBLE);
                ivRefreshing.setVisibility(View.GONE);
                ivRefreshing.stopRotate();
                break;
            case PULL_TO_REFRESH:
                tvPullToRefreshStatus.setText(mTxtPullToRefresh);
                break;
            case RELEASE_TO_REFRESH:
                tvPullToRefreshStatus.setText(mTxtReleaseRefresh);
                break;
            case REFRESH_ING:
                tvPullToRefreshStatus.setText(mTxtRefreshing);
                ivRefreshPullTo.setVisibility(View.GONE);
                ivRefreshing.setVisibility(View.VISIBLE);

                ivRefreshing.startRotate();
                break;
            default:
                break;
        }
    }

    /**
     * Measures a view that has no parent yet, so its natural height is known before the first
     * layout.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        // A view inflated with a null parent has no layout params, so default ones are made up
        // here.
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 is size 0 in UNSPECIFIED mode, so the width is not constrained. Only
        // the measured height is used afterwards.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A fixed positive height is measured exactly. WRAP_CONTENT or MATCH_PARENT is measured
        // unspecified, which yields the content height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void onClick(View v) {
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onClickFooter(mCurrentStatus);
        }
    }

    public void setOnNewScrollListener(OnNewScrollListener onScrollListener) {
        this.mOnScrollListener = onScrollListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Called on every scroll and layout pass. It stores the first visible index for the touch
        // handling, checks whether to load more, and forwards only that index to the outside
        // listener.
        mFirstVisibleItem = firstVisibleItem;
        checkShouldLoadMore();
        if (this.mOnScrollListener != null) {
            this.mOnScrollListener.onScroll(firstVisibleItem);
        }

    }

    /**
     * Example: 20 data rows plus the header make a count of 21. With mLoadMoreBeforeBottomNumber
     * 3, a load starts once the last visible position reaches 18, but only if more data exists and
     * no load is already running.
     */
    private void checkShouldLoadMore() {
        if (getAdapter() != null) {
            if (getLastVisiblePosition() >= getAdapter().getCount() - mLoadMoreBeforeBottomNumber) {
                if (mHasMore && !mIsFooterLoading) {
                    showFooter(FooterStatus.LOADING);
                }
            }
        }
    }

    /**
     * The footer is always removed first, so it is never attached twice. GONE leaves it removed.
     * The catch only logs a failed removal. mCurrentStatus is updated last, so while onLoadMore
     * runs it still holds the previous status.
     */
    private void showFooter(FooterStatus status) {
        try {
            removeFooterView(viewFooter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (status == FooterStatus.LOADING) {
            mIsFooterLoading = true;

            addFooterView(viewFooter);
            cpvLoading.setVisibility(View.VISIBLE);
            cpvLoading.startAnimation();
            tvLoadNoMore.setVisibility(View.GONE);
            tvLoadMoreError.setVisibility(View.GONE);
            if (mLoadMoreListener != null) {
                mLoadMoreListener.onLoadMore();
            }
        } else if (status == FooterStatus.NO_MORE) {
            addFooterView(viewFooter);
            cpvLoading.setVisibility(View.GONE);
            cpvLoading.setIndeterminate(true);
            tvLoadNoMore.setVisibility(View.VISIBLE);
            tvLoadMoreError.setVisibility(View.GONE);
        } else if (status == FooterStatus.ERROR) {
            addFooterView(viewFooter);
            cpvLoading.setVisibility(View.GONE);
            cpvLoading.setIndeterminate(true);
            tvLoadNoMore.setVisibility(View.GONE);
            tvLoadMoreError.setVisibility(View.VISIBLE);
        }
        mCurrentStatus = status;
    }

    /**
     * Besides storing the listener, this resets the header texts. The time line shows
     * mTxtRefreshTime until the first setCompleteRefresh.
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.mOnRefreshListener = onRefreshListener;
        tvPullToRefreshTime.setText(mTxtRefreshTime);
        tvPullToRefreshStatus.setText(mTxtPullToRefresh);
    }

    /**
     * Like setOnRefreshListener, but it also replaces the pull and refreshing texts. The release
     * text keeps its default.
     */
    public void setOnRefresh(OnRefreshListener onRefreshListener, String pullToRefreshTxt, String refreshingTxt) {
        this.mOnRefreshListener = onRefreshListener;
        tvPullToRefreshTime.setText(mTxtRefreshTime);
        this.mTxtPullToRefresh = pullToRefreshTxt;
        this.mTxtRefreshing = refreshingTxt;
        tvPullToRefreshStatus.setText(pullToRefreshTxt);
    }

    /**
     * Must be called after each refresh. Until then the state stays REFRESH_ING and drags are
     * ignored. It also stamps the current time, formatted HH:mm:ss, into the time line.
     */
    public void setCompleteRefresh() {
        mRefreshState = HIDE_HEADER;
        tvPullToRefreshStatus.setText(mTxtPullToRefresh);
        changeRefreshTxtState(mRefreshState);
        mTxtRefreshTime = "最近更新: " + TimeUtils.getStringByFormat(System.currentTimeMillis(), "HH:mm:ss");
        tvPullToRefreshTime.setText(mTxtRefreshTime);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();

        /**
         * The footer is attached only for LOADING, NO_MORE and ERROR, so clicks arrive with one of
         * those statuses.
         */
        void onClickFooter(FooterStatus status);
    }

    public interface OnNewScrollListener {
        void onScroll(int firstVisibleItem);
    }

    /**
     * GONE means the footer is detached from the list, not merely hidden.
     */
    public enum FooterStatus {
        GONE, LOADING, NO_MORE, ERROR
    }
}

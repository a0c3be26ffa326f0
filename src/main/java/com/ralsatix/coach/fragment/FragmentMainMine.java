/*
 * Shows the coach's profile summary and a menu of profile and settings entries, each of which
 * opens its own screen. onCreateView builds the view, and refreshUi draws the name, popularity,
 * rank and avatar from the coach info kept by SPUtils, then rebuilds the menu rows from
 * ItemMineList. Every onResume posts a user-info request through a Volley queue owned by this
 * view. A parsed reply is saved back to SPUtils and redrawn, so the screen shows cached data first
 * and server data once it arrives. Each menu row carries its item type as a view tag, which the
 * inner listener maps to a target activity.
 */
package com.ralsatix.coach.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityAccountSetting;
import com.ralsatix.coach.activity.ActivityBrowser;
import com.ralsatix.coach.activity.ActivityEditCourseType;
import com.ralsatix.coach.activity.ActivityInviteFriends;
import com.ralsatix.coach.activity.ActivityPersonalCertificate;
import com.ralsatix.coach.activity.ActivityPersonalInfo;
import com.ralsatix.coach.activity.ActivityPersonalTags;
import com.ralsatix.coach.activity.ActivityProfessionalInfo;
import com.ralsatix.coach.activity.ActivityRemindNotify;
import com.ralsatix.coach.activity.ActivitySystemSetting;
import com.ralsatix.coach.activity.ActivityUploadPhoto;
import com.ralsatix.coach.entity.ItemCoachInfo;
import com.ralsatix.coach.entity.ItemMineList;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.tools.SPUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.widget.roundedimageview.RoundedImageView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentMainMine extends BaseFragment implements View.OnClickListener {

    private View mView;
    private Activity mActivity;
    /**
     * Created anew in each onCreateView and stopped in onDestroyView, so requests live only as
     * long as this view.
     */
    private RequestQueue mQueue;

    private LinearLayout lyMineList;

    private RoundedImageView rvCoachAvatar;
    private Button btnHomePage;
    private TextView tvCoachPopular;
    private TextView tvCoachRank;
    private TextView tvCoachName;
    private List<ItemMineList> mMineListItems;
    private OnMineListItemClickListener mItemListener;
    /**
     * Set by refreshUi from the stored coach info; the home page button opens whatever value it
     * held at the last redraw.
     */
    private String mPersonalHomepageUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initVariable sets mActivity and the row listener, and initView finds the
        // views, before bindData can draw into them.
        mView = inflater.inflate(R.layout.fragment_main_mine, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue made for this view; a later onCreateView builds a fresh one.
        mQueue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the screen, including right after onCreateView on first show, so
        // the cached draw is replaced by server data whenever the request succeeds.
        getCoachInfo();
    }

    private void initVariable() {
        mActivity = getActivity();
        mQueue = Volley.newRequestQueue(mActivity);
        mItemListener = new OnMineListItemClickListener();
    }

    private void initView() {
        lyMineList = (LinearLayout) mView.findViewById(R.id.ly_fragment_mine_list);
        rvCoachAvatar = (RoundedImageView) mView.findViewById(R.id.rv_mine_coach_avatar);
        btnHomePage = (Button) mView.findViewById(R.id.btn_personal_home_page);
        tvCoachPopular = (TextView) mView.findViewById(R.id.tv_mine_coach_popular);
        tvCoachRank = (TextView) mView.findViewById(R.id.tv_mine_coach_rank);
        tvCoachName = (TextView) mView.findViewById(R.id.tv_mine_coach_name);
    }

    private void initListener() {
        btnHomePage.setOnClickListener(this);
    }

    private void bindData() {
        getDataFrmCache();
    }

    private void getDataFrmCache() {
        refreshUi();
    }

    private void refreshUi() {
        // Reads the coach info saved by SPUtils; every value drawn below comes from this one
        // object.
        ItemCoachInfo itemCoachInfo = SPUtils.getInstance().getCoachInfo();
        mPersonalHomepageUrl = itemCoachInfo.coachHomePage;
        tvCoachName.setText(itemCoachInfo.coachRealName);
        // Appending to a string hands setText text; a bare int passed there would be read as a
        // string resource id.
        tvCoachPopular.setText(itemCoachInfo.coachPopular + "");
        tvCoachRank.setText(itemCoachInfo.coachRank + "");
        ImageUtils.loadImage(mActivity, itemCoachInfo.coachAvatar, rvCoachAvatar, R.drawable.ic_default_avatar, true, null);

        mMineListItems = ItemMineList.getItemMineListData();
        // Rows are cleared first because refreshUi runs both at creation and after each successful
        // fetch; without this, every fetch would append another copy of the whole menu.
        lyMineList.removeAllViews();
        for (int i = 0; i < mMineListItems.size(); i++) {
            ItemMineList item = mMineListItems.get(i);
            View itemView = View.inflate(mActivity, R.layout.item_fragment_mine_list, null);
            LinearLayout lyAllItem = (LinearLayout) itemView.findViewById(R.id.ly_mine_item);
            ImageView ivItemIcon = (ImageView) itemView.findViewById(R.id.iv_mine_item_icon);
            TextView tvItemName = (TextView) itemView.findViewById(R.id.tv_mine_item_name);
            View bottomLine = itemView.findViewById(R.id.view_mine_item_bottom);
            View dividerView = itemView.findViewById(R.id.view_fragment_mine_list_divider);

            // OnMineListItemClickListener casts this enum tag back to pick a screen, so every row
            // needs it.
            lyAllItem.setTag(item.mineItemType);
            lyAllItem.setOnClickListener(mItemListener);
            ivItemIcon.setImageResource(item.itemIconResource);
            tvItemName.setText(item.itemNameId);

            // A row flagged isShowDivider hides its bottom line and shows the separate divider
            // view instead; other rows keep the layout as inflated.
            if (item.isShowDivider) {
                bottomLine.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
            }

            lyMineList.addView(itemView);
        }
    }

    private void getCoachInfo(){
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Adds an id of 0 to the base parameters from VolleyUtils before posting to the user info
        // path.
        params.put("id", "0");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/userinfo", params, new VolleyUtils.OnResponseListener(){

            @Override
            public void onSuccess(String response) {
                try {
                    // Parse, save and redraw run in this order so the cache is updated before
                    // refreshUi reads it back; a JSONException skips both the save and the redraw,
                    // leaving the old values shown.
                    ItemCoachInfo itemCoachInfo = ItemCoachInfo.parserCoachInfo(response);
                    SPUtils.getInstance().saveCoachInfo(itemCoachInfo);
                    refreshUi();
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorResponse) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_personal_home_page:
                // Opens the in-app browser with a fixed title on the URL taken at the last
                // refreshUi.
                ActivityBrowser.redirectToActivity(mActivity, "个人主页", mPersonalHomepageUrl);
                break;
        }
    }

    private class OnMineListItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag set in refreshUi holds the row's MineItemType; a type with no case below
            // does nothing.
            ItemMineList.MineItemType itemType = (ItemMineList.MineItemType) v.getTag();
            switch (itemType) {
                case MINE_ITEM_PERSONAL_DATA:
                    ActivityPersonalInfo.redirectToActivity(mActivity);
                    break;
                case MINE_ITEM_UPLOAD_PHOTO:
                    ActivityUploadPhoto.redirectToActivity(mActivity);
                    break;
                case MINE_ITEM_PROFESSIONAL_INFO:
                    ActivityProfessionalInfo.redirectToActivity(mActivity);
                    break;
                case MINE_ITEM_PERSONAL_TAG:
                    ActivityPersonalTags.redirectToActivity(mActivity);
                    break;
                case MINE_ITEM_UPLOAD_CERTIFICATE:
                    ActivityPersonalCertificate.redirectToActivity(mActivity);
                    break;
                case MINE_ITEM_EDIT_COURSE:
                    ActivityEditCourseType.redirectToActivity(mActivity);
                    break;
                case MINE_ITEM_NOTIFY_MSG:
                    ActivityRemindNotify.redirectToActivity(mActivity);
                    break;
                case MINE_ITEM_INVITE_FRIEND:
                    ActivityInviteFriends.redirectToActivity(mActivity);
                    break;
                case MINE_ITEM_ACCOUNT_SETTING:
                    ActivityAccountSetting.redirectToActivity(mActivity);
                    break;
                case MINE_ITEM_SYSTEM_SETTING:
                    ActivitySystemSetting.redirectToActivity(mActivity);
                    break;
            }
        }
    }
}

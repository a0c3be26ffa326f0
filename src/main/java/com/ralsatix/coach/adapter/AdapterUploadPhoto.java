/*
 * Shows a grid of photo URLs in a RecyclerView, with each square cell sized from a third of the
 * screen width. Tapping a cell opens a preview of the whole list at that index. Tapping its delete
 * label asks for confirmation, then posts the URL to user/delPhoto through the adapter's Volley
 * queue while a wait dialog is shown. The entry is removed locally only when the request succeeds,
 * and removing the last photo asks the host ActivityUploadPhoto to show its empty page.
 * notifySetChangeData replaces the whole list.
 */
package com.ralsatix.coach.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsatix.coach.Constants;
import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityPreviewImage;
import com.ralsatix.coach.activity.ActivityUploadPhoto;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.tools.VolleyUtils;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterUploadPhoto extends RecyclerView.Adapter<AdapterUploadPhoto.PhotoGridViewHolder> {
    private List<String> mItems;
    private Context mContext;
    private OnItemClickListener mItemClickListener;
    private RequestQueue mQueue;
    /**
     * Created once and reused for every delete request.
     */
    private Dialog mWaitDialog;

    public AdapterUploadPhoto(Context context) {
        mContext = context;
        mQueue = Volley.newRequestQueue(mContext);
        mItems = new ArrayList<>();
        mItemClickListener = new OnItemClickListener();
        mWaitDialog = DialogUtils.createWaitProgressDialog(mContext, null);
    }

    /** Stops the adapter's request queue; its owner calls this when it is destroyed. */
    public void stopQueue() {
        mQueue.stop();
    }

    @Override
    public PhotoGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_photo_list, parent, false);
        return new PhotoGridViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PhotoGridViewHolder holder, int position) {

        // Both clickable views carry the bind-time position, which the shared listener reads back
        // from the tag.
        holder.tvDeletePhoto.setTag(position);
        holder.tvDeletePhoto.setOnClickListener(mItemClickListener);
        holder.ryAllItem.setTag(position);
        holder.ryAllItem.setOnClickListener(mItemClickListener);

        ImageUtils.loadImage(mContext, mItems.get(position), holder.ivPhoto, R.drawable.ic_default_load_image);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class PhotoGridViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout ryAllItem;
        public ImageView ivPhoto;
        public TextView tvDeletePhoto;

        public PhotoGridViewHolder(View itemView) {
            super(itemView);
            ryAllItem = (RelativeLayout) itemView.findViewById(R.id.ry_all_photo_list_item);
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo_list_item);
            tvDeletePhoto = (TextView) itemView.findViewById(R.id.tv_delete_photo_item);

            // If 15 dp comes to 45 px on a 1080 px wide screen, each cell is (1080 - 45) / 3 = 345
            // px wide.
            int photoWidth = (ScreenUtils.getScreenWidth(mContext)- ScreenUtils.dip2px(mContext, 15))/3;

            // 根据条目宽度确定条目高度
            LinearLayout.LayoutParams allItemLp = (LinearLayout.LayoutParams) ryAllItem.getLayoutParams();
            // Height equals width, so cells are square.
            allItemLp.width = photoWidth;
            allItemLp.height = photoWidth;
            // Each cell has a 2.5 dp margin on both sides; across three cells these add up to the
            // 15 dp subtracted above. The bottom margin is 10 dp.
            allItemLp.setMargins(ScreenUtils.dip2px(mContext, 2.5f), ScreenUtils.dip2px(mContext, 2.5f),
                    ScreenUtils.dip2px(mContext, 2.5f), ScreenUtils.dip2px(mContext, 10f));
            ryAllItem.setLayoutParams(allItemLp);

            // 根据条目宽度确定删除按钮宽度
            RelativeLayout.LayoutParams tvDeleteRp = (RelativeLayout.LayoutParams) tvDeletePhoto.getLayoutParams();
            // The delete label spans the full cell width.
            tvDeleteRp.width = photoWidth;
            tvDeletePhoto.setLayoutParams(tvDeleteRp);
        }
    }

    private class OnItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final int indexPosition = (int) v.getTag();
            // One listener serves both views, and the view id picks the action.
            switch (v.getId()) {
                case R.id.ry_all_photo_list_item://条目
                    ActivityPreviewImage.redirectToActivity(mContext, mItems, indexPosition);
                    break;
                case R.id.tv_delete_photo_item://删除
                    DialogUtils.createHasConfirmAndCancelDialog(mContext, "提示", "确定删除照片?", "确定", "取消",
                            new DialogUtils.OnButtonClickListener() {
                                @Override
                                public void confirm() {
                                    // Uses the index captured at click time to pick both the URL
                                    // to delete and the entry to remove.
                                    deletePersonalAlbumPhoto(mItems.get(indexPosition), indexPosition);
                                }

                                @Override
                                public void cancel() {

                                }
                            }).show();
                    break;
            }
        }
    }

    /**
     *  删除个人相册一张照片
     */
    private void deletePersonalAlbumPhoto(String photoUrl, final int indexPositionItem) {
        // The dialog stays up until either callback dismisses it.
        mWaitDialog.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("Url", photoUrl);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "user/delPhoto", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                // Removes by the captured index; notifyDataSetChanged then rebinds every cell, so
                // the position tags match again.
                mItems.remove(indexPositionItem);
                // mContext must be an ActivityUploadPhoto for this cast once the list becomes
                // empty.
                if (mItems.size() == 0) {
                    ((ActivityUploadPhoto)mContext).showEmptyPageInAdapter();
                }
                notifyDataSetChanged();
            }

            @Override
            public void onError(String response) {
                // On failure the list is left unchanged.
                mWaitDialog.dismiss();
            }
        });
    }

    public void notifySetChangeData(List<String> listData) {
        // Replaces the contents, keeping the same list object.
        mItems.clear();
        mItems.addAll(listData);
        this.notifyDataSetChanged();
    }
}

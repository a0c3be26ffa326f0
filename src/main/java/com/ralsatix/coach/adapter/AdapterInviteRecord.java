/*
 * Shows invite records as rows of avatar, inviter name and invite message. Each avatar is loaded
 * through ImageUtils with the default avatar drawable as the fallback. notifyDataSetChanged(List)
 * replaces the records, while notifyMoreData appends a further batch to the end.
 */
package com.ralsatix.coach.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemInviteRecord;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.widget.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterInviteRecord extends BaseAdapter {

    private Context mContext;
    private List<ItemInviteRecord> mItems;

    public AdapterInviteRecord(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemInviteRecord>();
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemInviteRecord getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemInviteRecord item = getItem(position);

        if (convertView == null) {
            ViewHolder holder = new ViewHolder();

            convertView = View.inflate(mContext, R.layout.item_invite_record_view, null);

            holder.rvInvitePeoPleAvatar = (RoundedImageView) convertView.findViewById(R.id.rv_invite_people_avatar);
            holder.tvInvitePeopleName = (TextView) convertView.findViewById(R.id.tv_invite_people_name);
            holder.tvInviteMsg = (TextView) convertView.findViewById(R.id.tv_invite_msg);

            convertView.setTag(holder);
        }
        // Every field is rebound here because a recycled view may have shown another record
        // before.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.tvInviteMsg.setText(item.inviteMsg);
        holder.tvInvitePeopleName.setText(item.invitePeopleName);
        ImageUtils.loadImage(mContext, item.invitePeopleAvatar, holder.rvInvitePeoPleAvatar, R.drawable.ic_default_avatar, false, null);

        return convertView;
    }

    /**
     * Replaces all records with listData and redraws.
     */
    public void notifyDataSetChanged(List<ItemInviteRecord> listData) {
        mItems.clear();
        mItems.addAll(listData);
        notifyDataSetChanged();
    }

    /**
     * Null or empty batches are skipped, so no refresh is triggered when there is nothing new.
     * Otherwise the batch is appended after the existing records; for example, 20 existing plus 10
     * new gives 30 rows.
     */
    public void notifyMoreData(List<ItemInviteRecord> listData) {
        if (listData != null && listData.size() > 0) {
            mItems.addAll(listData);
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        RoundedImageView rvInvitePeoPleAvatar;
        TextView tvInvitePeopleName;
        TextView tvInviteMsg;
    }

}

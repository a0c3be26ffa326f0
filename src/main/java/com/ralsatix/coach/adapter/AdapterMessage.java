/*
 * Feeds a ListView of messages that uses two row layouts: plain message rows, and article rows
 * that also load a picture. getView creates a ViewHolder once per new row, choosing the layout
 * from the item's msgType. It then binds the title, content and unread marker, plus the image for
 * article rows. The three mutators replace, remove or mark entries read in mItems and then call
 * notifyDataSetChanged, so every visible row is bound again.
 */
package com.ralsatix.coach.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemMessage;
import com.ralsatix.coach.tools.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterMessage extends BaseAdapter {
    private Context mContext;
    /**
     * Each entry's msgType must be TYPE_ITEM_MESSAGE or TYPE_ITEM_MESSAGE_ARTICLE, because it is
     * used directly as the view type and as the layout switch key.
     */
    public List<ItemMessage> mItems;

    public static final int TYPE_ITEM_MESSAGE = 0;
    public static final int TYPE_ITEM_MESSAGE_ARTICLE = 1;

    public AdapterMessage(Context context) {
        this.mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every value returned by getItemViewType to lie in 0..1 here, matching the
        // two constants.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The item itself picks its layout, so recycled rows handed back by ListView always share
        // the layout of the row being bound.
        return mItems.get(position).msgType;
    }

    @Override
    public ItemMessage getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        ItemMessage itemMessage = getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Only types 0 and 1 have a layout, and both lay out the same title, content and
            // unread views; only article rows add the picture view.
            switch (getItemViewType(position)) {
                case TYPE_ITEM_MESSAGE:
                    convertView = View.inflate(mContext, R.layout.item_message_list, null);
                    viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_msg_title);
                    viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_msg_msg_explain);
                    viewHolder.ivMessageUnRead = (ImageView) convertView.findViewById(R.id.iv_message_un_read);
                    break;
                case TYPE_ITEM_MESSAGE_ARTICLE:
                    convertView = View.inflate(mContext, R.layout.item_message_article_list, null);
                    viewHolder.ivMessageArticle = (ImageView) convertView.findViewById(R.id.iv_message_article);
                    viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_msg_title);
                    viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_msg_msg_explain);
                    viewHolder.ivMessageUnRead = (ImageView) convertView.findViewById(R.id.iv_message_un_read);
                    break;
            }
            convertView.setTag(viewHolder);
        }
        // Reads the holder for fresh and recycled rows alike, since every newly inflated row was
        // tagged just above.
        viewHolder = (ViewHolder) convertView.getTag();
        // Plain rows leave ivMessageArticle null, so the picture is loaded only for article rows.
        if (getItemViewType(position) == TYPE_ITEM_MESSAGE_ARTICLE) {
        ImageUtils.loadImage(mContext,
                itemMessage.msgArticleImgUrl,
                viewHolder.ivMessageArticle, R.drawable.ic_photo_list_default, true, null);
        }
        //是否显示未读消息小红点
        if (itemMessage.isUnReadMsg) {
            // Both branches set the visibility because a recycled row may still show the state of
            // a different message; INVISIBLE keeps the marker's space, so text doesn't shift.
            viewHolder.ivMessageUnRead.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivMessageUnRead.setVisibility(View.INVISIBLE);
        }
        viewHolder.tvTitle.setText(itemMessage.msgTitle);
        viewHolder.tvContent.setText(itemMessage.msgContent);

        return convertView;
    }

    class ViewHolder{
        ImageView ivMessageArticle;
        ImageView ivMessageUnRead;
        TextView tvTitle;
        TextView tvContent;
    }

    /**
     * A null or empty list just clears mItems; otherwise the entries are copied into the existing
     * list, so mItems stays the same object.
     */
    public void notifySetDataChange(List<ItemMessage> listData) {
        if (listData == null || listData.size() == 0) {
            mItems.clear();
        } else {
            mItems.clear();
            mItems.addAll(listData);
        }
        this.notifyDataSetChanged();
    }

    public void remove(int position) {
        // Calls remove by index, so later entries move up by one position.
        mItems.remove(position);
        this.notifyDataSetChanged();
    }

    public void updateReadMessage(int itemPosition) {
        // Clears the flag in place; the next getView for that row hides the red dot.
        mItems.get(itemPosition).isUnReadMsg = false;
        this.notifyDataSetChanged();
    }
}

/*
 * Backs an alphabetised contact list that reuses the city-list row layout, showing the sort-key
 * letter header only on the first row of each run of equal keys. getPositionForSection maps a
 * letter from a side index bar to the first matching row. Tapping a name returns that contact's
 * name and phone to the hosting ActivityContactBookFriends with RESULT_OK and finishes it. When
 * the adapter was built for sharing to the contact box, a type extra is added as well.
 */
package com.ralsatix.coach.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.activity.ActivityContactBookFriends;
import com.ralsatix.coach.activity.ActivityInviteFriends;
import com.ralsatix.coach.entity.ItemContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdapterContactBookFriends extends BaseAdapter {
    private Context mContext;

    /**
     * Set once in the constructor; when true, the click result also carries
     * TYPE_EDIT_SHARE_TO_CONTACT_BOX under the type key.
     */
    private boolean isShareFromContactBox;
    private List<ItemContact> mItems;
    private OnContactListClickListener mContactListListener;

    public AdapterContactBookFriends(Context context, boolean isShareFromContactBox) {
        mContext = context;
        this.isShareFromContactBox = isShareFromContactBox;
        mItems = new ArrayList<>();
        mContactListListener = new OnContactListClickListener();
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemContact getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemContact item = getItem(position);

        if (convertView == null) {
            ViewHolder holder = new ViewHolder();

            convertView = View.inflate(mContext, R.layout.item_city_list_normal_city, null);

            holder.tvContactName = (TextView) convertView.findViewById(R.id.tv_city_name);
            holder.tvContactFirstLetters = (TextView) convertView.findViewById(R.id.tv_city_first_Letters);
            holder.bottomLineView = convertView.findViewById(R.id.view_bottom_line);

            convertView.setTag(holder);
        }
        // The header is hidden when this row's sortKey equals the previous row's, so the list must
        // be sorted by sortKey. For example, keys A, A, B show A at row 0, nothing at row 1 and B
        // at row 2.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // 绑定该item
        if (position != 0 && item.sortKey.equals(getItem(position - 1).sortKey)) {
            holder.tvContactFirstLetters.setVisibility(View.GONE);
        } else {
            holder.tvContactFirstLetters.setVisibility(View.VISIBLE);
            holder.tvContactFirstLetters.setText(item.sortKey);
        }

        holder.tvContactName.setText(item.name);
        // The row position is stored on the name view so the shared click listener can find the
        // contact.
        holder.tvContactName.setTag(position);
        holder.tvContactName.setOnClickListener(mContactListListener);
        return convertView;
    }

    /**
     * 得到该字母列表首次出现时的 position,
     * 为了实现点击右边的字母表，跳到左边列表的对应位置
     */
    public int getPositionForSection(int section) {
        // Scans from the top and compares the upper-cased first character of each sortKey with
        // section as a char code. For example, section 67 ('C') matches the first key starting
        // with c or C, and -1 is returned if nothing matches. Every sortKey must be non-empty
        // because its first character is read.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mItems.get(i).sortKey;
            char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the whole list with listData and redraws.
     */
    public void notifyDataSetChange(List<ItemContact> listData) {
        mItems.clear();
        mItems.addAll(listData);
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView tvContactName;
        TextView tvContactFirstLetters;
        View bottomLineView;
    }

    private class OnContactListClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in getView and indexes the current mItems.
            int position = (Integer) v.getTag();
            Intent intent = new Intent();
            if (isShareFromContactBox) {
                intent.putExtra("type", ActivityInviteFriends.TYPE_EDIT_SHARE_TO_CONTACT_BOX);
            }
            intent.putExtra("name", mItems.get(position).name);
            intent.putExtra("phone", mItems.get(position).number);
            ((ActivityContactBookFriends) mContext).setResult(Activity.RESULT_OK, intent);
            ((ActivityContactBookFriends) mContext).finish();
        }
    }
}

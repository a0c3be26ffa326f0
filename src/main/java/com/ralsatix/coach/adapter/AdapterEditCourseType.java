/*
 * Lists course types by name. On every row except the first it shows an edit area, and a click
 * there reports the row position to the OnEditCourseTypeListener passed in the constructor. The
 * list is replaced through notifySetDataChange, and single entries are dropped by index through
 * remove.
 */
package com.ralsatix.coach.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemCourseType;

import java.util.ArrayList;
import java.util.List;

public class AdapterEditCourseType extends BaseAdapter {

    private Context mContext;
    private OnEditCourseTypeListener mOnEditCourseTypeListener;

    private List<ItemCourseType> mItems;

    public AdapterEditCourseType(Context context, OnEditCourseTypeListener onEditCourseTypeListener) {
        mContext = context;
        mItems = new ArrayList<ItemCourseType>();

        mOnEditCourseTypeListener = onEditCourseTypeListener;
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCourseType getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            ViewHolder holder = new ViewHolder();

            convertView = View.inflate(mContext, R.layout.item_course_type, null);

            holder.tvCourseTypeName = (TextView) convertView.findViewById(R.id.tv_course_type);
            holder.lyEditCourseTypeView = (LinearLayout) convertView.findViewById(R.id.ly_edit_course_type);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Row 0 hides its edit area with INVISIBLE, which keeps its space in the layout. An
        // invisible view takes no clicks, so a listener left over from a recycled row cannot fire.
        if (position == 0) {
            holder.lyEditCourseTypeView.setVisibility(View.INVISIBLE);
        } else {
            holder.lyEditCourseTypeView.setVisibility(View.VISIBLE);
            final int editPosition = position;
            // A new listener is set on each bind, so a recycled row reports the position it now
            // shows rather than the one it was first built for.
            holder.lyEditCourseTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnEditCourseTypeListener.onEditCourseType(editPosition);
                }
            });
        }

        holder.tvCourseTypeName.setText(getItem(position).courseTypeName);
        return convertView;
    }


    class ViewHolder {
        TextView tvCourseTypeName;
        LinearLayout lyEditCourseTypeView;
    }


    public void notifySetDataChange(List<ItemCourseType> itemCourseTypes) {
        mItems.clear();
        mItems.addAll(itemCourseTypes);
        notifyDataSetChanged();
    }

    /**
     * Removes by index and shifts later rows up by one; an index outside 0 to getCount() - 1
     * throws IndexOutOfBoundsException.
     */
    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Callback for the edit area; positions passed from this adapter are 1 or higher, since row
     * 0's area is hidden.
     */
    public interface OnEditCourseTypeListener {
        void onEditCourseType(int position);
    }
}

/*
 * Backs the city-picker list with three row kinds built from ItemCity entries: a located-city row,
 * one row holding a flow of hot-city tags, and normal city rows with a letter header at the start
 * of each letter group. notifyDataSetChange replaces the whole list, and getView picks a layout
 * from the view type mapped from each item's type. Tapping a city in any row puts its name and
 * code into a result Intent on the hosting ActivityChooseCity and finishes it.
 * getPositionForSection maps a section letter to the first row with that letter.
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
import com.ralsatix.coach.activity.ActivityChooseCity;
import com.ralsatix.coach.entity.ItemCity;
import com.ralsatix.coach.entity.ItemPersonalInfoEachLineText;
import com.ralsatix.coach.view.HotCityTagView;
import com.ralsatix.coach.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdapterListCity extends BaseAdapter {

    /**
     * Used both to inflate rows and, cast to ActivityChooseCity, to return the chosen city, so it
     * must be that activity.
     */
    private Context mContext;
    /**
     * One listener instance of each kind serves every row. Each clicked view carries its index in
     * its tag, so no per-row listener is made on rebind.
     */
    private OnHotCityItemClickListener mHotCityListener;
    private OnCityListClickListener mCityListListener;

    private List<ItemCity> mItems;



    public AdapterListCity(Context context) {

        mContext = context;
        mItems = new ArrayList<>();
        mHotCityListener = new OnHotCityItemClickListener();
        mCityListListener = new OnCityListClickListener();
    }

    @Override
    public int getCount() {

        return mItems.size();
    }

    @Override
    public ItemCity getItem(int position) {

        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getItemViewType(int position) {

        ItemCity.CityItemType itemType = mItems.get(position).type;

        // Maps the item kind to a view type: locate 0, hot 1, normal 2. Any other type falls back
        // to 0, which keeps every value within the 3 types counted by getViewTypeCount.
        return itemType == ItemCity.CityItemType.CITY_LOCATE ? 0 : itemType == ItemCity.CityItemType.CITY_HOT ? 1 : itemType == ItemCity.CityItemType.CITY_NORMAL ? 2 : 0;
    }

    @Override
    public int getViewTypeCount() {

        return 3;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        int type = getItemViewType(position);
        ItemCity itemCity = getItem(position);

        ViewHolder vHolder;


        // ListView only passes back a recycled view of the same view type, so the holder fields
        // filled for that type are the ones the bind switch below uses.
        if (view == null) {

            vHolder = new ViewHolder();

            switch (type) {

                case 0:

                    view = View.inflate(mContext, R.layout.item_city_list_current_city, null);
                    vHolder.tvCityName = (TextView) view.findViewById(R.id.tv_locate_city);

                    break;

                case 1:

                    view = View.inflate(mContext, R.layout.item_city_list_hot_city, null);
                    vHolder.flHotCity = (FlowLayout) view.findViewById(R.id.fl_hot_city);

                    break;

                case 2:

                    view = View.inflate(mContext, R.layout.item_city_list_normal_city, null);
                    vHolder.tvCityName = (TextView) view.findViewById(R.id.tv_city_name);
                    vHolder.tvCityFirstLetters = (TextView) view.findViewById(R.id.tv_city_first_Letters);
                    vHolder.bottomLineView = view.findViewById(R.id.view_bottom_line);

                    break;
            }

            view.setTag(vHolder);
        }

        vHolder = (ViewHolder) view.getTag();

        switch (type) {

            case 0:

                vHolder.tvCityName.setText(itemCity.cityName);
                vHolder.tvCityName.setTag(position);
                vHolder.tvCityName.setOnClickListener(mCityListListener);

                break;

            case 1:

                // The recycled flow layout still holds the tags of its last bind, so it is emptied
                // before one HotCityTagView is added per hot city.
                vHolder.flHotCity.removeAllViews();

                List<ItemCity> hotCityListData = itemCity.hotCitys;

                for (int i = 0; i < hotCityListData.size(); i++) {

                    ItemCity hotCity = hotCityListData.get(i);
                    HotCityTagView hotCityTagView = new HotCityTagView(mContext);
                    vHolder.flHotCity.addView(hotCityTagView);
                    hotCityTagView.initTag(hotCity.cityName);

                    // The tag is the index into this item's hotCitys list. The listener reads it
                    // against the row at mItems index 1.
                    hotCityTagView.setTag(i);
                    hotCityTagView.setOnClickListener(mHotCityListener);
                }

                break;

            case 2:

                // A header letter shows on the first row and wherever the letters differ from the
                // previous row. Example: letters A, A, B at positions 5, 6, 7 show A at 5 (if row
                // 4 differs), nothing at 6 and B at 7. A previous row with null letters makes
                // equals false, so the header shows.
                if (position == 0 || !itemCity.cityFirstLetters.equals(getItem(position - 1).cityFirstLetters)) {

                    vHolder.tvCityFirstLetters.setVisibility(View.VISIBLE);
                    vHolder.tvCityFirstLetters.setText(itemCity.cityFirstLetters);
                } else {

                    vHolder.tvCityFirstLetters.setVisibility(View.GONE);
                }

                vHolder.tvCityName.setText(itemCity.cityName);
                // The position tag lets the shared listener find this row's item in mItems.
                vHolder.tvCityName.setTag(position);
                vHolder.tvCityName.setOnClickListener(mCityListListener);

                break;
        }

        return view;
    }

    /**
     * Handles taps on hot-city tags. It reads the hot list from mItems index 1, so the hot row
     * must sit there.
     */
    private class OnHotCityItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            int position = (int) view.getTag();
            List<ItemCity> hotCityItems = mItems.get(1).hotCitys;

            // Returns type, content and cityCode with result code Activity.RESULT_OK.
            Intent i = new Intent();
            i.putExtra("type", ItemPersonalInfoEachLineText.PersonalInfoLineText.CITY);
            i.putExtra("content", hotCityItems.get(position).cityName);
            i.putExtra("cityCode", hotCityItems.get(position).cityCode);

            ((ActivityChooseCity) mContext).setResult(Activity.RESULT_OK, i);
            ((ActivityChooseCity) mContext).finish();
        }
    }

    /**
     * Handles taps on locate and normal rows. A row whose name equals the placeholder literal
     * below does nothing and leaves the activity open.
     */
    private class OnCityListClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            int position = (int) view.getTag();

            if (!mItems.get(position).cityName.equals("定位中...")) {

                Intent i = new Intent();
                i.putExtra("type", ItemPersonalInfoEachLineText.PersonalInfoLineText.CITY);
                i.putExtra("content", mItems.get(position).cityName);
                i.putExtra("cityCode", mItems.get(position).cityCode);

                ((ActivityChooseCity) mContext).setResult(Activity.RESULT_OK, i);
                ((ActivityChooseCity) mContext).finish();
            }
        }
    }

    /**
     * 更新列表数据
     */
    public void notifyDataSetChange(List<ItemCity> listData) {

        // Copies the given entries into the adapter's own list, so later changes to the caller's
        // list are not seen until this is called again.
        mItems.clear();
        mItems.addAll(listData);
        notifyDataSetChanged();
    }

    /**
     * Scans from the top and returns the first row whose letters, upper-cased, begin with the char
     * code section, or -1 if none. For example, section 'B' (66) matches a row with letters "bj".
     * Every row scanned before a match needs non-empty cityFirstLetters, or charAt(0) throws.
     */
    public int getPositionForSection(int section) {

        for (int i = 0; i < getCount(); i++) {

            String sortStr = mItems.get(i).cityFirstLetters;
            char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Holds the views found once per inflated row. Which fields are set depends on the row type.
     */
    class ViewHolder {

        TextView tvCityName;
        TextView tvCityFirstLetters;
        FlowLayout flHotCity;
        View bottomLineView;
    }
}

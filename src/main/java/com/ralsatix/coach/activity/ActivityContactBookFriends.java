/*
 * Lists the device's phone contacts, sorted by the first pinyin letter of each name, with a letter
 * side bar for jumping and a search box for filtering. An AsyncQueryHandler reads name and number
 * from the contacts provider in the background. It builds ItemContact entries with a pinyin string
 * and sort key, sorts them with PinyinComparator and hands them to the adapter. Typing filters the
 * loaded mItems by name substring or pinyin prefix, and touching the side bar scrolls to the
 * adapter's section for that letter. The share flag from the launching intent goes only to the
 * adapter, and the title's right-hand text closes the screen.
 */
package com.ralsatix.coach.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterContactBookFriends;
import com.ralsatix.coach.entity.ItemContact;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.widget.sideBar.CharacterParser;
import com.ralsatix.coach.widget.sideBar.ContactSideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ActivityContactBookFriends extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener,
        TextWatcher,
        ContactSideBar.OnTouchingLetterChangedListener {
    private Activity mActivity;
    private ListView lvContact;
    private View backView;
    private TextView tvTitle;
    private TextView tvTitleRight;
    private ContactSideBar sideBar;
    private TextView tvContactLettersIndex;
    private AdapterContactBookFriends mAdapter;
    private EditText etSearchContact;
    private ImageView ivSearchContactCancel;
    private CharacterParser mCharacterParser;
    private PinyinComparator mPinyinComparator;
    private List<ItemContact> mItems;
    private boolean isShareFromContactBox;

    /**
     * Extra key for the share flag; initVariable reads it with a default of false.
     */
    private static final String INTENT_IS_SHARE_FROM_CAONTACT_BOX = "intent_is_share_from_caontact_box";

    public static void redirectToActivity(Context context, boolean isShareFromContactBox, int requestCode) {
        Intent intent = new Intent(context, ActivityContactBookFriends.class);
        intent.putExtra(INTENT_IS_SHARE_FROM_CAONTACT_BOX, isShareFromContactBox);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_book_friends);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        isShareFromContactBox = getIntent().getBooleanExtra(INTENT_IS_SHARE_FROM_CAONTACT_BOX, false);
        mAdapter = new AdapterContactBookFriends(mActivity, isShareFromContactBox);
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();
        mItems = new ArrayList<>();
    }

    private void initView() {
        backView = findViewById(R.id.ly_title_back);
        // The back arrow is hidden, so the right-hand "取消" text is the only title action that
        // closes the screen.
        backView.setVisibility(View.INVISIBLE);
        tvTitle = findViewById(R.id.tv_title);
        tvTitleRight = findViewById(R.id.tv_title_right);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setTextColor(getResources().getColor(R.color.white));
        lvContact = findViewById(R.id.lv_contact_list);
        sideBar = findViewById(R.id.side_bar_choose_contact);
        tvContactLettersIndex = findViewById(R.id.tv_choose_contact_index);
        etSearchContact = findViewById(R.id.et_contact_search);
        ivSearchContactCancel = findViewById(R.id.iv_contact_search_cancel);
    }

    private void initListener() {
        tvTitleRight.setOnClickListener(this);
        sideBar.setOnTouchingLetterChangedListener(this);
        etSearchContact.addTextChangedListener(this);
        ivSearchContactCancel.setOnClickListener(this);
        etSearchContact.setOnFocusChangeListener(this);
    }

    private void bindData() {
        tvTitleRight.setText("取消");
        tvTitle.setText("通讯录朋友");
        lvContact.setAdapter(mAdapter);
        // The query runs asynchronously, so the list stays empty until onQueryComplete delivers
        // rows.
        new GetContactsDataHandler(getContentResolver()).startQuery();
    }

    /**
     * An empty filter shows the whole of mItems and hides the clear icon. Otherwise it keeps
     * contacts whose name contains filterStr or whose pinyin starts with it; for example, filter
     * "nn" keeps "Anna" by substring.
     */
    private void filterData(String filterStr) {
        List<ItemContact> filterDateList = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            // This branch sorts mItems itself in place; it is already in comparator order from the
            // query, so its order does not change.
            filterDateList = mItems;
            ivSearchContactCancel.setVisibility(View.INVISIBLE);
        } else {
            filterDateList.clear();
            for (ItemContact contact : mItems) {
                String name = contact.name;
                if (name.contains(filterStr) || mCharacterParser.getSelling(name).startsWith(filterStr)) {
                    filterDateList.add(contact);
                }
            }
            ivSearchContactCancel.setVisibility(View.VISIBLE);
        }
        Collections.sort(filterDateList, mPinyinComparator);
        mAdapter.notifyDataSetChange(filterDateList);
    }

    @Override
    public void onClick(View v) {
        if (v == tvTitleRight) {
            finish();
        } else if (v == ivSearchContactCancel) {
            // Setting "" fires onTextChanged, which restores the full list; clearing focus hides
            // the clear icon through onFocusChange before the keyboard is closed.
            etSearchContact.setText("");
            etSearchContact.clearFocus();
            ScreenUtils.closeEdit(ActivityContactBookFriends.this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        filterData(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ivSearchContactCancel.setVisibility(View.VISIBLE);
        } else {
            ivSearchContactCancel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Only the first character of the side-bar letter is used. A result of -1 means no section
        // has that letter, so the list stays put but the overlay letter is still shown.
        int position = mAdapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            lvContact.setSelection(position);
        }
        tvContactLettersIndex.setVisibility(View.VISIBLE);
        tvContactLettersIndex.setText("" + s.charAt(0));
    }

    @Override
    public void onTouchingLetterStop() {
        // Hides the letter overlay that onTouchingLetterChanged made visible.
        tvContactLettersIndex.setVisibility(View.GONE);
    }

    /**
     * Suppresses the lint warning about a non-static Handler keeping a reference to the enclosing
     * activity.
     */
    @SuppressLint("HandlerLeak")
    private class GetContactsDataHandler extends AsyncQueryHandler {

        public GetContactsDataHandler(ContentResolver cr) {
            super(cr);
        }

        public void startQuery() {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY};
            // Token 0 and the null cookie are not read in onQueryComplete; with no selection and
            // no sort order, rows come in the provider's order and are sorted afterwards.
            super.startQuery(0, null, uri, projection, null, null, null);
        }


        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null or empty cursor leaves mItems and the adapter as they were.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                mItems.clear();
                // Columns are read by index in projection order: 0 is the display name and 1 is
                // the number.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    ItemContact contact = new ItemContact();
                    contact.name = cursor.getString(0);
                    contact.number = cursor.getString(1);
                    makeSortKey(contact);
                    mItems.add(contact);
                }

                Collections.sort(mItems, mPinyinComparator);

                mAdapter.notifyDataSetChange(mItems);

            }
            // The base handler does not close the cursor, so it is closed here once read.
            if (cursor != null) {
                cursor.close();
            }
            // The base implementation is called only after the cursor has been closed.
            super.onQueryComplete(token, cookie, cursor);
        }

        // Upper-case first pinyin letter, or "#" when it is not A-Z
        public void makeSortKey(ItemContact contact) {
            contact.pinyin = mCharacterParser.getSelling(contact.name);
            // Example: pinyin "li" gives "L", and pinyin that starts with a digit or symbol fails
            // the [A-Z] match and gets "#".
            String sortString = contact.pinyin.substring(0, 1).toUpperCase(Locale.getDefault());

            if (sortString.matches("[A-Z]")) {
                contact.sortKey = sortString;
            } else {
                contact.sortKey = "#";
            }

        }

    }

    // Sorts by letter with "#" entries last
    public class PinyinComparator implements Comparator<ItemContact> {

        @Override
        public int compare(ItemContact contact1, ItemContact contact2) {
            // Letter keys compare alphabetically and any "#" key sorts after all letters; for
            // example, keys B, #, A end up as A, B, #.
            if (contact1.sortKey.equals("#") && contact2.sortKey.equals("#")) {
                return 0;
            } else if (contact2.sortKey.equals("#")) {
                return -1;
            } else if (contact1.sortKey.equals("#")) {
                return 1;
            } else {
                return contact1.sortKey.compareTo(contact2.sortKey);
            }
        }
    }
}

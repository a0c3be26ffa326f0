/*
 * Shows a swipeable full-screen pager over a list of image addresses, opening at a chosen index.
 * onCreate reads the list and index from the intent, and AdapterPagerImageViewer supplies the
 * pages. onPageSelected keeps an "n/total" counter in step with the current page. The screen fades
 * in when created and fades out in finish.
 */
package com.ralsatix.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.adapter.AdapterPagerImageViewer;
import com.ralsatix.coach.widget.photoview.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览页
 */
public class ActivityPreviewImage extends BaseActivity implements ViewPager.OnPageChangeListener{
	public static final String INTENT_IMAGE_URLS = "images";
	public static final String INTENT_FIRST_INDEX = "showIndex";
	
	public static final String PREFIX_URI="uri:";

	private TextView tvIndex;
	private HackyViewPager mViewPager;

	private List<String> mUrls;
	private int mFirstIndex;

	/**
	 * 页面跳转函数
	 * @param ctx
	 * @param urls 图片路径
	 * @param firstIndex 初始索引
	 */
	public static void redirectToActivity(Context ctx, List<String> urls, int firstIndex) {
		Intent intent = new Intent(ctx, ActivityPreviewImage.class);
		// NEW_TASK lets a context that is not an Activity start this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Copied into an ArrayList so the list travels as a Serializable extra, which initVariable
		// reads back.
		intent.putExtra(INTENT_IMAGE_URLS, new ArrayList<>(urls));
		intent.putExtra(INTENT_FIRST_INDEX, firstIndex);
		ctx.startActivity(intent);
	}

	/**
	 * Single-image shortcut; bindData hides the counter because the list has only one entry.
	 */
	public static void redirectToActivity(Context ctx, String url) {
		List<String> urls = new ArrayList<>();
		urls.add(url);
		redirectToActivity(ctx, urls, 0);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_image);

		overridePendingTransition(android.R.anim.fade_in, 0);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable() {
		mUrls = (ArrayList<String>) getIntent().getSerializableExtra(INTENT_IMAGE_URLS);
		if (mUrls == null) {
			mUrls = new ArrayList<>();
		}
		// The start index wraps by list size, so 5 with three images gives 2; an empty list forces
		// 0.
		mFirstIndex = (mUrls.size() == 0 ? 0 : (getIntent().getIntExtra(INTENT_FIRST_INDEX, 0) % mUrls.size()));
	}

	private void initView() {
		mViewPager = (HackyViewPager) findViewById(R.id.vp_image_viewer);
		tvIndex = (TextView) findViewById(R.id.tv_image_viewer_index);
	}

	private void initListener() {
        mViewPager.addOnPageChangeListener(this);
    }

	private void bindData() {
		mViewPager.setAdapter(new AdapterPagerImageViewer(this, mUrls));
		mViewPager.setCurrentItem(mFirstIndex);
		// The counter is one-based, so index 0 of four images shows "1/4".
		tvIndex.setText(String.format("%d/%d", mFirstIndex + 1, mUrls.size()));
		if (mUrls.size() <= 1) {
			tvIndex.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		tvIndex.setText(String.format("%d/%d", position + 1, mUrls.size()));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void finish() {
		super.finish();
		// Applied right after finishing so closing uses a fade-out instead of the default
		// transition.
		overridePendingTransition(0, android.R.anim.fade_out);
	}
}

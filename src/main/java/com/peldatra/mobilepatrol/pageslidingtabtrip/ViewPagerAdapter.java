/*
 * Serves a fixed list of ready-made views to a ViewPager. instantiateItem attaches the view at a
 * position and returns that same view as the page key, which isViewFromObject checks by identity.
 * destroyItem detaches the view again, and page titles come from TITLES by position.
 */
package com.peldatra.mobilepatrol.pageslidingtabtrip;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.peldatra.mobilepatrol.R;

import java.util.List;

/**
 * Pages over the given views; page 0 is the city list, page 1 the download management.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private static final int[] TITLES = {
		R.string.offline_tab_city_list,
		R.string.offline_tab_download_management,
	};

	/**
	 * The views are kept rather than recreated, so a page keeps its state after the pager detaches
	 * it.
	 */
	private List<View> views;

	public ViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles exist only for positions 0 and 1, so the list may hold at most two views when
		// titles are asked for.
		return views.get(position).getContext().getString(TITLES[position]);
	}
}

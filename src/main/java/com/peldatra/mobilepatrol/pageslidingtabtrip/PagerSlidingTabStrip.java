/*
 * Builds its tabs from a pager's adapter and keeps the selection in step both ways. Tab clicks set
 * the pager's current item, and a page-change listener recolours the tabs. setViewPager has to be
 * called after the pager has its adapter, because it reads the page count and titles at that
 * moment.
 */
package com.peldatra.mobilepatrol.pageslidingtabtrip;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager: tapping a tab shows its page, and the tab of the
 * shown page is selected (coloured).
 */
public class PagerSlidingTabStrip extends LinearLayout {
	/**
	 * Colours are ARGB with full alpha.
	 */
	private static final int SELECTED_COLOR = 0xFF1E88E5;
	private static final int NORMAL_COLOR = 0xFF757575;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public int getTabCount() {
		return getChildCount();
	}

	public void setViewPager(final ViewPager pager) {
		// Old tabs are removed, so a second call rebuilds the row from the current adapter.
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 shares the row equally; with two pages, each tab takes half.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// Colours the starting page at once, since no page-change event fires for it.
		select(pager.getCurrentItem());
	}

	/**
	 * Every child is cast to TextView; a position outside 0 to count-1 leaves every tab in the
	 * normal colour.
	 */
	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
		}
	}
}

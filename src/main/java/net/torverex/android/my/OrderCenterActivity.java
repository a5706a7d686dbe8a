/*
 * Order screen with two pages, where a tab row and a ViewPager stay in step. Tapping a tab sets
 * the pager's page, and the page listener recolours the tabs through showTab. showTab gives the
 * selected tab the focus colours and every other tab the unfocused ones.
 */
package net.torverex.android.my;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.R;

/**
 * The order centre: tab 0 is the member's orders (OrderFragment), tab 1 the lookup of orders by
 * phone and code (QueryFragment). A tap on a tab or a swipe switches the page.
 */
public class OrderCenterActivity extends FragmentActivity {

	private ViewPager viewPager;
	private TextView[] tabs;
	private Resources resource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_center);
		resource = getResources();

		findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tabs = new TextView[] { (TextView) findViewById(R.id.tabOrder), (TextView) findViewById(R.id.tabQuery) };
		for (int i = 0; i < tabs.length; i++) {
			// Copied to a final local so each click listener keeps its own page index.
			final int page = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// viewPager is assigned further down, but clicks can only arrive after
					// onCreate has returned.
					viewPager.setCurrentItem(page);
				}
			});
		}

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Position 0 is the member's orders; every other position is the query page.
				if (position == 0) {
					return OrderFragment.newInstance("我的订单");
				}
				return QueryFragment.newInstance("订单查询");
			}

			@Override
			public int getCount() {
				// Has to stay equal to tabs.length, because the tab clicks and showTab treat a
				// tab's index as its page.
				return 2;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTab(position);
			}
		});
		// onPageSelected is not called for the initial page, so the first tab is highlighted here.
		showTab(0);
	}

	private void showTab(int position) {
		for (int i = 0; i < tabs.length; i++) {
			boolean focus = i == position;
			tabs[i].setTextColor(resource.getColor(focus ? R.color.tv_focus : R.color.tv_unfocus));
			tabs[i].setBackgroundColor(resource.getColor(focus ? R.color.lay_focus : R.color.lay_unfocus));
		}
	}
}

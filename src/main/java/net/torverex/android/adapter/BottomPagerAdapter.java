/*
 * Pages a ViewPager through a caller-supplied list of ready-made Views. Each page object is the
 * View itself: it is added to the container when the pager asks for it and removed when the pager
 * drops it.
 */
package net.torverex.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图底部 ViewPager 的适配器, 每页是 viewList 里的一个 View
 */
public class BottomPagerAdapter extends PagerAdapter {
	/**
	 * Starts empty, so getCount is 0 until setViewList is called. After that it is the caller's
	 * own list object.
	 */
	private List<View> viewList = new ArrayList<View>();

	public void setViewList(List<View> viewList) {
		this.viewList = viewList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the View itself as the page key, so plain identity is enough to
		// match them.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = viewList.get(position);
		// A View can have only one parent. If the same View appears twice in the list and both
		// pages are live at once, addView throws.
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

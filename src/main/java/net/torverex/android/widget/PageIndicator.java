/*
 * Contract for a view that follows a ViewPager's page changes, lets a caller jump to a page, and
 * can be told to refresh when pages change.
 */
package net.torverex.android.widget;

import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

public interface PageIndicator extends OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
    void setCurrentItem(int item);
    void setOnPageChangeListener(OnPageChangeListener listener);
    void notifyDataSetChanged();
}

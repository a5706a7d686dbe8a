/*
 * Supplies a drawable resource id for each page index, plus the page count.
 */
package net.torverex.android.widget;

public interface IconPagerAdapter {
    int getIconResId(int index);
    int getCount();
}

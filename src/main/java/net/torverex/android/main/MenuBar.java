/*
 * Bottom menu bar of three TextView items whose icon, background and text color switch between an
 * unselected and a selected look. init must run after the children are inflated, because it looks
 * them up by menuItemId and attaches one shared click listener; until then menuItem is null and
 * setSelectedMenu cannot run. A click maps the view id to its index, restyles the items through
 * setSelectedMenu, which tracks selectMenuPostion, and then reports the item and index to the
 * OnMenuSelector if one is set.
 */
package net.torverex.android.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torverex.android.R;

public class MenuBar extends LinearLayout{
	public interface OnMenuSelector {
		public void onSelect(final View view, final int position);
	}
	
	//底边菜单栏背景
	private static int[] menuItemBgResId = { R.drawable.menu_bar_bg_unsel,
			R.drawable.menu_bar_bg_sel };
	//底边菜单栏字体颜色
	private static int[] menuTextColorResId = { R.color.menu_bar_item_text_normal,
		R.color.menu_bar_item_text_selected };

	//底边菜单栏图标
	private static int[][] menuItemResId = {
			{ R.drawable.menu_bar_item1_unsel, R.drawable.menu_bar_item1_sel },
			{ R.drawable.menu_bar_item2_unsel, R.drawable.menu_bar_item2_sel },
			{ R.drawable.menu_bar_item3_unsel, R.drawable.menu_bar_item3_sel } };
	
	//底边菜单栏索引与位置对应关系
	private static int[] menuItemId = { R.id.item1, R.id.item2, R.id.item3 };
	
	//底边菜单栏item
	private TextView[] menuItem = null;
	
	//当前选中菜单
	private int selectMenuPostion = -1;
	
	//菜单被点击监听
	private OnMenuSelector onMenuSelector = null;
	
	public OnMenuSelector getOnMenuSelector() {
		return onMenuSelector;
	}

	public void setOnMenuSelector(OnMenuSelector onMenuSelector) {
		this.onMenuSelector = onMenuSelector;
	}

	/** 底边菜单栏被点击处理事件*/
	private View.OnClickListener menuItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking the item that is already selected still reaches onSelect, because only
			// setSelectedMenu returns early on a repeat.
			for (int i = 0; i < menuItemId.length; i++) {
				if (v.getId() == menuItemId[i]) {
					setSelectedMenu(i);
					if (onMenuSelector != null) {
						onMenuSelector.onSelect(menuItem[i], i);
					}
					break;
				}
			}
		}
	};

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MenuBar(Context context) {
		super(context);
	}

	/**
	 *@description 设置底边当前菜单
	 **/
	public void setSelectedMenu(int position) {
		if (selectMenuPostion == position) {
			return;
		}
		
		// Positions outside the item array are ignored, and the current selection stays as it is.
		if (position < 0 || position >= menuItem.length) {
			return;
		}
		
		// On the first selection there is no previous item, so the previous index is set to the
		// new one. unSelectedMenu then restyles the same item that selectedMenu restyles right
		// after, and index -1 is never used. For example, a first setSelectedMenu(1) unselects and
		// then selects item 1; a later setSelectedMenu(2) unselects 1 and selects 2.
		if (selectMenuPostion == -1) {
			selectMenuPostion = position;
		}
		
		unSelectedMenu(selectMenuPostion);
		selectedMenu(position);
		selectMenuPostion = position;
	}
	
	/** 
	 *@description  设置未选中菜单属性
	 **/
	private void unSelectedMenu(int position) {
		// In each resource table, column 0 holds the unselected look and column 1 the selected
		// one, and the row index equals the menu position.
		Drawable dw = getContext().getResources().getDrawable(
				menuItemResId[position][0]);
		menuItem[position].setCompoundDrawablesWithIntrinsicBounds(null, dw,
				null, null);
		dw = getContext().getResources().getDrawable(menuItemBgResId[0]);
		menuItem[position].setBackgroundDrawable(dw);
		int tc = getContext().getResources().getColor(menuTextColorResId[0]);
		menuItem[position].setTextColor(tc);
	}
	
	/** 
	 *@description 设置选中菜单属性
	 **/
	private void selectedMenu(int position) {
		Drawable dw = getContext().getResources().getDrawable(
				menuItemResId[position][1]);
		menuItem[position].setCompoundDrawablesWithIntrinsicBounds(null, dw,
				null, null);
		dw = getContext().getResources().getDrawable(menuItemBgResId[1]);
		menuItem[position].setBackgroundDrawable(dw);
		int tc = getContext().getResources().getColor(menuTextColorResId[1]);
		menuItem[position].setTextColor(tc);
	}
	
	/** 初始化菜单*/
	public void init() {
		// In the layout editor no items are looked up, so menuItem stays null.
		if (isInEditMode()) {
			return;
		}
		
		//初始化菜单显示
		menuItem = new TextView[menuItemId.length];
		for (int i = 0; i < menuItem.length; i++) {
			menuItem[i] = (TextView)findViewById(menuItemId[i]);
			menuItem[i].setOnClickListener(menuItemClickListener);
		}
	}
}

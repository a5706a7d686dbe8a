/*
 * Feeds a two-level city list: groupData holds the section headers, and childData holds the cities
 * under each header at the same index. Both lists come from setData or the separate setters. They
 * must be set before the list asks for counts, because getGroupCount and getChildrenCount read
 * them without null checks. Header rows and city rows are inflated from one shared layout, and
 * each shows only its own half.
 */
package net.torverex.android.changecity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.R;
import net.torverex.android.entity.City;

public class CityExpandableListAdapter extends BaseExpandableListAdapter {

	ArrayList<Item> groupData = null;
	/**
	 * Runs parallel to groupData: childData.get(g) lists the children of group g, so both lists
	 * must be the same size.
	 */
	ArrayList<ArrayList<Item>> childData = null;
	Context context = null;
	LayoutInflater inflater = null;

	public CityExpandableListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(ArrayList<Item> groupData,
			ArrayList<ArrayList<Item>> childData) {
		this.groupData = groupData;
		this.childData = childData;
	}

	public ArrayList<Item> getGroupData() {
		return groupData;
	}

	public void setGroupData(ArrayList<Item> groupData) {
		this.groupData = groupData;
	}

	public ArrayList<ArrayList<Item>> getChildData() {
		return childData;
	}

	public void setChildData(ArrayList<ArrayList<Item>> childData) {
		this.childData = childData;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every city row can be clicked.
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// The ids are the group and child positions, so they stay tied to the same item only while
		// the lists are not reordered.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = null;
		Item it = groupData.get(groupPosition);
		// A new view is inflated on each call and convertView is ignored, so no state from an
		// earlier row carries over.
		view = inflater.inflate(R.layout.change_city_list_item_layout, parent,
				false);
		ViewGroup itv = (ViewGroup) view.findViewById(R.id.item);
		ViewGroup sv = (ViewGroup) view.findViewById(R.id.section);
		TextView tv = (TextView) sv.findViewById(R.id.section_name);
		tv.setText(it.text);
		itv.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);

		// Only expanded headers get the selector background on the icon; collapsed ones keep
		// whatever the freshly inflated layout sets.
		if (isExpanded) {
			Drawable dw = context.getResources().getDrawable(
					R.drawable.change_city_item_p_dw_selector);
			sv.findViewById(R.id.section_icon).setBackgroundDrawable(dw);
		}

		return view;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = null;
		List<Item> group = childData.get(groupPosition);
		Item it = group.get(childPosition);
		view = inflater.inflate(R.layout.change_city_list_item_layout, parent,
				false);
		ViewGroup itv = (ViewGroup) view.findViewById(R.id.item);
		ViewGroup sv = (ViewGroup) view.findViewById(R.id.section);

		itv.setVisibility(View.VISIBLE);
		sv.setVisibility(View.GONE);

		// Each child's info must be a City for the counts below.
		City city = (City) it.getInfo();

		TextView nameText = (TextView) itv.findViewById(R.id.item_name);
		TextView freeText = (TextView) itv.findViewById(R.id.zone_free_count);
		TextView payText = (TextView) itv.findViewById(R.id.zone_pay_count);

		nameText.setText(it.text);
		freeText.setText(String.format("%d个", city.free));
		payText.setText(String.format("%d个", city.discount));

		return view;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are unique only within a group; for example, the first city of every group has
		// id 0.
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

}

/*
 * Fills one order_list_item row per TicketInfo and reuses inflated rows through a ViewHolder kept
 * in the row's tag. The adapter keeps the caller's ArrayList itself rather than a copy, so count,
 * item and row text always follow whatever that list holds when the ListView next asks.
 */
package net.torverex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.torverex.android.R;
import net.torverex.android.entity.TicketInfo;

/**
 * One row per order. The adapter reads the caller's list itself, so rows added to it show once
 * the list is redrawn.
 */
public class OrderListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The caller's list object, not a copy. Changes to it show only after notifyDataSetChanged or
	 * a redraw, and it must not be null.
	 */
	private ArrayList<TicketInfo> list;

	public OrderListAdapter(Context context, ArrayList<TicketInfo> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are stable only while the list order stays the
		// same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is free to recycle. Only then is a row inflated and its
		// seven TextViews looked up once.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_list_item, parent, false);
			holder = new ViewHolder();
			holder.zoneName = (TextView) convertView.findViewById(R.id.tv_zone_name);
			holder.ticketType = (TextView) convertView.findViewById(R.id.tv_ticket_type);
			holder.count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.enterTime = (TextView) convertView.findViewById(R.id.tv_enter_time);
			holder.orderTime = (TextView) convertView.findViewById(R.id.tv_order_time);
			holder.statusName = (TextView) convertView.findViewById(R.id.tv_status_name);
			// Storing the holder in the tag is what lets the else branch skip findViewById for
			// recycled rows.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is set again on each call, so a recycled row never keeps text from the order
		// it showed before.
		TicketInfo info = list.get(position);
		holder.zoneName.setText(info.zoneName);
		holder.ticketType.setText(info.ticketType);
		// The count is shown with the ticket unit appended, so a count of 3 reads "3张".
		holder.count.setText(info.count + "张");
		// amounts come in fen, as zone prices do
		holder.price.setText("￥" + info.price / 100);
		// The dates are shown exactly as the strings came in, after a fixed label. No parsing or
		// formatting is done.
		holder.enterTime.setText("使用日期：" + info.enterTime);
		holder.orderTime.setText("下单时间：" + info.orderTime);
		holder.statusName.setText(info.statusName);
		return convertView;
	}

	static class ViewHolder {
		TextView zoneName;
		TextView ticketType;
		TextView count;
		TextView price;
		TextView enterTime;
		TextView orderTime;
		TextView statusName;
	}
}

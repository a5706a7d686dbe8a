/*
 * Shows a list of City names in a popup that closes when the user touches outside it. The owner
 * calls showData with a list, and the inner adapter renders each entry as a plain TextView holding
 * the city's name. Tapping a row passes the matching City to the listener set through
 * setOnListItemClickListener. The adapter keeps only a reference to the list it is given, so later
 * changes to that list appear only after showData is called again. onTouch lets another view
 * forward its touch events into the list.
 */
package net.torverex.android.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import net.torverex.android.R;
import net.torverex.android.entity.City;

public class DropdownListWindow extends PopupWindow implements View.OnTouchListener {

	private OnListItemClickListener onListItemClickListener = null;
	private DropdownAdapter adapter = null;
	private ListView listView = null;

	public DropdownListWindow(Context ctx) {
		super(ctx);
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.edittext_dropdown_list, null);
		listView = (ListView) view.findViewById(R.id.dataView);
		adapter = new DropdownAdapter(ctx, inflater);
		listView.setAdapter(adapter);

		// The listener field is read when a row is clicked, so it can be set before or after
		// construction; while it is null, clicks are ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onListItemClickListener != null) {
					onListItemClickListener.onItemClick((City) adapter.getItem(position));
				}
			}
		});

		this.setContentView(view);
		this.setOutsideTouchable(true);
	}

	public OnListItemClickListener getOnListItemClickListener() {
		return onListItemClickListener;
	}

	public void setOnListItemClickListener(OnListItemClickListener onItemClickListener) {
		this.onListItemClickListener = onItemClickListener;
	}

	/**
	 * Replaces the adapter's list and redraws the rows; passing null empties the popup, because
	 * the adapter counts a null list as zero items.
	 */
	public void showData(List<City> dataList) {
		adapter.setData(dataList);
		adapter.notifyDataSetChanged();
	}

	public static interface OnListItemClickListener {
		public void onItemClick(City city);
	}

	class DropdownAdapter extends BaseAdapter {
		private List<City> dataList = null;
		private Context context = null;
		private LayoutInflater inflater;

		public DropdownAdapter(Context ctx, LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public void setData(List<City> dataList) {
			this.dataList = dataList;
		}

		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		public Object getItem(int position) {
			return dataList == null ? null : dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled TextView when one is passed in and otherwise creates a bare one; each
		 * row sizes to its text and shows only the city's name.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = new TextView(parent.getContext());
			}

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(lp);

			City city = (City) getItem(position);
			view.setText(city.name);
			return view;
		}
	}

	/**
	 * Forwards the event to the list and returns false, so the view this listener is attached to
	 * still handles the event itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("YKQ", "DropdownListWindow ontouch");
		listView.dispatchTouchEvent(event);
		return false;
	}

}

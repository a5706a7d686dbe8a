/*
 * Backs an autocomplete list of cities whose rows come from the OnSearchListener. When the text
 * view filters, AutoFilter passes the typed text to findItem on the Filter's worker thread.
 * publishResults then runs on the UI thread, swaps the returned list in as data, and tells the
 * view to redraw or invalidate. Each row reuses the change-city item layout with its section part
 * hidden, and shows the name plus the City's free and discount counts.
 */
package net.torverex.android.changecity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.R;
import net.torverex.android.entity.City;

public class CityAutoCompleteAdapter extends BaseAdapter implements Filterable {

	ArrayList<Item> data = null;
	AutoFilter filter = null;

	Context context = null;
	LayoutInflater inflater = null;

	private OnSearchListener onSearchListener = null;

	public CityAutoCompleteAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public OnSearchListener getOnSearchListener() {
		return onSearchListener;
	}

	public void setOnSearchListener(OnSearchListener onSearchListener) {
		this.onSearchListener = onSearchListener;
	}

	/**
	 * Each filter result replaces this list, so rows set here last only until the next filtering
	 * pass.
	 */
	public void setData(ArrayList<Item> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data != null ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.change_city_list_item_layout,
					parent, false);
		} else {
			view = convertView;
		}
		Item it = data.get(position);
		ViewGroup itv = (ViewGroup) view.findViewById(R.id.item);
		ViewGroup sv = (ViewGroup) view.findViewById(R.id.section);

		itv.setVisibility(View.VISIBLE);
		sv.setVisibility(View.GONE);

		// The Item's info must be a City, or this cast throws.
		City city = (City) it.getInfo();

		TextView nameText = (TextView) itv.findViewById(R.id.item_name);
		TextView freeText = (TextView) itv.findViewById(R.id.zone_free_count);
		TextView payText = (TextView) itv.findViewById(R.id.zone_pay_count);

		nameText.setText(it.text);
		// Each count is shown as a number followed by the suffix character; for example, 3 becomes
		// "3个".
		freeText.setText(String.format("%d个", city.free));
		payText.setText(String.format("%d个", city.discount));
		view.setTag(it);
		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new AutoFilter();
		}
		return filter;
	}

	private class AutoFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// A null constraint is searched as an empty keyword, so findItem never receives null.
			String keyWord = "";
			if (constraint != null) {
				keyWord = constraint.toString();
			}
			List<Item> list = null;
			if (onSearchListener != null) {
				list = onSearchListener.findItem(keyWord);
			}
			results.values = list;
			results.count = list != null ? list.size() : 0;
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The listener's list must be an ArrayList for this cast. A null list leaves data
			// null, and getCount then returns 0.
			CityAutoCompleteAdapter.this.data = (ArrayList<Item>) results.values;
			// A non-empty result refreshes the rows. An empty one invalidates the data set, so the
			// drop-down treats the old rows as no longer valid.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	public interface OnSearchListener {
		public List<Item> findItem(String keyword);
	}
}

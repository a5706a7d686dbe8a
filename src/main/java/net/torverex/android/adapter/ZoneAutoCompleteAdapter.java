/*
 * Backs an autocomplete drop-down of KeyWordResult rows and draws each name with the current
 * keyword painted red. The caller fills the rows through setData and sets the highlighted text
 * through setKeyWord. The Filter that the text view gets from getFilter only passes the typed text
 * to the OnSearchListener and publishes nothing, so the shown rows change only when setData is
 * called and the view is notified.
 */
package net.torverex.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import net.torverex.android.entity.KeyWordResult;

public class ZoneAutoCompleteAdapter extends BaseAdapter implements
		Filterable {

	ArrayList<KeyWordResult> data = null;
	AutoFilter filter = null;

	Context context = null;
	LayoutInflater inflater = null;

	/**
	 * One red span instance is shared by every row, and getView attaches it to each new
	 * SpannableString.
	 */
	private ForegroundColorSpan fc;
	private String keyword = "";

	private OnSearchListener onSearchListener = null;

	public ZoneAutoCompleteAdapter(Context context) {
		this.context = context;
		fc = new ForegroundColorSpan(Color.RED);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setKeyWord(String key){
		keyword = key;
	}

	public OnSearchListener getOnSearchListener() {
		return onSearchListener;
	}

	public void setOnSearchListener(OnSearchListener onSearchListener) {
		this.onSearchListener = onSearchListener;
	}

	public void setData(ArrayList<KeyWordResult> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's name string rather than the KeyWordResult, so the text view gets plain
		// text; the full object is kept as the row view's tag.
		return data != null ? data.get(position).name : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.edittext_dropdown_list_item,
					parent, false);
		} else {
			view = convertView;
		}
		KeyWordResult it = data.get(position);
		TextView sv = (TextView) view.findViewById(R.id.name);
		SpannableString ss = new SpannableString(it.name);
		// For the name "Central Park" and the keyword "Park", index is 8 and the span covers
		// characters 8 up to 12.
		int index = it.name.indexOf(keyword);
		// highlight the keyword only when the name contains it
		if (index >= 0) {
			ss.setSpan(fc, index, keyword.length() + index,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		sv.setText(ss);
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
			if (onSearchListener != null) {
				// This runs on the Filter's worker thread. The list findItem returns is not kept,
				// and results goes back with no values.
				onSearchListener.findItem(constraint.toString());
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
		}

	}

	public interface OnSearchListener {
		public List<KeyWordResult> findItem(String keyword);
	}
}

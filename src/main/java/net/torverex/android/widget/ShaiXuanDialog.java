/*
 * Full-screen filter dialog with three collapsible option lists, each opened by its own header
 * button. init loads each list from a string-array resource whose entries take the form
 * code:label, and it must run before the reset button is used, because reset reads the lists that
 * init builds. Tapping a header opens its list and closes any other one. Tapping a row copies the
 * row's label into that header's summary text and its code into selPrice, selPayment or
 * selZonelevel. OK and Close both only dismiss the dialog, leaving those public fields for the
 * caller to read.
 */
package net.torverex.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torverex.android.R;

public class ShaiXuanDialog extends Dialog {

	ListView priceList = null;
	ViewGroup btnPrice = null;
	ListView paymentList = null;
	ViewGroup btnPayment = null;
	ListView zoneLevelList = null;
	ViewGroup btnZonelevel = null;

	ListViewAdapter priceAdapter = null;
	ListViewAdapter paymentAdapter = null;
	ListViewAdapter zoneLevelAdapter = null;

	/**
	 * Codes of the current choices, taken from the part before the colon in each resource entry;
	 * they start at "-1", and reset puts them back to that value.
	 */
	public String selPrice = "-1";
	public String selPayment = "-1";
	public String selZonelevel = "-1";

	/**
	 * The list that is open now and the header button that opened it; both are null when no list
	 * is open, and the click listener keeps them set or cleared together.
	 */
	View preListViewSelected = null;
	View preBtnSelected = null;

	/**
	 * Toggles the panels. With nothing open, tapping the price button leaves preBtnId at -1 and
	 * picks priceList; because the ids differ, the button is marked selected and the list is
	 * shown. Tapping the same button again first hides priceList and unselects the button, then
	 * finds its id equal to preBtnId and clears both fields, so every list is closed. Tapping the
	 * payment button while price is open closes price and opens payment in one step.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 先将之前打开的隐藏
			if (preListViewSelected != null) {
				preListViewSelected.setVisibility(View.GONE);
			}
			int preBtnId = -1;
			if (preBtnSelected != null) {
				preBtnId = preBtnSelected.getId();
				preBtnSelected.setSelected(false);
			}
			// 重设选中
			if (v.getId() == R.id.btnPrice) {
				preListViewSelected = priceList;
			} else if (v.getId() == R.id.btnPayment) {
				preListViewSelected = paymentList;
			} else if (v.getId() == R.id.btnZoneLevel) {
				preListViewSelected = zoneLevelList;
			}

			if (v.getId() == preBtnId) {
				// 单击了之前的状态,需要隐藏
				preListViewSelected = null;
				preBtnSelected = null;
			} else {
				// 显示新的数据
				preBtnSelected = v;
				preBtnSelected.setSelected(true);
				if (preListViewSelected != null) {
					preListViewSelected.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * The summary text and field to update are chosen from the list that is open, not from the
	 * parent that fired. The row's tag is the code that getView set from the entry's first part,
	 * and the adapter's selected id is then set so the check mark moves to this row.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (preListViewSelected != null) {
				if (preListViewSelected.getId() == R.id.priceList) {
					TextView tv = (TextView) findViewById(R.id.price);
					TextView v = (TextView) view.findViewById(R.id.info);
					tv.setText(v.getText());
					selPrice = (String) view.getTag();
				} else if (preListViewSelected.getId() == R.id.paymentList) {
					TextView tv = (TextView) findViewById(R.id.payment);
					TextView v = (TextView) view.findViewById(R.id.info);
					tv.setText(v.getText());
					selPayment = (String) view.getTag();
				} else if (preListViewSelected.getId() == R.id.zonelevelList) {
					TextView tv = (TextView) findViewById(R.id.zoneLevel);
					TextView v = (TextView) view.findViewById(R.id.info);
					tv.setText(v.getText());
					selZonelevel = (String) view.getTag();
				}
				((ListViewAdapter) parent.getAdapter()).setSelectedItemId((String) view.getTag());
			}
		}

	};

	private ArrayList<String[]> priceInfoList = null;
	private ArrayList<String[]> paymentInfoList = null;
	private ArrayList<String[]> zonelevelInfoList = null;

	public ShaiXuanDialog(Context context) {
		super(context, R.style.FullScreenDialog);
		// The cast requires the dialog to be built with an Activity as its context; any other
		// Context throws ClassCastException here.
		setOwnerActivity((Activity) context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shaixuan_dialog);
		// The dialog fills the screen in both directions.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		priceList = (ListView) findViewById(R.id.priceList);
		btnPrice = (ViewGroup) findViewById(R.id.btnPrice);
		paymentList = (ListView) findViewById(R.id.paymentList);
		btnPayment = (ViewGroup) findViewById(R.id.btnPayment);
		zoneLevelList = (ListView) findViewById(R.id.zonelevelList);
		btnZonelevel = (ViewGroup) findViewById(R.id.btnZoneLevel);

		priceList.setOnItemClickListener(mOnItemClickListener);
		paymentList.setOnItemClickListener(mOnItemClickListener);
		zoneLevelList.setOnItemClickListener(mOnItemClickListener);

		priceAdapter = new ListViewAdapter(getContext());
		paymentAdapter = new ListViewAdapter(getContext());
		zoneLevelAdapter = new ListViewAdapter(getContext());

		priceList.setAdapter(priceAdapter);
		paymentList.setAdapter(paymentAdapter);
		zoneLevelList.setAdapter(zoneLevelAdapter);

		// Every list starts collapsed, which matches preListViewSelected and preBtnSelected both
		// being null.
		priceList.setVisibility(View.GONE);
		paymentList.setVisibility(View.GONE);
		zoneLevelList.setVisibility(View.GONE);

		btnPrice.setOnClickListener(mOnClickListener);
		btnPayment.setOnClickListener(mOnClickListener);
		btnZonelevel.setOnClickListener(mOnClickListener);

		findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShaiXuanDialog.this.dismiss();
			}
		});

		// OK does the same as Close; the choices are already stored in the sel fields as rows are
		// tapped.
		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShaiXuanDialog.this.dismiss();
			}
		});
	}

	/**
	 * Sets all three choices back to "-1", redraws each adapter so its check mark follows that
	 * value, collapses any open list, clears the open-panel state and rewrites the summary texts.
	 */
	private void reset() {

		selPrice = "-1";
		selPayment = "-1";
		selZonelevel = "-1";
		priceList.setVisibility(View.GONE);
		paymentList.setVisibility(View.GONE);
		zoneLevelList.setVisibility(View.GONE);
		priceAdapter.setSelectedItemId(selPrice);
		paymentAdapter.setSelectedItemId(selPayment);
		zoneLevelAdapter.setSelectedItemId(selZonelevel);
		// No panel stays open, so the next tap on any button opens its list.
		if (preBtnSelected != null) {
			preBtnSelected.setSelected(false);
		}
		preListViewSelected = null;
		preBtnSelected = null;

		setSelected();
	}

	/**
	 * For each of the three lists, finds the first entry whose code equals the current choice and
	 * shows that entry's label in the matching summary text. If no entry matches, the text keeps
	 * its current value. The lists stay null until init runs.
	 */
	private void setSelected() {
		for (String[] temp : priceInfoList) {
			if (temp[0].equals(selPrice)) {
				TextView tv = (TextView) findViewById(R.id.price);
				tv.setText(temp[1]);
				break;
			}
		}

		for (String[] temp : paymentInfoList) {
			if (temp[0].equals(selPayment)) {
				TextView tv = (TextView) findViewById(R.id.payment);
				tv.setText(temp[1]);
				break;
			}
		}

		for (String[] temp : zonelevelInfoList) {
			if (temp[0].equals(selZonelevel)) {
				TextView tv = (TextView) findViewById(R.id.zoneLevel);
				tv.setText(temp[1]);
				break;
			}
		}

	}

	/**
	 * Builds the three lists from resources and keeps the current sel values. Each entry is split
	 * on ':', so "2:text" gives code "2" and label "text". selectedItemId is assigned directly
	 * without a redraw, because the setData call that follows redraws each adapter. Calling init
	 * again rebuilds the lists from scratch.
	 */
	public void init() {
		priceInfoList = new ArrayList<String[]>();
		paymentInfoList = new ArrayList<String[]>();
		zonelevelInfoList = new ArrayList<String[]>();

		priceAdapter.selectedItemId = selPrice;
		paymentAdapter.selectedItemId = selPayment;
		zoneLevelAdapter.selectedItemId = selZonelevel;

		// 加载价格文字信息
		String[] array = getContext().getResources().getStringArray(R.array.shaixuan_price);
		String[] temp;
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				temp = array[i].split(":");
				priceInfoList.add(temp);
			}
			priceAdapter.setData(priceInfoList);
		}

		// 加载支付方式文字信息
		array = getContext().getResources().getStringArray(R.array.shaixuan_payment);
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				temp = array[i].split(":");
				paymentInfoList.add(temp);
			}

			paymentAdapter.setData(paymentInfoList);
		}

		// 加载区域等级
		array = getContext().getResources().getStringArray(R.array.shaixuan_zonelevel);
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				temp = array[i].split(":");
				zonelevelInfoList.add(temp);
			}
			zoneLevelAdapter.setData(zonelevelInfoList);
		}
		setSelected();
	}

	/**
	 * Adapter over String[] rows of the form {code, label}; selectedItemId is the code whose row
	 * shows its check image.
	 */
	class ListViewAdapter extends BaseAdapter {
		ArrayList<Object> data = new ArrayList<Object>();
		private LayoutInflater inflater = null;
		private String selectedItemId = null;

		public ListViewAdapter(Context ctx) {
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public String getSelectedItemId() {
			return selectedItemId;
		}

		public void setSelectedItemId(String selectedItemId) {
			this.selectedItemId = selectedItemId;
			this.notifyDataSetChanged();
		}

		public void clearData() {
			data.clear();
			this.notifyDataSetChanged();
		}

		public void reset() {
			data.clear();
			this.notifyDataSetChanged();
		}

		public void setData(ArrayList<?> arrayList) {
			data.clear();
			data.addAll(arrayList);
			this.notifyDataSetChanged();
		}

		/**
		 * Each element is inserted at index 0, so the batch lands in reverse order ahead of the
		 * existing rows: adding [a, b] to [x] gives [b, a, x].
		 */
		public void addData(ArrayList<?> arrayList) {
			int len = arrayList.size();
			for (int i = 0; i < len; i++) {
				data.add(0, arrayList.get(i));
			}
			this.notifyDataSetChanged();
		}

		public void addData(Object obj) {
			data.add(0, obj);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row state is cleared before it is set, because a recycled row still carries the text,
		 * tag and check of the row it showed before. An entry with fewer than two parts, such as
		 * one without a colon, leaves its row blank and untagged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.shaixuan_item, null);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				v.setLayoutParams(lp);
			}

			TextView tv = (TextView) v.findViewById(R.id.info);
			View imgView = v.findViewById(R.id.infoChecked);

			tv.setText(null);
			v.setTag(null);
			v.setSelected(false);
			imgView.setSelected(false);

			String[] obj = (String[]) data.get(position);
			if (obj != null) {
				if (obj != null && obj.length > 1) {
					tv.setText(obj[1]);
					v.setTag(obj[0]);
					if (selectedItemId != null && selectedItemId.equals(obj[0])) {
						imgView.setSelected(true);
					}
				}
			}

			return v;
		}

	}
}

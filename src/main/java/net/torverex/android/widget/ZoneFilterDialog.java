/*
 * Shows a full-screen filter dialog where the user picks one price, one payment and one zone
 * level, each from its own drop-down list. Each list is built from a string-array resource whose
 * entries are split into id and label. Tapping a tab button shows that tab's list and hides any
 * other, and tapping the open tab again closes it. Picking a row copies its label into the tab's
 * text view and its id into the matching public sel field. init must be called after construction
 * to fill the lists, and the caller reads hasFilter and the sel fields once the dialog is
 * dismissed.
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

public class ZoneFilterDialog extends Dialog {
	
	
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
	 * "-1" is the value for no choice, which reset restores; setSelected shows the label of
	 * whichever resource entry has this id, if any.
	 */
	public String selPrice = "-1";
	public String selPayment = "-1";
	public String selZonelevel = "-1";
	/**
	 * OK sets this to true, while the close button and the pad set it to false, so the caller can
	 * tell whether to apply the sel values.
	 */
	public boolean hasFilter = true;

	/**
	 * The list currently shown and the tab button currently selected; both are null when no tab is
	 * open.
	 */
	View preListViewSelected = null;
	View preBtnSelected = null;
	
	/**
	 * Always hides the open list and deselects the old tab before deciding. For example, with
	 * price open, tapping payment hides the price list and shows the payment list, and tapping
	 * payment again leaves every list closed.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(preListViewSelected != null){
				preListViewSelected.setVisibility(View.GONE);
			}
			int id = -1;
			if(preBtnSelected != null){
				id = preBtnSelected.getId();
				preBtnSelected.setSelected(false);
			}
			
			if(v.getId() == R.id.btnPrice){
				preListViewSelected = priceList;
			}else if(v.getId() == R.id.btnPayment){
				preListViewSelected = paymentList;
			}else if(v.getId() == R.id.btnZoneLevel){
				preListViewSelected = zoneLevelList;
			}
			
			// The same tab was tapped twice, and its list was already hidden above, so clearing
			// both fields leaves nothing open.
			if(v.getId() == id){
				preListViewSelected = null;//preListViewSelected不显示
				preBtnSelected = null;
			}else{
				preBtnSelected = v;
				preBtnSelected.setSelected(true);

				if(preListViewSelected != null)
					preListViewSelected.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Finds which list was tapped from the open list's id and reads the row's id from the tag that
	 * getView set on it.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(preListViewSelected != null){
				if(preListViewSelected.getId() == R.id.priceList){
					TextView tv = (TextView)findViewById(R.id.price);
					TextView v1 = (TextView)view.findViewById(R.id.info);
					tv.setText(v1.getText());
					selPrice = (String)view.getTag();
				}else if(preListViewSelected.getId() == R.id.paymentList){
					TextView tv = (TextView)findViewById(R.id.payment);
					TextView v1 = (TextView)view.findViewById(R.id.info);
					tv.setText(v1.getText());
					selPayment = (String)view.getTag();
				}else if(preListViewSelected.getId() == R.id.zonelevelList){
					TextView tv = (TextView)findViewById(R.id.zoneLevel);
					TextView v1 = (TextView)view.findViewById(R.id.info);
					tv.setText(v1.getText());
					selZonelevel = (String)view.getTag();
				}
				
				((ListViewAdapter)parent.getAdapter()).setSelectedItemId((String)view.getTag());
			}
		}
	};

	public ZoneFilterDialog(Context context) {
		super(context, R.style.FullScreenDialog);
		
		// The context must be an Activity, or this cast throws ClassCastException.
		setOwnerActivity((Activity)context);
		
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.zone_filter_dialog);
		// Set after the content view so that the dialog window fills the screen in both
		// directions.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		
		priceList = (ListView)findViewById(R.id.priceList); 
		btnPrice = (ViewGroup)findViewById(R.id.btnPrice);
				
		paymentList = (ListView)findViewById(R.id.paymentList); 
		btnPayment = (ViewGroup)findViewById(R.id.btnPayment);
		
		zoneLevelList = (ListView)findViewById(R.id.zonelevelList); 
		btnZonelevel = (ViewGroup)findViewById(R.id.btnZoneLevel);
		
		priceList.setOnItemClickListener(mOnItemClickListener);
		paymentList.setOnItemClickListener(mOnItemClickListener);
		zoneLevelList.setOnItemClickListener(mOnItemClickListener);
		
		priceAdapter = new ListViewAdapter(getContext());
		paymentAdapter = new ListViewAdapter(getContext());
		zoneLevelAdapter = new ListViewAdapter(getContext());
		
		priceList.setAdapter(priceAdapter);
		paymentList.setAdapter(paymentAdapter);
		zoneLevelList.setAdapter(zoneLevelAdapter);
		//默认隐藏
		priceList.setVisibility(View.GONE);
		paymentList.setVisibility(View.GONE);
		zoneLevelList.setVisibility(View.GONE);//默认隐藏
		//点击事件
		btnPrice.setOnClickListener(mOnClickListener);
		btnPayment.setOnClickListener(mOnClickListener);
		btnZonelevel.setOnClickListener(mOnClickListener);
		
		findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				reset();
			}
		});		

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hasFilter = false;
				dismiss();
			}
		});		
	
		
	findViewById(R.id.dlgPad).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hasFilter = false;
				dismiss();
			}
		});		

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hasFilter = true;
				dismiss();
			}
		});		
	}
	
	/**
	 * Puts every selection back to "-1", closes any open list, clears the check marks and
	 * refreshes the tab labels; the info lists it reads through setSelected are null until init
	 * has run.
	 */
	private void reset(){
		selPrice = "-1";
		selPayment = "-1";
		selZonelevel = "-1";
		priceList.setVisibility(View.GONE);
		paymentList.setVisibility(View.GONE);
		zoneLevelList.setVisibility(View.GONE);
		priceAdapter.setSelectedItemId(selPrice);
		paymentAdapter.setSelectedItemId(selPayment);
		zoneLevelAdapter.setSelectedItemId(selZonelevel);
		// No tab stays open, so the next tap on any tab opens its list.
		if(preBtnSelected != null){
			preBtnSelected.setSelected(false);
		}
		preListViewSelected = null;
		preBtnSelected = null;
		setSelected();
	}

	/**
	 * For each category, copies the label of the first entry whose id equals the current selection
	 * into the tab's text view; if no entry matches, the text view keeps its old text.
	 */
	private void setSelected(){
		for(String[] temp: priceInfoList){
			if(temp[0].equals(selPrice)){
				TextView tv = (TextView)findViewById(R.id.price);
				tv.setText(temp[1]); 
				break;
			}
		}
		for(String[] temp: paymentInfoList){
			if(temp[0].equals(selPayment)){
				TextView tv = (TextView)findViewById(R.id.payment);
				tv.setText(temp[1]); 
				break;
			}
		}
		for(String[] temp: zonelevelInfoList){
			if(temp[0].equals(selZonelevel)){
				TextView tv = (TextView)findViewById(R.id.zoneLevel);
				tv.setText(temp[1]); 
				break;
			}
		}
	}
	
	private ArrayList<String[]> priceInfoList = null;
	private ArrayList<String[]> paymentInfoList = null;
	private ArrayList<String[]> zonelevelInfoList = null;

	/**
	 * Rebuilds all three lists on each call, so calling it again drops the old rows rather than
	 * adding to them.
	 */
	public void init() {
		priceInfoList = new ArrayList<String[]>();
		paymentInfoList = new ArrayList<String[]>();
		zonelevelInfoList = new ArrayList<String[]>();
		// Assigned directly without a redraw; the setData calls below notify the lists afterwards.
		priceAdapter.selectedItemId= selPrice;
		paymentAdapter.selectedItemId = selPayment;
		zoneLevelAdapter.selectedItemId = selZonelevel;
		//价格
		String[] array = getContext().getResources().getStringArray(R.array.shaixuan_price);
		if (array != null) {
			for(int i = 0; i < array.length; i++)
			{
				// Splits an entry such as "5:Label" into ["5", "Label"]; an entry with no colon
				// gives a one-element array, which getView shows blank and untagged.
				String[] temp = array[i].split(":");
				priceInfoList.add(temp);
			}
			
			priceAdapter.setData(priceInfoList);
		}
		//支付
		array = getContext().getResources().getStringArray(R.array.shaixuan_payment);
		if (array != null) {
			for(int i = 0; i < array.length; i++)
			{
				String[] temp = array[i].split(":");
				paymentInfoList.add(temp);
			}
			
			paymentAdapter.setData(paymentInfoList);
		}

		array = getContext().getResources().getStringArray(R.array.shaixuan_zonelevel);
		if (array != null) {
			for(int i = 0; i < array.length; i++)
			{
				String[] temp = array[i].split(":");
				zonelevelInfoList.add(temp);
			}
			
			zoneLevelAdapter.setData(zonelevelInfoList);
		}
		setSelected();
	}
	

	/**
	 * Holds rows as String[] pairs of id and label, and marks the row whose id equals
	 * selectedItemId by selecting its infoChecked view.
	 */
	class ListViewAdapter extends BaseAdapter {
		ArrayList<Object> data = new ArrayList<Object>();

		private LayoutInflater inflater = null;
		
		private String selectedItemId = null;
		public String getSelectedItemId() {
			return selectedItemId;
		}
		public void setSelectedItemId(String selectedItemId) {
			this.selectedItemId = selectedItemId;
			notifyDataSetChanged();
		}

		public ListViewAdapter(Context context) {
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void clearData() {
			data.clear();
			notifyDataSetChanged();
		}

		public void reset() {
			data.clear();
			notifyDataSetChanged();
		}
		
		public void setData(ArrayList<?> data) {
			this.data.clear();
			this.data.addAll(data);
			notifyDataSetChanged();
		}

		/**
		 * Each item is inserted at index 0, so the batch ends up reversed ahead of the old rows.
		 * For example, rows [x] plus [a, b] become [b, a, x].
		 */
		public void addData(ArrayList<?> data) {
			int len = data.size();
			for (int i = 0; i < len; i++) {
				this.data.add(0, data.get(i));
			}
			notifyDataSetChanged();
		}

		public void addData(Object data) {
			this.data.add(0, data); 
			notifyDataSetChanged();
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
			// Row ids are just positions; the selection is matched by the string id in the row's
			// tag instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {  
				convertView = inflater.inflate(R.layout.zone_filter_item, null); 
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(lp);
			}
			
			TextView v = (TextView) convertView.findViewById(R.id.info);
			View iv = convertView.findViewById(R.id.infoChecked);
			// Clears recycled rows first, so that text, tag or check state from an earlier
			// position never carries over.
			v.setText(null);
			convertView.setTag(null);
			convertView.setSelected(false);
			iv.setSelected(false);
			
			// Rows are assumed to be String[]; a null or single-element row stays blank with a
			// null tag.
			String[] obj = (String[]) data.get(position);
			if(obj != null && obj.length > 1){
				v.setText(obj[1]);
				convertView.setTag(obj[0]);
				
				if(selectedItemId != null && selectedItemId.equals(obj[0])){
					iv.setSelected(true);
				}
			}
			
			return convertView;
		}
	}
}

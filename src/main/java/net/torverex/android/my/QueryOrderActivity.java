/*
 * Shows a list of TicketInfo orders taken from the "list" intent extra. Tapping a row opens
 * OrderDetailActivity with that entry. onRefresh and onLoadMore request pages of 10 through
 * GetOrderTask, whose result comes back to mHandler. The handler decodes the body, appends entries
 * to the list the adapter shows, and decides whether load-more stays enabled. end_num_1 carries
 * the next start offset from one load to the next.
 */
package net.torverex.android.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.R;
import net.torverex.android.adapter.OrderListAdapter;
import net.torverex.android.entity.Base64Util;
import net.torverex.android.entity.TicketInfo;
import net.torverex.android.widget.TitleBar;
import net.torverex.android.widget.WaitingDialog;
import net.torverex.android.widget.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class QueryOrderActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * The same value is the message `what` and, as the string "0", the task's second argument.
	 */
	static final int MESSAGE_ALL = 0;
	
	private XListView mListView;
	private OrderListAdapter adapter;
	
	private WaitingDialog waitingDialog = null;
	private String url;
	
	private int end_num_1 = 0;		
	private boolean tabed_1_loaded = false;
	
	/**
	 * The adapter is built on this list, and the list is changed in place, so new entries show up
	 * once the list is redrawn.
	 */
	private ArrayList<TicketInfo> arraylist = new ArrayList<TicketInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_query);
		
		//loading
		waitingDialog =new WaitingDialog(this); 
		//请求URL
		url = getResources().getString(R.string.ykq_wap_server_protocol)
				+ getResources().getString(R.string.ykq_wap_server_oaiv2)
				+ getResources().getString(R.string.ykq_wap_server_oaiv2_ykq)
				+ getResources().getString(R.string.ykq_wap_server_oaiiv2_order);
		Bundle bundle = getIntent().getExtras();
		 if (bundle!= null){
			// The extra holds the ArrayList sent by QueryFragment, and its entries are copied in.
			arraylist.addAll((ArrayList<TicketInfo>)bundle.getSerializable("list"));
		 }
		
		TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setBtnCloseClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(QueryOrderActivity.this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// 列表带表头，position 需减 1
					Intent it = new Intent(QueryOrderActivity.this, OrderDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("info", arraylist.get(position-1));
					it.putExtras(bundle);
					startActivity(it);
			}
		});
		
		adapter = new OrderListAdapter(this, arraylist);
		mListView.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; every key then gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onRefresh() {
		System.out.println("onRefresh()   MESSAGE_ALL");
    	// A refresh restarts from offset 0 and drops the current entries before the first page of
    	// 10 arrives.
    	arraylist.clear();
    	end_num_1 = 0;
    	getOrderList(MESSAGE_ALL, 0, 10);
	}

	@Override
	public void onLoadMore() {
		System.out.println("onLoadMore()   MESSAGE_ALL");
    	getOrderList(MESSAGE_ALL, end_num_1, 10);
	}
    
    /**
     * Load-more is allowed only for a non-zero multiple of 10. For example, 20 gives true, 23
     * gives false (the last page was short) and 0 gives false.
     */
    private boolean loadable(int size) {
		boolean res = true;
		if (size == 0) {
			res = false;
		} else {
			res = res && ((size % 10 > 0) ? false : true);
		}
		return res;
	}
    
	/**
	 * The `what` value becomes both the handler message code and the request's second argument,
	 * followed by "OrderList", the start and the length.
	 */
	private void getOrderList(int what, int start, int length){
		if(waitingDialog != null && !waitingDialog.isShowing()){
			waitingDialog.show();
		}
        VsapiTask.GetOrderTask getOrderTask = new VsapiTask.GetOrderTask();
        getOrderTask.setHandler(mHandler, what);
        getOrderTask.execute(url, 
					        String.valueOf(what), 
					        "OrderList", 
					        String.valueOf(start),
					        String.valueOf(length));
	}

	/**
	 * The offset goes 0 to 9 after the first page, then 9 to 19, 19 to 29, and so on.
	 */
	private int updateEndNum(int endNum) {
		return (endNum == 0) ? (endNum + 9) : (endNum + 10);
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			//发送消息，通知ui线程的mListView完成加载
			onLoad();
			// Only JSONException is caught. The dialog is dismissed before parsing, so it closes
			// even if parsing fails.
			try {
			if(waitingDialog != null && waitingDialog.isShowing()){
				waitingDialog.dismiss();
			}
			VsapiResponse res = (VsapiResponse)msg.obj;
			if(res.msg != null){
				JSONObject json = new JSONObject(res.msg);
				// Here the decoded body is itself the array, unlike the query body in
				// QueryFragment, which wraps it in "data".
				JSONArray jsData = new JSONArray(Base64Util.decode(json.getString("body")));
				
				getInfo(jsData);
				
				switch (msg.what) {
				case MESSAGE_ALL:
					// The check uses the total count gathered so far, not the size of this page.
					tabed_1_loaded = loadable(arraylist.size()); 
					mListView.setPullLoadEnable(tabed_1_loaded);
					end_num_1 = updateEndNum(end_num_1);
					// Setting the same adapter again makes the list redraw with the appended
					// entries.
					mListView.setAdapter(adapter);
					break;
				}
			} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Appends one TicketInfo per array element. The first element that lacks a key stops the loop,
     * and entries added before it are kept.
     */
    private void getInfo(JSONArray jsData) {
		try {
			for(int i = 0; i<jsData.length(); i++){
				JSONObject dataobj = jsData.getJSONObject(i);
				TicketInfo in = new TicketInfo(dataobj.getString("zone_name"),
						dataobj.getString("ticket_type"),
						dataobj.getInt("price"),
						dataobj.getString("enter_time"),
						dataobj.getString("order_time"),
						dataobj.getInt("order_id"),
						dataobj.getInt("status"),
						dataobj.getInt("count"),
						dataobj.getString("phone"),
						dataobj.getInt("zone_id"),
						dataobj.getString("product_name"),
						dataobj.getString("tickets_address"),
						dataobj.getString("payway"),
						dataobj.getString("order_no"),
						dataobj.getString("user_name"),
						dataobj.getString("status_name"),
						dataobj.getInt("mondy"),
						dataobj.getString("address"),
						dataobj.getString("business_time"));
				arraylist.add(in);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onLoad() {
    	// Posting to the queue makes stopRefresh and stopLoadMore run after the current message
    	// has been handled.
    	mHandler.post(new Runnable() {
			
    		@Override
			public void run() {
    			mListView.stopRefresh();
        		mListView.stopLoadMore();
			}
		});
    }
}

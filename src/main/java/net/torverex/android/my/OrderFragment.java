/*
 * Shows a paged list of orders split over four tabs, each filtered by a status code that is sent
 * to the server. Each tab has its own backing list, adapter, first-visit flag, more-pages flag and
 * row offset, and arraylist copies whichever tab is on screen so item clicks can index into it.
 * getOrderList starts a background request, and mHandler gets the reply with msg.what read as that
 * status code. The handler decodes the base64-wrapped JSON through getInfo into that tab's list
 * and moves its offset on. It attaches the adapter only if that tab is still shown.
 * Pull-to-refresh clears the shown tab and starts again at offset 0, while load-more asks for the
 * next ten rows.
 */
package net.torverex.android.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.torverex.android.R;
import net.torverex.android.adapter.OrderListAdapter;
import net.torverex.android.entity.Base64Util;
import net.torverex.android.entity.TicketInfo;
import net.torverex.android.widget.WaitingDialog;
import net.torverex.android.widget.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderFragment extends Fragment implements XListView.IXListViewListener {
	
	/**
	 * Rows of the tab on screen, refilled from one of the four per-tab lists on each tab touch and
	 * on each reply for the shown tab.
	 */
	private ArrayList<TicketInfo> arraylist = new ArrayList<TicketInfo>();
	/**
	 * Per-tab backing lists in the order all, to be paid, to be played, checked; each is bound to
	 * its adapter in onCreate, grows only through getInfo and is emptied only by onRefresh.
	 */
	private ArrayList<TicketInfo> arraylist1 = new ArrayList<TicketInfo>();
	private ArrayList<TicketInfo> arraylist2 = new ArrayList<TicketInfo>();
	private ArrayList<TicketInfo> arraylist3 = new ArrayList<TicketInfo>();
	private ArrayList<TicketInfo> arraylist4 = new ArrayList<TicketInfo>();
	
	/**
	 * Status codes sent as the request's status argument and matched against msg.what and
	 * shownStatus in every switch.
	 */
	static final int MESSAGE_ALL = 0;
	static final int MESSAGE_TOBEPAID = 1;
	static final int MESSAGE_TOBEPLAYED = 94;
	static final int MESSAGE_CHECKED = 7;
	
	private OrderListAdapter adapter1;
	private OrderListAdapter adapter2;
	private OrderListAdapter adapter3;
	private OrderListAdapter adapter4;
	
	private XListView mListView;
	
	/**
	 * The tab on screen. A response reaches the list view only while its own tab is shown; getInfo
	 * files its rows by the code the response carries.
	 */
	private int shownStatus;//接收什么消息
	/**
	 * Marks a tab as already visited, so a later touch only reattaches its adapter instead of
	 * fetching page one; the first starts true because onCreate already requests the all tab.
	 */
	private boolean tabed_1=true;//第一次显示“全部”
	private boolean tabed_2=false;//第一次显示“待支付”
	private boolean tabed_3=false;//第一次显示“待游玩”
	private boolean tabed_4=false;//第一次显示“已验证”
	
	/**
	 * Whether load-more is offered on each tab, recomputed by loadable after every reply for that
	 * tab.
	 */
	private boolean tabed_1_loaded=false;
	private boolean tabed_2_loaded=false;
	private boolean tabed_3_loaded=false;
	private boolean tabed_4_loaded=false;
	
	/**
	 * Start offset for the tab's next request, e.g. 0 before any reply, 10 after one, 20 after
	 * two.
	 */
	private int end_num_1=0;//每个tab下记录当前页的最后一行
	private int end_num_2=0;
	private int end_num_3=0;
	private int end_num_4=0;
	
	private String url;
	private Resources resource;
	private WaitingDialog wd = null;

	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private RelativeLayout tab1;
	private RelativeLayout tab2;
	private RelativeLayout tab3;
	private RelativeLayout tab4;
	private TextView focused_tv;
	private RelativeLayout focused_lay;
	
	/**
	 * content is ignored; each call returns a new, unconfigured fragment.
	 */
	public static OrderFragment newInstance(final String content) {
		return new OrderFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wd = new WaitingDialog(getActivity());
		resource=getActivity().getResources();
		// Order endpoint URL, built by joining four string resources; every request from this
		// fragment goes to it.
		url=resource.getString(R.string.ykq_wap_server_protocol)+
			resource.getString(R.string.ykq_wap_server_oaiv2)+
			resource.getString(R.string.ykq_wap_server_oaiv2_ykq)+
			resource.getString(R.string.ykq_wap_server_oaiiv2_order);
		adapter1=new OrderListAdapter(getActivity(), arraylist1);
		adapter2=new OrderListAdapter(getActivity(), arraylist2);
		adapter3=new OrderListAdapter(getActivity(), arraylist3);
		adapter4=new OrderListAdapter(getActivity(), arraylist4);

		// The all tab's first page is requested before any view exists, so it loads while
		// onCreateView builds the layout.
		shownStatus=MESSAGE_ALL;
		getOrderList(MESSAGE_ALL,end_num_1,10);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_order, null);
		focused_tv=new TextView(getActivity());
		focused_lay=new RelativeLayout(getActivity());
		
		tv1=(TextView) view.findViewById(R.id.tv1);
		tv2=(TextView) view.findViewById(R.id.tv2);
		tv3=(TextView) view.findViewById(R.id.tv3);
		tv4=(TextView) view.findViewById(R.id.tv4);
		tab1=(RelativeLayout) view.findViewById(R.id.tab1);
		tab2=(RelativeLayout) view.findViewById(R.id.tab2);
		tab3=(RelativeLayout) view.findViewById(R.id.tab3);
		tab4=(RelativeLayout) view.findViewById(R.id.tab4);
		mListView=(XListView) view.findViewById(R.id.xListView);
		// tabed_1_loaded stays false until a reply for the all tab sets it, so load-more starts
		// hidden.
		mListView.setPullLoadEnable(tabed_1_loaded);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i=new Intent(getActivity(),OrderDetailActivity.class);
				Bundle bundle=new Bundle();
				// The clicked position is shifted down by one before it indexes arraylist, which
				// must mirror the shown tab for the right order to open.
				bundle.putSerializable("info",arraylist.get(position-1));
				i.putExtras(bundle);
				startActivity(i);
			}
			
		});
		focused_tv=tv1;
		focused_lay=tab1;
		tab1.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// onTouch runs for every motion event of a touch, not once per tap; after the
				// first pass the flag is true, so later passes only reattach the adapter and
				// repaint the tabs.
				mListView.setAdapter(null);
				shownStatus=MESSAGE_ALL;
				if(!tabed_1){
					getOrderList(MESSAGE_ALL,0,10);
				}else{
					mListView.setAdapter(adapter1);
				}
				// arraylist is refilled from arraylist1 at once; if a fetch is still pending, the
				// reply clears and refills it again.
				arraylist.clear();
				arraylist.addAll(arraylist1);
				mListView.setPullLoadEnable(tabed_1_loaded);
				
				// focused_tv and focused_lay hold the previously focused tab so its colours can be
				// reset.
				focused_tv.setTextColor(resource.getColor(R.color.tv_unfocus));
				focused_lay.setBackgroundColor(resource.getColor(R.color.lay_unfocus));
				tv1.setTextColor(resource.getColor(R.color.tv_focus));
				tab1.setBackgroundColor(resource.getColor(R.color.lay_focus));
				focused_tv=tv1;
				focused_lay=tab1;
				tabed_1=true;
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
		// Same steps as the all tab for the to-be-paid list: the first touch fetches page one from
		// offset 0, and later touches reattach adapter2.
		tab2.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mListView.setAdapter(null);
				shownStatus=MESSAGE_TOBEPAID;
				if(!tabed_2){
					getOrderList(MESSAGE_TOBEPAID,0,10);
				}else{
					mListView.setAdapter(adapter2);
				}
				arraylist.clear();
				arraylist.addAll(arraylist2);
				mListView.setPullLoadEnable(tabed_2_loaded);
				
				focused_tv.setTextColor(resource.getColor(R.color.tv_unfocus));
				focused_lay.setBackgroundColor(resource.getColor(R.color.lay_unfocus));
				tv2.setTextColor(resource.getColor(R.color.tv_focus));
				tab2.setBackgroundColor(resource.getColor(R.color.lay_focus));
				focused_tv=tv2;
				focused_lay=tab2;
				tabed_2=true;				
				return false;
			}
		});
		// Same steps for the to-be-played list and adapter3.
		tab3.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mListView.setAdapter(null);
				shownStatus=MESSAGE_TOBEPLAYED;
				if(!tabed_3){
					getOrderList(MESSAGE_TOBEPLAYED,0,10);
				}else{
					mListView.setAdapter(adapter3);
				}				
				arraylist.clear();
				arraylist.addAll(arraylist3);
				mListView.setPullLoadEnable(tabed_3_loaded);
				
				focused_tv.setTextColor(resource.getColor(R.color.tv_unfocus));
				focused_lay.setBackgroundColor(resource.getColor(R.color.lay_unfocus));
				tv3.setTextColor(resource.getColor(R.color.tv_focus));
				tab3.setBackgroundColor(resource.getColor(R.color.lay_focus));
				focused_tv=tv3;
				focused_lay=tab3;
				tabed_3=true;
				return false;
			}
		});
		// Same steps for the checked list and adapter4.
		tab4.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mListView.setAdapter(null);
				shownStatus=MESSAGE_CHECKED;
				if(!tabed_4){
					getOrderList(MESSAGE_CHECKED,0,10);
				}else{
					mListView.setAdapter(adapter4);
				}
				arraylist.clear();
				arraylist.addAll(arraylist4);
				mListView.setPullLoadEnable(tabed_4_loaded);
				
				focused_tv.setTextColor(resource.getColor(R.color.tv_unfocus));
				focused_lay.setBackgroundColor(resource.getColor(R.color.lay_unfocus));
				tv4.setTextColor(resource.getColor(R.color.tv_focus));
				tab4.setBackgroundColor(resource.getColor(R.color.lay_focus));
				focused_tv=tv4;
				focused_lay=tab4;
				tabed_4=true;
				return false;
			}
		});
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRefresh() {
		// Only the shown tab is reset: its list is cleared and its adapter notified so the rows
		// vanish, then its offset goes back to 0 and ten rows are fetched again; other tabs keep
		// their data.
		switch(shownStatus){
			case MESSAGE_ALL: 
				System.out.println("onRefresh()   MESSAGE_ALL");
				arraylist1.clear();
				adapter1.notifyDataSetChanged();
				end_num_1=0;
				getOrderList(MESSAGE_ALL,end_num_1,10);
				break;
			case MESSAGE_TOBEPAID:
				System.out.println("onRefresh()   MESSAGE_TOBEPAID");
				arraylist2.clear();
				adapter2.notifyDataSetChanged();
				end_num_2=0;
				getOrderList(MESSAGE_TOBEPAID,end_num_2,10);
				break;
			case MESSAGE_TOBEPLAYED:
				System.out.println("onRefresh()   MESSAGE_TOBEPLAYED");
				arraylist3.clear();
				adapter3.notifyDataSetChanged();
				end_num_3=0;
				getOrderList(MESSAGE_TOBEPLAYED,end_num_3,10);
				break;
			case MESSAGE_CHECKED:
				System.out.println("onRefresh()   MESSAGE_CHECKED");
				arraylist4.clear();
				adapter4.notifyDataSetChanged();
				end_num_4=0;
				getOrderList(MESSAGE_CHECKED,end_num_4,10);
				break;
		}
	}

	@Override
	public void onLoadMore() {
		// Requests ten rows starting at the shown tab's offset; the handler appends them to that
		// tab's list and moves the offset on by ten.
		switch(shownStatus){
			case MESSAGE_ALL:
				System.out.println("onLoadMore()   MESSAGE_ALL");
				System.out.println("end_num_1     "+end_num_1);
				getOrderList(MESSAGE_ALL,end_num_1,10);
				break;
			case MESSAGE_TOBEPAID:
				System.out.println("onLoadMore()   MESSAGE_TOBEPAID");
				getOrderList(MESSAGE_TOBEPAID,end_num_2,10);
				break;
			case MESSAGE_TOBEPLAYED:
				System.out.println("onLoadMore()   MESSAGE_TOBEPLAYED");
				getOrderList(MESSAGE_TOBEPLAYED,end_num_3,10);
				break;
			case MESSAGE_CHECKED:
				System.out.println("onLoadMore()   MESSAGE_CHECKED");
				getOrderList(MESSAGE_CHECKED,end_num_4,10);
				break;
		}
	}

	/**
	 * Bound to the looper of the thread that creates the fragment; msg.obj carries a VsapiResponse
	 * and msg.what the status code of the request.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Stops the refresh and load-more spinners for every reply, including ones with no
			// message or bad JSON.
			onLoad();
			try {
				if (wd != null && wd.isShowing())
					wd.dismiss();
				VsapiResponse res=null;
				res=(VsapiResponse) msg.obj;
				// A reply with no msg only dismisses the dialog and stops the spinners; all lists
				// stay as they are.
				if(res.msg!=null){
					JSONObject json;
					JSONArray body;
					json = new JSONObject(res.msg);
					// The body field is base64 text that decodes to a JSON array of order objects.
					String msg_txt=Base64Util.decode(json.getString("body"));
					body=new JSONArray(msg_txt);
					// getInfo only appends to the tab list; arraylist is refilled from it below, and
					// only when that tab is the one shown.
					boolean shown = msg.what == shownStatus;
					if (shown) {
						arraylist.clear();
					}
					getInfo(body, msg.what);
					switch(msg.what)	{
						case MESSAGE_ALL:
							// loadable looks at the tab's total row count, e.g. 20 rows gives true
							// and 23 gives false; the offset moves on by ten whether or not ten
							// rows came back.
							tabed_1_loaded=loadable(arraylist1.size());
							end_num_1=updateEndNum(end_num_1);
							// A reply for a tab that is not on screen still fills that tab's list,
							// flag and offset, but leaves the list view alone.
							if (!shown) {
								break;
							}
							mListView.setPullLoadEnable(tabed_1_loaded);
							arraylist.addAll(arraylist1);
							mListView.setAdapter(adapter1);
							break;
						case MESSAGE_TOBEPAID:
							tabed_2_loaded=loadable(arraylist2.size());
							end_num_2=updateEndNum(end_num_2);
							if (!shown) {
								break;
							}
							mListView.setPullLoadEnable(tabed_2_loaded);
							arraylist.addAll(arraylist2);
							mListView.setAdapter(adapter2);
							break;
						case MESSAGE_TOBEPLAYED:
							tabed_3_loaded=loadable(arraylist3.size());
							end_num_3=updateEndNum(end_num_3);
							if (!shown) {
								break;
							}
							mListView.setPullLoadEnable(tabed_3_loaded);
							arraylist.addAll(arraylist3);
							mListView.setAdapter(adapter3);
							break;
						case MESSAGE_CHECKED:
							tabed_4_loaded=loadable(arraylist4.size());
							end_num_4=updateEndNum(end_num_4);
							if (!shown) {
								break;
							}
							mListView.setPullLoadEnable(tabed_4_loaded);
							System.out.println("arraylist4   "+arraylist4.size());
							arraylist.addAll(arraylist4);
							mListView.setAdapter(adapter4);
							break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	};

	public Handler getHandler() {
		return mHandler;
	}
	
	//获得订单列表
	private void getOrderList(int status,int start , int length){
		// The waiting dialog is shown at most once at a time and is dismissed by the handler on
		// any reply.
		if (wd != null && !wd.isShowing())
			wd.show();
		VsapiTask.GetOrderTask vt = new VsapiTask.GetOrderTask();
		vt.setHandler(getHandler(),status);
		// Arguments in order: endpoint, status code, action name, start offset and page length,
		// all passed as strings.
		vt.execute(url,String.valueOf(status),"OrderList",String.valueOf(start),String.valueOf(length));
	}

	private int updateEndNum(int num){
		// Both branches add ten: 0 gives 10, and 10 gives 20.
		if(num==0){
			num=10;
		}else{
			num=num+10;
		}
		return num;
	}
	
	// more pages can only exist when the last page was full
	private boolean loadable(int n){
		// n is the tab's total rows, not the last page's size: 0 gives false, 30 gives true and 25
		// gives false.
		boolean temp=true;
		if(n==0)
			temp=false;
		else{
			if(n%10>0)
				temp=false;
		}
		return temp;
	}
	
	/**
	 * Builds one TicketInfo per array element and appends it to the list chosen by status. A
	 * missing or mistyped field throws on that element, so the elements before it stay added and
	 * the rest are skipped.
	 */
	private void getInfo(JSONArray body, int status){
		try {
			for (int i = 0; i < body.length(); i++) {
				JSONObject object;
				object = body.getJSONObject(i);
				TicketInfo info =new TicketInfo(
						object.getString("zone_name"),//门票名称
						object.getString("ticket_type"),//门票类型
						object.getInt("price"),//门票总价
						object.getString("enter_time"),//使用日期
						object.getString("order_time"),//下单时间
						object.getInt("order_id"),//订单id
						object.getInt("status"),//订单状态
						object.getInt("count"),//购买张数
						object.getString("phone"),//手机号
						object.getInt("zone_id"),//门票id
						object.getString("product_name"),//产品名
						object.getString("tickets_address"),//景区地址
						object.getString("payway"),//支付方式
						object.getString("order_no"),//订单号
						object.getString("user_name"),//用户名
						object.getString("status_name"),//状态名
						object.getInt("mondy"),//退款金额
						object.getString("address"),//取票地址
						object.getString("business_time")//营业时间
						);
				switch(status){
					case MESSAGE_ALL:
						arraylist1.add(info);
						break;
					case MESSAGE_TOBEPAID:
						arraylist2.add(info);
						break;
					case MESSAGE_TOBEPLAYED:
						arraylist3.add(info);
						break;
					case MESSAGE_CHECKED:
						arraylist4.add(info);
						break;
					}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void onLoad() {
		// Posted rather than run inline, so the spinners stop on the handler's thread after the
		// current message is finished.
		mHandler.post(new Runnable(){

			@Override
			public void run() {	
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
			
		});
	}
}

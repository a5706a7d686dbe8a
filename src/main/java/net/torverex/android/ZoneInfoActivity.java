/*
 * Shows one zone's HTML page in a WebView and links that page to native screens. init reads the
 * zone's id, name, coordinates and address from the launching intent. It then loads the page from
 * the server when a network is available, or otherwise from a stored copy keyed by the id. In the
 * background it also asks vsapi whether the zone has spots. JavaScript bridge calls arrive off the
 * main thread, so calls that touch views post a message code to the handler. The footer radio
 * buttons post the same codes and then clear themselves after a short delay.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiData;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.CommentActivity;
import net.torverex.android.library.CommentListActivity;
import net.torverex.android.library.PhotoActivity;
import net.torverex.android.library.SceneryList;
import net.torverex.android.library.ShareListActivity;
import net.torverex.android.library.TicketListActivity;
import net.torverex.android.library.map.MapUtil;
import net.torverex.android.library.util.AccountUtils;
import net.torverex.android.library.util.JsonDatas;
import net.torverex.android.library.util.NetworkUtil;
import net.torverex.android.library.util.PhoneUtil;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.util.VsapiServer;
import net.torverex.android.library.widget.CustomProgressDialog;
import net.torverex.android.library.widget.TitleView;

/*
 * 区域信息显示Activity
 */
@SuppressLint("HandlerLeak")
public class ZoneInfoActivity extends BaseActivity {
	private static final String TAG = "ZoneInfoActivity";
	
	/**
	 * Message codes for the handler's switch. They share that switch with
	 * VsapiServer.MSG_SERVER_READY, so their values must differ from it or the switch will not
	 * compile.
	 */
	private final static int SHOWMENU = 1;  //显示FooterMenu
	private final static int CLEARCHECK = 2;
	private final static int JUMP2COMMENT = 3; //跳转到评论界面
	private final static int JUMP2COMMENTLIST = 4; //跳转到评论列表界面
	private final static int JUMP2TICKETLIST = 5; //跳转到票务列表界面
	private final static int DISMISS = 6;
	/**
	 * key is the id as text, used to look up the stored page when offline; text is the share text
	 * the page supplies through getText.
	 */
	private String url, sName, key, text , address;
	/**
	 * Both are read from the intent in init, and each is -1 when the extra is missing.
	 */
	private int id , contentId ;
	/**
	 * Sent as the version query parameter of the page URL, which appends as "2.6".
	 */
	private static final double ZONEPAGE_VERSION = 2.6;
	private TitleView title_view;
	private WebView webView;
	private CustomProgressDialog progressDialog;
	/**
	 * ticketFlag comes from the page through getTicket, and only the value 1 shows the ticket
	 * entry. spotFlag becomes 1 when sitesOpen returns more than zero. Both are passed on to the
	 * scenery and photo screens.
	 */
	private int ticketFlag = 0 , spotFlag = 0; //保存是否有票务、是否有景点
	/**
	 * Read from the intent with 0 as the default. They are used for the traffic map and passed on
	 * to the scenery and photo screens.
	 */
	private double latitude, longitude; //经纬坐标

	/*底部菜单按钮*/
	private View footer_menu;
	private RadioButton share_menu;
	private RadioButton comment_menu;
	private RadioButton ticket_menu;
	
	/**
	 * Sent as the pixel query parameter of the page URL.
	 */
	private static final String pixel = "240x320";

	/**
	 * Created on the main thread, so every case below runs there and may change views or start
	 * activities.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOWMENU:
				footer_menu.setVisibility(View.VISIBLE);
				share_menu.setVisibility(View.VISIBLE);
				comment_menu.setVisibility(View.VISIBLE);
				
				// The second container appears only when ticketFlag is 1. Any other value hides
				// both that container and the divider before it.
				View v_container2 = findViewById(R.id.menu_container2);
				View v_divider1 = findViewById(R.id.menu_divider1);
				if(ticketFlag == 1)
					v_container2.setVisibility(View.VISIBLE);
				else{
					v_divider1.setVisibility(View.GONE);
					v_container2.setVisibility(View.GONE);
				}
				break;
			case DISMISS:
				progressDialog.dismiss();
				break;
			// Sent by the VsapiServer task that onCreate starts on re-creation. Only then does
			// init read the intent and load the page.
			case VsapiServer.MSG_SERVER_READY:
				init();
				break;
			case CLEARCHECK:
				// Unchecks all three buttons so the same one can be tapped again. The footer
				// listener ignores unchecked events, so this triggers no jump.
				comment_menu.setChecked(false);
				share_menu.setChecked(false);
				ticket_menu.setChecked(false);
				break;
				/*跳转到评论界面*/
			case JUMP2COMMENT:
				//检测用户是否登录，只有登录了才能进行评论
				if(!AccountUtils.isSignned()){
					Intent intent = new Intent(ZoneInfoActivity.this, MyLoginActivity.class);
					Toast.makeText(ZoneInfoActivity.this, "您还没有登录，请先登录", Toast.LENGTH_SHORT).show();
					startActivity(intent);
				}else{
					Intent intent = new Intent(ZoneInfoActivity.this, CommentActivity.class);
					intent.putExtra("zone", id);
					intent.putExtra("name", sName);
					startActivity(intent);
					// Makes the next onResume rebuild the URL and reload the page.
					isFromComment = true;
				}
				break;
			case JUMP2COMMENTLIST:
				Intent intent1 = new Intent(ZoneInfoActivity.this, CommentListActivity.class);
				intent1.putExtra("zone", id);
				intent1.putExtra("content", contentId);
				intent1.putExtra("name", sName);
				startActivity(intent1);
				break;
			case JUMP2TICKETLIST: //跳转到票务列表界面
				Intent intent_ticket = new Intent(ZoneInfoActivity.this, TicketListActivity.class);
				intent_ticket.putExtra("id", id);
				intent_ticket.putExtra("ContentId", contentId);
				intent_ticket.putExtra("name", sName);
				// The ticket list receives both version numbers from ProjectConfig along with the
				// zone's ids and name.
				intent_ticket.putExtra("version", ProjectConfig.iTicketListVersion);
				intent_ticket.putExtra("phone_no_version", ProjectConfig.iTicketPhoneNoVersion);
				ZoneInfoActivity.this.startActivity(intent_ticket);
				break;
			}
		};
	};

	/**
	 * Registered as the JavaScript object "ZoneInfoActivity". The page calls these methods on a
	 * WebView thread, which is why view work goes through the handler.
	 */
	class MyJavascriptInterface {
		// 由页面告知是否有票务，并显示底部菜单
		public void getTicket(String flag) {
			// A flag that is not an integer throws here, and then the menu is never shown.
			ZoneInfoActivity.this.ticketFlag = Integer.parseInt(flag);
			handler.sendEmptyMessage(SHOWMENU);
		}
		
		//使页面不显示进度条
		public void dismiss(){
			handler.sendEmptyMessage(DISMISS);
		}

		// 分享时当前页面要显示的简单文字
		public void getText(String s) {
			text = s;
			try{ //如果传过来的字符串长度大于14个字符，则取前14个字符
				// substring throws for strings shorter than 14 characters, and the empty catch
				// then keeps the whole string. So "abc" stays "abc", while a 20-character string
				// is cut to its first 14.
				text = text.substring(0, 14);
			}catch(Exception e){}
		}
		
		public void jump2TicketList(){
			handler.sendEmptyMessage(JUMP2TICKETLIST);
		}
		
		public void call(String number){
			// Numbers that are blank after trimming, or that contain Chinese characters, are
			// ignored. ACTION_DIAL only pre-fills the dialer, so the user still places the call.
			if(TextUtils.isEmpty(number.trim()) || PhoneUtil.hasChinese(number.trim())) //对传过来的电话号码进行检测
				return;
			Intent intent_call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
			ZoneInfoActivity.this.startActivity(intent_call);
		}
		
		public void jump2HotelList(String url){
			// The page passes a path relative to the server's html5 directory, and the full
			// address is built around it.
			String hotelUrl = "http://"+ vsapi.msServer + "/tsapi/html5/" + url;
			Log.e("Hotel", hotelUrl);
			Intent intent = new Intent(ZoneInfoActivity.this, HotelListActivity.class);
			intent.putExtra("HOTELURL", hotelUrl);
			ZoneInfoActivity.this.startActivity(intent);
		}
		
		public void jump2Traffic(){
			// Keeps MapUtil.goToTraffic's result, which onSaveInstanceState stores only when it is
			// true.
			restart = MapUtil.goToTraffic(ZoneInfoActivity.this, latitude, longitude);
		}
		
		public void jump2Comment(){
			handler.sendEmptyMessage(JUMP2COMMENT);
		}
		
		public void jump2CommentList(){
			handler.sendEmptyMessage(JUMP2COMMENTLIST);
		}
		
		/*进入热门景点界面*/
		public void jump2SceneryList(){
			// The scenery and photo screens receive identical extras, including both flags and the
			// coordinates.
			Intent intent = new Intent(ZoneInfoActivity.this, SceneryList.class);
			intent.putExtra("id", id);
			intent.putExtra("ContentId", contentId);
			intent.putExtra("name", sName);
			intent.putExtra("tieckt", ticketFlag);
			intent.putExtra("spot", spotFlag);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("address", address);
			ZoneInfoActivity.this.startActivity(intent);
		}
		
		public void jump2Photo(){
			Intent intent = new Intent(ZoneInfoActivity.this, PhotoActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("ContentId", contentId);
			intent.putExtra("name", sName);
			intent.putExtra("tieckt", ticketFlag);
			intent.putExtra("spot", spotFlag);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("address", address);
			ZoneInfoActivity.this.startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotinfo);
		
		// The dialog stays up until the page calls dismiss, progress reaches 80, offline loading
		// fails, or the activity is destroyed.
		progressDialog = new CustomProgressDialog(ZoneInfoActivity.this, R.style.CustomProgressDialog);
		progressDialog.show(null);
		
		/*如果activity重新创建，则再拿数据*/
		if(savedInstanceState != null){
			VsapiServer vsapiServer = new VsapiServer(handler, ZoneInfoActivity.this);
			vsapiServer.execute(id);
		}else
			init();
	}
	
	/*获取网页地址*/
	public String getUrl(){
		// For id 12 the query holds zone=12 and version=2.6. Uri.encode escapes the name so that
		// spaces and non-ASCII characters survive in fdName.
		Log.e("URL", "http://" + vsapi.msServer + "/tsapi/html5/zonepage.php?session="
				+ vsapi.sSession + "&zone=" + id + "&pixel=" + pixel
				+ "&fdName=" + Uri.encode(sName) + "&version="
				+ ZONEPAGE_VERSION);
		return "http://" + vsapi.msServer + "/tsapi/html5/zonepage.php?session="
			+ vsapi.sSession + "&zone=" + id + "&pixel=" + pixel
			+ "&fdName=" + Uri.encode(sName) + "&version="
			+ ZONEPAGE_VERSION;
	}
	
	boolean isFromComment = false;
	private boolean restart = false;
	@Override
	protected void onResume() {
		// The flag is set only when the comment screen is opened. The page is therefore rebuilt
		// once on return, and the flag is then reset.
		if(isFromComment){
			url = getUrl();
			webView.loadUrl(url);
			isFromComment = false;
		}
		super.onResume();
	}
	
	/*初始化界面*/
	private void init(){
		// init must run before getUrl or any bridge call, since those read the fields set here.
		latitude = getIntent().getDoubleExtra("latitude", 0d);
		longitude = getIntent().getDoubleExtra("longitude", 0d);
		address = getIntent().getStringExtra("address");
		id = getIntent().getIntExtra("id", -1);
		key = String.valueOf(id); // 离线时读取的已存景区页面以景区id为键
		contentId = getIntent().getIntExtra("ContentId", -1);
		
		title_view = (TitleView) findViewById(R.id.spotinfo_titleView);
		
		footer_menu = findViewById(R.id.footer_menu);
		comment_menu = (RadioButton) findViewById(R.id.tab_comment);
		share_menu = (RadioButton) findViewById(R.id.tab_share);
		ticket_menu = (RadioButton) findViewById(R.id.tab_ticket);
		
		sName = getIntent().getStringExtra("name"); // 名称
		title_view.setText(sName);
		
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //不用缓存
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		title_view.setLeftButtonOnClickListeren(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		/*footer_menu 按钮监听*/
		comment_menu.setOnCheckedChangeListener(new FooterMenuCheckedChangedListener());
		share_menu.setOnCheckedChangeListener(new FooterMenuCheckedChangedListener());
		ticket_menu.setOnCheckedChangeListener(new FooterMenuCheckedChangedListener());
				
		// The name here must match the object the page script calls.
		webView.addJavascriptInterface(new MyJavascriptInterface(),"ZoneInfoActivity");
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The dialog closes once progress reaches 80, without waiting for a full load.
				if(newProgress >= 80){
					progressDialog.dismiss();
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//拦截tel链接，处理js打电话
				String protocol = url.substring(0, 3);
				if("tel".equals(protocol))
					return true;
				else
					return super.shouldOverrideUrlLoading(view, url);
			}
		});

		url = getUrl();
		Log.i("ZoneInfoActivity", url);
		
		// Online, the live page is loaded; offline, the stored copy is fetched on a background
		// thread.
		if(NetworkUtil.isNetworkAvailable(ZoneInfoActivity.this))
			webView.loadUrl(url);
		else
			new AsyncTask<String, String, String>(){
				@Override
				protected String doInBackground(String... params) {
					String data = null;
					vsapiData vsdata = new vsapiData();
					try {
						// vsapi.getFile fills vsdata.mData with the stored page for this key. The
						// value returned by NetworkUtil.saveHtml is later passed to loadUrl. Any
						// exception yields null, which shows the network error and closes the
						// dialog.
						vsapi.getFile(key, vsdata);
						data = new String(vsdata.mData);
						data = NetworkUtil.saveHtml(data, key);
					} catch (Exception e) {
						e.printStackTrace();
						data = null;
					}
					return data;
				}
				
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (result != null) { // 加载保存的html
						webView.loadUrl(result);
					} else {
						Toast.makeText(ZoneInfoActivity.this,
								getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
								.show();
						progressDialog.dismiss();
					}
				}
			}.execute("");
		
		// Cleared here and again in onDestroy, so this screen starts and ends with empty
		// JsonDatas.
		JsonDatas.clear(); 
		
		/*检查是否有景点*/
		new AsyncTask<Integer, Integer, Integer>(){

			@Override
			protected Integer doInBackground(Integer... params) {
				// Only the sign of the result matters: above zero sets spotFlag, while zero or a
				// negative value leaves it at 0.
				Integer result = vsapi.sitesOpen(id, 0, 0, 0, null, 0, 0, 0, 0, 0,0, 1, 2);
				Log.i("ZoneInfoActivity", "是否有景点？"+result);
				return result;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result > 0)
					spotFlag = 1;
				super.onPostExecute(result);
			}
		}.execute(0);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The restart key is written only when it is true, so a missing key means false.
		if(restart)
			outState.putBoolean("restart", restart);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog in case the page never reached 80 percent or called dismiss.
		progressDialog.dismiss();
		JsonDatas.clear(); //清空数据
	}
	
	private class FooterMenuCheckedChangedListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// 取消选中（CLEARCHECK）时不再重复跳转
			if(!isChecked)
				return;
			// Each button maps to one action: comment and ticket go through the handler, and share
			// starts its screen here with the current text.
			int radioButtonId = buttonView.getId();
			switch (radioButtonId) {
			
			case R.id.tab_comment:
				/*跳转到评论页面*/
				 handler.sendEmptyMessage(JUMP2COMMENT);
				break;

			case R.id.tab_ticket:
				handler.sendEmptyMessage(JUMP2TICKETLIST);
				break;
				
			case R.id.tab_share:
				Intent intent = new Intent(ZoneInfoActivity.this, ShareListActivity.class);
				intent.putExtra("name", sName);
				intent.putExtra("text", text);
				startActivity(intent);
				break;
			default:
				break;
			}
			// After 300 ms CLEARCHECK unchecks the button, so the footer behaves like momentary
			// buttons rather than tabs.
			handler.sendEmptyMessageDelayed(CLEARCHECK, 300);
		}
	}
}

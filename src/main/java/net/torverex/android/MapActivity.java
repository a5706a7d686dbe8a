/*
 * Shows a nearby-map web page in a WebView, with a card at the bottom describing whichever point
 * the page reports. onCreate builds the page and zone URLs from the application's protocol and
 * server fields, then sets up the error overlay, the buttons, the WebView and the card. The
 * WebView exposes JSCallMethod, which holds this activity and the handler, under the name
 * "androidActivity". Each MapPoi arriving as a message on the handler is drawn into the card on
 * the main thread. Tapping the card opens that zone's page in WebPageActivity, and a WaitingDialog
 * covers page loads.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import net.tsz.afinal.FinalBitmap;
import net.torverex.android.entity.MapPoi;
import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.service.service;
import net.torverex.android.library.widget.SimpleWebView;
import net.torverex.android.util.MapUtils;
import net.torverex.android.widget.WaitingDialog;

public class MapActivity extends BaseActivity {


	private WebView				webView;
	private FinalBitmap			fb				= null;
	private WaitingDialog 		wd;
	private View 				map_item_view_layout;
	private View				loading_layout;
	private TextView 			zone_name;//景区名
	private ImageView 			zone_icon;//景区种类图片
	private TextView 			zone_addr;//距离
	private TextView 			map_item_sale_price;//售价
	private TextView 			map_item_parice;//原价
	private View	 			errView;
	private TextView			zone_level_text;
	private View				zone_level;
	
	private String				zoneUrl;

	/**
	 * Only a starting value; onCreate replaces it with the resource path before anything loads it.
	 */
	private String url = "http://master.example:3380/wap/nearby_map.php"; 
	private String blankPageUrl = "file:///android_asset/blank.html";
	/**
	 * onCreate creates this directory, with any missing parents, if it is absent.
	 */
	private String imagePath = Environment.getExternalStorageDirectory() + "/sampleapp/cache"; 

	YkqApplication app = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		app = (YkqApplication)getApplicationContext();
		
		File file = new File(imagePath);
        if(!file.exists()){
        	file.mkdirs();
        }
        url = getResources().getString(R.string.url_nearby_map); 
        // The resource holds only a path, so the protocol and server from YkqApplication are put
        // in front of it.
        url = app.serverProtocol + app.wapServer + url;
        fb = FinalBitmap.create(this);
        wd = new WaitingDialog(this);
        // Shown before the first load starts; the page callbacks and the progress callback dismiss
        // it.
        wd.show();
        
        zoneUrl = getResources().getString(R.string.url_zone);
        zoneUrl = app.serverProtocol + app.wapServer + zoneUrl;
        // The card's click handler appends "&zone_id=" to this URL, so it relies on a query string
        // already being present.
        zoneUrl = SimpleWebView.genUrl(zoneUrl, "skip=1");
        
        webView = (WebView) findViewById(R.id.map_webview); 
        initErrorView();
        initButton();
        initWebView();
        initMapbottomView();
	}
	
	/**
	 * 初始化mapbotton view
	 */
	private void initMapbottomView(){
		zone_icon = (ImageView) findViewById(R.id.zone_icon);
		zone_level = findViewById(R.id.zone_level);
		zone_level_text = (TextView) findViewById(R.id.zone_level_text);
		zone_name = (TextView) findViewById(R.id.zone_name);
		zone_addr = (TextView) findViewById(R.id.map_zone_addr);
		map_item_sale_price = (TextView) findViewById(R.id.map_item_sale_price);
		map_item_parice = (TextView) findViewById(R.id.map_item_parice);
		map_item_parice.getPaint().setAntiAlias(true);//抗锯齿
		map_item_parice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //中横线
		loading_layout = findViewById(R.id.loading_layout);
		map_item_view_layout = findViewById(R.id.map_item_view_layout);
		map_item_view_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to open before the page has shown a zone.
				if (v.getTag() == null) {
					return;
				}
		        // The tag is the Integer that showMapPoiData stores from poi.fdZoneID; for zone 42
		        // the request is zoneUrl + "&zone_id=42".
		        int id =  (Integer) v.getTag();
		        String lurl = zoneUrl + "&zone_id=" + id;
				Intent intent = new Intent(MapActivity.this, WebPageActivity.class);
				intent.putExtra("URL", lurl);
				startActivity(intent);
			}
		});
	}
	
	
	
	public void showMapPoiData(MapPoi poi){
		if(poi!=null){
			map_item_view_layout.setTag(poi.fdZoneID);
			zone_name.setText(poi.title);
			// Measured from service.myLocation, which must already be set, or this line throws.
			double temp = MapUtils.getDistance(poi.latitude, poi.longitude, service.myLocation.getLatitude(), service.myLocation.getLongitude()); 
			String dis;
			// A distance of exactly zero is shown as N/A rather than 0米.
			if(temp != 0D){
				if(temp > 1000){
					// Kilometres are truncated to two decimals: 2345.6 m gives (int)234.56 = 234,
					// then 234/100F = 2.34, shown as "2.34公里". Exactly 1000 m stays in metres.
					dis = (int)(temp/10.0)/100F + "公里";
				}else {
					dis = (int) temp + "米";
				}
			} else {
				dis = "N/A";
			}
			zone_addr.setText("距您" + dis);
			map_item_sale_price.setText("¥" + poi.fdPrice);
			map_item_parice.setText("¥" + poi.fdListPrice);
			if(poi.fdLevel !=null){
				zone_level.setVisibility(View.VISIBLE);
				// Removes every character other than 1–9 and then appends "A", so "5A级" becomes
				// "5A".
				zone_level_text.setText(poi.fdLevel.replaceAll("[^1-9]", "")+"A"); 		
			}else
				zone_level.setVisibility(View.GONE);
			// With no image, the icon keeps whatever the previous point displayed.
			if(poi.img != null){ 
				fb.display(zone_icon, poi.img);
			}
			TextView tv = (TextView)findViewById(R.id.zoneBuyer);
			tv.setText(String.format("%d人购买", poi.buyer));
			// The loading placeholder gives way to the filled card once the first point arrives.
			loading_layout.setVisibility(View.GONE);
			findViewById(R.id.map_xian).setVisibility(View.VISIBLE);
		}

	}

	
	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); 
        webView.addJavascriptInterface(new JSCallMethod(this, handler), "androidActivity");
        webView.setWebViewClient(new WebViewClient(){  
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the app's own pages open here, beside the page interface; others go to the browser.
				if (!SimpleWebView.isAppHost(url)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Prevents the dialog being shown while the activity is closing.
				if(!isFinishing()){
					wd.show();
				}
			}



			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(wd!=null && wd.isShowing())
					wd.dismiss();
			} 
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The overlay is shown and a local blank page is loaded so the WebView's own error
				// page stays hidden; tapping the overlay retries.
				errView.setVisibility(View.VISIBLE);
				view.loadUrl(blankPageUrl);
			}
    	});
        webView.setWebChromeClient(new WebChromeClient(){
			
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The dialog is dismissed once progress passes 70, so it does not wait for slow
				// trailing resources.
				if(newProgress > 70){
					if(wd!=null && wd.isShowing())
						wd.dismiss();
				}
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Location access is granted only to origins that isAppHost accepts, and the false
				// argument keeps the decision from being remembered.
				callback.invoke(origin, SimpleWebView.isAppHost(origin), false);
			}
			
		});
        // The geolocation permission database is kept in the app's cache directory.
        webView.getSettings().setGeolocationDatabasePath( getCacheDir().getAbsolutePath());
        webView.loadUrl(url);
	}
	
	/**
	 * 显示webview错误界面
	 */
	public void initErrorView(){
		// 添加错误网页
        errView = getLayoutInflater().inflate(R.layout.error_page_layout, null);
        errView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry hides the overlay and reloads the map page; onPageStarted shows the dialog
				// again as well.
				wd.show();
				errView.setVisibility(View.GONE);
		    	webView.loadUrl(url);
			}
		});
        errView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        webView.addView(errView);
        errView.setVisibility(View.GONE);
	}
	
	/**
	 * 初始化所有按钮事件
	 */
	public void initButton(){
		findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.search_btn_pad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(MapActivity.this, SearchActivity.class);
				startActivity(mIntent);
			}
		});
	}
	
    @SuppressLint("HandlerLeak") 
	public Handler handler = new Handler(){ 
        @Override  
        public void handleMessage(Message msg) { 
            MapPoi poi = (MapPoi)msg.obj;
            showMapPoiData(poi);
        } 
    }; 
    
    
    @Override  
    protected void onResume() { 
      super.onResume();
	}

    @Override  
    protected void onPause() { 
      super.onPause(); 
    } 

    @Override  
    protected void onDestroy() { 
      // Stops any load in progress, so the page callbacks do not keep running on a closing
      // activity.
      webView.stopLoading(); 
      super.onDestroy(); 
    }
}

/*
 * Shows a map page in a WebView and, under it, a card describing one zone. onCreate builds the
 * page addresses from string resources and creates the waiting dialog and the image loader. It
 * then wires the error overlay, the header buttons, the WebView and the card, in that order. The
 * page can reach the activity through the JavaScript object named androidActivity, and handler
 * passes any MapPoi it receives to showMapPoiData, which fills the card on the main thread.
 * Tapping the card opens WebPageActivity for the zone id stored as the card's tag. The waiting
 * dialog shows while a page loads and is dismissed once progress passes 70 or loading finishes,
 * whichever comes first.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.torverex.android.adapter.BottomPagerAdapter;
import net.torverex.android.data.VsapiDataManager;
import net.torverex.android.entity.MapPoi;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.FileUtils;
import net.torverex.android.library.widget.SimpleWebView;
import net.torverex.android.util.MapUtils;
import net.torverex.android.widget.WaitingDialog;

public class MapWebViewActivity extends Activity {

	private WebView webView;
	/**
	 * This starting value only lasts until onCreate replaces it with the address built from
	 * resources.
	 */
	private String url = "http://master.example:3380/ykq/wap/nearby_map.php";
	private WaitingDialog wd;
	private String blankPageUrl = "file:///android_asset/blank.html";
	private View errView;
	private ImageView zone_icon;
	private TextView map_item_sale_price;
	private TextView map_item_parice;
	private String zoneUrl;
	private View loading_layout;
	private View map_item_view_layout;
	private View zone_level;
	private TextView zone_name;
	private TextView zone_level_text;
	private TextView zone_addr;
	private ViewGroup zone_xin_pad;
	/**
	 * getZonebyId appends the zone id straight after the trailing equals sign; like url, onCreate
	 * replaces this starting value.
	 */
	private String getStartUrl = "http://master.example:3380/ykq/wap/interface/get_star.php?zone_id=";
	private FinalBitmap fb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		// This only warns: the map still loads, but showMapPoiData later reads service.myLocation
		// to work out distances.
		if (!service.bSuccess) {
			Toast.makeText(this, "获取当前位置失败", Toast.LENGTH_LONG).show();
		}
		// imagePath is set by a field initializer, so it already holds a value when onCreate runs.
		File file = new File(imagePath);
		if (!file.exists()) {
			file.mkdir();
		}
		// Protocol plus server name, shared as the prefix of both url and getStartUrl.
		String baseUrl =  getResources().getString(R.string.ykq_wap_server_protocol)+getResources().getString(R.string.ykq_wap_server_test);
		
		url = baseUrl+ getResources().getString(R.string.url_nearby_map);
		getStartUrl = baseUrl+ getResources().getString(R.string.url_getstart);
		fb = FinalBitmap.create(this);
		wd = new WaitingDialog(MapWebViewActivity.this);
		wd.show();
		YkqApplication app = (YkqApplication) getApplicationContext();
		zoneUrl = getResources().getString(R.string.url_zone);
		// This uses the application's protocol and wap server rather than baseUrl, and ends with
		// ?skip=1 so that the card's click handler can append &zone_id=.
		zoneUrl = app.serverProtocol + app.wapServer + zoneUrl+"?skip=1";
		webView = (WebView) findViewById(R.id.map_webview);
		// webView must be found before initErrorView adds the overlay to it, and errView and wd
		// must exist before initWebView starts the load whose callbacks use them.
		initErrorView();
		initButton();
		initWebView();
		initMapbottomView();
	}

	private void initMapbottomView() {
		zone_icon = (ImageView) findViewById(R.id.zone_icon);
		zone_level = findViewById(R.id.zone_level);
		zone_level_text = (TextView) findViewById(R.id.zone_level_text);
		zone_name = (TextView) findViewById(R.id.zone_name);
		zone_addr = (TextView) findViewById(R.id.map_zone_addr);
		map_item_sale_price = (TextView) findViewById(R.id.map_item_sale_price);
		map_item_parice = (TextView) findViewById(R.id.map_item_parice);
		map_item_parice.getPaint().setAntiAlias(true);// 抗锯齿
		map_item_parice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);// 中划线
		zone_xin_pad = (ViewGroup) findViewById(R.id.zone_xin_pad);
		loading_layout = findViewById(R.id.loading_layout);
		map_item_view_layout = findViewById(R.id.map_item_view_layout);
		map_item_view_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing to open before the page has shown a zone.
				if (v.getTag() == null) {
					return;
				}
				// showMapPoiData stores poi.fdZoneID as the tag; for id 42 this opens zoneUrl +
				// "&zone_id=42".
				int id = (Integer) v.getTag();
				String lurl = zoneUrl+"&zone_id="+id;
				Log.e("lurl==", "LL=="+lurl);
				Intent intent = new Intent(MapWebViewActivity.this,WebPageActivity.class);
				intent.putExtra("URL", lurl);
				startActivity(intent);
			}
		});
	}

	/**
	 * Fills the card from one point of interest; a null poi leaves the card unchanged and the
	 * loading placeholder in view.
	 */
	public void showMapPoiData(MapPoi poi) {
		if(poi != null){
			Log.e("show", "=="+FileUtils.getFilePath(poi.img, imagePath, FileUtils.FileType.IMAGE));
			map_item_view_layout.setTag(poi.fdZoneID);
			zone_name.setText(poi.title);
			// The distance is measured from the service's current location, so service.myLocation
			// must already be set.
			double temp = MapUtils.getDistance(poi.latitude, poi.longitude,
					service.myLocation.getLatitude(),
					service.myLocation.getLongitude());
			Log.e("temp", "==" + temp);
			String dis = "N/A";
			// A distance of 0 keeps "N/A". For 12345.6 the result is 1234 tens cut to two
			// decimals, 12.34, shown with the 公里 suffix; 850.7 is shown as 850 with the 米 suffix.
			if (temp != 0) {
				if (temp > 1000) {
					dis = (int) (temp / 10) / 100.00f + "公里";
				} else {
					dis = ((int) temp + "米");
				}
			}
			zone_addr.setText("距您" + dis);
			map_item_sale_price.setText("¥" + poi.fdPrice);
			map_item_parice.setText("¥" + poi.fdListPrice);
			if (poi.fdLevel != null) {
				zone_level.setVisibility(View.VISIBLE);
				// The pattern keeps only the digits 1 to 9, so "4A级" becomes "4" and then "4A"; a
				// zero is dropped as well.
				zone_level_text.setText(poi.fdLevel.replaceAll("[^1-9]", "")+"A");
			} else {
				zone_level.setVisibility(View.GONE);
			}
			if (poi.img != null) {
				fb.display(zone_icon, poi.img);
			}
			TextView tv = (TextView) findViewById(R.id.zoneBuyer);
			// For a buyer count of 25 this shows 25人购买.
			tv.setText(String.format("%d人购买", poi.buyer));
			// The loading placeholder is hidden and the divider shown only once a zone has been
			// filled in.
			loading_layout.setVisibility(View.GONE);
			findViewById(R.id.map_xian).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches the zone's star count on a background thread and redraws the stars in zone_xin_pad
	 * when it is done.
	 */
	private void getZonebyId(int id) {
		AsyncTask<String, Integer, Integer> getZoneInfo = new AsyncTask<String, Integer, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {

				return VsapiDataManager.getZoneByUrl(getStartUrl + id);
			}

			@Override
			protected void onPostExecute(Integer result) {
				Log.e("result", "==" + result);
				// Every star is first reset to xing2, so stars from the previous zone never carry
				// over.
				int len = zone_xin_pad.getChildCount();
				int i =0;
				for(i =0 ;i<len ; i++){
					((ImageView)(zone_xin_pad.getChildAt(i))).setImageResource(R.drawable.xing2);
				}
				// A result of -1 leaves all stars empty; a result of 3 turns the first three
				// children to xing1.
				if (result != -1) {
					for(i=0;i<result;i++){
						((ImageView)(zone_xin_pad.getChildAt(i))).setImageResource(R.drawable.xing1);
					}
				} 
				super.onPostExecute(result);
			}

		};
		getZoneInfo.execute();
	}

	List<View> views = new ArrayList<View>();
	private BottomPagerAdapter adapter;
	private ViewPager viewPager;
	/**
	 * The folder onCreate creates, and the folder FileUtils looks up for a poi image in the log
	 * line.
	 */
	private String imagePath = Environment.getExternalStorageDirectory()
			+ "/torverex/cache";

	@SuppressWarnings("unused")
	private void initViewPagerViews() {
		viewPager = (ViewPager) findViewById(R.id.map_bottom_viewpager);
		for (int i = 0; i < 10; i++) {
			views.add(getLayoutInflater().inflate(R.layout.map_bottom_item,
					null));
		}
		adapter = new BottomPagerAdapter();
		adapter.setViewList(views);
		viewPager.setAdapter(adapter);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.addJavascriptInterface(new JSCallMethod(this),
				"androidActivity");
		webView.setWebViewClient(new WebViewClient() {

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
				// A finishing activity skips showing the dialog, since its window is going away.
				if (!MapWebViewActivity.this.isFinishing()) {
					wd.show();
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This dismisses the dialog if onProgressChanged has not already done so.
				if (wd != null) {
					if (wd.isShowing()) {
						wd.dismiss();
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The overlay covers the WebView, and the blank page replaces whatever the failed
				// load left behind it.
				errView.setVisibility(View.VISIBLE);
				view.loadUrl(blankPageUrl);
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (newProgress > 70) {
					if (wd != null) {
						if (wd.isShowing()) {
							wd.dismiss();
						}
					}
				}
			}
			@Override
			public void onGeolocationPermissionsShowPrompt (String origin, GeolocationPermissions.Callback callback) {
			    // Location is granted only to the app's own hosts, and false means the answer is
			    // not remembered, so the prompt comes back each time.
			    callback.invoke(origin, SimpleWebView.isAppHost(origin), false);
			}
		});
		webView.getSettings().setGeolocationDatabasePath(getCacheDir().getAbsolutePath());
		webView.loadUrl(url);
	}

	/**
	 * The overlay is inflated without a parent, added as a child of the WebView filling it, and
	 * hidden until onReceivedError shows it.
	 */
	public void initErrorView() {
		this.errView = getLayoutInflater().inflate(R.layout.error_page_layout,
				null);
		this.errView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the overlay retries: the dialog shows again, the overlay hides and the
				// map address reloads.
				wd.show();
				errView.setVisibility(View.GONE);
				webView.loadUrl(url);
			}
		});
		errView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.addView(errView);
		this.errView.setVisibility(View.GONE);
	}

	public void initButton() {
		findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapWebViewActivity.this.finish();
			}
		});
		findViewById(R.id.search_btn_pad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(MapWebViewActivity.this,SearchActivity.class);
				startActivity(mIntent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		webView.stopLoading();
		super.onDestroy();
	}

	/**
	 * Each message must carry a MapPoi in obj; showMapPoiData then runs on the main thread, which
	 * is where the card's views have to be touched.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MapPoi poi = (MapPoi) msg.obj;
			showMapPoiData(poi);
		};
	};
}

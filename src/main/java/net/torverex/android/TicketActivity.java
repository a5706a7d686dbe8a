/*
 * Hosts the main ticket web page and decides, for each followed link, which screen should open it.
 * Loading is driven by a flag kept in YkqApplication under TAG. onCreate registers the flag as
 * true, and each resume checks it about 100 ms later through mHandler. checkReload loads the page
 * with the current city only while the flag is true, and onPageFinished sets it back to false. So
 * the page reloads on resume only after something such as changeCity sets the flag again. Page
 * scripts can open the search, city-change and local-zone screens through the "Ticket" JavaScript
 * object.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.torverex.android.entity.City;
import net.torverex.android.widget.SimpleWebView;
import net.torverex.android.widget.WaitingDialog;

public class TicketActivity extends Activity {
	
	private static String TAG = "TicketActivity";

	private SimpleWebView webView = null;
	private String url = null;
	private WaitingDialog wd = null;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_layout);
		
		wd = new WaitingDialog(this);
		
		webView = (SimpleWebView) findViewById(R.id.webView);
		webView.initDefault();
		webView.setDebug(true, TAG);
		
		final YkqApplication app = (YkqApplication) getApplicationContext();
		// A new registration starts the state as true, which lets the first resume load the page.
		app.registerComponent(TAG);
		
        webView.setExtraUrlParam("mac=" + app.mac);
		webView.setShouldOverrideUrlLoading(new SimpleWebView.ShouldOverrideUrlLoading() {
			@Override
			public void shouldOverrideUrlLoading(String url) {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(
							android.content.Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} else {
					// Routing example: a link containing "local=1" and no "free" goes to
					// LocalZoneActivity. "theme.php?local=1&free=1" fails this test and goes to
					// ThemeZoneActivity. Any other non-dial link opens WebPageActivity. Each
					// target gets the link through genUrl with this view's extra parameter.
					if (url.indexOf("local=1")!=-1 && url.indexOf("free")==-1) {
						String lurl = SimpleWebView.genUrl(url, webView.getExtraUrlParam());
						Intent intent = new Intent(TicketActivity.this, LocalZoneActivity.class);
						intent.putExtra("URL", lurl);
						startActivity(intent);
					} else if (url.indexOf("theme.php")!=-1) {
						String lurl = SimpleWebView.genUrl(url, webView.getExtraUrlParam());
						Intent intent = new Intent(TicketActivity.this, ThemeZoneActivity.class);
						intent.putExtra("URL", lurl);
						startActivity(intent);
					} else {
						String lurl = SimpleWebView.genUrl(url, webView.getExtraUrlParam());
						Intent intent = new Intent(TicketActivity.this, WebPageActivity.class);
						intent.putExtra("URL", lurl);
						startActivity(intent);
					}
				}
			}
		});
		
		webView.setOnPageStarted(new SimpleWebView.OnPageStarted() {
			@Override
			public void onPageStarted() {
				if (!wd.isShowing()) {
					wd.show();
				}
			}
		});
		
		webView.setOnPageFinished(new SimpleWebView.OnPageFinished() {
			@Override
			public void onPageFinished() {
				YkqApplication app = (YkqApplication) getApplicationContext();
				// Clearing the state here is what stops the next resume from reloading; changeCity
				// in YkqApplication sets it true again.
				app.resetComponentState(TAG);
				if (wd!=null && wd.isShowing()) {
					wd.dismiss();
				}
			}
		});
		
		webView.setOnProgressChanged(new SimpleWebView.OnProgressChanged() {
			@Override
			public void onProgressChanged(int newProgress) {
				// Dismisses the dialog early once progress passes 70 percent.
				if (newProgress>70 && wd.isShowing()) {
					wd.dismiss();
				}
			}
		});
		
		// Page scripts reach these methods as Ticket.onSearch(), Ticket.onChangeCity() and
		// Ticket.onLocalZone(). Each one only starts the named screen, and the LocalZoneActivity
		// opened here receives no "URL" extra.
		webView.addJavascriptInterface(new Object() {
			@SuppressWarnings("unused")
			public void onSearch() {
				Intent mIntent = new Intent(TicketActivity.this, SearchActivity.class);
				startActivity(mIntent);
			}
			
			@SuppressWarnings("unused")
			public void onChangeCity() {
				Intent mIntent = new Intent(TicketActivity.this, ChangeCityActivity2.class);
				startActivity(mIntent);
			}
			
			@SuppressWarnings("unused")
			public void onLocalZone() {
				Intent mIntent = new Intent(TicketActivity.this, LocalZoneActivity.class);
				startActivity(mIntent);
			}
        }, "Ticket");
        
        url = getResources().getString(R.string.url_main);
        // The base address always carries the mac query parameter first, so checkReload can append
        // city values with "&".
        url = app.serverProtocol + app.wapServer + url + "?mac=" + app.mac;
        
        app.registerComponent(TAG);
	}
	
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				checkReload();
				break;
			default:
				super.dispatchMessage(msg);
			}
		}
	};
	
	private void checkReload() {
		YkqApplication app = (YkqApplication) getApplicationContext();
		Boolean state = app.getComponentState(TAG);
		// The state is true only after registration or a city change, until the page next
		// finishes.
		if (state) {
			City city = app.getCity();
			String lurl = url;
			if (city != null) {
				try {
					// With city name "New York" and id 5 this appends "&city=New+York&city_id=5".
					// A null city loads the base address unchanged.
					lurl += "&city=" + URLEncoder.encode(city.name, "UTF-8") + "&city_id=" + city.id;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Log.d("YKQ", "[TicketActivity.http]:" + lurl);
			webView.loadUrl(lurl);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Defers the flag check by 100 ms after every resume, including the first one after
		// onCreate.
		mHandler.sendEmptyMessageDelayed(0, 100);
	}
	
	@Override
	protected void onDestroy() {
		if (wd!=null) {
			wd.dismiss();
		}
		super.onDestroy();
	}

}

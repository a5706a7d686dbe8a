/*
 * Generic web page screen that loads the address from the "URL" extra. It shows the "title" extra
 * or the page's own title, and opens every followed link in a new instance of itself. The first
 * load comes from onResume posting message 0 to mHandler, which runs checkReload about 100 ms
 * later. isLoaded, set when a page finishes, prevents reloading on later resumes. Page scripts can
 * call backToMainPage on the "WebpageActivity" JavaScript object, which posts MSG_BACK_MAIN_PAGE
 * so mHandler opens MainActivity and closes this screen.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.service.service;
import net.torverex.android.widget.SimpleWebView;
import net.torverex.android.widget.WaitingDialog;

public class WebPageActivity extends BaseActivity {

	public static final int MSG_BACK_MAIN_PAGE = 8;

	private SimpleWebView webView = null;
	private String url = null;
	private String title = null;
	private TextView titleText = null;
	/**
	 * Set by onPageFinished; checkReload loads the url field only while it is false.
	 */
	private boolean isLoaded = false;
	private WaitingDialog wd = null;
	YkqApplication app = null;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page_layout);
		
		wd = new WaitingDialog(this);
		
		findViewById(R.id.back_btn_pad).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		url = getIntent().getStringExtra("URL");
		title = getIntent().getStringExtra("title");
		
		titleText = (TextView) findViewById(R.id.title_text);
		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		}

		webView = (SimpleWebView) findViewById(R.id.webView);
		webView.initDefault();
		webView.setDebug(true, "WebPageActivity");
		
		app = (YkqApplication) getApplicationContext();
		webView.setExtraUrlParam("mac=" + app.mac);
		
		webView.addJavascriptInterface(new JSCallMethod(), "WebpageActivity");
		webView.setShouldOverrideUrlLoading(new SimpleWebView.ShouldOverrideUrlLoading() {
			@Override
			public void shouldOverrideUrlLoading(String url) {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(
							android.content.Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} else {
					// This reassigns only the callback parameter, not the url field this screen
					// loads. The link gets the mac parameter through genUrl and, when the service
					// has a location, its coordinates. For example, latitude 31.2 and longitude
					// 121.5 add "&lat=31.2&lng=121.5".
					url = SimpleWebView.genUrl(url, "mac=" + app.mac);
					if (service.myLocation!=null) {
						url += "&lat=" + service.myLocation.getLatitude() + "&lng="
								+ service.myLocation.getLongitude();
					}
					Intent intent = new Intent(WebPageActivity.this,
							WebPageActivity.class);
					// Each link opens a further WebPageActivity, so pressing back walks through
					// the visited pages one screen at a time.
					intent.putExtra("URL", url);
					intent.putExtra("", "");
					startActivity(intent);
				}
			}
		});
		
		webView.setOnReceivedTitle(new SimpleWebView.OnReceivedTitle() {
			@Override
			public void onReceivedTitle(String title) {
				titleText.setText(title);
			}
		});
		
		webView.setOnProgressChanged(new SimpleWebView.OnProgressChanged() {
			@Override
			public void onProgressChanged(int newProgress) {
				// Hides the dialog once progress passes 70 percent, rather than waiting for
				// onPageFinished.
				if (newProgress > 70 && wd!=null && wd.isShowing()) {
					wd.dismiss();
				}
			}
		});
		
		webView.setOnPageStarted(new SimpleWebView.OnPageStarted() {
			@Override
			public void onPageStarted() {
				// The show call is skipped while the dialog is already visible, for example when
				// one load starts before the last one finished.
				if (!wd.isShowing()) {
					wd.show();
				}
			}
		});
		
		webView.setOnPageFinished(new SimpleWebView.OnPageFinished() {
			@Override
			public void onPageFinished() {
				if (wd!=null && wd.isShowing()) {
					wd.dismiss();
				}
				isLoaded = true;
			}
		});
	}
	
	/**
	 * Makes the same jump as YkqApplication.backToMainActivity with view 1, but also finishes this
	 * screen.
	 */
	private void goBackMainPage() {
		Intent intent = new Intent(WebPageActivity.this, MainActivity.class);
		intent.putExtra("VIEWID", 1);
		startActivity(intent);
		finish();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Code 0 is the delayed reload check from onResume, and MSG_BACK_MAIN_PAGE comes from the
		// JavaScript object. Other codes go to the default dispatch.
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_BACK_MAIN_PAGE:
				goBackMainPage();
				break;
			case 0:
				checkReload();
				break;
			default:
				super.dispatchMessage(msg);
			}
		}
	};
	
	private void checkReload() {
		if (url != null && !isLoaded) {
			Log.d("YKQ", "WebPageActivity:" + url);
			webView.loadUrl(url);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mHandler.sendEmptyMessageDelayed(0, 100);
	}

	@Override
	protected void onDestroy() {
		if (wd!=null) {
			wd.dismiss();
		}
		super.onDestroy();
	}
	
	class JSCallMethod {
		/**
		 * Page scripts call this on a thread other than the main one, so it only posts a message
		 * and leaves the screen change to mHandler.
		 */
		public void backToMainPage() {
			mHandler.sendEmptyMessage(MSG_BACK_MAIN_PAGE);
		}
	}
}

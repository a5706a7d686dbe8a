/*
 * Shows server search results for a keyword passed in the launching intent, inside a
 * SimpleWebView. onCreate wires the view's callbacks and builds the full result URL once. onResume
 * then starts the load, and the page-finished callback sets isLoaded so later resumes do not
 * reload. Links followed in the page leave this screen: dial links open the dialer and every other
 * link opens WebPageActivity.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.net.URLEncoder;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.widget.SimpleWebView;
import net.torverex.android.widget.WaitingDialog;

public class SearchResultActivity extends BaseActivity {
	
	private static String TAG = "SearchResultActivity";
	
	private String url = null;
	private SimpleWebView webView = null;
	/**
	 * Set only by the page-finished callback; onResume loads only while this is false, so
	 * returning from a child screen keeps the current results.
	 */
	private boolean isLoaded = false;
	private WaitingDialog wd = null;
	
	@Override
    @SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_layout);
		
		wd = new WaitingDialog(this);
		
		findViewById(R.id.back_btn_pad).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		webView = (SimpleWebView) findViewById(R.id.webView);
		webView.initDefault();
		webView.setDebug(true, TAG);
		
		YkqApplication app = (YkqApplication) getApplicationContext();
        webView.setExtraUrlParam("mac=" + app.mac);

		webView.setShouldOverrideUrlLoading(new SimpleWebView.ShouldOverrideUrlLoading() {
			@Override
			public void shouldOverrideUrlLoading(String url) {
				// "tel:" links go to the system dialer through ACTION_DIAL, which shows the number
				// without placing the call.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(
							android.content.Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} else {
					Intent intent = new Intent(SearchResultActivity.this,
							WebPageActivity.class);
					intent.putExtra("URL", url);
					intent.putExtra("", "");
					startActivity(intent);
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
				isLoaded = true;
				YkqApplication app = (YkqApplication) getApplicationContext();
				// This has an effect only if TAG was already registered with the application,
				// because resetComponentState never adds new names.
				app.resetComponentState(TAG);
				wd.dismiss();
			}
		});
        
        String kw = getIntent().getStringExtra("keyword");
		url = getResources().getString(R.string.url_search_result);
		url = SimpleWebView.genUrl(url, "mac=" + app.mac);
		// An empty or missing keyword still sends an empty keyword parameter, and the title then
		// starts with two quote marks and nothing between them.
		if (TextUtils.isEmpty(kw)) {
			kw = "";
			url = url + "&keyword="+kw;
		} else {
			try {
				// Encodes the keyword so spaces and symbols survive in the query, e.g. "a b"
				// becomes "a+b", giving "&keyword=a+b".
				url = url + "&keyword=" + URLEncoder.encode(kw, "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The protocol and server host are prepended last, so the genUrl and keyword steps above
		// work on the resource path alone.
		url = app.serverProtocol + app.wapServer + url;
		
		String title = "\"" + kw + "\"" + getResources().getString(R.string.search_result_title);
		((TextView) findViewById(R.id.title_text)).setText(title);
	}

	@Override
	protected void onResume() {
		if (url != null && !isLoaded) {
			isLoaded = false;
			Log.d("YKQ", "SearchResultActivity:" + url);
			webView.loadUrl(url);
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		webView.stopLoading();
		if (wd!=null && wd.isShowing()) {
			wd.dismiss();
		}
		super.onDestroy();
	}

}

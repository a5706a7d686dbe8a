/*
 * Shows the page whose URL arrives in the "HOTELURL" extra in a WebView with JavaScript on and no
 * cache, with a progress dialog that closes once loading reaches 90 percent. Each link the page
 * navigates to is handed to QuNaHotelActivity under the same extra instead of loading here.
 */
package net.torverex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.torverex.android.library.widget.CustomProgressDialog;

public class HotelListActivity extends Activity {

	private WebView webView;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_list);
		progressDialog=new CustomProgressDialog(HotelListActivity.this, R.style.CustomProgressDialog);
		progressDialog.show(null);
		webView = (WebView) findViewById(R.id.hotel_web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.loadUrl(this.getIntent().getStringExtra("HOTELURL"));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("dianjihotelUrl", url);

				Intent i = new Intent(HotelListActivity.this,
						QuNaHotelActivity.class);
				i.putExtra("HOTELURL", url);
				startActivity(i);
				// Returning true stops the WebView from loading the URL itself.
				return true;
			}

		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The dialog closes at 90 percent, before the page has fully loaded; later
				// progress updates call dismiss again.
				if(newProgress >= 90)
				{
				progressDialog.dismiss();
				}
			}
		});
	}
}

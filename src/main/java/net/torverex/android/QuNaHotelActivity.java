/*
 * Shows in a WebView the page whose address comes in the "HOTELURL" intent extra, under a title
 * bar with two buttons. A progress dialog is shown at once and dismissed once loading reaches 80
 * percent. The left button steps back through the page history and closes the screen only when
 * there is nothing left to go back to, while the right button always closes it. Links followed
 * inside the page load in the same WebView, with no caching.
 */
package net.torverex.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.widget.CustomProgressDialog;
import net.torverex.android.library.widget.TitleView;

public class QuNaHotelActivity extends BaseActivity {

	TitleView qunahtml_titleView;
//	私有变量webView
	private WebView webView;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quna_hotel_html);
		
		progressDialog = new CustomProgressDialog(this,R.style.CustomProgressDialog);
		progressDialog.show(null);
		
		qunahtml_titleView = (TitleView) findViewById(R.id.qunahtml_titleView);
		
		qunahtml_titleView.setLeftButtonVisibility(View.VISIBLE);
		qunahtml_titleView.setLeftBackGround(R.drawable.back_selector);
		
		qunahtml_titleView.setRightButtonVisibility(View.VISIBLE);
		qunahtml_titleView.setRightBackGround(R.drawable.list_selector);
		
		qunahtml_titleView.setLeftButtonOnClickListeren(new View.OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoBack()){
					webView.goBack();
				}else{
					finish();
				}
			}
		});
		
		qunahtml_titleView.setRightButtonOnClickListeren(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
//		实例化webView对象,已经该控件在xml文件中的位置
		webView = (WebView) findViewById(R.id.hotel_web_view);
		
		WebSettings webSettings = webView.getSettings();
//		配置缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
//		加载url 
		webView.loadUrl(getIntent().getStringExtra("HOTELURL"));
		
		webView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Dismissal happens at 80 percent rather than 100, so the page may still be
				// finishing behind the dialog when it closes.
				if (newProgress >=80){
					progressDialog.dismiss();
				}
				
			}
		});
		
		webView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL whose first three characters are "tel" is neither loaded nor handed to
				// another app, because true is returned for it as well; every other URL loads in
				// this WebView.
				String type = url.substring(0, 3);
				if (!"tel".equals(type)){
					view.loadUrl(url);
				}
				return true;
			}
		});
	}
}

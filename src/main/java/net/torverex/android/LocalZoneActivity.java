/*
 * Shows a web page in a custom web view under a title bar, with a back button and a ShaiXuanDialog
 * whose price, payment and zone-level choices are appended to the start URL. onCreate wires the
 * view callbacks. Each load request arrives as a message on mHandler: onResume posts code 0 to
 * load once, dismissing the dialog posts MSG_RELOAD, and the page's script posts
 * MSG_BACK_MAIN_PAGE. The waiting dialog opens when a page starts and closes when progress passes
 * 70 or the page finishes.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.widget.ShaiXuanDialog;
import net.torverex.android.widget.SimpleWebView;
import net.torverex.android.widget.WaitingDialog;

public class LocalZoneActivity extends Activity {

	private SimpleWebView webView = null;
	/**
	 * Start URL from the "URL" intent extra; while it is null, checkReload never loads anything.
	 */
	private String url = null;
	private String title = null;
	private TextView titleText = null;
	/**
	 * Set by onPageFinished; once true, resuming no longer reloads, while MSG_RELOAD still does.
	 */
	private boolean isLoaded = false;
	private WaitingDialog wd = null;
	
	private View btnShaiXuan = null;
	public  static final int MSG_BACK_MAIN_PAGE = 8;
	public  static final int MSG_RELOAD = 24;
	
	/**
	 * "-1" means no choice; reload adds a parameter only for values other than "-1".
	 */
	private String  priceParam  = "-1";
	private String  paymentParam  = "-1";
	private String  zonelevelParam = "-1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_zone_layout);
		
		wd = new WaitingDialog(this);
		
		this.findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				LocalZoneActivity.this.finish();
			}
			
		});
		
		btnShaiXuan = findViewById(R.id.btnShaiXuan);
		btnShaiXuan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The dialog opens with the current choices, and mOnShaiXuanListener reads them
				// back when it is dismissed.
				ShaiXuanDialog dlg = new ShaiXuanDialog(LocalZoneActivity.this);
				dlg.selPrice = priceParam;
				dlg.selPayment = paymentParam;
				dlg.selZonelevel = zonelevelParam;
				dlg.setOnDismissListener(mOnShaiXuanListener);
				dlg.init();
				dlg.show();
			}
		});
		
		url = getIntent().getStringExtra("URL");
		title = getIntent().getStringExtra("title");
		titleText = (TextView)findViewById(R.id.title_text);
		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		}
		webView = (SimpleWebView) findViewById(R.id.webView);
		webView.initDefault();
		webView.setDebug(true, "WebPageActivity");
		YkqApplication app = (YkqApplication)getApplicationContext();
		webView.setExtraUrlParam("mac=" + app.mac);
		// The page's script reaches JSCallMethod under the name "WebpageActivity".
		webView.addJavascriptInterface(new JSCallMethod(), "WebpageActivity");
		webView.setShouldOverrideUrlLoading(new SimpleWebView.ShouldOverrideUrlLoading(){
			@Override
			public void shouldOverrideUrlLoading(String url) {
				// tel: links open the dialer. Every other link opens in a new WebPageActivity, so
				// this view stays on its own URL.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity( intent);
				}
				else {
					Intent intent = new Intent(LocalZoneActivity.this, WebPageActivity.class);
					intent.putExtra("URL",url);
					intent.putExtra("", "");
					startActivity( intent);	
				}
			}
			
		});
	
		webView.setOnReceivedTitle(new SimpleWebView.OnReceivedTitle(){
			@Override
			public void onReceivedTitle(String title) {
				titleText.setText(title);
			}
		});
		webView.setOnProgressChanged(new SimpleWebView.OnProgressChanged(){

			@Override
			public void onProgressChanged(int newProgress) {
				// Closes the dialog before the page finishes; the isShowing check keeps
				// onPageFinished from dismissing it a second time.
				if (newProgress > 70 && wd != null && wd.isShowing()) {
					wd.dismiss();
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
				if (wd != null && wd.isShowing()) {
					wd.dismiss();
				}
				isLoaded = true;
			}
		});	
	}
	
	private DialogInterface.OnDismissListener mOnShaiXuanListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// The cast holds because this listener is attached only to a ShaiXuanDialog. Every
			// dismiss triggers a reload, even with unchanged choices.
			ShaiXuanDialog dlg = ((ShaiXuanDialog) dialog);
			priceParam = dlg.selPrice;
			paymentParam = dlg.selPayment;
			zonelevelParam = dlg.selZonelevel;
			Log.d("YKQ",String.format("%s:%s:%s",priceParam,paymentParam,zonelevelParam));
			mHandler.sendEmptyMessage(MSG_RELOAD);
		}
	};

	/**
	 * MainActivity.onResume reads VIEWID 1 and shows menu position 1.
	 */
	private void goBackMainPage() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("VIEWID",1);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Always starts from the original url, so earlier choices never pile up. Example: price "2",
	 * payment "-1", level "3" gives genUrl(genUrl(url, "select_price=2"), "level=3").
	 */
	private void reload() {
		String lurl = url;
		if (!priceParam.equals("-1")) {
			lurl = SimpleWebView.genUrl(lurl, "select_price="+priceParam);
		}
		if (!paymentParam.equals("-1")) {
			lurl = SimpleWebView.genUrl(lurl, "pay_type="+paymentParam);
		}
		if (!zonelevelParam.equals("-1")) {
			lurl = SimpleWebView.genUrl(lurl, "level="+zonelevelParam);
		}
		Log.d("YKQ","WebPageActivity:"+ lurl); 
		webView.clearCache(false);
		webView.loadUrl(lurl);
	}
	
	private void checkReload() {
		if (url != null && !isLoaded) {
			reload();
		}
	}
	
	class JSCallMethod {
		public void backToMainPage() {
			// Only posts a message, so goBackMainPage runs on mHandler's thread and not on the
			// script's calling thread.
			mHandler.sendEmptyMessage(MSG_BACK_MAIN_PAGE);
		}
	}
	
	protected void onResume() {
		super.onResume();
		// shortly after resuming, load the page if it has not finished loading yet
		mHandler.sendEmptyMessageDelayed(0, 100);
	}
	
	protected void onDestroy() {
		// Dismisses the dialog before the window is torn down, so it does not outlive the
		// activity.
		if (wd != null) wd.dismiss();
		super.onDestroy();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			switch(msg.what)
			{
			case MSG_BACK_MAIN_PAGE:
				goBackMainPage();
				break;
			
			case 0:
				checkReload();
				break;
				
			case MSG_RELOAD:
				reload();
				break;

			default:
				super.dispatchMessage(msg);
				break;
			}
		}
	};
}

/*
 * Shows a nearby-zone web page in a SimpleWebView, with buttons that pass the same base URL to a
 * map screen or an AR screen and a filter dialog that narrows the listing. onCreate builds that
 * URL and wires the page callbacks that show and hide the waiting dialog. Pages load through
 * mHandler. onResume posts message 0, which loads only when the application's component state for
 * this screen is set. Closing the filter dialog posts MSG_RELOAD, which always reloads with the
 * filters.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import net.torverex.android.entity.City;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.AppUtils;
import net.torverex.android.widget.ShaiXuanDialog;
import net.torverex.android.widget.SimpleWebView;
import net.torverex.android.widget.WaitingDialog;

public class NearbyZoneActivity extends Activity {
	public static final int MSG_RELOAD = 0x18;
	private static String TAG = "NearbyZoneActivity";
	private String url = null;
	private SimpleWebView webView = null;
	
	/**
	 * When a package with this name is installed, onAppArPro launches it; otherwise it opens
	 * ArProActivity with the page URL.
	 */
	private String appPkgName = "net.torverex.android.ar";
	
	private WaitingDialog wd = null;
	private View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.arpro_btn_pad)
				onAppArPro();
			else if (v.getId() == R.id.map_btn_pad)
				onMap();
				
		}
	};
	
	public void onAppArPro(){
		if ( AppUtils.isInstalledApp(this, appPkgName) ) {
			PackageManager pm = getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(appPkgName);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ArProActivity.class);	
			intent.putExtra("URL", url);
			startActivity(intent);
		}
		
	}
	
	public void onMap(){
		Intent intent = new Intent(this, MapWebViewActivity.class);	
		intent.putExtra("URL", url);
		startActivity(intent);
	}
	
	private Animation locationPBAnim = null;
	private View btnShaiXuan = null; 
	
	/**
	 * A value of "-1" means no filter, so reload appends a parameter only when its value differs
	 * from "-1".
	 */
	private String priceParam = "-1";
	private String paymentParam = "-1";
	private String zonelevelParam = "-1"; 
	
	/**
	 * Runs on any dismissal and always posts MSG_RELOAD, so the page reloads even when the
	 * selection is unchanged.
	 */
	private DialogInterface.OnDismissListener mOnShaiXuanListener = new DialogInterface.OnDismissListener() {
		@Override
    	public void onDismiss(DialogInterface dialog) {
			ShaiXuanDialog dlg = (ShaiXuanDialog)dialog;
			priceParam = dlg.selPrice;
			paymentParam = dlg.selPayment;
			zonelevelParam = dlg.selZonelevel;
			Log.d("YKQ", String.format("%s:%s:%s", priceParam, paymentParam, zonelevelParam));
			
			mHandler.sendEmptyMessage(MSG_RELOAD);
		}
	};
	
	@SuppressLint("SetJavaScriptEnabled")  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_zone_layout);
        
        wd = new WaitingDialog(this);
        
        findViewById(R.id.map_btn_pad).setOnClickListener(btnOnClickListener);
		findViewById(R.id.arpro_btn_pad).setOnClickListener(btnOnClickListener);
		btnShaiXuan = findViewById(R.id.btnShaiXuan);
		btnShaiXuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Seeded with the current filters before init so the dialog opens on the previous
				// selection.
				ShaiXuanDialog dlg = new ShaiXuanDialog(NearbyZoneActivity.this);
				dlg.selPrice = priceParam;
				dlg.selPayment = paymentParam;
				dlg.selZonelevel = zonelevelParam;
				dlg.setOnDismissListener(mOnShaiXuanListener);
				dlg.init();
				dlg.show();
			}
		});
        
        webView = (SimpleWebView)this.findViewById(R.id.webView);
        webView.initDefault();
        webView.setDebug(true, TAG);
        
        YkqApplication app = (YkqApplication)getApplicationContext();
        app.registerComponent(TAG);
        
        webView.setExtraUrlParam("mac="+app.mac);
        
        // tel: links open the dialer with the number filled in; every other link opens in
        // WebPageActivity with this view's extra parameters added.
        webView.setShouldOverrideUrlLoading(new SimpleWebView.ShouldOverrideUrlLoading() {
			public void shouldOverrideUrlLoading(String url) {
				if(url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} else {
					String lurl = SimpleWebView.genUrl(url, webView.getExtraUrlParam());
					Intent intent = new Intent(NearbyZoneActivity.this, WebPageActivity.class);	
					intent.putExtra("URL", lurl);
					startActivity(intent);
				}
			}
		});
        
        webView.setOnPageStarted(new SimpleWebView.OnPageStarted() {
			public void onPageStarted() {
				if (!wd.isShowing())
					wd.show();		
			}			
		});
        
        webView.setOnPageFinished(new SimpleWebView.OnPageFinished() {
			public void onPageFinished() {
				YkqApplication app = (YkqApplication)getApplicationContext();
				app.resetComponentState(TAG);
				if (wd.isShowing())
					wd.dismiss();
			}	        	
        });
        
        webView.setOnProgressChanged(new SimpleWebView.OnProgressChanged() {
			public void onProgressChanged(int newProgress) {
				// Past 70 percent the waiting dialog is hidden early and the button animation
				// starts; the isShowing check stops this from repeating on later progress steps.
				if (newProgress > 70) {
					if (wd.isShowing()) {			
						findViewById(R.id.arpro_btn).startAnimation(locationPBAnim);
						wd.dismiss();
					}
				}
			}			
		});
        
        // The base URL is server protocol plus host from YkqApplication, then the resource path,
        // then the mac parameter. Both loaders append to a copy and leave this field unchanged.
        url = NearbyZoneActivity.this.getResources().getString(R.string.url_nearby_zone);
        
        url = app.serverProtocol + app.wapServer + url;
        url = SimpleWebView.genUrl(url, "mac="+app.mac);

        app.registerComponent(TAG);

        locationPBAnim = AnimationUtils.loadAnimation(this, R.anim.icon_roate); //实例化一个动画
        LinearInterpolator lir = new LinearInterpolator(); //设置速度
        locationPBAnim.setInterpolator(lir); //设置速度变化
    }
    
    /**
     * Loads only when app.getComponentState(TAG) is true. Location comes from the chosen city when
     * one is set, otherwise from service.myLocation, otherwise it is left out; the literal "&"
     * expects url to already hold a query string.
     */
    private void checkReload() {
    	YkqApplication app = (YkqApplication)getApplicationContext();
    	Boolean state = app.getComponentState(TAG);
		if (state) {
			City city = app.getCity();
			String lurl = url;
			if (city != null) {
				lurl = lurl + "&lat=" + city.lat + "&lng=" + city.lng;
			} else {
				if (service.myLocation != null) {
					lurl = lurl + "&lat=" + service.myLocation.getLatitude() + "&lng=" + service.myLocation.getLongitude();
				}
			}
			
			Log.d("YKQ", "NearbyZoneActivity:" + lurl );
			
			webView.loadUrl(lurl);
		}
    }
    
    /**
     * Uses the same location rule as checkReload but skips the state check and clears only the
     * in-memory cache before loading. With priceParam "2" and the others "-1", only select_price=2
     * is added.
     */
    private void reload() {
    	YkqApplication app = (YkqApplication)getApplicationContext();
		City city = app.getCity();
		String lurl = url;
		if (city != null) {
			lurl = lurl + "&lat=" + city.lat + "&lng=" + city.lng;
		} else {
			if (service.myLocation != null) {
				lurl = lurl + "&lat=" + service.myLocation.getLatitude() + "&lng=" + service.myLocation.getLongitude();
			}
		}
		
		if (!priceParam.equals("-1"))
			lurl = SimpleWebView.genUrl(lurl, "select_price=" + priceParam);
		
		if (!paymentParam.equals("-1"))
			lurl = SimpleWebView.genUrl(lurl, "pay_type=" + paymentParam);
		
		if (!zonelevelParam.equals("-1"))
			lurl = SimpleWebView.genUrl(lurl, "level=" + zonelevelParam);
		
		Log.d("YKQ", "WebPageActivity:" + lurl );
		
		webView.clearCache(false);
		webView.loadUrl(lurl);
		
    }
    
    /**
     * Message 0, posted from onResume, restarts the button animation and calls checkReload;
     * MSG_RELOAD calls reload; any other message goes to the default dispatch.
     */
    private Handler mHandler = new Handler (){
		@Override
		public void dispatchMessage(Message msg) {			
			switch (msg.what) {
			case 0:
				findViewById(R.id.arpro_btn).startAnimation(locationPBAnim);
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
    
    @Override
	protected void onResume() {
		super.onResume();
		
		mHandler.sendEmptyMessageDelayed(0, 100);
	}
    
	@Override
	protected void onDestroy() {
		if (wd != null) {
			wd.dismiss();
		}
		// Drops a pending delayed message 0 so checkReload cannot run after the activity is
		// destroyed.
		mHandler.removeMessages(0);
		super.onDestroy();
	}
	
}

/*
 * Splash screen that shows a start view for two seconds, then either walks a first-time user
 * through four slide pages or goes straight to MainActivity. The two-second wait is a delayed
 * message 0 on mHandler. Its handler calls isFirstTime, which also records in the "AppData"
 * preferences that the first run has happened, so the pages appear only on the first launch. A
 * channel value from the manifest meta-data picks an extra icon for the start view. Leaving the
 * pages by the last page's button or by sliding past the end opens MainActivity and finishes this
 * screen.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.torverex.android.widget.SlideView;

@SuppressLint("HandlerLeak")
public class GuideActivity extends Activity {

	private Handler mHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:{// 导航页
							// isFirstTime writes the flag on its first call, so a second call
							// would return false.
							if (isFirstTime()) {
								findViewById(R.id.startPageView).setVisibility(
										View.GONE);
								showLeadPage();
							} else
								nextActivity();
						}
						break;
					case 1:
						nextActivity();
						break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	
	// 页面改变监听
	private SlideView.OnSlideListener listener = new SlideView.OnSlideListener() {
		
		@Override
		public int onHead(int position, View pageView) {
			return 1;
		}

		@Override
		public int onEnd(int position, View pageView) {
			nextActivity();
			return 0;
		}

		@Override
		public void onPreEnter(int position, View pageView) {

			// Lights the dot whose index matches the page being entered and dims the rest; the dot
			// count comes from the layout, not from the page count.
			ViewGroup iconsView = (ViewGroup) findViewById(R.id.guide_cover_icons);
				int count = iconsView.getChildCount();
				for (int i = 0; i < count; i++) {
					ImageView iv = (ImageView) iconsView.getChildAt(i);
						if (position==i)//显示为点亮状态
							iv.setImageResource(R.drawable.guide_page_light_on);
						else
							iv.setImageResource(R.drawable.guide_page_light_off);
				}
		}

		@Override
		public void onPreLeave(int position, View pageView) {

		}
	};
	
	private String channel = null; 
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page);
	
		
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);       
			if(appInfo != null){
				// A missing meta-data bundle throws inside the try and leaves channel null, so no
				// icon is shown.
				channel = appInfo.metaData.getString("UMENG_CHANNEL");  
			}
		} catch (Exception ex) {  
			ex.printStackTrace();
		}
		
		ImageView cpIcon = (ImageView) findViewById(R.id.cpIcon);
		// Only the two listed channel values show an icon; any other value leaves cpIcon as the
		// layout sets it.
		if (!TextUtils.isEmpty(channel)) {
			if ("baidu".equals(channel)) {
				cpIcon.setImageResource(R.drawable.baidu);
				cpIcon.setVisibility(View.VISIBLE);
			} else if ("360".equals(channel)) {
				cpIcon.setImageResource(R.drawable.chl360);
				cpIcon.setVisibility(View.VISIBLE);
			}
		}		
		
		showGuidePage();
	}

	@Override
	protected void onDestroy() {
		// A splash left before its two seconds opens nothing.
		mHandler.removeMessages(0);
		super.onDestroy();
	}

	// 进入下一个页面
	public void nextActivity() {
		Intent intent = new Intent(GuideActivity.this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so pressing back in MainActivity does
		// not return here.
		finish();
	}

	// 显示启动页
	public void showGuidePage() {
		findViewById(R.id.startPageView).setVisibility(View.VISIBLE);
		// Message 0 fires after two seconds, and the handler picks the next step then.
		mHandler.sendEmptyMessageDelayed(0, 2000);
	}

	// 显示引导页
	public void showLeadPage() {

		// 加载页面
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Pages are inflated against the decor view only to get layout parameters; attachToRoot is
		// false, and SlideView adds them itself.
		ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
		findViewById(R.id.slideViewCover).setVisibility(View.VISIBLE);
		SlideView slideView = (SlideView) findViewById(R.id.slideView);
		
		ViewGroup[] guidePageView = {
				(ViewGroup) inflater.inflate(R.layout.guide_page1, rootView,false),
				(ViewGroup) inflater.inflate(R.layout.guide_page2, rootView,false),
				(ViewGroup) inflater.inflate(R.layout.guide_page3, rootView,false),
				(ViewGroup) inflater.inflate(R.layout.guide_page4, rootView,false) };
		
		for (int i = 0; i < guidePageView.length; i++) {
			slideView.addSubView(guidePageView[i]);
		}
		slideView.setOnSlideListener(listener);
		slideView.initSubview();
		
		// Only the last page carries the button that ends the guide.
		View btn = guidePageView[guidePageView.length - 1].findViewById(R.id.button_mashangtiyan);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				nextActivity();					
			}
		});
	}
	

	public boolean isFirstTime() {
		// 取得相应的值，如果没有该值，说明还未写入，用"0"作为默认值
		YkqApplication app = (YkqApplication) getApplicationContext();
		// A missing "first" value or a stored "0" means a first run; any other stored value means
		// it is not.
		SharedPreferences sp = getSharedPreferences("AppData", Context.MODE_PRIVATE);
		String isFirstRun = sp.getString("first", "0");
		
		if(!isFirstRun.equals("0"))
			app.firstRun = false;
		else
		{
			// commit writes synchronously, so the flag is saved before the pages are shown.
			sp.edit().putString("first", "1").commit();
			app.firstRun = true;
		}
			
		// The result is also stored on the application object.
		return app.firstRun;
	}


	public void initView() {
    	Log.d("YKQ", "GuideActivity:initView()");

		
		// Builds the guide pages and then also starts the two-second splash timer.
		showLeadPage();
		showGuidePage();
	}

	public String getVersionName() {

		PackageManager manager = this.getPackageManager();

		String versionName = null;

		try {

			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// The version string is a fixed prefix, then "V", then the package version name; it
			// stays null if the package lookup fails.
			versionName = "\u7248\u672c\u53f7" + "\u3000" + "V"
					+ info.versionName;

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		return versionName;
	}	
}

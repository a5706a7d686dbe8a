/*
 * Hosts three child activities inside one FrameLayout, switched by a MenuBar. On creation it reads
 * settings, starts a VsapiServer task and fetches province data in the background into the
 * application object, retrying every second while the result is null. Messages on handler drive
 * the retries and the server-ready step. Back is intercepted so that two presses within 3000 ms
 * shut the app down.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import java.util.List;

import net.torverex.android.data.VsapiDataManager;
import net.torverex.android.entity.Province;
import net.torverex.android.library.logic.ProjectManager;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.util.VsapiServer;
import net.torverex.android.main.MenuBar;
import net.torverex.android.util.DeviceUtils;

public class MainActivity extends ActivityGroup {
	
	public static  final int MSG_DOWNLOAD_START = 100;
	public static  final int MSG_EXIT = 101;
	public static  final int MSG_RELOAD_DATA = 102;
	
	/**
	 * Built in onCreate from protocol, server and path, then read by GetDataTask on its worker
	 * thread.
	 */
	private static String cityUrl = null;
	
	private MenuBar menuBar = null;
	private FrameLayout workView = null;
	/**
	 * Time of the last counted back press; 0 means none yet.
	 */
	private long exitTimeStamp = 0;
	
	/**
	 * A first press, or one more than 3000 ms after the last, shows a toast and restarts the
	 * window. Example: a press at 10000 then one at 12500 (2500 apart) exits, while one at 14000
	 * (4000 apart) only shows the toast and stores 14000.
	 */
	private void onExit()
	{
		if (exitTimeStamp == 0) {
			exitTimeStamp = System.currentTimeMillis();
			Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
		}
		else if (System.currentTimeMillis() - exitTimeStamp > 3000) {
			exitTimeStamp = System.currentTimeMillis();
			Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
		}
		else {
			((YkqApplication)getApplicationContext()).changeCity(null);
			finish();
			// Stops vsapi on its own thread, so the call does not run on the main thread.
			new Thread(){
				public void run(){
					vsapi.stop();
					}
				}.start();
			service.isstop=true;
			stopService(new Intent(this,service.class));			
		}
	}

	private MenuBar.OnMenuSelector onMenuSelector = new MenuBar.OnMenuSelector(){
		@Override
		public void onSelect(View menuItem, final int menuItemPos) {
			setWorkView(menuItemPos);
		}		
	};
	
	/**
	 * Each position has a fixed id; any position other than 0, 1 or 2 leaves actView null and the
	 * current view in place.
	 */
	private void setWorkView(int position){
		
		View actView = null;
		LocalActivityManager lam = getLocalActivityManager();
		switch(position) {
		case 0:
			actView = lam.startActivity("NearbyZoneActivity", new Intent(MainActivity.this, NearbyZoneActivity.class)).getDecorView();
			break;
		case 1:
			actView = lam.startActivity("TicketActivity", new Intent(MainActivity.this, TicketActivity.class)).getDecorView();
			break;
		case 2:
			actView = lam.startActivity("NewMoreActivity", new Intent(MainActivity.this, NewMoreActivity.class)).getDecorView();
			break;
		}
		if (actView != null) {
			// Only one child view is shown at a time; the previous one is removed first.
			workView.removeAllViews();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			workView.addView( actView, lp);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		
		ProjectConfig.readSystemSetting(this);
		// Runs in the background and reports back to handler with MSG_SERVER_READY.
		new VsapiServer(handler, this).execute(0);

		menuBar = (MenuBar)findViewById(R.id.menuBar);
		menuBar.init();
		menuBar.setOnMenuSelector(onMenuSelector);
		workView = (FrameLayout)findViewById(R.id.workView);	
		
		YkqApplication app = ((YkqApplication)getApplicationContext());
		// LocalZoneActivity appends this mac to its page URLs, so it is set here before any child
		// page loads.
		app.mac = DeviceUtils.getWifiMac(this);
		String configValue = getResources().getString(R.string.ykq_wap_server);
		if (configValue != null) {
			app.wapServer = configValue;
		}
		configValue = getResources().getString(R.string.ykq_wap_server_protocol);
		if (configValue != null) {
			app.serverProtocol = configValue;
		}
		cityUrl = getResources().getString(R.string.url_city);
		// Joined with no separator, so the three resource strings must fit together as written.
		cityUrl = app.serverProtocol + app.wapServer + cityUrl;

		if (cityUrl != null) {
			new GetDataTask().execute(0);
		}		
		
		menuBar.setSelectedMenu(1);
		// Starts on position 1 and marks that item in the menu bar.
		setWorkView(1);
	}

	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case MSG_DOWNLOAD_START:
				break;
			case MSG_EXIT:
				onExit();
				break;
			// MSG_SERVER_READY queues MSG_DOWNLOAD_START after 60000 ms. That case does nothing when
			// it arrives.
			case VsapiServer.MSG_SERVER_READY:
				handler.sendEmptyMessageDelayed(MSG_DOWNLOAD_START, 60000);
				ProjectManager.getProjectManager(MainActivity.this);
				break;
			case MSG_RELOAD_DATA:
				if (cityUrl != null)
					new GetDataTask().execute(0);
				break;
			default:
				super.handleMessage(msg);
			}
		}
		
	};
	
	//获取省份地区信息
	class GetDataTask extends AsyncTask<Integer, Integer, List<Province>> {

		 protected void onPreExecute() {
		 }
		
		 @Override
		protected List<Province> doInBackground(Integer... params) {
			 // Runs on a worker thread; a null result is treated as failure in onPostExecute.
			 return VsapiDataManager.getProvinceZones(cityUrl);
		 }
		
		 protected void onPostExecute(List<Province> result) {
			 Log.d("YKQ","[MainActivity.GetDataTask]:" + cityUrl);
			 // A successful list replaces app.provinces. A null result queues MSG_RELOAD_DATA for
			 // 1000 ms later, which starts another fetch.
			 if (result!= null) {
				YkqApplication app = (YkqApplication)getApplicationContext();
				app.provinces = result;
			 }
			 else {
				 handler.sendEmptyMessageDelayed(MSG_RELOAD_DATA, 1000);
			 }
			 super.onPostExecute(result);
		 }
	}
	
	protected void onResume() {
		// Reads VIEWID from the launching intent, which is 1 when LocalZoneActivity sent it. The 0
		// to 2 check matches the cases in setWorkView, and the default -1 keeps the current view.
		int viewid = getIntent().getIntExtra("VIEWID",-1);
		if (viewid > -1 && viewid < 3) {
			menuBar.setSelectedMenu(viewid);
			setWorkView(viewid);
		}
		super.onResume();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Consumes Back on key down so it goes to onExit instead of the default handling;
			// every other key event goes to super.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				ret = true;
				onExit();
			}
			break;
		}
		
		if (!ret) ret = super.dispatchKeyEvent(event);

		return ret;
	}
}

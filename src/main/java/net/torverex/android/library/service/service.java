/*
 * Keeps a LocationServiceManager running and publishes each location fix through static fields.
 * onCreate builds the manager, initialises it, registers the listener and starts it, in that
 * order. onDestroy unregisters the listener and stops the manager. It then starts the service
 * again unless isstop was set to true beforehand.
 */
package net.torverex.android.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.torverex.android.library.map.ILocationListener;
import net.torverex.android.library.map.MyLocation;
import net.torverex.android.library.map.location.LocationServiceManager;

/**
 * 定位服务: 运行 LocationServiceManager, 把最近一次定位 (GCJ-02) 放在 myLocation 里
 */
public class service extends Service {
	/** 最近一次定位 (GCJ-02), 还没有定位时为 null */
	public static MyLocation myLocation = null;
	/** 是否已定位成功 */
	public static boolean bSuccess = false;
	/** 程序退出时在 stopService 之前置为 true; 否则服务被结束后会重新启动 */
	public static boolean isstop = false;

	private LocationServiceManager lsm = null;

	private ILocationListener locationListener = new ILocationListener() {
		@Override
		public void onLocationChange(MyLocation location, int status) {
			// Publishes a fresh copy rather than the passed object. myLocation is always replaced
			// whole and never changed in place.
			MyLocation temp = new MyLocation();
			location.copyTo(temp);
			myLocation = temp;
			bSuccess = true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isstop = false;
		lsm = new LocationServiceManager(this);
		lsm.init();
		lsm.registerLocationListener(locationListener);
		lsm.start();
	}

	@Override
	public void onDestroy() {
		lsm.unregisterLocationListener(locationListener);
		lsm.stop();
		super.onDestroy();
		if (!isstop) {
			startService(new Intent(this, service.class));
		}
	}
}

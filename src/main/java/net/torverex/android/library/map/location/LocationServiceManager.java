/*
 * Combines a GPSLocationer and bdLocation behind one location service chosen by type, and forwards
 * every fix into the inherited myLocation and dispatchMyLocation. init must come before start,
 * because it initialises both services and attaches the two inner listeners. In LOCATION_TYPE_AUTO
 * only GPS is started. The GPS listener then switches bdLocation on when GPS reports a non-normal
 * status and off again on a normal one.
 */
package net.torverex.android.library.map.location;

import android.content.Context;
import android.widget.Toast;

import net.torverex.android.library.map.ILocationListener;
import net.torverex.android.library.map.MyLocation;

/**
 * 定位服务管理
 */
public class LocationServiceManager extends AbstractLocationService {
	public static final int LOCATION_TYPE_GPS = 0;
	public static final int LOCATION_TYPE_BAIDU = 1;
	public static final int LOCATION_TYPE_AUTO = 2;
	
	public GPSLocationer gpsLocation = null;
	public BaiDuLocationer bdLocation = null;
	private int type = LOCATION_TYPE_AUTO;
	private Context context = null;
	/**
	 * Volatile flag that tracks whether the auto fallback has started bdLocation, so repeated
	 * failure statuses start it only once.
	 */
	private volatile boolean bdIsStarted = false;
	
	public LocationServiceManager(Context context) {
		super(context);
		
		this.context = context;
		gpsLocation = new GPSLocationer(context);
		bdLocation = new BaiDuLocationer(context);
	}
	
	public LocationServiceManager(Context context, int type) {
		super(context);
		
		this.context = context;
		this.type = type;
		gpsLocation = new GPSLocationer(context);
		bdLocation = new BaiDuLocationer(context);
	}
	
	/** GPS定位监听器 */
	private ILocationListener gpsLocationListener = new ILocationListener(){
		@Override
		public void onLocationChange(MyLocation location, int status) {
			// Example: in auto mode a STATUS_NO_SATELLITE update starts bdLocation, and the next
			// STATUS_NORMAL update stops it.
			if(status != GPSLocationer.STATUS_NORMAL && type == LOCATION_TYPE_AUTO && !bdIsStarted) {
				bdLocation.start();
				bdIsStarted = true;
			} else if(status == GPSLocationer.STATUS_NORMAL && type == LOCATION_TYPE_AUTO && bdIsStarted) {
				bdLocation.stop();
				bdIsStarted = false;
			}
			
			if(location != null) {
				location.copyTo(myLocation);
				dispatchMyLocation();
			}
		}
		
	};
	
	/** 百度定位监听器 */
	private ILocationListener bdLocationListener = new ILocationListener(){
		@Override
		public void onLocationChange(MyLocation location, int status) {
			if(location != null) {
				location.copyTo(myLocation);
				dispatchMyLocation();
			}
		}
		
	};
	
	@Override
	public void init() {
		gpsLocation.init();
		// The toast appears only in GPS-only mode; in other modes a failed registration is silent.
		if(!gpsLocation.registerLocationListener(gpsLocationListener) &&
				type == LOCATION_TYPE_GPS) {
			Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
		}
		
		bdLocation.init();
		bdLocation.registerLocationListener(bdLocationListener);
	}

	@Override
	public void start() {
		if(type == LOCATION_TYPE_BAIDU) {
			bdLocation.start();
		} else if(type == LOCATION_TYPE_GPS) {
			gpsLocation.start();
		} else {
			// Auto mode and any unrecognised type start GPS alone; bdLocation joins only through
			// the fallback in gpsLocationListener.
			gpsLocation.start();
		}
	}

	@Override
	public void stop() {
		gpsLocation.stop();
		bdLocation.stop();
	}
}

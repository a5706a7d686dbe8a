/*
 * Stands in for the Baidu location SDK (LocationClient / BDLocation) that the network location
 * source used. It takes network fixes from the system LocationManager's NETWORK_PROVIDER and
 * reports them in GCJ-02, as that SDK did with coordinate type "gcj02".
 */
package net.torverex.android.library.map.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.torverex.android.library.map.ILocationListener;
import net.torverex.android.library.map.MapCoordType;
import net.torverex.android.library.map.MapPoint;
import net.torverex.android.library.map.MapUtil;
import net.torverex.android.library.map.MyLocation;

/**
 * 网络定位实现
 */
public class BaiDuLocationer implements ILocationService, LocationListener {
	private Context context = null;
	private LocationManager lm = null;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * One instance is reused for every fix, so listeners receive the same object each time. They
	 * should copyTo it if they need to keep a past value.
	 */
	private MyLocation myLocation = new MyLocation();
	/**
	 * Only one listener is held at a time. A second registration replaces the first.
	 */
	private ILocationListener locationListener = null;

	public BaiDuLocationer(Context context) {
		this.context = context;
	}

	@Override
	public boolean registerLocationListener(ILocationListener locationListener) {
		// Replaces any earlier listener, which then receives no more updates.
		this.locationListener = locationListener;
		return true;
	}

	@Override
	public void start() {
		// init must have run first, or lm is still null and this throws. Network fixes are asked
		// for at least 2000 ms apart, with no minimum distance.
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 0F,
				this);
	}

	@Override
	public void stop() {
		lm.removeUpdates(this);
	}

	@Override
	public void init() {
		// Must come before start and stop, which both use lm.
		lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public boolean unregisterLocationListener(
			ILocationListener locationListener) {
		// Clears the listener whatever argument is given, even one that was never registered.
		this.locationListener = null;
		return true;
	}

	public void onLocationChanged(Location location) {
		// The system reports fixes in WGS-84, so the point is tagged that way before conversion.
		MapPoint p = new MapPoint(MapCoordType.WGS84);
		p.setLatitude(location.getLatitude());
		p.setLongitude(location.getLongitude());
		// coordCovert returns a new GCJ-02 point for positions inside the China box, and the same
		// coordinates for positions outside it.
		p = MapUtil.coordCovert(p, MapCoordType.GCJ02);

		// The fix's own epoch milliseconds are formatted with the device's default time zone, not
		// the time the fix was received.
		myLocation.setTime(sdf.format(new Date(location.getTime())));
		myLocation.setLatitude(p.getLatitude());
		myLocation.setLongitude(p.getLongitude());
		myLocation.setAltitude(location.getAltitude());
		myLocation.setRadius(location.getAccuracy());

		// With no listener registered, the fix still updates myLocation but no one is told.
		if (locationListener != null) {
			locationListener.onLocationChange(myLocation,
					GPSLocationer.STATUS_NORMAL);
		}
	}
}

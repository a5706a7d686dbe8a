/*
 * Turns Android GPS provider callbacks into MyLocation updates, each with a status code, for one
 * ILocationListener. init must run first: it fetches the LocationManager, pushes the last known
 * fix from the best enabled provider and adds the GPS status listener. registerLocationListener
 * and start both depend on that manager. Location, provider and satellite callbacks all funnel
 * into updateLocation, which rewrites the single shared myLocation in GCJ02 coordinates and hands
 * it to the listener with STATUS_NORMAL or one of the failure codes. stop removes both the update
 * listener and the status listener.
 */
package net.torverex.android.library.map.location;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.torverex.android.library.map.ILocationListener;
import net.torverex.android.library.map.MapCoordType;
import net.torverex.android.library.map.MapPoint;
import net.torverex.android.library.map.MapUtil;
import net.torverex.android.library.map.MyLocation;

/**
 * GPS定位实现
 */
public class GPSLocationer implements ILocationService, LocationListener,
		GpsStatus.Listener {
	/**
	 * Status codes sent with each update; any value other than STATUS_NORMAL tells the listener
	 * that the GPS fix is not current.
	 */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_STOP_SERVICE = 1;
	public static final int STATUS_OUT_SERVICE = 2;
	public static final int STATUS_NO_SATELLITE = 3;

	private static String TAG = "";
	private Context context = null;
	private LocationManager lm = null;
	private SimpleDateFormat sdf = new SimpleDateFormat("");
	/**
	 * One instance is reused for every update, so a call with a null location dispatches the
	 * previous fix values together with the new status.
	 */
	private MyLocation myLocation = new MyLocation();
	private ILocationListener locationListener = null;

	public GPSLocationer(Context context) {
		this.context = context;
	}

	@Override
	public boolean registerLocationListener(ILocationListener locationListener) {
		// Fails when init has not yet created the manager or when the GPS provider is turned off;
		// the listener is then left unchanged.
		if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		}

		this.locationListener = locationListener;
		return true;
	}

	@Override
	public void start() {
		// Asks for GPS fixes at least 2000 ms apart and only after a move of at least 10 metres;
		// init must have run first, or lm is still null.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 10.0F,
				this);
	}

	@Override
	public void stop() {
		lm.removeUpdates(this);
		lm.removeGpsStatusListener(this);
	}

	@Override
	public void init() {
		lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Passing true limits the choice to enabled providers; a null result means none match, so
		// no initial update is sent.
		String bestProvider = lm.getBestProvider(getCriteria(), true);

		Location location = null;
		if (bestProvider != null) {
			location = lm.getLastKnownLocation(bestProvider);
			updateLocation(location, STATUS_NORMAL);
		}
		lm.addGpsStatusListener(this);
	}

	public void onLocationChanged(Location location) {
		updateLocation(location, STATUS_NORMAL);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.AVAILABLE:
			Log.i(TAG, "");
			break;
		case LocationProvider.OUT_OF_SERVICE:
			Log.i(TAG, "");
			// Out of service and temporarily unavailable map to different codes, and no location
			// is passed, so only the status changes.
			updateLocation(null, STATUS_OUT_SERVICE);
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.i(TAG, "");
			updateLocation(null, STATUS_STOP_SERVICE);
			break;
		}
	}

	public void onProviderEnabled(String provider) {
		Location location = lm.getLastKnownLocation(provider);
		updateLocation(location, STATUS_NORMAL);
	}

	public void onProviderDisabled(String provider) {
		updateLocation(null, STATUS_STOP_SERVICE);
	}

	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			Log.i(TAG, "");
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			Log.i(TAG, "");
			GpsStatus gpsStatus = lm.getGpsStatus(null);
			// 获取卫星颗数的默认最大值
			int maxSatellites = gpsStatus.getMaxSatellites();
			Log.i(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + maxSatellites + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			// An empty satellite list is reported as STATUS_NO_SATELLITE; a non-empty list sends
			// nothing here.
			if(!gpsStatus.getSatellites().iterator().hasNext()) {
				updateLocation(null, STATUS_NO_SATELLITE);
			}
			break;
		case GpsStatus.GPS_EVENT_STARTED:
			Log.i(TAG, "");
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			Log.i(TAG, "");
			break;
		}
	}

	/**
	 * 更新位置
	 * 
	 * @param location
	 */
	private void updateLocation(Location location, int status) {
		// The fields are refreshed only for a real fix; the dispatch below still runs on null, so
		// failure statuses reach the listener.
		if (location != null && locationListener != null) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(location.getTime());

			MapPoint p = new MapPoint(MapCoordType.WGS84);
			p.setLatitude(location.getLatitude());
			p.setLongitude(location.getLongitude());
			// The raw fix is tagged WGS84 and converted to GCJ02 through MapUtil.coordCovert
			// before it is stored.
			p = MapUtil.coordCovert(p, MapCoordType.GCJ02);

			myLocation.setTime(sdf.format(c.getTime()));
			myLocation.setLatitude(p.getLatitude());
			myLocation.setLongitude(p.getLongitude());
			myLocation.setAltitude(location.getAltitude());
		}

		if (locationListener != null) {
			locationListener.onLocationChange(myLocation, status);
		}
	}

	private Criteria getCriteria() {
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setSpeedRequired(false);
		c.setCostAllowed(false);
		c.setBearingRequired(false);
		c.setAltitudeRequired(false);
		c.setPowerRequirement(Criteria.POWER_LOW);
		return c;
	}

	@Override
	public boolean unregisterLocationListener(
			ILocationListener locationListener) {
		// Clears whichever listener is set, regardless of the argument.
		this.locationListener = null;
		return true;
	}
}

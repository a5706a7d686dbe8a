/*
 * Forwards location updates to an HTTP endpoint once url, session and zone have all been set
 * through the setters. Each onLocationChange copies those values and the coordinates into a Worker
 * and runs it on a new thread. The Worker posts them as form parameters, with the coordinates
 * scaled by 3600000, and only prints any failure.
 */
package net.torverex.android.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import net.torverex.android.library.map.ILocationListener;
import net.torverex.android.library.map.MyLocation;

import org.apache.http.client.ClientProtocolException;

public class LocationTracer implements ILocationListener{
	/**
	 * Null url or session, or zone -1, means not configured; updates are dropped until all three
	 * are set.
	 */
	String url=null;
	String session=null;
	int zone=-1;

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the session
	 */
	public String getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public void setSession(String session) {
		this.session = session;
	}

	/**
	 * @return the zone
	 */
	public int getZone() {
		return zone;
	}

	/**
	 * @param zone the zone to set
	 */
	public void setZone(int zone) {
		this.zone = zone;
	}

	@Override
	public void onLocationChange(MyLocation location, int statusCode) {
		if(session==null||url==null||zone==-1){
			return;
		}
		// Values are copied into the Worker, so later setter calls do not change a request already
		// started; each update starts its own thread.
		Runnable r=new Worker(url,session,zone,location.getLatitude(),location.getLongitude(),location.getAltitude());
		//线程启动
		new Thread(r).start();
	}

	public static class Worker implements Runnable{
		String url;
		String session;
		int zone;
		double latitude,longitude,altitude;

		public Worker(String url, String session, int zone,
				double latitude, double longitude, double altitude) {
			this.url = url;
			this.session = session;
			this.zone = zone;
			this.latitude = latitude;
			this.longitude = longitude;
			this.altitude = altitude;
		}

		@Override
		public void run() {
			net.torverex.android.util.SimpleHttpClient http=new net.torverex.android.util.SimpleHttpClient();
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("session", ""+session);
			params.put("zone", String.valueOf(zone));
			// Latitude 31.5 becomes 113400000.0, which String.valueOf renders as "1.134E8";
			// longitude and altitude use the same scaling.
			params.put("latitude", String.valueOf(latitude*3600000));
			params.put("longitude", String.valueOf(longitude*3600000));
			params.put("altitude", String.valueOf(altitude*3600000));
			try {
				// Any failure is printed and dropped, with no retry, so that location update is
				// lost.
				http.post(url, params);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

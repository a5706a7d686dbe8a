/*
 * Parses a point sent as JSON by page script into a MapPoi and posts it to the map screen's
 * handler as a message's obj. Also reports the device position as a "lat,lng" string, after
 * undoing the shift that MapUtil.getRectifyPoint applies. Each fix is cached in the "Location"
 * preferences, so a later call without a fix returns the last known value, or "-1,-1" when nothing
 * was ever stored.
 */
package net.torverex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import net.torverex.android.entity.MapPoi;
import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.map.MapUtil;
import net.torverex.android.library.service.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods here are called from the page's JavaScript and forward to the map screen's handler
 * (MapWebViewActivity or MapActivity).
 */
class JSCallMethod {
	Activity mapview;
	Handler handler;

	public JSCallMethod(MapWebViewActivity mapview) {
		this(mapview, mapview.handler);
	}

	public JSCallMethod(Activity mapview, Handler handler) {
		this.mapview = mapview;
		this.handler = handler;
	}

	public void backToMainPage() {
	}

	public void show(String poi) {
		Log.e("data", "==" + poi);
		Message msg = handler.obtainMessage();
		// readMapPoi returns null on bad JSON, so the handler can receive a message whose obj is
		// null.
		msg.obj = readMapPoi(poi);
		handler.sendMessage(msg);
	}

	private MapPoi readMapPoi(String poi) {
		MapPoi poiObj = new MapPoi();
		try {
			JSONObject obj = new JSONObject(poi);
			poiObj.title = obj.getString("title");
			poiObj.img = obj.getString("img");
			poiObj.province = obj.getString("province");
			poiObj.district = obj.getString("district");
			// buy_num and fdLevel are optional; every other field read here is required, and a
			// missing one makes the whole point null.
			if (!obj.isNull("buy_num"))
				poiObj.buyer = obj.getInt("buy_num");
			if (!obj.isNull("fdLevel"))
				poiObj.fdLevel = obj.getString("fdLevel");
			poiObj.fdZoneID = obj.getInt("fdZoneID");
			poiObj.fdListPrice = obj.getInt("fdListPrice");
			poiObj.fdPrice = obj.getInt("fdPrice");
			JSONArray jsa = obj.getJSONArray("location");
			// The location array holds longitude first and latitude second.
			poiObj.latitude = jsa.getDouble(1);
			poiObj.longitude = jsa.getDouble(0);
			Log.e("json", "==" + poiObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			poiObj = null;
		}
		return poiObj;
	}
	
	
	/**
	 * Estimates the reverse of getRectifyPoint by subtracting its forward shift once: if it maps
	 * (30.0, 120.0) to (30.002, 120.005), the result is (29.998, 119.995).
	 */
	private static double[] gcj2wgs(double clat, double clon) {
		CPoint point = MapUtil.getRectifyPoint(clat, clon);
		double g_lat = point.getLatitude();
		double g_lon = point.getLongitude();
		double d_lat=g_lat-clat;
		double d_lon=g_lon-clon;
        return new double[]{clat-d_lat,clon-d_lon};

	}
	
	public String location() {
		// -1 marks "no fix" for the check below.
		double lat = -1;
		double lng = -1;

		if (service.myLocation != null) {
			lat = service.myLocation.getLatitude();
			lng = service.myLocation.getLongitude();
			double[] temp = gcj2wgs(lat, lng);
			lat = temp[0];
			lng = temp[1];
		}

		SharedPreferences sp = mapview.getSharedPreferences("Location",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		String s;
		if (lat != -1 && lng != -1) {
			// Stored as strings so the fallback branch can return them unchanged.
			edit.putString("Latitude", "" + lat);
			edit.putString("Longitude", "" + lng);
			edit.commit();
			s = lat + "," + lng;
		} else {
			Toast.makeText(mapview, "获取当前位置失败", 10000).show();
			// Both keys must be present before the cached pair is used.
			if (sp.getString("Latitude", null) != null
					&& sp.getString("Longitude", null) != null) {
				s = sp.getString("Latitude", null) + ","
						+ sp.getString("Longitude", null);
			} else {
				s = "-1,-1";
			}
		}

		return s;
	}
}

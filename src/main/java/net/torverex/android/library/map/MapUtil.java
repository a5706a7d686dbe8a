/*
 * Converts points between WGS-84 and GCJ-02 and opens a map app at a point. coordCovert picks a
 * direction from the target type. wgs2gcj applies an offset made of polynomial and sine terms and
 * scaled by the ellipsoid, and gcj2wgs inverts it by iteration. Both return points outside a rough
 * China box unchanged.
 */
package net.torverex.android.library.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.torverex.android.library.maputils.CPoint;

/**
 * 坐标转换 (WGS-84 与 GCJ-02 互转, 中国境外不偏移) 和地图导航
 */
public class MapUtil {
	private static final double PI = Math.PI;
	/** 长半轴 */
	private static final double A = 6378245.0;
	/** 偏心率平方 */
	private static final double EE = 0.00669342162296594323;

	/**
	 * 坐标转换; 坐标系相同时原样返回
	 */
	public static MapPoint coordCovert(MapPoint p, MapCoordType type) {
		// Returns the same instance, not a copy, so a caller that changes the result also changes
		// the input point.
		if (p.getCoordType() == type) {
			return p;
		}
		double[] d;
		if (type == MapCoordType.GCJ02) {
			d = wgs2gcj(p.getLatitude(), p.getLongitude());
		} else {
			d = gcj2wgs(p.getLatitude(), p.getLongitude());
		}
		MapPoint r = new MapPoint(type);
		r.setLatitude(d[0]);
		r.setLongitude(d[1]);
		return r;
	}

	/**
	 * GPS坐标 (WGS-84) 纠偏为国测局坐标 (GCJ-02)
	 */
	public static CPoint getRectifyPoint(double lat, double lon) {
		double[] d = wgs2gcj(lat, lon);
		return new CPoint(d[0], d[1]);
	}

	/**
	 * 打开地图应用显示到该点的路线; 已启动返回 true
	 */
	public static boolean goToTraffic(Context context, double lat, double lon) {
		// Builds a geo: URI with the point both as the centre and as the query. The return is
		// false only when no app can handle the Intent.
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	private static boolean outOfChina(double lat, double lon) {
		// A rectangle in degrees, not a border. Lat 40, lon -74 fails the lon < 72.004 test, so
		// the point counts as outside and is left unchanged.
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	/**
	 * Returns {lat, lon} in degrees. The offsets below are computed around lon 105 and lat 35.
	 */
	private static double[] wgs2gcj(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new double[] { lat, lon };
		}
		// Each transform takes x = lon - 105 and y = lat - 35. For example, lat 35 and lon 105
		// give x = y = 0.
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		// magic is 1 - EE·sin²(lat). It feeds the curvature radii that turn the offsets into
		// degrees.
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Latitude uses the meridian radius A(1-EE)/magic^1.5 and longitude uses the parallel
		// radius A·cos(lat)/sqrt(magic). This makes the same offset shift longitude by more
		// degrees at higher latitudes.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		return new double[] { lat + dLat, lon + dLon };
	}

	/** wgs2gcj 的逆运算, 迭代逼近 */
	private static double[] gcj2wgs(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new double[] { lat, lon };
		}
		// The first guess is the GCJ-02 point itself. This works because the offset changes only
		// slowly from place to place.
		double wLat = lat;
		double wLon = lon;
		// Each pass moves the guess by the gap between its forward conversion and the target. It
		// stops after at most 10 passes.
		for (int i = 0; i < 10; i++) {
			double[] g = wgs2gcj(wLat, wLon);
			double eLat = g[0] - lat;
			double eLon = g[1] - lon;
			wLat -= eLat;
			wLon -= eLon;
			// The test runs after the correction is applied, so the returned guess already
			// includes the last step. It ends early once both gaps are below 1e-10 degrees.
			if (Math.abs(eLat) < 1e-10 && Math.abs(eLon) < 1e-10) {
				break;
			}
		}
		return new double[] { wLat, wLon };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
				* Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
		return ret;
	}
}

/*
 * Distance helper for latitude and longitude pairs given in degrees. For example, one degree of
 * latitude comes out as 111194.9 metres.
 */
package net.torverex.android.util;

/**
 * 地图计算工具
 */
public class MapUtils {
	/** 地球平均半径, 米 */
	private static final double EARTH_RADIUS = 6371000.0;

	/**
	 * 两点间的球面距离 (haversine), 单位米
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double dLat = radLat2 - radLat1;
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Rounding can push sqrt(h) just past 1 for nearly opposite points. The clamp keeps asin
		// from returning NaN.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}

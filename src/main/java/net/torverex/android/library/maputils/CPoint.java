/*
 * Holds one latitude/longitude pair. Both values are set once in the constructor and are only read
 * back through the getters.
 */
package net.torverex.android.library.maputils;

/**
 * 纠偏后的经纬度点 (MapUtil.getRectifyPoint 的结果)
 */
public class CPoint {
	private double latitude;
	private double longitude;

	public CPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

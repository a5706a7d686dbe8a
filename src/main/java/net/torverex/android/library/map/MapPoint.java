/*
 * Holds a latitude/longitude pair in degrees, tagged with the coordinate system it belongs to.
 */
package net.torverex.android.library.map;

/**
 * 带坐标系的经纬度点
 */
public class MapPoint {
	private MapCoordType coordType;
	/**
	 * Both coordinates start at 0 until they are set. The coordinate type is fixed when the point
	 * is built and has no setter.
	 */
	private double latitude = 0;
	private double longitude = 0;

	public MapPoint(MapCoordType coordType) {
		this.coordType = coordType;
	}

	public MapCoordType getCoordType() {
		return coordType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}

/*
 * A mutable position record with coordinates in degrees, altitude, accuracy radius and a
 * preformatted time string. Location sources fill one in and pass it to listeners.
 */
package net.torverex.android.library.map;

/**
 * 当前位置 (经纬度, 海拔, 精度半径和定位时间)
 */
public class MyLocation {
	private double latitude = 0;
	private double longitude = 0;
	private double altitude = 0;
	/** 精度半径, 米 */
	private float radius = 0;
	/**
	 * Already formatted text, or null when no fix has set it yet.
	 */
	private String time = null;

	public MyLocation() {
	}

	public MyLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** 复制到另一个对象 */
	public void copyTo(MyLocation location) {
		// Copies every field into the other object, so a listener can keep a snapshot while the
		// source keeps reusing its own instance.
		location.latitude = latitude;
		location.longitude = longitude;
		location.altitude = altitude;
		location.radius = radius;
		location.time = time;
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

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}

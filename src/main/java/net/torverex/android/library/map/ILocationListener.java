package net.torverex.android.library.map;

/**
 * 定位监听器
 */
public interface ILocationListener {

	/** 位置变化; status 为定位源的状态码 (GPSLocationer.STATUS_*) */
	public abstract void onLocationChange(MyLocation location, int status);
}

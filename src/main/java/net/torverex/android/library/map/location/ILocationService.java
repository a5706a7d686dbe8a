package net.torverex.android.library.map.location;

import net.torverex.android.library.map.ILocationListener;

/**
 * 地图定位服务接口
 */
public interface ILocationService {

	/** 注册定位监听器 */
	public abstract boolean registerLocationListener(
			ILocationListener locationListener);

	/** 启动定位服务 */
	public abstract void start();

	/** 停止定位服务 */
	public abstract void stop();

	/** 初试化定位服务 */
	public abstract void init();

	/** 注销定位监听器 */
	public abstract boolean unregisterLocationListener(
			ILocationListener locationListener);
}

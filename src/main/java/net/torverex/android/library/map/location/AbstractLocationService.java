/*
 * Base for location sources that keeps one current location and a list of listeners. Subclasses
 * update myLocation and then call dispatchMyLocation, which sends the same instance to each
 * registered listener.
 */
package net.torverex.android.library.map.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.map.ILocationListener;
import net.torverex.android.library.map.MyLocation;

/**
 * 定位服务基类: 保存当前位置并分发给已注册的监听器
 */
public abstract class AbstractLocationService implements ILocationService {
	protected MyLocation myLocation = new MyLocation();
	/**
	 * All access is synchronized on the list itself, so registering from one thread while another
	 * dispatches does not corrupt it.
	 */
	private List<ILocationListener> listeners = new ArrayList<ILocationListener>();

	public AbstractLocationService(Context context) {
	}

	@Override
	public boolean registerLocationListener(ILocationListener locationListener) {
		synchronized (listeners) {
			// The same listener added twice is stored only once, so it also gets only one callback
			// per dispatch.
			if (!listeners.contains(locationListener)) {
				listeners.add(locationListener);
			}
		}
		// Always true, including when the listener was already registered.
		return true;
	}

	@Override
	public boolean unregisterLocationListener(
			ILocationListener locationListener) {
		synchronized (listeners) {
			return listeners.remove(locationListener);
		}
	}

	/** 把当前位置分发给所有监听器 */
	protected void dispatchMyLocation() {
		List<ILocationListener> temp;
		synchronized (listeners) {
			// Dispatch iterates over a copy taken under the lock. A listener can unregister itself
			// inside its callback without a ConcurrentModificationException, and the lock is not
			// held while callbacks run.
			temp = new ArrayList<ILocationListener>(listeners);
		}
		for (ILocationListener l : temp) {
			l.onLocationChange(myLocation, GPSLocationer.STATUS_NORMAL);
		}
	}
}

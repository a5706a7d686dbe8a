/*
 * Keeps zone data for the visible map rectangle and reloads it only when a requested rectangle
 * reaches outside the one last loaded. refresh records the request under a lock and starts a
 * DataLoader if none is running. The loader queries around the rectangle's center, using a radius
 * taken from its corner distance. On a non-empty result it replaces poiData and records the loaded
 * rectangle in resultArea. Errors and empty results go to OnShowPoiView and leave both unchanged.
 */
package net.torverex.android.map;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import net.torverex.android.data.VsapiDataManager;
import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.map.MapUtil;
import net.torverex.android.util.MapUtils;

public class PoiView {
	private Context context = null;
	private OnShowPoiView onShowPoiView = null;
	private List<vsapiZone> poiData = new ArrayList<vsapiZone>();
	/**
	 * Holds maxLat, minLng, minLat and maxLng of the last loaded rectangle. It starts at zeros, so
	 * a first request with maxLat above 0 triggers a load.
	 */
	private double[] resultArea = new double[4];
	private double[] lastRequest = new double[4];
	private volatile boolean running = false;
	private volatile boolean needRefresh = false;
	private ReentrantLock lock = new ReentrantLock();
	
	public PoiView(Context context, OnShowPoiView onShowPoiView) {
		this.context = context;
		this.onShowPoiView = onShowPoiView;
	}
	
	public void refresh(double maxLat, double minLng, double minLat, double maxLng) {
		lock.lock();
		lastRequest[0] = maxLat;
		lastRequest[1] = minLng;
		lastRequest[2] = minLat;
		lastRequest[3] = maxLng;
		needRefresh = true;
		// A request inside the loaded area is skipped. With resultArea 31.3, 121.4, 31.1, 121.6, a
		// request of 31.2, 121.45, 31.15, 121.55 starts nothing, while raising maxLat to 31.4
		// starts a load. Requests made while a loader is running also start nothing.
		if (!running && (resultArea[0] < maxLat || resultArea[1] > minLng || resultArea[2] > minLat || resultArea[3] < maxLng)) {
			new DataLoader().execute(maxLat, minLng, minLat, maxLng);
			running = true;
		}
		lock.unlock();
	}
	
	class DataLoader extends AsyncTask<Double, Integer, List<vsapiZone>> {
		/** The rectangle this loader asks for, in refresh's argument order. */
		private Double[] area = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<vsapiZone> doInBackground(Double... params) {
			area = params;
			double lat1 = params[0];
			double lng1 = params[1];
			double lat2 = params[2];
			double lng2 = params[3];
			double lat = (lat1 + lat2) / 2;
			double lng = (lng1 + lng2) / 2;
			// The distance between opposite corners, truncated to int, serves as the search radius
			// around the midpoint.
			int radius = (int) MapUtils.getDistance(lat1, lng1, lat2, lng2);
			
			CPoint cp = MapUtil.getRectifyPoint(lat, lng);
			return VsapiDataManager.getZone("", null, 0, cp.getLongitude(), cp.getLatitude(), 0, 0, radius, 0, 500, 0, 0);
		}

		@Override
		protected void onPostExecute(List<vsapiZone> result) {
			// Every outcome ends this loader, so the next refresh may start another.
			running = false;
			if (result == null) {
				onShowPoiView.onError();
			} else if (result.size() == 0) {
				onShowPoiView.onDataEmpty();
			} else {
				synchronized (poiData) {
					poiData.clear();
					poiData.addAll(result);
					for (int i = 0; i < resultArea.length; i++) {
						// area is this loader's parameter array, so resultArea records the
						// rectangle that was asked for, not the span of the returned zones.
						resultArea[i] = area[i];
					}
				}
			}
		}
	}
	
	public interface OnShowPoiView {
		void removeAllPoiView();
		
		void showView(double lat, double lng, View view);
		
		void onError();
		
		void onDataEmpty();
		
		void onDataComplete();
	}
}

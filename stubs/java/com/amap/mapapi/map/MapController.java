// Stand-in for the AMap map SDK's MapController: moves and zooms its MapView.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Moves at once; the stand-in draws no pan. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.setZoom(zoomLevel);
		return mapView.getZoomLevel();
	}

	public boolean zoomIn() {
		int old = mapView.getZoomLevel();
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mapView.getZoomLevel();
		return setZoom(old - 1) != old;
	}
}

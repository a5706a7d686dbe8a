// Stand-in for the AMap map SDK's Projection: Web-Mercator between GeoPoints and view pixels at the MapView's centre and zoom.
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mapView.getMapCenter();
		double size = worldSize();
		out.x = (int) Math.round(worldX(in, size) - worldX(c, size) + mapView.getWidth() / 2);
		out.y = (int) Math.round(worldY(in, size) - worldY(c, size) + mapView.getHeight() / 2);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		double size = worldSize();
		double wx = worldX(c, size) + x - mapView.getWidth() / 2;
		double wy = worldY(c, size) + y - mapView.getHeight() / 2;
		double lng = wx / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	/** Width of the whole world in pixels: 256 at zoom 0, doubling per level. */
	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.getZoomLevel());
	}

	private static double worldX(GeoPoint p, double size) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * size;
	}

	private static double worldY(GeoPoint p, double size) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}
}

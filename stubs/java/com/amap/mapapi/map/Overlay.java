// Stand-in for the AMap map SDK's Overlay: something the MapView draws over the map.
package com.amap.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}

/*
 * Shows a map centred on the chosen city or, failing that, the device location, and fills it with
 * point views that PoiDataLoader builds for the area around the current map centre. Loads go
 * through mHandler's MSG_LOAD_DATA message, posted with a one-second delay after a location tap, a
 * drag that moved the centre, or a loader error. After a tap or a drag, any pending message is
 * cleared first, so a burst of them starts one load. preCenterLat and preCenterLng hold the centre
 * of the last load, so a drag back to the same spot does not reload. Tapping a point view whose
 * tag is an Integer opens WebPageActivity on the zone page for that id.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import net.torverex.android.entity.City;
import net.torverex.android.library.service.service;
import net.torverex.android.map.MapControlView;
import net.torverex.android.map.PoiDataLoader;

public class GoogleMapActivity extends MapActivity{

	//地图
	private  MapView mapView=null;
	//地图管理器
	private  MapController mapController=null;
	
	private MapControlView mcv;
	private MapControlView.OnMapControlListener mcListener=new MapControlView.OnMapControlListener(){

		@Override
		public void onZoomOut() {
			mapController.zoomOut();
		}

		@Override
		public void onZoomIn() {
			mapController.zoomIn();
		}

		@Override
		public void onLocation() {
			resetCenter();
			// Clearing the pending load before posting a new one means several taps within a
			// second start only one load.
			mHandler.removeMessages(MSG_LOAD_DATA);
			mHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 1000);
		}
	};
	
	private PoiDataLoader.OnShowPoiView mOnShowPoiView = new PoiDataLoader.OnShowPoiView() {
		
		@Override
		public void showView(double lat, double lng, View v) {
			// Degrees become integer microdegrees, truncated: 39.9087 gives 39908700.
			addPoiView(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), v);
		}
		
		@Override
		public void removeAllPoiView() {
			// This also removes locationView; onCompleted puts it back through resetLocation.
			mapView.removeAllViews();
		}
		
		@Override
		public void onError() {
			// Retries the load one second later. No retry limit exists, so a load that keeps
			// failing repeats every second while the screen is open.
			if (!isFinishing()) {
				mHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 1000);
			}
		}
		
		@Override
		public void onDataEmpty() {
			
		}
		
		@Override
		public void onCompleted() {
			resetLocation();
		}
	};

	private Animation poiShowAnimation = null;
	private LayoutInflater inflater = null;
	
	private City city = null;
	private String zoneUrl = null;
	
	private ImageView locationView = null;
	
	/**
	 * Microdegree centre of the most recent load, compared on touch release to skip a reload when
	 * the map did not move.
	 */
	int preCenterLat = 0;
	int preCenterLng = 0;
	
	/**
	 * Prefers the city from the application over the device fix; with neither, the map keeps its
	 * current centre.
	 */
	public void resetCenter() {
		GeoPoint point = null;
		if (city != null)
			point = new GeoPoint((int) (city.lat * 1E6), (int) (city.lng * 1E6));
		else if (service.myLocation != null) 
			point = new GeoPoint((int) (service.myLocation.getLatitude() * 1E6), (int) (service.myLocation.getLongitude() * 1E6));
		if (point != null) {
			mapController.setCenter(point);
			mapController.animateTo(point);
		}
	}
	
	/**
	 * Falls back to the map centre when there is no device fix, so the marker is still placed
	 * without a location.
	 */
	public void resetLocation() {
		GeoPoint point = null;
		if (service.myLocation != null)
			point = new GeoPoint((int) (service.myLocation.getLatitude() * 1E6), (int) (service.myLocation.getLongitude() * 1E6));
		else
			point = mapView.getMapCenter();
		if (point != null)
			addPoiView(point, locationView);
	}
	
	public static final int MSG_LOAD_DATA = 101;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		// Overriding dispatchMessage handles MSG_LOAD_DATA before handleMessage is reached; other
		// codes go to the default dispatch.
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA:
				loadData();
				break;
			default:
				super.dispatchMessage(msg);
				break;
			}
		};
	};
	
	private boolean isMove = false;
	/**
	 * A new loader is made for every load, using the centre as it is when this runs.
	 */
	private void loadData() {
		PoiDataLoader pl = new PoiDataLoader(inflater, mOnShowPoiView);
		GeoPoint point = mapView.getMapCenter();
		// Recorded before the load starts, so a drag released during loading is compared against
		// this centre.
		preCenterLat = point.getLatitudeE6();
		preCenterLng = point.getLongitudeE6();
		pl.setCenterPoint(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
		pl.execute(0);
	}
	
	public void addPoiView(GeoPoint point, View v){
		// Bottom-centre anchoring puts the bottom edge of the view on the point.
		v.setLayoutParams(new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER));
		v.startAnimation(poiShowAnimation);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object o = v.getTag();
				if (o != null) {
					// The tag must be an Integer zone id; views with no tag ignore taps.
					int id = (Integer) o;
					// zoneUrl already ends in "?skip=1", so the id is joined with "&", giving for
					// example ...?skip=1&zone_id=42.
					String lurl = zoneUrl + "&zone_id=" + id;
					Intent intent = new Intent(GoogleMapActivity.this,WebPageActivity.class);
					intent.putExtra("URL", lurl);
					startActivity(intent);
				}
			}
		});
		mapView.addView(v);
	}
	
	// 当前页是否显示路线
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_map_layout);	
		
		locationView = new ImageView(this);
		locationView.setImageResource(R.drawable.map_location_point_circle_icon);
		
		findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mapView=(MapView)findViewById(R.id.mapView);		
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
            	// A tap with no ACTION_MOVE leaves isMove false, so only drags can trigger a
            	// reload.
            	if(event.getAction() == MotionEvent.ACTION_MOVE)
            	{
            		isMove = true;
            	}
                else if(event.getAction() == MotionEvent.ACTION_UP){
                	if(isMove)
				    {	
                		GeoPoint point = mapView.getMapCenter();
				        if(preCenterLat != point.getLatitudeE6() || preCenterLng != point.getLongitudeE6())
				        {
				        	mHandler.removeMessages(MSG_LOAD_DATA);
				        	mHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 1000);
				        	 
				        }
				    }
                	isMove = false;
                }
				// Returning false lets the MapView still receive the event and pan.
				return false;
			}
		});
		//得到mMapView的控制权
		mapController=mapView.getController();
		//设置缩放级别
		mapController.setZoom(mapView.getMaxZoomLevel()-4);

		mcv = (MapControlView) this.findViewById(R.id.mapControlView);
		mcv.init();
		mcv.setMapControlListener(mcListener);
	
		poiShowAnimation = AnimationUtils.loadAnimation(GoogleMapActivity.this, R.anim.map_poi_show);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		YkqApplication app = (YkqApplication) getApplicationContext();
		
		zoneUrl =  getResources().getString(R.string.url_zone);
		// Built once here; the point tap handler reuses it.
		zoneUrl = app.serverProtocol + app.wapServer + zoneUrl + "?skip=1"; 
		
		city = app.getCity();
		
		// Centring must come before loadData, which reads the map centre for its query.
		resetCenter();
		
		loadData();
	}
	
	@Override
	protected void onDestroy() {
		// Drops a pending delayed load so loadData does not run after the screen is destroyed.
		mHandler.removeMessages(MSG_LOAD_DATA);
		super.onDestroy();
	}
}

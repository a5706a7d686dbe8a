/*
 * Shows an AMap map centred on the app's chosen city or the device location, loads points of
 * interest around the map centre, and places each one as a tappable view that opens a detail web
 * page. Loads run through mHandler: the location button, a drag that moves the centre and a failed
 * load all post MSG_LOAD_DATA with a one-second delay. loadData records the centre it loaded, so
 * later drags can be compared against it. PoiDataLoader calls back through mOnShowPoiView to
 * clear, add and finish the markers, and the location marker is then put back.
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

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;

import net.torverex.android.entity.City;
import net.torverex.android.library.service.service;
import net.torverex.android.map.MapControlView;
import net.torverex.android.map.PoiDataLoader;

public class AmapMapActivity extends MapActivity {
	/**
	 * Only message this handler acts on; any other what value goes to the default Handler
	 * dispatch.
	 */
	public static final int MSG_LOAD_DATA = 0x65;
	private MapControlView mcv;
	
	private MapControlView.OnMapControlListener
	mcListener = new MapControlView.OnMapControlListener() {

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
			
			// Removing any pending load before posting a new one collapses repeated taps within a
			// second into a single load.
			mHandler.removeMessages(MSG_LOAD_DATA);
			mHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA,1000);
		}
	};

	private PoiDataLoader.OnShowPoiView mOnShowPoiView = new PoiDataLoader.OnShowPoiView() {
		@Override
		public void removeAllPoiView() {
			// This clears every child of the map, including locationView, which is why onCompleted
			// adds the location marker again.
			mapView.removeAllViews();
		}

		@Override
		public void onDataEmpty() {
		}

		@Override
		public void showView(double dlat, double dlng, View v) {
			// Degrees are scaled to the micro-degree integers GeoPoint takes, e.g. 31.2304 becomes
			// 31230400; the cast truncates any finer fraction.
			int lat = (int) (dlat * 1E6);
			int lng = (int) (dlng * 1E6);
			addPoiView(new GeoPoint(lat, lng), v);
		}

		@Override
		public void onError() {
			// 界面关闭后不再重试
			if (!isFinishing()) {
				mHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 1000);
			}
		}

		@Override
		public void onCompleted() {
			resetLocation();
		}
	};
	
	private MapView mapView = null;    //地图view
	private MapController mapController = null;   //地图控制器
	// mapView 是地图主控件
	private Animation poiShowAnimation = null;
	private LayoutInflater inflater = null;
	private City city =null;
	private String zoneUrl = null;
	private ImageView locationView = null;
	
	/**
	 * Centre of the last load in micro-degrees, written by loadData and read by the touch listener
	 * to decide whether a drag needs a reload.
	 */
	int preCenterLat = 0;  //地图中心点的纬度
	int preCenterLng = 0;   //地图中心点的经度
	
	boolean isMove = false;  //是否发生了移动
	
	/** 构造一个Handler监听消息 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA:
				loadData();
				break;
			default:
				super.dispatchMessage(msg);
			}
		};
	};
	
	protected boolean isRouteDisplayed() {   
		// 返回此Activity上的Mapview是否正在显示路线的结果
		return false;
	}



	public void resetCenter(){
		GeoPoint point = null;
		
		// A chosen city wins over the device location; with neither, the map keeps its current
		// centre.
		if(city != null){
			point = new GeoPoint((int)(city.lat*1E6),(int)(city.lng*1E6));
		}else if(service.myLocation != null){
			point = new GeoPoint((int)(service.myLocation.getLatitude()*1E6),(int)(service.myLocation.getLongitude()*1E6));
		}
		
		if(point != null){
			mapController.setCenter(point);
			mapController.animateTo(point);
		}
	}
	

	public void resetLocation(){
		
		GeoPoint point = null;
		// The marker goes at the device location when it is known, otherwise at the current map
		// centre.
		if(service.myLocation !=null){
			point = new GeoPoint((int)(service.myLocation.getLatitude()*1E6),(int)(service.myLocation.getLongitude()*1E6));
		}else{
			point = mapView.getMapCenter();
		}
		
		if(point != null){
			addPoiView(point, locationView);
		}
	}
	
	private void loadData(){
		PoiDataLoader pl = new PoiDataLoader(inflater,mOnShowPoiView);
		// The centre is read when the message runs, so a delayed load uses wherever the map sits
		// after the second has passed.
		GeoPoint point = mapView.getMapCenter();
		preCenterLat = point.getLatitudeE6();
		preCenterLng = point.getLongitudeE6();
		pl.setCenterPoint(point.getLatitudeE6() / 1E6d, point.getLongitudeE6() / 1E6d);
		pl.execute(0);
	}
	
	public void addPoiView(GeoPoint point, final View v){
		
		// Anchoring the layout params to the GeoPoint keeps the view pinned to that coordinate as
		// the map pans and zooms.
		v.setLayoutParams(new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				point, //经纬点
				81)); // 底部居中
		v.startAnimation(poiShowAnimation);
        v.setOnClickListener(new View.OnClickListener() {  //为view添加监听事件
            @Override
            public void onClick(View view) {
            	// Only views tagged with an Integer zone id open the detail page; an untagged view
            	// such as locationView ignores the click.
            	Object o = view.getTag();
            	if(o != null){
            		int zoneId = (Integer)o;
            		// zoneUrl already carries a query string, so zone 42 gives the base URL
            		// followed by &zone_id=42&skip=1.
            		String lurl = zoneUrl +"&zone_id=" + zoneId +"&skip=1";
            		//转向景点详情页
                	Intent intent = new Intent(AmapMapActivity.this,WebPageActivity.class);
                	intent.putExtra("URL", lurl);
        			AmapMapActivity.this.startActivity(intent);
            	}
            	
            }
        });
        mapView.addView(v); 
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_map_layout);
		
		locationView = new ImageView(this);
		locationView.setImageResource(R.drawable.map_location_point_circle_icon);
		this.findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AmapMapActivity.this.finish();
			}
		});
		mapView = (MapView) findViewById(R.id.mapView);  //找到地图控件
		mapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					//否则过多触发
					isMove = true;
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					// A tap without movement never reloads, and a drag reloads only when the
					// centre differs from the last loaded one, with the same one-second debounce.
					if(isMove){
						GeoPoint point = mapView.getMapCenter();
						if(preCenterLat != point.getLatitudeE6() || preCenterLng != point.getLongitudeE6()){
							mHandler.removeMessages(MSG_LOAD_DATA);
							mHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA,1000);
						}
					}
					isMove = false;
				}
				// Returning false leaves the event to MapView so panning still works.
				return false;
			}
		});
		mapController = mapView.getController();   //得到mapView 的控制权
		mapController.setZoom(mapView.getMaxZoomLevel()-4);     //设置地图缩放级别
		
		mcv = (MapControlView) findViewById(R.id.mapControlView);
		mcv.init();
		mcv.setMapControlListener(mcListener);	
		
		poiShowAnimation = AnimationUtils.loadAnimation(this,R.anim.map_poi_show);
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		YkqApplication app = (YkqApplication)this.getApplicationContext();
		zoneUrl = this.getResources().getString(R.string.url_zone);
		// The full base is protocol, server, path, then ?skip=1&mac=..., which zone clicks extend.
		zoneUrl  = app.serverProtocol + app.wapServer + zoneUrl +"?skip=1&mac="+app.mac;
		
		city = app.getCity();
		// mapController and inflater must already be set here, because resetCenter and loadData
		// use them.
		resetCenter();
		loadData();
	}

	@Override
	protected void onDestroy() {
		// Drops queued loads so a delayed message cannot start PoiDataLoader after the activity is
		// gone.
		mHandler.removeMessages(MSG_LOAD_DATA);
		super.onDestroy();
	}
}

/*
 * Draws the device's current position on an AMap map view, either as a plain centred icon or, when
 * a magnetic sensor is present, as a translucent accuracy circle with an arrow icon turned to the
 * compass heading. onSensorChanged turns accelerometer and magnetometer readings into a heading
 * kept in curDegrees and asks the map to redraw. draw reads the shared service.myLocation and
 * caches the fix as geographic points. It reprojects them to pixels on every frame, so the mark
 * follows panning and zooming. The caller picks the drawing style through setHasMagnetic.
 */
package net.torverex.android.map.amap;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;

import net.torverex.android.R;
import net.torverex.android.library.service.service;

public class MyLocationOverlay extends Overlay implements SensorEventListener {
	
	/**
	 * Last position seen by draw; both start at 0, so the first fix at any other coordinates
	 * counts as a change.
	 */
	private double lat;
	private double lon;
	/**
	 * Heading in whole degrees within 0..359, used by myDraw to rotate the arrow.
	 */
	private int curDegrees = 0;
	
	/**
	 * Latest raw readings of each sensor; they stay all zero until that sensor first reports.
	 */
	private float[] accelerometerValues = new float[3];
	private float[] magneticFieldValues = new float[3];
	
    //是否有地磁传感器
    private boolean hasMagnetic = false;
	
	Bitmap tempBitmap = null;
	protected Paint mPaint = new Paint();
	protected Paint mCirclePaint = new Paint();

	private boolean showLocationMark = false;
    
    private MapView mapView = null;
    
    private Context context = null;
    
    private int preLevel = 0;
    
    /**
     * Accuracy radius divided by 1000, used in draw as a horizontal pixel offset from the
     * location.
     */
    private float tradius = 0;
    
	/**
	 * drawPoint is the fix and endPoint the point tradius pixels to its right when the fix
	 * arrived; keeping both as geo points lets each frame recompute the circle's pixel radius at
	 * the current zoom.
	 */
	private GeoPoint drawPoint = null;
	private GeoPoint endPoint = null;
	
	private Bitmap bitmap;
	private int width;
	private int height;
	
	private Bitmap bitmap2;
	/**
	 * The constructor sets these with a -0.5 offset, but myDraw overwrites them before every use.
	 */
	private float gps_marker_CENTER_X;// 图片中心
	private float gps_marker_CENTER_Y;
	
	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_location_point_circle_icon);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
 		
		bitmap2 = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_location_point_icon);
		// 图片中心
		gps_marker_CENTER_X = bitmap2.getWidth() / 2 - 0.5f;
		gps_marker_CENTER_Y = bitmap2.getHeight() / 2 - 0.5f;
		
	}
	
	public void setHasMagnetic(boolean v){
		hasMagnetic = v;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {		
		if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD){
			// Cloned so the stored reading survives after the event object is handed out again.
			magneticFieldValues = event.values.clone();
		}
		if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
			accelerometerValues = event.values.clone();
		}
		float[] values = new float[3];   
        float[] roate = new float[9];   
		// Combines the newest reading of each sensor; an event of one type reuses the stored
		// values of the other, and values[0] is the azimuth in radians, -π..π.
		SensorManager.getRotationMatrix(roate, null, accelerometerValues, magneticFieldValues);
        SensorManager.getOrientation(roate, values);        
        //获取旋转角度
        double degrees = Math.toDegrees(values[0]);
		if(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			degrees += 90; //横屏
		}		
        // Brings the angle into 0..360: an azimuth of -30 gives (-30+360)%360 = 330, and 170 plus
        // 90 in landscape gives 260.
        degrees = (degrees + 360) % 360;
        
        // Only changes of 3 degrees or more move the arrow, damping jitter; from 120, a reading of
        // 121.8 is ignored but 123.4 sets 123.
        if (Math.abs(degrees-curDegrees)>=3){
                curDegrees = (int)degrees;
        }
        // A redraw is requested on every event, even when curDegrees stayed the same.
        mapView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	public void myDraw(Canvas canvas, Point mMapCoords, Point ep) {

		// The circle's pixel radius is the horizontal distance from the location to the projected
		// end point.
		float radius = ep.x-mMapCoords.x;
		// Integer division: a 41-pixel-wide icon gives 20, replacing the constructor's 19.5.
		this.gps_marker_CENTER_X = bitmap2.getWidth() / 2;// 图片中心
		this.gps_marker_CENTER_Y = bitmap2.getHeight() / 2;
		
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setARGB(0x23, 0x83, 0xb6, 0xde);
		// setAlpha overrides the alpha passed to setARGB, so the fill is painted at 0x32.
		mCirclePaint.setAlpha(0x32);
		mCirclePaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);

		mCirclePaint.setARGB(0xe1, 0x83, 0xb6, 0xde);
		mCirclePaint.setAlpha(0x96);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);
		
		// save and restore confine the rotation to the arrow, so the circle and later drawing stay
		// unrotated.
		canvas.save();
		canvas.rotate(curDegrees, mMapCoords.x, mMapCoords.y);
		canvas.drawBitmap(bitmap2, mMapCoords.x - gps_marker_CENTER_X,
				mMapCoords.y - gps_marker_CENTER_Y, null);
		canvas.restore();
	}
	
	/**
	 * Returns a copy of b turned by degrees about its centre, with filtering; returns null when
	 * degrees is 0, b is null or memory runs out.
	 */
	public Bitmap rotate(Bitmap b, int degrees) {
		Bitmap b2 = null;
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2,
					(float) b.getHeight() / 2);
			try {
				b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
						m, true);
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
		return b2;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point sp = null;
		Point ep = null;
		// When no location is available, a previously cached mark is still drawn.
		if(service.myLocation != null) {
			if (preLevel != mapView.getZoomLevel()) {
				tradius = service.myLocation.getRadius()/1000.0f;
			}
			double lat = service.myLocation.getLatitude();
			double lon = service.myLocation.getLongitude();
			// Only a changed position rebuilds the cached points; otherwise sp and ep stay null
			// and are rebuilt below.
			if(lat!=this.lat || lon!=this.lon) {
				this.lat = lat;
				this.lon = lon;
				showLocationMark = true;
				// GeoPoint takes microdegrees, so 39.9 becomes 39900000 after truncation by the
				// int cast.
				drawPoint = new GeoPoint((int)(lat*1E6), (int)(lon*1E6));
				sp = new Point();
				projection.toPixels(drawPoint, sp);
				ep = new Point();
				// With an accuracy radius of 25000, tradius is 25 and ep lies 25 pixels right of
				// the location.
				ep.x = sp.x+(int)tradius;
				ep.y = sp.y;
				endPoint = projection.fromPixels(ep.x, ep.y);
			}
		}
		if (showLocationMark && drawPoint != null) {
			// Reprojects the cached points on frames without a new fix so the mark tracks the
			// current pan and zoom.
			if (sp == null) {
				sp = new Point();
				projection.toPixels(drawPoint, sp);
			}
			if (ep == null) {
				ep = new Point();
				projection.toPixels(endPoint, ep);
			}
			if (hasMagnetic) {
				myDraw(canvas, sp, ep);
			} else {
				drawMylocation(canvas, sp);
			}
		}
		super.draw(canvas, mapView, shadow);
	}
	
    private void drawMylocation(Canvas canvas, Point point){
		// Centres the plain icon on the point using integer half sizes.
		canvas.drawBitmap(bitmap, point.x - width / 2, point.y - height / 2, null);
    }

}

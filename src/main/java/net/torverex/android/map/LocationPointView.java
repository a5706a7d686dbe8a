/*
 * Map location marker that rotates its child ImageView to follow the device heading and can paint
 * an accuracy circle on a given Canvas. As a SensorEventListener it keeps the latest accelerometer
 * and magnetic field readings, turns them into an azimuth on each event and animates the arrow to
 * it. init must run before the first sensor event, because pointView is only looked up there.
 */
package net.torverex.android.map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.torverex.android.R;

public class LocationPointView extends RelativeLayout implements SensorEventListener {
	private Paint mCirclePaint = new Paint();
	private Paint mCirclePaint2 = new Paint();
	private float[] accelerometerValues = new float[3];
	private float[] magneticFieldValues = new float[3];

	private ImageView pointView = null;
	private float currentDegree =  0f;

	public LocationPointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate();
	}

	public LocationPointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}

	public void onCreate() {
		mCirclePaint.setAntiAlias(true);
		// setAlpha overrides the alpha given to setARGB. The fill therefore ends at alpha 50 and
		// the outline below at 150, both in the same color.
		mCirclePaint.setARGB(0x23, 0x83, 0xB6, 0xDE);
		mCirclePaint.setAlpha(50);
		mCirclePaint.setStyle(Paint.Style.FILL);
		
		mCirclePaint2.setARGB(0xE1, 0x83, 0xB6, 0xDE);
		mCirclePaint2.setAlpha(150);
		mCirclePaint2.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticFieldValues = sensorEvent.values.clone();
		}
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = sensorEvent.values.clone();
		}
		float[] values = new float[3];
		float[] roate = new float[9];
		// Each event uses the newest pair of readings, whichever sensor fired. values[0] from
		// getOrientation is the azimuth in radians.
		SensorManager.getRotationMatrix(roate, null, accelerometerValues,magneticFieldValues);
		SensorManager.getOrientation(roate, values);
		float degree = (float) Math.toDegrees(values[0]);
		// Landscape adds 90 degrees, and 360 is added in every case. An azimuth of -30 in portrait
		// becomes 330, and the arrow turns to -330.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			degree += 90;
		}
		degree += 360;
		// 创建旋转动画（反向转过degree度）
		RotateAnimation ra = new RotateAnimation(currentDegree, -degree,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// 设置动画时间
		ra.setDuration(200);
		// The animation keeps its end state, and that end angle is saved in currentDegree, so the
		// next animation starts where this one stopped.
		ra.setFillAfter(true);
		// 启动动画
		pointView.startAnimation(ra);
		currentDegree = -degree;
	}

	public void onDrawLocationPoint(final Canvas canvas, final int pointX, final int pointY, final int radius) {
		canvas.drawCircle(pointX, pointY, radius, mCirclePaint);
		canvas.drawCircle(pointX, pointY, radius, mCirclePaint2);
	}
	
	public void init(){
		pointView = (ImageView) findViewById(R.id.location_point);
	}
}

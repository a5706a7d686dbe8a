/*
 * Map control panel whose zoom-in, zoom-out and locate buttons forward clicks to an
 * OnMapControlListener. init wires the three child buttons to one shared listener, and each click
 * is dispatched by view id. A click while no listener is set is ignored.
 */
package net.torverex.android.map;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import net.torverex.android.R;

public class MapControlView extends RelativeLayout {
	private OnMapControlListener mcListener = null;
	
	public void setMapControlListener(OnMapControlListener mcListener) {
		this.mcListener = mcListener;
	}

	public MapControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapControlView(Context context) {
		super(context);
	}
	
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("YKQ", "map control:click");
			if (v.getId() == R.id.map_control_zoom_in) {
				if (mcListener != null) {
					mcListener.onZoomIn();
				}
			} else if (v.getId() == R.id.map_control_zoom_out) {
				if (mcListener != null) {
					mcListener.onZoomOut();
				}
			} else if (v.getId() == R.id.map_control_location) {
				if (mcListener != null) {
					mcListener.onLocation();
				}
			}
		}
	};
	
	/**
	 * The three children must already be inflated when this runs, because findViewById returns
	 * null for an id it cannot find.
	 */
	public void init() {
		findViewById(R.id.map_control_zoom_in).setOnClickListener(mClickListener);
		findViewById(R.id.map_control_zoom_out).setOnClickListener(mClickListener);
		findViewById(R.id.map_control_location).setOnClickListener(mClickListener);
	}
	
	public interface OnMapControlListener {
		void onZoomIn();
		void onZoomOut();
		void onLocation();
	}
}

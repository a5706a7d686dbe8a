/*
 * Loads zones in the background and turns them into map marker views. A city ID, if set, takes
 * precedence over a center point. With neither set, no request is made and the null result is
 * reported through onError. On the UI thread a null list goes to onError and an empty one to
 * onDataEmpty. Otherwise the views built by createView replace all shown markers, and onCompleted
 * follows.
 */
package net.torverex.android.map;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.R;
import net.torverex.android.data.VsapiDataManager;
import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.map.MapUtil;

public class PoiDataLoader extends AsyncTask<Integer, Integer, List<vsapiZone>> {
	private LayoutInflater inflater = null;
	private OnShowPoiView onShowPoiView = null;
	/**
	 * A value of -1 in cityId, centerLat or centerLng means unset, so a real coordinate of exactly
	 * -1 also counts as unset.
	 */
	private int cityId = -1;
	private double centerLat = -1;
	private double centerLng = -1;
	
	public PoiDataLoader(LayoutInflater inflater, OnShowPoiView onShowPoiView) {
		this.inflater = inflater;
		this.onShowPoiView = onShowPoiView;
	}
	
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
	
	public void setCenterPoint(double lat, double lng) {
		this.centerLat = lat;
		this.centerLng = lng;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected List<vsapiZone> doInBackground(Integer... params) {
		List<vsapiZone> result = null;
		if (cityId != -1) {
			result = VsapiDataManager.getZoneByCity("", cityId, 0, 0, 0, 0, 0, 25);
		} else if (centerLat != -1 && centerLng != -1) {
			// The center point is rectified before the request, and the request takes longitude
			// before latitude.
			CPoint cp = MapUtil.getRectifyPoint(centerLat, centerLng);
			result = VsapiDataManager.getZone("", null, 0, cp.getLongitude(), cp.getLatitude(), 0, 0, 100000, 0, 25, -1, 0);
		}
		return result;
	}

	@Override
	protected void onPostExecute(List<vsapiZone> result) {
		if (result == null) {
			onShowPoiView.onError();
		} else if (result.size() == 0) {
			onShowPoiView.onDataEmpty();
		} else {
			List<View> payPoiList = new ArrayList<View>();
			List<View> freePoiList = new ArrayList<View>();
			double maxLat = -1;
			double maxLng = -1;
			double minLat = Double.MAX_VALUE;
			double minLng = Double.MAX_VALUE;
			// Only zones that createView turned into a view widen these bounds.
			for (vsapiZone zone : result) {
				if (createView(zone, payPoiList, freePoiList)) {
					if (maxLat < zone.latitude) {
						maxLat = zone.latitude;
					}
					if (maxLng < zone.longitude) {
						maxLng = zone.longitude;
					}
					if (minLat > zone.latitude) {
						minLat = zone.latitude;
					}
					if (minLng > zone.longitude) {
						minLng = zone.longitude;
					}
				}
			}
			onShowPoiView.removeAllPoiView();
			// Free-zone views are added before the paid ones.
			for (View poiView : freePoiList) {
				// While the views are built, the tag holds the zone; it is replaced by the zone's
				// id just before the view is shown. Coordinates are divided by 3600000 and
				// rectified before the marker is placed.
				final vsapiZone zone = (vsapiZone) poiView.getTag();
				final double lat = (double) zone.latitude/(double)3600000;
				final double lon = (double) zone.longitude/(double)3600000;
				final CPoint cPoint = MapUtil.getRectifyPoint(lat, lon);
				poiView.setTag(zone.id);
				onShowPoiView.showView(cPoint.getLatitude(),cPoint.getLongitude(), poiView);
			}
			for (View poiView : payPoiList) {
				final vsapiZone zone = (vsapiZone) poiView.getTag();
				final double lat = (double) zone.latitude/(double)3600000;
				final double lon = (double) zone.longitude/(double)3600000;
				final CPoint cPoint = MapUtil.getRectifyPoint(lat, lon);
				poiView.setTag(zone.id);
				onShowPoiView.showView(cPoint.getLatitude(),cPoint.getLongitude(), poiView);
			}
			onShowPoiView.onCompleted();
		}
	}
	
	private boolean createView(vsapiZone zone, List<View> payPoiList, List<View> freePoiList) {
		boolean bShowed = false;
		String name = null;
		// The short name is used when it is set; otherwise, when it is null or empty, the full
		// name is used.
		if (TextUtils.isEmpty(zone.sAbName)) {
			name = zone.sName;
		} else {
			name = zone.sAbName;
		}
		// Only a zone with a positive price gets a view and a true result; any other zone returns
		// false.
		if (zone.iPrice <= 0) {
			int iListPrice = zone.iListPrice;
		} else {
			View poiView = inflater.inflate(R.layout.map_pay_zone_layout, null, false);
			poiView.setTag(zone);
			TextView nameView = (TextView) poiView.findViewById(R.id.zone_name);
			nameView.setText(name);
			TextView priceInfoView = (TextView) poiView.findViewById(R.id.zone_price_info);
			// The price is divided by 100 with integer division, so 1999 shows as ￥19 起.
			priceInfoView.setText(String.format("￥%d 起", zone.iPrice / 100));
			payPoiList.add(poiView);
			bShowed = true;
		}
		return bShowed;
	}
	
	public interface OnShowPoiView {
		void removeAllPoiView();
		
		void showView(double lat, double lng, View view);
		
		void onError();
		
		void onDataEmpty();
		
		void onCompleted();
	}
}

/*
 * Runs a vsapi zone query and turns each readable row into a Spot. The query follows a fixed open,
 * read each index, close sequence before the results are handed back.
 */
package net.torverex.android.library.logic;

import android.content.Context;
import android.text.TextUtils;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.torverex.android.library.entity.Spot;
import net.torverex.android.library.map.MyLocation;

/**
 * Zone queries through vsapi, answered as Spots.
 */
public class SpotManager {

	/**
	 * Adds to spots the zones in every column of attributes whose name holds keyword. bounds are
	 * the bounds in degrees (lngMin, latMin, latMax, lngMax), all 0 for anywhere. pageSize is the
	 * page size and pageIndex the page, sortType goes to vsapi and descending (non-zero) reverses
	 * the page. Returns the number of spots added.
	 */
	public static int getZone(String keyword, int[] attributes, int refColumn, MyLocation currentLocation,
			double[] bounds, int sortType, int onlyWishList, int pageSize, int pageIndex, int descending,
			List<Spot> spots, Context context) {
		List<Spot> found = new ArrayList<Spot>();
		// Each bound is scaled by 3600000 and cut down to a long: 116.5 becomes 419400000. They
		// are passed in the order bounds[0], bounds[1], bounds[3], bounds[2], which by the doc's
		// naming is lngMin, latMin, lngMax, latMax.
		int num = vsapi.zonesOpen(attributes, refColumn, keyword,
				(long) (3600000 * bounds[0]), (long) (3600000 * bounds[1]),
				(long) (3600000 * bounds[3]), (long) (3600000 * bounds[2]), 0,
				0, 0, 0,
				pageIndex, pageSize, sortType);
		for (int i = 0; i < num; i++) {
			vsapiZone zone = new vsapiZone();
			// Only rows read with status 0 become Spots. An empty sAbName, or a null one, falls
			// back to sName.
			if (vsapi.zonesRead(i, zone) == 0) {
				Spot spot = new Spot();
				spot.id = zone.id;
				spot.name = zone.sName;
				spot.ab_name = TextUtils.isEmpty(zone.sAbName) ? zone.sName : zone.sAbName;
				found.add(spot);
			}
		}
		vsapi.zonesClose();
		// Reversal applies only to this one page. It does not reorder spots the caller already
		// holds.
		if (descending != 0) {
			Collections.reverse(found);
		}
		spots.addAll(found);
		return found.size();
	}
}

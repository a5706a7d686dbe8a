/*
 * Robolectric tests for location and maps. They cover the location service turning provider fixes
 * into GCJ-02 coordinates, and the two web map screens with their page interface, error view and
 * link rules. They also cover the two native map screens with their markers, controls and delayed
 * reloads. The static fields service.myLocation and service.bSuccess are shared by all tests, so
 * setUp clears them and tests set a location by assigning service.myLocation. Standalone checks of
 * the coordinate shift, the distance formula, poi JSON parsing and marker placement close the
 * file.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.torverex.android.entity.City;
import net.torverex.android.entity.MapPoi;
import net.torverex.android.library.map.MapCoordType;
import net.torverex.android.library.map.MapPoint;
import net.torverex.android.library.map.MapUtil;
import net.torverex.android.library.map.MyLocation;
import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.service.service;
import net.torverex.android.main.MenuBar;
import net.torverex.android.map.PoiDataLoader;
import net.torverex.android.util.MapUtils;
import net.torverex.android.widget.WaitingDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5: the location service, the web maps and the native maps. */
@RunWith(RobolectricTestRunner.class)
public class LocationMapTest {

	/**
	 * Host of the app's own pages in the stub backend; links and geolocation requests are judged
	 * against it.
	 */
	private static final String SERVER = "http://m.sampletrip.example:18765";
	/**
	 * A full poi as the map page sends it; location is given as [longitude, latitude].
	 */
	private static final String POI = "{\"title\":\"故宫\",\"img\":\"" + SERVER + "/images/zone/1001/1.png\","
			+ "\"province\":\"北京\",\"district\":\"东城\",\"buy_num\":12,\"fdLevel\":\"5A\",\"fdZoneID\":1001,"
			+ "\"fdListPrice\":60,\"fdPrice\":55,\"location\":[116.3972,39.9163]}";
	/**
	 * The same shape without buy_num and fdLevel, at a different latitude.
	 */
	private static final String POI_PLAIN = "{\"title\":\"颐和园\",\"img\":\"" + SERVER + "/images/zone/1003/1.png\","
			+ "\"province\":\"北京\",\"district\":\"海淀\",\"fdZoneID\":1003,\"fdListPrice\":30,\"fdPrice\":30,"
			+ "\"location\":[116.3972,39.9223]}";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.prepare();
		// The service keeps its fix in static fields, so state from an earlier test would
		// otherwise leak in.
		service.myLocation = null;
		service.bSuccess = false;
	}

	@AfterClass
	public static void tearDown() {
		TestHost.release();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Location fix(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(25);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Expected values come from the same WGS-84 to GCJ-02 conversion the app applies.
	 */
	private static MapPoint gcj(double lat, double lng) {
		MapPoint p = new MapPoint(MapCoordType.WGS84);
		p.setLatitude(lat);
		p.setLongitude(lng);
		return MapUtil.coordCovert(p, MapCoordType.GCJ02);
	}

	private static void assertAt(MapPoint expected, MyLocation actual) {
		assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-9);
		assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-9);
	}

	@Test
	@Config(shadows = TestHost.GpsStatusLocationManager.class)
	public void serviceTurnsGpsFixesThenNetworkFixesIntoGcj02UntilStopped() {
		// The service start was already requested while the application started; the test builds
		// that same intent into a running service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.class.getName(), started.getComponent().getClassName());
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ServiceController<service> running = Robolectric.buildService(service.class, started).create();
		assertFalse(service.bSuccess);

		// A GPS fix marks success and is stored shifted to GCJ-02. No network listener is
		// registered while GPS is on.
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.9087, 116.3975));
		idle();
		assertTrue(service.bSuccess);
		assertAt(gcj(39.9087, 116.3975), service.myLocation);
		assertTrue(lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

		// Switching GPS off makes the service fall back to network fixes.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.2397, 121.4998));
		idle();
		assertAt(gcj(31.2397, 121.4998), service.myLocation);
		// Turning GPS back on drops the network listener, and the stored location returns to the
		// GPS fix.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertTrue(lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertAt(gcj(39.9087, 116.3975), service.myLocation);

		// After isstop is set and the service is destroyed, later fixes are ignored and no restart
		// is requested.
		service.isstop = true;
		app.stopService(started);
		running.destroy();
		lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.0, 120.0));
		idle();
		assertAt(gcj(39.9087, 116.3975), service.myLocation);
		assertNull(shadowOf(app).getNextStartedService());
	}

	private MainActivity startMain() {
		app.getSharedPreferences("AppData", 0).edit().putString("first", "1").commit();
		// Unlike the city tests, MainActivity is built directly, skipping the guide.
		return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
	}

	/** Shows a poi through the page's interface and returns the card's distance text. */
	private static String show(Activity map, JSCallMethod js, String poi) {
		js.show(poi);
		idle();
		// The poi is handed over through a message, so the looper runs before the card is read.
		return ((TextView) map.findViewById(R.id.map_zone_addr)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void nearbyMapButtonOpensTheWebMapWhosePageShowsZonesAndAsksForTheLocation() throws Exception {
		MainActivity main = startMain();
		((MenuBar) main.findViewById(R.id.menuBar)).findViewById(R.id.item1).performClick();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.map_btn_pad).performClick();
		MapWebViewActivity map = TestHost.follow(main, MapWebViewActivity.class).get();
		// No location is known yet, so opening the map reports the failure.
		assertEquals("获取当前位置失败", ShadowToast.getTextOfLatestToast());
		WebView web = map.findViewById(R.id.map_webview);
		ShadowWebView page = shadowOf(web);
		assertEquals(SERVER + "/ykq/nearby_map.php", page.getLastLoadedUrl());
		JSCallMethod js = (JSCallMethod) page.getJavascriptInterface("androidActivity");

		// Without a location, the page is given -1,-1.
		assertEquals("-1,-1", js.location());
		MapPoint here = gcj(39.9087, 116.3975);
		service.myLocation = new MyLocation(here.getLatitude(), here.getLongitude());
		// The page gets WGS-84: the stored GCJ-02 point is converted back to within 1e-5 degrees.
		String[] wgs = js.location().split(",");
		assertEquals(39.9087, Double.parseDouble(wgs[0]), 1e-5);
		assertEquals(116.3975, Double.parseDouble(wgs[1]), 1e-5);
		service.myLocation = null;
		// The last location the page was given is kept after the service clears its own.
		assertEquals(wgs[0] + "," + wgs[1], js.location());

		map.findViewById(R.id.map_item_view_layout).performClick();
		// Tapping the card before any poi is shown opens nothing.
		assertNull(shadowOf(map).getNextStartedActivity());
		keepsThePageAndTheLocationToTheAppsOwnPages(map, web);
		service.myLocation = new MyLocation(39.9263, 116.3972);
		// 0.01 degrees of latitude is 1111.9 m, which is shown in kilometres with two decimals.
		assertEquals("距您1.11公里", show(map, js, POI));
		assertEquals("故宫", text(map, R.id.zone_name));
		assertEquals("¥55", text(map, R.id.map_item_sale_price));
		assertEquals("¥60", text(map, R.id.map_item_parice));
		assertEquals("5A", text(map, R.id.zone_level_text));
		assertEquals("12人购买", text(map, R.id.zoneBuyer));
		assertEquals(View.GONE, map.findViewById(R.id.loading_layout).getVisibility());
		ImageView icon = map.findViewById(R.id.zone_icon);
		// The zone image loads in the background.
		StartupTest.waitFor(() -> icon.getDrawable() != null);
		// A poi sent without a location leaves the shown distance as it was.
		assertEquals("距您1.11公里", show(map, js, "{\"title\":\"no location\"}"));
		// 0.004 degrees is 444.8 m, which is shown in whole metres. A missing level hides the
		// level badge, and a missing buy_num shows 0.
		assertEquals("距您444米", show(map, js, POI_PLAIN));
		assertEquals(View.GONE, map.findViewById(R.id.zone_level).getVisibility());
		assertEquals("0人购买", text(map, R.id.zoneBuyer));

		map.findViewById(R.id.map_item_view_layout).performClick();
		// The card opens the last poi shown, zone 1003, with skip=1 placed ahead of zone_id.
		assertEquals(SERVER + "/ykq/zone.php?skip=1&zone_id=1003",
				TestHost.follow(map, WebPageActivity.class).get().getIntent().getStringExtra("URL"));

		page.getWebViewClient().onReceivedError(web, -2, "net", SERVER + "/ykq/nearby_map.php");
		// The error view is the WebView's first child. It becomes visible, and a blank local page
		// replaces the map.
		View error = web.getChildAt(0);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("file:///android_asset/blank.html", page.getLastLoadedUrl());
		// Tapping it hides it and reloads the url that failed.
		error.performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(SERVER + "/ykq/nearby_map.php", page.getLastLoadedUrl());

		map.findViewById(R.id.search_btn_pad).performClick();
		TestHost.follow(map, SearchActivity.class);
	}

	/** Another site's link opens in the browser, and only the app's pages get the location. */
	private static void keepsThePageAndTheLocationToTheAppsOwnPages(Activity map, WebView web) {
		ShadowWebView page = shadowOf(web);
		// Returning false keeps the app's own links inside the WebView. Another site's link
		// returns true and is sent out as ACTION_VIEW.
		assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, SERVER + "/ykq/zone.php?zone_id=1001"));
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
		Intent out = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://elsewhere.example/page", out.getDataString());
		List<Boolean> granted = new ArrayList<Boolean>();
		// Geolocation is granted to the app's origin and refused to any other.
		page.getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER, (origin, allow, retain) -> granted.add(allow));
		page.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://elsewhere.example", (origin, allow, retain) -> granted.add(allow));
		assertEquals(java.util.Arrays.asList(true, false), granted);
	}

	@Test
	public void olderWebMapLoadsTheNearbyMapAndItsCardOpensTheZone() throws Exception {
		startMain();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class)).setup().get();
		WebView web = map.findViewById(R.id.map_webview);
		ShadowWebView page = shadowOf(web);
		assertEquals(SERVER + "/ykq/nearby_map.php", page.getLastLoadedUrl());
		Dialog waiting = ShadowDialog.getLatestDialog();
		// The older map shows a waiting dialog while loading, hides it when the page finishes and
		// shows it again on retry.
		assertTrue(waiting instanceof WaitingDialog && waiting.isShowing());
		page.getWebViewClient().onPageFinished(web, SERVER + "/ykq/nearby_map.php");
		assertFalse(waiting.isShowing());
		page.getWebViewClient().onReceivedError(web, -2, "net", SERVER + "/ykq/nearby_map.php");
		View error = web.getChildAt(0);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("file:///android_asset/blank.html", page.getLastLoadedUrl());
		error.performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertTrue(waiting.isShowing());
		assertEquals(SERVER + "/ykq/nearby_map.php", page.getLastLoadedUrl());
		map.findViewById(R.id.search_btn_pad).performClick();
		TestHost.follow(map, SearchActivity.class);
		map.findViewById(R.id.map_item_view_layout).performClick();
		assertNull(shadowOf(map).getNextStartedActivity());
		keepsThePageAndTheLocationToTheAppsOwnPages(map, web);
		JSCallMethod js = (JSCallMethod) page.getJavascriptInterface("androidActivity");
		service.myLocation = new MyLocation(39.9163, 116.3972);
		// At zero distance, the card shows N/A instead of a number.
		assertEquals("距您N/A", show(map, js, POI));
		service.myLocation = new MyLocation(39.9263, 116.3972);
		assertEquals("距您1.11公里", show(map, js, POI));
		assertEquals("5A", text(map, R.id.zone_level_text));
		map.findViewById(R.id.map_item_view_layout).performClick();
		String url = TestHost.follow(map, WebPageActivity.class).get().getIntent().getStringExtra("URL");
		assertEquals(SERVER + "/ykq/zone.php?skip=1&zone_id=1001", url);
		// genUrl puts the added parameter before the fragment.
		assertEquals(SERVER + "/ykq/zone.php?skip=1#top", net.torverex.android.library.widget.SimpleWebView.genUrl(SERVER + "/ykq/zone.php#top", "skip=1"));
		// A real request to the stub backend confirms the zone page is served.
		HttpURLConnection zone = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, zone.getResponseCode());
		assertTrue(new String(zone.getInputStream().readAllBytes(), "UTF-8").contains("故宫博物院"));
		map.findViewById(R.id.back_btn_pad).performClick();
		assertTrue(map.isFinishing());
	}

	/**
	 * Read by reflection so one helper serves both map libraries' point types. E6 values are
	 * microdegrees, so 39.95 becomes 39950000.
	 */
	private static int[] e6(Object geoPoint) {
		return new int[] { (Integer) ReflectionHelpers.callInstanceMethod(geoPoint, "getLatitudeE6"),
				(Integer) ReflectionHelpers.callInstanceMethod(geoPoint, "getLongitudeE6") };
	}

	private static int[] pointOf(View marker) {
		// A marker's position lives in the "point" field of its map layout params.
		return e6(ReflectionHelpers.getField(marker.getLayoutParams(), "point"));
	}

	/**
	 * Markers are tagged with their zone id; returns null if no such marker is attached.
	 */
	private static View marker(ViewGroup mapView, Object tag) {
		for (int i = 0; i < mapView.getChildCount(); i++) {
			if (tag.equals(mapView.getChildAt(i).getTag())) {
				return mapView.getChildAt(i);
			}
		}
		return null;
	}

	private static void drag(View view) {
		long t = SystemClock.uptimeMillis();
		// A drag 30 px right and 20 px down over 100 ms, which moves the map centre.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 30, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, 30, 0));
	}

	/** Opens a native map on Beijing and drives its markers, controls and reloads. */
	private void driveNativeMap(Class<? extends Activity> type) throws Exception {
		City beijing = new City();
		beijing.lat = 39.9042;
		beijing.lng = 116.4074;
		beijing.id = 1101;
		beijing.name = "北京";
		startMain();
		((YkqApplication) app).changeCity(null);
		// With no city chosen, the map centres on the user's location.
		service.myLocation = new MyLocation(39.95, 116.35);
		ViewGroup around = Robolectric.buildActivity(type, new Intent(app, type)).setup().get().findViewById(R.id.mapView);
		assertEquals(39950000, e6(ReflectionHelpers.callInstanceMethod(around, "getMapCenter"))[0]);
		// Markers load in the background.
		StartupTest.waitFor(() -> marker(around, 1001) != null);
		((YkqApplication) app).changeCity(beijing);
		Activity map = Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
		ViewGroup mapView = map.findViewById(R.id.mapView);
		// With a city chosen, the map centres on the city, so 39.9042 gives 39904200.
		assertEquals(39904200, e6(ReflectionHelpers.callInstanceMethod(mapView, "getMapCenter"))[0]);
		// Four children: three zone markers and, last, the user's location icon.
		StartupTest.waitFor(() -> mapView.getChildCount() == 4);
		View palace = marker(mapView, 1001);
		CPoint at = MapUtil.getRectifyPoint(39.9163, 116.3972);
		// The expected E6 values truncate the rectified degrees with an int cast.
		assertEquals((int) (at.getLatitude() * 1E6), pointOf(palace)[0]);
		assertEquals((int) (at.getLongitude() * 1E6), pointOf(palace)[1]);
		assertEquals("￥60 起", ((TextView) palace.findViewById(R.id.zone_price_info)).getText().toString());
		View me = mapView.getChildAt(3);
		assertTrue(me instanceof ImageView);
		assertEquals(39950000, pointOf(me)[0]);

		palace.performClick();
		String url = TestHost.follow(map, WebPageActivity.class).get().getIntent().getStringExtra("URL");
		assertTrue(url, url.startsWith(SERVER + "/ykq/zone.php?skip=1") && url.contains("&zone_id=1001"));

		int zoom = (Integer) ReflectionHelpers.callInstanceMethod(mapView, "getZoomLevel");
		map.findViewById(R.id.map_control_zoom_in).performClick();
		// The zoom controls step the level by one in each direction.
		assertEquals(zoom + 1, (int) (Integer) ReflectionHelpers.callInstanceMethod(mapView, "getZoomLevel"));
		map.findViewById(R.id.map_control_zoom_out).performClick();
		assertEquals(zoom, (int) (Integer) ReflectionHelpers.callInstanceMethod(mapView, "getZoomLevel"));

		drag(mapView);
		assertTrue(e6(ReflectionHelpers.callInstanceMethod(mapView, "getMapCenter"))[0] != 39904200);
		// After 900 ms of looper time, a real pause and another idle, the old markers are still in
		// place, so no reload has happened yet.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		Thread.sleep(200);
		idle();
		assertSame(mapView, palace.getParent());
		// Another 100 ms, about a second after the drag, lets the reload replace them with a fresh
		// set of four.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		StartupTest.waitFor(() -> palace.getParent() == null && mapView.getChildCount() == 4);

		View reloaded = marker(mapView, 1001);
		map.findViewById(R.id.map_control_location).performClick();
		// The location control recentres on the city rather than the user, and triggers another
		// reload.
		assertEquals(39904200, e6(ReflectionHelpers.callInstanceMethod(mapView, "getMapCenter"))[0]);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		StartupTest.waitFor(() -> reloaded.getParent() == null && mapView.getChildCount() == 4);
	}

	@Test
	public void nativeMapsCentreOnTheCityMarkPaidZonesAndReloadAfterMoving() throws Exception {
		driveNativeMap(AmapMapActivity.class);
		driveNativeMap(GoogleMapActivity.class);
	}

	@Test
	public void nativeMapsRetryAFailedLoadOnlyWhileOpen() throws Exception {
		startMain();
		((YkqApplication) app).changeCity(null);
		service.myLocation = new MyLocation(0.5, 0.5);
		for (Class<? extends Activity> type : java.util.Arrays.asList(AmapMapActivity.class, GoogleMapActivity.class)) {
			org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent(app, type)).setup();
			// Read from each screen's mHandler field, which holds the pending retry after a failed
			// load.
			Handler retry = ReflectionHelpers.getField(c.get(), "mHandler");
			StartupTest.waitFor(() -> retry.hasMessages(101));
			c.get().finish();
			c.pause().stop().destroy();
			// Destroying the screen drops the pending retry, and an error reported after that
			// schedules no new one.
			assertFalse(retry.hasMessages(101));
			((PoiDataLoader.OnShowPoiView) ReflectionHelpers.getField(c.get(), "mOnShowPoiView")).onError();
			assertFalse(retry.hasMessages(101));
		}
	}

	@Test
	public void gcj02ShiftsPointsInsideChinaBothWaysAndLeavesOthersAlone() {
		MapPoint shanghai = gcj(31.1774276, 121.5272106);
		// Inside China, the point shifts by a few hundred metres.
		assertEquals(31.17530398364597, shanghai.getLatitude(), 1e-9);
		assertEquals(121.531541859215, shanghai.getLongitude(), 1e-9);
		MapPoint back = MapUtil.coordCovert(shanghai, MapCoordType.WGS84);
		assertEquals(MapCoordType.WGS84, back.getCoordType());
		// Converting back undoes the shift to within 1e-8 degrees.
		assertEquals(31.1774276, back.getLatitude(), 1e-8);
		assertEquals(121.5272106, back.getLongitude(), 1e-8);
		CPoint rectified = MapUtil.getRectifyPoint(31.1774276, 121.5272106);
		// getRectifyPoint gives the same shifted point as the conversion.
		assertEquals(31.17530398364597, rectified.getLatitude(), 1e-9);

		MapPoint paris = gcj(48.8584, 2.2945);
		// Outside China, both directions return the input exactly.
		assertEquals(48.8584, paris.getLatitude(), 0);
		assertEquals(2.2945, paris.getLongitude(), 0);
		back = MapUtil.coordCovert(paris, MapCoordType.WGS84);
		assertEquals(48.8584, back.getLatitude(), 0);
		assertEquals(2.2945, back.getLongitude(), 0);
	}

	@Test
	public void distanceIsTheGreatCircleInMetres() {
		// One degree of latitude is 6371000 × π/180 = 111194.9 m. Ninety degrees along the equator
		// is 6371000 × π/2 = 10007543.4 m.
		assertEquals(111194.9, MapUtils.getDistance(39.9, 116.4, 40.9, 116.4), 0.1);
		assertEquals(10007543.4, MapUtils.getDistance(0, 0, 0, 90), 0.1);
	}

	@Test
	public void pagePoiIsReadWithAndWithoutItsOptionalKeys() {
		final List<Object> got = new ArrayList<Object>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.obj);
			}
		};
		// show runs without an activity and posts one message per call.
		JSCallMethod js = new JSCallMethod(null, handler);
		js.show(POI);
		js.show(POI_PLAIN);
		js.show(POI.replace("\"buy_num\":12", "\"buy_num\":null"));
		js.show(POI.replace("\"title\":\"故宫\",", ""));
		js.show("not json");
		idle();
		// There is one message per call, even for input that fails to parse.
		assertEquals(5, got.size());
		MapPoi full = (MapPoi) got.get(0);
		// toString joins title, image, province with district, level, list price, latitude and
		// longitude with ==, and also starts with ==.
		assertEquals("==故宫==" + SERVER + "/images/zone/1001/1.png==北京东城==5A==60==39.9163==116.3972", full.toString());
		assertEquals(12, full.buyer);
		assertEquals(55, full.fdPrice);
		assertEquals(1001, full.fdZoneID);
		MapPoi plain = (MapPoi) got.get(1);
		// A missing buy_num reads as 0 and a missing fdLevel as null; a null buy_num also gives 0.
		assertEquals(0, plain.buyer);
		assertNull(plain.fdLevel);
		assertEquals(1003, plain.fdZoneID);
		assertEquals(0, ((MapPoi) got.get(2)).buyer);
		// Without a title, or without valid JSON, the message carries null.
		assertNull(got.get(3));
		assertNull(got.get(4));
	}

	@Test
	public void markersSitAtTheRectifiedZoneCoordinates() throws Exception {
		final List<Object[]> shown = new ArrayList<Object[]>();
		final boolean[] done = new boolean[1];
		// The callbacks record each marker's position and tag, and set a flag on completion.
		PoiDataLoader loader = new PoiDataLoader(android.view.LayoutInflater.from(app), new PoiDataLoader.OnShowPoiView() {
			public void removeAllPoiView() {}
			public void showView(double lat, double lng, View view) {
				shown.add(new Object[] { lat, lng, view.getTag() });
			}
			public void onError() {}
			public void onDataEmpty() {}
			public void onCompleted() {
				done[0] = true;
			}
		});
		loader.setCityId(1101);
		// Loads the zones of city 1101 in the background; the test waits on the completion flag.
		loader.execute(0);
		StartupTest.waitFor(() -> done[0]);
		assertEquals(3, shown.size());
		for (Object[] s : shown) {
			if (Integer.valueOf(1001).equals(s[2])) {
				// Zone 1001 is placed at its stub coordinates after GCJ-02 rectification, not at
				// the raw ones.
				assertEquals(39.91770375650534, (Double) s[0], 1e-9);
				assertEquals(116.40344448050773, (Double) s[1], 1e-9);
				return;
			}
		}
		// Reached only when no marker carries tag 1001.
		throw new AssertionError("no marker for zone 1001");
	}
}

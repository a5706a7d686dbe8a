/*
 * Tests for the guide and MainActivity. They cover the splash and first-run pages, paging and
 * looping by swipe, later runs that skip the guide, MainActivity's settings, session, service and
 * sorted provinces, retrying while the backend is down, tab switching, and exit on a double back.
 * The "first" preference in "AppData" chooses between the guide pages and going straight to
 * MainActivity. Time-based steps are driven by idling Robolectric's main looper. Replies from the
 * backend are awaited with waitFor, which other test classes reuse.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import com.fenmeto.jni.vsapi;

import net.torverex.android.entity.Province;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.main.MenuBar;
import net.torverex.android.widget.SlideView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Issue 2: the guide, MainActivity's start, its tabs and its exit. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.prepare();
	}

	@AfterClass
	public static void tearDown() {
		TestHost.release();
	}

	/**
	 * Also checks that the manifest's launcher is GuideActivity, so every guide test starts the
	 * way Android would.
	 */
	private GuideActivity launch() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
	}

	/**
	 * Polls up to 200 times with 25 ms sleeps, about 5 s of real time. Each pass idles the main
	 * looper so posted callbacks run. The condition is checked before the first sleep, and a
	 * condition still false at the end fails with "timed out".
	 */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Drags horizontally from x 250 by dx in two moves and releases, then advances the looper one
	 * second so the page settles. A negative dx moves to the next page.
	 */
	private static void swipe(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250 + dx / 2, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 250 + dx, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 250 + dx, 50, 0));
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	public void guideShowsSplashThenPagesOnFirstRunAndASwipePastTheLastOrItsButtonOpensMain() {
		GuideActivity guide = launch();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.startPageView).getVisibility());
		ImageView cpIcon = guide.findViewById(R.id.cpIcon);
		assertEquals(View.VISIBLE, cpIcon.getVisibility());
		// The splash shows its icon from the named drawable resource.
		assertEquals(R.drawable.baidu, shadowOf(cpIcon.getDrawable()).getCreatedFromResId());

		// After the two-second splash on a first run, the 4 guide pages appear and nothing is
		// started yet.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, guide.findViewById(R.id.startPageView).getVisibility());
		SlideView slide = guide.findViewById(R.id.slideView);
		assertEquals(4, slide.getSubViewCount());
		assertNull(shadowOf(guide).getNextStartedActivity());

		swipe(slide, -300);
		ViewGroup icons = guide.findViewById(R.id.guide_cover_icons);
		// The indicator follows the page: after one left swipe only icon 1 is lit.
		assertEquals(R.drawable.guide_page_light_on,
				shadowOf(((ImageView) icons.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.guide_page_light_off,
				shadowOf(((ImageView) icons.getChildAt(0)).getDrawable()).getCreatedFromResId());

		swipe(slide, -300);
		assertEquals(R.drawable.guide_page_light_on,
				shadowOf(((ImageView) icons.getChildAt(2)).getDrawable()).getCreatedFromResId());
		swipe(slide, -300);
		assertEquals(R.drawable.guide_page_light_on,
				shadowOf(((ImageView) icons.getChildAt(3)).getDrawable()).getCreatedFromResId());
		assertNull(shadowOf(guide).getNextStartedActivity());
		// A swipe past the last page starts MainActivity and finishes the guide.
		swipe(slide, -300);
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		View lastPage = slide.getChildAt(3);
		// The last page's button starts MainActivity as well.
		lastPage.findViewById(R.id.button_mashangtiyan).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void guideLoopsFromTheFirstPageBackToTheLast() {
		GuideActivity guide = launch();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		SlideView slide = guide.findViewById(R.id.slideView);
		// A right swipe on the first page wraps to the last page. Page 3 is shown, its icon is lit
		// and page 1 is hidden.
		swipe(slide, 300);
		ViewGroup icons = guide.findViewById(R.id.guide_cover_icons);
		assertEquals(R.drawable.guide_page_light_on,
				shadowOf(((ImageView) icons.getChildAt(3)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, slide.getChildAt(3).getVisibility());
		assertEquals(View.INVISIBLE, slide.getChildAt(1).getVisibility());
		swipe(slide, -300);
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void guideLeftDuringTheSplashOpensNothing() {
		// Marks a later run, so the splash would end by starting MainActivity. Leaving and
		// destroying the guide before the two seconds pass must cancel that start.
		context.getSharedPreferences("AppData", 0).edit().putString("first", "1").commit();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		org.robolectric.android.controller.ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, launch).setup();
		guide.get().onBackPressed();
		guide.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(shadowOf(guide.get()).getNextStartedActivity());
	}

	@Test
	public void guideGoesStraightToMainOnLaterRuns() {
		// On later runs the splash stays on screen and MainActivity is started once its delay
		// passes.
		context.getSharedPreferences("AppData", 0).edit().putString("first", "1").commit();
		GuideActivity guide = launch();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, guide.findViewById(R.id.startPageView).getVisibility());
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Goes through the guide as a later run and takes its started intent. It copies any extras
	 * onto that intent before building MainActivity, so the extras reach it as if sent with the
	 * launch.
	 */
	private MainActivity startMain(Intent intent) {
		context.getSharedPreferences("AppData", 0).edit().putString("first", "1").commit();
		GuideActivity guide = launch();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(guide).getNextStartedActivity();
		if (intent != null) next.putExtras(intent);
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void mainReadsSettingsStartsSessionAndServiceAndLoadsSortedProvinces() throws Exception {
		MainActivity main = startMain(null);
		YkqApplication app = (YkqApplication) main.getApplication();
		assertEquals(context.getResources().getInteger(R.integer.city_columnId), ProjectConfig.city_columnId);
		assertEquals("m.sampletrip.example:18765", app.wapServer);
		assertEquals("http://", app.serverProtocol);
		// Provinces and a non-empty session arrive asynchronously, so both are polled for
		// together.
		waitFor(() -> app.provinces != null && vsapi.sSession != null && vsapi.sSession.length() > 0);
		assertEquals(service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		List<Province> provinces = app.provinces;
		// Entry 0 has id -1 and stays in front, outside the sort. The loop compares neighbouring
		// pairs from (1, 2) onward, so head characters must never decrease after it.
		assertEquals(-1, provinces.get(0).id);
		for (int i = 2; i < provinces.size(); i++) {
			assertTrue(provinces.get(i - 1).headChar.compareTo(provinces.get(i).headChar) <= 0);
		}
		assertTrue(provinces.get(1).citys.size() > 0);
	}

	@Test
	public void mainRetriesTheProvinceListEverySecondWhileTheBackendIsDown() throws Exception {
		// The backend is down before MainActivity starts, so its first province request fails.
		backend.Backend.stop();
		MainActivity main = startMain(null);
		YkqApplication app = (YkqApplication) main.getApplication();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.provinces);
		backend.Backend.start();
		waitFor(() -> {
			// Each poll advances the looper one second of scheduled time, letting the one-second
			// retry fire against the restarted backend.
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			return app.provinces != null;
		});
	}

	private static View tabContent(MainActivity main) {
		// The work area holds exactly one child, the content of the current tab.
		FrameLayout work = main.findViewById(R.id.workView);
		assertEquals(1, work.getChildCount());
		return work.getChildAt(0);
	}

	@Test
	public void tabsSwitchFromTheMenuBarAndTheViewIdExtra() {
		MainActivity main = startMain(null);
		MenuBar bar = main.findViewById(R.id.menuBar);
		TextView ticketItem = bar.findViewById(R.id.item2);
		// Without an extra, the ticket tab opens first, with its menu item in the selected colour.
		assertEquals(context.getResources().getColor(R.color.menu_bar_item_text_selected), ticketItem.getCurrentTextColor());
		assertNotNull(tabContent(main).findViewById(R.id.webView));
		assertEquals("TicketActivity", main.getLocalActivityManager().getCurrentId());

		bar.findViewById(R.id.item1).performClick();
		assertEquals("NearbyZoneActivity", main.getLocalActivityManager().getCurrentId());
		assertEquals(context.getResources().getColor(R.color.menu_bar_item_text_normal), ticketItem.getCurrentTextColor());

		// The VIEWID extra 2 opens the "more" tab.
		Intent extra = new Intent().putExtra("VIEWID", 2);
		MainActivity more = startMain(extra);
		assertEquals("NewMoreActivity", more.getLocalActivityManager().getCurrentId());
		assertEquals(View.VISIBLE, tabContent(more).findViewById(R.id.lay_about).getVisibility());

		// VIEWID 3 is not taken, and the ticket tab opens as the default.
		MainActivity ignored = startMain(new Intent().putExtra("VIEWID", 3));
		assertEquals("TicketActivity", ignored.getLocalActivityManager().getCurrentId());
	}

	@Test
	public void tabsLoadTheirPagesWithTheMac() {
		MainActivity main = startMain(null);
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		ShadowWebView ticket = shadowOf((android.webkit.WebView) tabContent(main).findViewById(R.id.webView));
		// Each tab's web view loads its page from the configured server with a mac query
		// parameter.
		assertTrue(ticket.getLastLoadedUrl(), ticket.getLastLoadedUrl().startsWith("http://m.sampletrip.example:18765/ykq/ticket.php?mac="));
		((MenuBar) main.findViewById(R.id.menuBar)).findViewById(R.id.item1).performClick();
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		ShadowWebView nearby = shadowOf((android.webkit.WebView) tabContent(main).findViewById(R.id.webView));
		assertTrue(nearby.getLastLoadedUrl(), nearby.getLastLoadedUrl().startsWith("http://m.sampletrip.example:18765/ykq/nearby.php?mac="));
	}

	@Test
	public void backTwiceWithinThreeSecondsExitsAndStopsTheService() throws InterruptedException {
		MainActivity main = startMain(null);
		YkqApplication app = (YkqApplication) main.getApplication();
		// A city is set first, so the exit can be seen to clear it.
		net.torverex.android.entity.City city = new net.torverex.android.entity.City();
		city.name = "杭州";
		app.changeCity(city);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		// More than three seconds pass, so the next back only shows the toast again. The third
		// back, within the window, exits.
		Thread.sleep(3100); // the exit window is measured on the wall clock
		main.dispatchKeyEvent(back);
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(!main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
		// Exiting clears the city, sets the service's stop flag and stops the service.
		assertNull(app.getCity());
		assertTrue(service.isstop);
		assertEquals(service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}

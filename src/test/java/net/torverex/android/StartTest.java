/*
 * Runs the app's cold start once, end to end, with native graphics, and saves a screenshot at each
 * step. It first creates the location service the app asked for, then launches the manifest's
 * launcher and lets the splash delay pass. It takes the guide's last-page button into
 * MainActivity, waits for the province list, and switches between two tabs.
 */
package net.torverex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import net.torverex.android.library.service.service;
import net.torverex.android.widget.SlideView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): the backend stand-in comes up, the manifest's launcher is started as Android
 * would, the splash runs its course, the guide is passed and MainActivity shows its tab. A
 * screenshot of each screen lands under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestHost.GpsStatusLocationManager.class)
public class StartTest {

	@Test
	public void start() throws Exception {
		TestHost.prepare();
		Context context = RuntimeEnvironment.getApplication();
		// The location service that the app started.
		Robolectric.buildService(service.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
		System.out.println("splash: " + TestHost.screenshot(guide, "start-1-splash"));
		// Advances the main looper by the splash's two seconds of scheduled time, after which the
		// guide pages are shown.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		System.out.println("guide: " + TestHost.screenshot(guide, "start-2-guide"));
		SlideView slide = guide.findViewById(R.id.slideView);
		slide.getChildAt(slide.getChildCount() - 1).findViewById(R.id.button_mashangtiyan).performClick();
		MainActivity main = TestHost.follow(guide, MainActivity.class).get();
		YkqApplication app = (YkqApplication) main.getApplication();
		// Polls for up to 200 tries of 25 ms, about 5 s, but does not fail on a timeout: the count
		// printed below is then 0.
		for (int i = 0; i < 200 && app.provinces == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		System.out.println("provinces loaded: " + (app.provinces == null ? 0 : app.provinces.size()));
		System.out.println("main: " + TestHost.screenshot(main, "start-3-main"));
		main.findViewById(R.id.item3).performClick();
		System.out.println("more tab: " + TestHost.screenshot(main, "start-4-more"));
		main.findViewById(R.id.item1).performClick();
		System.out.println("nearby tab: " + TestHost.screenshot(main, "start-5-nearby"));
	}
}

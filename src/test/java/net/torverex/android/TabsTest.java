package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.fenmeto.jni.vsapi;
import com.umeng.fb.FeedbackActivity;

import net.torverex.android.entity.City;
import net.torverex.android.library.map.MyLocation;
import net.torverex.android.library.service.service;
import net.torverex.android.library.ShareListActivity;
import net.torverex.android.library.util.AccountUtils;
import net.torverex.android.library.util.TwitterUtils;
import net.torverex.android.widget.ShaiXuanDialog;
import net.torverex.android.widget.SimpleWebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Issue 3: the three tabs, the web screens they open and the AR download. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	private static final String SERVER = "http://m.sampletrip.example:18765";
	private static final int[] ITEMS = { R.id.item1, R.id.item2, R.id.item3 };
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.prepare();
		service.myLocation = null;
		vsapi.signOut();
	}

	@AfterClass
	public static void tearDown() {
		service.myLocation = null;
		vsapi.signOut();
		TestHost.release();
	}

	private static void settle() { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); }

	private static MainActivity main(int tab) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		showTab(main, tab);
		return main;
	}

	private static void showTab(MainActivity main, int tab) {
		main.findViewById(ITEMS[tab]).performClick();
		settle();
	}

	private static <T extends Activity> T tab(MainActivity main, Class<T> type) {
		return type.cast(main.getLocalActivityManager().getActivity(type.getSimpleName()));
	}

	private static WebView webView(Activity a) { return a.findViewById(R.id.webView); }

	private static ShadowWebView web(Activity a) { return shadowOf(webView(a)); }

	private static void link(Activity a, String url) {
		web(a).getWebViewClient().shouldOverrideUrlLoading(webView(a), url);
		settle();
	}

	private static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

	private static Intent assertStarted(Activity from, Class<?> type, String url) {
		Intent intent = next(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("URL"));
		return intent;
	}

	private static void assertDials(Activity from, String number) {
		Intent intent = next(from);
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:" + number, intent.getDataString());
	}

	private static City wuhan() {
		City city = new City();
		city.id = 7;
		city.name = "武汉";
		city.lat = 30.6;
		city.lng = 114.3;
		return city;
	}

	/** Opens the filter dialog, taps the given rows (button, list, position) and closes it with the button. */
	private static ShaiXuanDialog filter(Activity a, int closeButton, int... picks) {
		a.findViewById(R.id.btnShaiXuan).performClick();
		ShaiXuanDialog dlg = (ShaiXuanDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < picks.length; i += 3) {
			dlg.findViewById(picks[i]).performClick();
			ListView list = dlg.findViewById(picks[i + 1]);
			assertEquals(View.VISIBLE, list.getVisibility());
			list.performItemClick(list.getAdapter().getView(picks[i + 2], null, list), picks[i + 2], picks[i + 2]);
		}
		if (closeButton != 0) {
			dlg.findViewById(closeButton).performClick();
			settle();
		}
		return dlg;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	private static int resId(Activity a, int imageId) {
		return shadowOf(((ImageView) a.findViewById(imageId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void nearbyTabLoadsByFixOrCityShowsWaitingAndRoutesButtonsAndLinks() {
		service.myLocation = new MyLocation(30.5, 114.25);
		MainActivity main = main(0);
		NearbyZoneActivity nearby = tab(main, NearbyZoneActivity.class);
		String base = SERVER + "/ykq/nearby.php?mac=" + YkqApplication.mac;
		assertEquals(base + "&lat=30.5&lng=114.25", web(nearby).getLastLoadedUrl());

		WebView view = webView(nearby);
		web(nearby).getWebViewClient().onPageStarted(view, base, null);
		Dialog wd = ShadowDialog.getLatestDialog();
		assertTrue(wd.isShowing());
		web(nearby).getWebChromeClient().onProgressChanged(view, 71);
		assertFalse(wd.isShowing());
		web(nearby).getWebViewClient().onPageStarted(view, base, null);
		assertTrue(wd.isShowing());
		web(nearby).getWebViewClient().onPageFinished(view, base);
		assertFalse(wd.isShowing());

		((YkqApplication) main.getApplication()).changeCity(wuhan());
		showTab(main, 1);
		showTab(main, 0);
		assertEquals(base + "&lat=30.6&lng=114.3", web(nearby).getLastLoadedUrl());

		nearby.findViewById(R.id.map_btn_pad).performClick();
		assertStarted(nearby, MapWebViewActivity.class, base);
		nearby.findViewById(R.id.arpro_btn_pad).performClick();
		assertStarted(nearby, ArProActivity.class, base);
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		ComponentName ar = new ComponentName("net.torverex.android.ar", "net.torverex.android.ar.Main");
		pm.addActivityIfNotPresent(ar);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(ar, launcher);
		nearby.findViewById(R.id.arpro_btn_pad).performClick();
		assertEquals(ar, next(nearby).getComponent());

		link(nearby, "tel:4000000000");
		assertDials(nearby, "4000000000");
		link(nearby, SERVER + "/ykq/zone.php?zone_id=2");
		assertStarted(nearby, WebPageActivity.class, SERVER + "/ykq/zone.php?zone_id=2&mac=" + YkqApplication.mac);
	}

	@Test
	public void nearbyFilterReloadsWithTheChoicesAndReopensOnThem() {
		NearbyZoneActivity nearby = tab(main(0), NearbyZoneActivity.class);
		String base = SERVER + "/ykq/nearby.php?mac=" + YkqApplication.mac;
		filter(nearby, R.id.btnOk, R.id.btnPrice, R.id.priceList, 2, R.id.btnZoneLevel, R.id.zonelevelList, 1);
		assertEquals(base + "&select_price=2&level=5", web(nearby).getLastLoadedUrl());
		assertTrue(web(nearby).wasClearCacheCalled());

		ShaiXuanDialog dlg = filter(nearby, 0);
		assertEquals("50-100元", ((TextView) dlg.findViewById(R.id.price)).getText().toString());
		assertEquals("不限", ((TextView) dlg.findViewById(R.id.payment)).getText().toString());
		assertEquals("5A景区", ((TextView) dlg.findViewById(R.id.zoneLevel)).getText().toString());
		dlg.dismiss();
	}

	@Test
	public void filterChoicesAtMinusOneAreLeftOut() {
		NearbyZoneActivity nearby = tab(main(0), NearbyZoneActivity.class);
		String base = SERVER + "/ykq/nearby.php?mac=" + YkqApplication.mac;
		filter(nearby, R.id.btnOk, R.id.btnPrice, R.id.priceList, 1, R.id.btnPayment, R.id.paymentList, 2);
		assertEquals(base + "&select_price=1&pay_type=2", web(nearby).getLastLoadedUrl());
		filter(nearby, R.id.btnClose, R.id.btnPayment, R.id.paymentList, 0);
		assertEquals(base + "&select_price=1", web(nearby).getLastLoadedUrl());
		filter(nearby, 0).findViewById(R.id.btnReset).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
		settle();
		assertEquals(base, web(nearby).getLastLoadedUrl());
	}

	@Test
	public void ticketTabLoadsWithCityAndItsScriptOpensSearchCityAndLocalZones() throws Exception {
		MainActivity main = main(1);
		TicketActivity ticket = tab(main, TicketActivity.class);
		String base = SERVER + "/ykq/ticket.php?mac=" + YkqApplication.mac;
		assertEquals(base, web(ticket).getLastLoadedUrl());
		((YkqApplication) main.getApplication()).changeCity(wuhan());
		showTab(main, 0);
		showTab(main, 1);
		assertEquals(base + "&city=%E6%AD%A6%E6%B1%89&city_id=7", web(ticket).getLastLoadedUrl());

		Object js = web(ticket).getJavascriptInterface("Ticket");
		String[][] calls = { { "onSearch", SearchActivity.class.getName() },
				{ "onChangeCity", ChangeCityActivity2.class.getName() }, { "onLocalZone", LocalZoneActivity.class.getName() } };
		for (String[] call : calls) {
			js.getClass().getMethod(call[0]).invoke(js);
			assertEquals(call[1], next(ticket).getComponent().getClassName());
		}
	}

	@Test
	public void ticketLinksRouteByKindWithTheMacAdded() {
		TicketActivity ticket = tab(main(1), TicketActivity.class);
		String mac = "&mac=" + YkqApplication.mac;
		link(ticket, "tel:02700000000");
		assertDials(ticket, "02700000000");
		Object[][] routes = { { "/ykq/zone.php?local=1&city_id=7", LocalZoneActivity.class },
				{ "/ykq/zone.php?local=1&free=1", WebPageActivity.class },
				{ "/ykq/theme.php?id=3", ThemeZoneActivity.class },
				{ "/ykq/theme.php?local=1", LocalZoneActivity.class },
				{ "/ykq/zone.php?zone_id=2", WebPageActivity.class } };
		for (Object[] route : routes) {
			link(ticket, SERVER + route[0]);
			assertStarted(ticket, (Class<?>) route[1], SERVER + route[0] + mac);
		}
	}

	/** Touches each row of a more screen and checks what it starts. */
	private static void checkRows(Activity more, Class<?> web) {
		String[][] rows = { { "" + R.id.lay_login, "http://wap.example/booking_guide.php", "订票指南" },
				{ "" + R.id.lay_about, "http://wap.example/about.php", "关于我们" } };
		for (String[] row : rows) {
			tap(more.findViewById(Integer.parseInt(row[0])), 10, 10);
			Intent intent = next(more);
			assertEquals(web.getName(), intent.getComponent().getClassName());
			assertEquals(row[1], intent.getStringExtra("URL"));
			assertEquals(row[2], intent.getStringExtra("title"));
		}
		more.findViewById(R.id.lay_after_market).performClick();
		Intent intent = next(more);
		assertEquals(web.getName(), intent.getComponent().getClassName());
		assertEquals("http://wap.example/saled_question.php", intent.getStringExtra("URL"));
		assertEquals("售后问题", intent.getStringExtra("title"));
		more.findViewById(R.id.lay_call).performClick();
		assertDials(more, "4000000000");
		tap(more.findViewById(R.id.lay_renew), 10, 10);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		tap(more.findViewById(R.id.btnFeedback), 10, 10);
		assertEquals(FeedbackActivity.class.getName(), next(more).getComponent().getClassName());
	}

	@Test
	public void moreTabRowsShowTheirPressedLookAndOpenTheirPages() {
		NewMoreActivity more = tab(main(2), NewMoreActivity.class);
		View about = more.findViewById(R.id.lay_about);
		touch(about, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(R.drawable.guanyuwomen_icon2, resId(more, R.id.about_icon));
		assertEquals(R.drawable.jiantou_icon2, resId(more, R.id.about_jiantou));
		assertEquals(context.getResources().getColor(R.color.more_item_text_color_press),
				((TextView) more.findViewById(R.id.about_text)).getCurrentTextColor());
		touch(about, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(R.drawable.guanyuwomen_icon1, resId(more, R.id.about_icon));
		assertEquals(context.getResources().getColor(R.color.more_item_text_color_normal),
				((TextView) more.findViewById(R.id.about_text)).getCurrentTextColor());
		assertEquals(MoreWebPageActivity.class.getName(), next(more).getComponent().getClassName());
		checkRows(more, MoreWebPageActivity.class);

		View share = more.findViewById(R.id.lay_share);
		touch(share, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(R.drawable.fenxiang_icon2, resId(more, R.id.share_icon));
		touch(share, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(R.drawable.fenxiang_icon1, resId(more, R.id.share_icon));
		assertNull(next(more));
		assertEquals("您还没有登录，请先登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		vsapi.signIn(null, 0, null, null, null, "13800138000", backend.Store.md5("123456"), 0);
		tap(share, 10, 10);
		assertEquals(ShareListActivity.class.getName(), next(more).getComponent().getClassName());
	}

	@Test
	public void moreTabSignsOutOnceAfterInstall() {
		vsapi.start();
		assertEquals(0, vsapi.signIn(null, 0, null, null, null, "13800138000", backend.Store.md5("123456"), 0));
		TwitterUtils.setSinaTwitterName("小游微博");
		MainActivity main = main(2);
		assertFalse(AccountUtils.isSignned());
		assertEquals("", TwitterUtils.getSinaTwitterName());

		vsapi.signIn(null, 0, null, null, null, "13800138000", backend.Store.md5("123456"), 0);
		showTab(main, 1);
		showTab(main, 2);
		assertTrue(AccountUtils.isSignned());
	}

	@Test
	public void rowActsOnlyWhenTheFingerLiftsWithinTheSlop() {
		NewMoreActivity more = tab(main(2), NewMoreActivity.class);
		View row = more.findViewById(R.id.lay_about);
		int w = row.getWidth(), h = row.getHeight(), slop = ViewConfiguration.get(more).getScaledTouchSlop();
		assertTrue(w > 0 && h > 0 && slop > 0);
		tap(row, w + slop - 1, h + slop - 1);
		assertEquals(MoreWebPageActivity.class.getName(), next(more).getComponent().getClassName());
		tap(row, -slop, -slop);
		assertEquals(MoreWebPageActivity.class.getName(), next(more).getComponent().getClassName());
		tap(row, w + slop, h / 2f);
		tap(row, w / 2f, h + slop);
		tap(row, -slop - 1, h / 2f);
		assertNull(next(more));

		touch(row, MotionEvent.ACTION_DOWN, 10, 10);
		touch(row, MotionEvent.ACTION_MOVE, w + slop + 5, 10);
		assertEquals(R.drawable.guanyuwomen_icon1, resId(more, R.id.about_icon));
		touch(row, MotionEvent.ACTION_UP, w + slop + 5, 10);
		assertNull(next(more));
	}

	@Test
	public void olderMoreScreenOpensItsRowsInWebPages() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		checkRows(more, WebPageActivity.class);
	}

	@Test
	public void webPageTakesTitlesOpensLinksWithMacAndLocationAndGoesBackToTheTicketTab() throws Exception {
		TicketActivity ticket = tab(main(1), TicketActivity.class);
		link(ticket, SERVER + "/ykq/zone.php?zone_id=2");
		WebPageActivity page = TestHost.follow(ticket, WebPageActivity.class).get();
		settle();
		assertEquals(SERVER + "/ykq/zone.php?zone_id=2&mac=" + YkqApplication.mac, web(page).getLastLoadedUrl());
		web(page).getWebChromeClient().onReceivedTitle(webView(page), "东湖");
		assertEquals("东湖", ((TextView) page.findViewById(R.id.title_text)).getText().toString());

		service.myLocation = new MyLocation(30.5, 114.25);
		link(page, SERVER + "/ykq/zone.php?zone_id=3");
		assertStarted(page, WebPageActivity.class,
				SERVER + "/ykq/zone.php?zone_id=3&mac=" + YkqApplication.mac + "&lat=30.5&lng=114.25");
		link(page, "tel:4000000000");
		assertDials(page, "4000000000");

		Object js = web(page).getJavascriptInterface("WebpageActivity");
		js.getClass().getMethod("backToMainPage").invoke(js);
		settle();
		assertTrue(page.isFinishing());
		MainActivity main = TestHost.follow(page, MainActivity.class).get();
		assertEquals("TicketActivity", main.getLocalActivityManager().getCurrentId());

		WebPageActivity titled = Robolectric.buildActivity(WebPageActivity.class,
				new Intent(context, WebPageActivity.class).putExtra("URL", SERVER + "/ykq/a.php").putExtra("title", "关于我们")).setup().get();
		assertEquals("关于我们", ((TextView) titled.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void moreWebPageSizesItsTitleAndFollowsOnlyPhoneLinks() {
		NewMoreActivity more = tab(main(2), NewMoreActivity.class);
		tap(more.findViewById(R.id.lay_about), 10, 10);
		MoreWebPageActivity page = TestHost.follow(more, MoreWebPageActivity.class).get();
		settle();
		assertEquals("http://wap.example/about.php", web(page).getLastLoadedUrl());
		TextView title = page.findViewById(R.id.title_text);
		assertEquals("关于我们", title.getText().toString());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, title.getLayoutParams().width);
		link(page, "http://wap.example/other.php");
		assertNull(next(page));
		link(page, "tel:4000000000");
		assertDials(page, "4000000000");
	}

	@Test
	public void themeLinksOpenLocalZonesWhoseFilterReloadsAndWhoseLinksOpenWebPages() {
		TicketActivity ticket = tab(main(1), TicketActivity.class);
		String mac = "mac=" + YkqApplication.mac;
		link(ticket, SERVER + "/ykq/theme.php?id=3");
		ThemeZoneActivity theme = TestHost.follow(ticket, ThemeZoneActivity.class).get();
		settle();
		assertEquals(SERVER + "/ykq/theme.php?id=3&" + mac, web(theme).getLastLoadedUrl());
		link(theme, SERVER + "/ykq/zone.php?theme=3");
		Intent next = assertStarted(theme, LocalZoneActivity.class, SERVER + "/ykq/zone.php?theme=3&" + mac);

		LocalZoneActivity local = Robolectric.buildActivity(LocalZoneActivity.class, next).setup().get();
		settle();
		String url = SERVER + "/ykq/zone.php?theme=3&" + mac;
		assertEquals(url, web(local).getLastLoadedUrl());
		filter(local, R.id.btnOk, R.id.btnPayment, R.id.paymentList, 1);
		assertEquals(url + "&pay_type=1", web(local).getLastLoadedUrl());
		link(local, SERVER + "/ykq/zone.php?zone_id=2");
		assertStarted(local, WebPageActivity.class, SERVER + "/ykq/zone.php?zone_id=2");
	}

	@Test
	public void failedLoadShowsTheErrorOverlayAndATapRetries() {
		TicketActivity ticket = tab(main(1), TicketActivity.class);
		SimpleWebView view = (SimpleWebView) webView(ticket);
		View overlay = view.getChildAt(0);
		assertEquals(View.GONE, overlay.getVisibility());
		String failing = SERVER + "/ykq/ticket.php?mac=" + YkqApplication.mac;
		web(ticket).getWebViewClient().onReceivedError(view, -2, "net::ERR", failing);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("file:///android_asset/blank.html", web(ticket).getLastLoadedUrl());
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(failing, web(ticket).getLastLoadedUrl());
	}

	@Test
	public void genUrlJoinsItsParameterOnce() {
		assertEquals("http://h/a.php?mac=m", SimpleWebView.genUrl("http://h/a.php", "mac=m"));
		assertEquals("http://h/a.php?mac=m", SimpleWebView.genUrl("http://h/a.php?", "mac=m"));
		assertEquals("http://h/a.php?x=1&mac=m", SimpleWebView.genUrl("http://h/a.php?x=1", "mac=m"));
		assertEquals("http://h/a.php?mac=m&x=1", SimpleWebView.genUrl("http://h/a.php?mac=m&x=1", "mac=m"));
		assertEquals("http://h/a.php", SimpleWebView.genUrl("http://h/a.php", null));
		assertNull(SimpleWebView.genUrl(null, "mac=m"));
		// The library's view joins it only on the app's own hosts.
		assertEquals("http://m.sampletrip.example/a?x=1&skip=1",
				net.torverex.android.library.widget.SimpleWebView.genUrl("http://m.sampletrip.example/a?x=1", "skip=1"));
		assertEquals("http://sampletrip.example/a",
				net.torverex.android.library.widget.SimpleWebView.genUrl("http://sampletrip.example/a", "skip=1"));
	}

	/** Opens the AR screen from the nearby tab. */
	private ArProActivity arPro() {
		NearbyZoneActivity nearby = tab(main(0), NearbyZoneActivity.class);
		nearby.findViewById(R.id.arpro_btn_pad).performClick();
		return TestHost.follow(nearby, ArProActivity.class).get();
	}

	private static File apk(Activity ar) { return new File(ar.getExternalCacheDir(), "ar.apk"); }

	@Test
	public void arDownloadShowsProgressAndOffersTheApkForInstall() throws Exception {
		ArProActivity ar = arPro();
		TextView button = ar.findViewById(R.id.download_btn);
		List<String> shown = new ArrayList<String>();
		button.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
			public void afterTextChanged(Editable s) {}
		});
		button.performClick();
		assertEquals("已下载0%，点击取消", button.getText().toString());
		StartupTest.waitFor(() -> button.getText().toString().equals("下载完成，点击安装"));
		assertTrue(shown.toString(), shown.contains("已下载100%，点击取消"));
		assertEquals("net.torverex.android.ar",
				context.getPackageManager().getPackageArchiveInfo(apk(ar).getAbsolutePath(), 0).packageName);
		Intent install = next(ar);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk(ar).getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void arDownloadButtonCancelsARunningDownload() throws Exception {
		ArProActivity ar = arPro();
		TextView button = ar.findViewById(R.id.download_btn);
		button.performClick();
		button.performClick();
		assertEquals("立即下载", button.getText().toString());
		StartupTest.waitFor(() -> ReflectionHelpers.<Boolean>getField(ar, "dlCompleted"));
		assertEquals("立即下载", button.getText().toString());
		assertNull(next(ar));
	}
}

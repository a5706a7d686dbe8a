/*
 * Robolectric tests for choosing a city and searching zones. Most tests start the app through the
 * guide screen into MainActivity and wait for the province list. They then call the ticket tab
 * page's JavaScript interface, tap list rows, the letter index and the search boxes. Each asserts
 * the city the application now holds and the next activity started. The last five tests call
 * VsapiDataManager and SpotManager directly, or drive the keyword view, against the stub backend's
 * store to pin ordering, paging and filtering rules. The backend.data property one test sets is
 * cleared after each test.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.torverex.android.data.VsapiDataManager;
import net.torverex.android.entity.City;
import net.torverex.android.entity.KeyWordResult;
import net.torverex.android.entity.Province;
import net.torverex.android.library.entity.Spot;
import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.library.map.MyLocation;
import net.torverex.android.library.widget.KeywordsView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Issue 4: changing the city from the ticket tab, the tabs following it, zone search and its results. */
@RunWith(RobolectricTestRunner.class)
public class CitySearchTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same application object as context, cast to YkqApplication to reach its provinces and
	 * current city.
	 */
	private final YkqApplication app = (YkqApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.prepare();
	}

	@After
	public void restoreData() {
		// Cleared so later tests read the default stub data again.
		System.clearProperty("backend.data");
	}

	@AfterClass
	public static void tearDown() {
		TestHost.release();
	}

	private MainActivity startMain() throws Exception {
		context.getSharedPreferences("AppData", 0).edit().putString("first", "1").commit();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
		// Advances the main looper's clock by two seconds, so work the guide posted with a delay
		// runs before its next activity is followed.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		MainActivity main = TestHost.follow(guide, MainActivity.class).get();
		// The province list arrives in the background, and the tests index into app.provinces, so
		// it must be filled first.
		StartupTest.waitFor(() -> app.provinces != null);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return main;
	}

	private static ShadowWebView web(Activity tab) {
		return shadowOf((WebView) tab.findViewById(R.id.webView));
	}

	/** The ticket page calls its "Ticket" interface, as its buttons do. */
	private static void ticketPageCalls(MainActivity main, String method) throws Exception {
		// Tab activities are kept in MainActivity's LocalActivityManager under ids such as
		// TicketActivity. The interface object is read from the shadow WebView, because no real
		// page runs to call it.
		Object ticket = web(main.getLocalActivityManager().getActivity("TicketActivity")).getJavascriptInterface("Ticket");
		java.lang.reflect.Method m = ticket.getClass().getMethod(method);
		// Needed when the interface's class is not public, even though the method itself is.
		m.setAccessible(true);
		m.invoke(ticket);
	}

	private static void pageFinished(Activity tab) {
		ShadowWebView web = web(tab);
		// The shadow WebView loads nothing and fires no client callbacks, so the finished event is
		// sent by hand with the last requested url.
		web.getWebViewClient().onPageFinished((WebView) tab.findViewById(R.id.webView), web.getLastLoadedUrl());
	}

	private static void fling(View.OnTouchListener l, View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Delivers DOWN at (200, 300), a MOVE halfway after 20 ms and UP at the full offset after
		// 40 ms, straight to the listener without view dispatch.
		l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		l.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 300 + dy / 2, 0));
		l.onTouch(v, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 300 + dy, 0));
	}

	private static void touch(View area, View target, int action) {
		// Coordinates are in the area's space because target is its child. The touch lands two
		// pixels inside target's left edge, at its vertical middle.
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, target.getLeft() + 2, (target.getTop() + target.getBottom()) / 2f, 0));
	}

	private static List<String> keywords(KeywordsView view) {
		List<String> shown = new ArrayList<String>();
		// Returns the keyword texts in child order.
		for (int i = 0; i < view.getChildCount(); i++) {
			shown.add(((TextView) view.getChildAt(i)).getText().toString());
		}
		return shown;
	}

	@Test
	public void changeCityListsProvincesJumpsByIndexAndPickingACitySetsIt() throws Exception {
		MainActivity main = startMain();
		ticketPageCalls(main, "onChangeCity");
		ChangeCityActivity2 change = TestHost.follow(main.getLocalActivityManager().getActivity("TicketActivity"),
				ChangeCityActivity2.class).get();
		ExpandableListView list = change.findViewById(R.id.cityListView);
		// There is one group per province, and the first group starts expanded.
		assertEquals(app.provinces.size(), list.getExpandableListAdapter().getGroupCount());
		assertTrue(list.isGroupExpanded(0));
		assertEquals("Z 浙江", ((net.torverex.android.changecity.Item) list.getExpandableListAdapter().getGroup(5)).text);

		LinearLayout index = change.findViewById(R.id.index_area);
		// Index position and group position differ: letter Z is child 15 of the index but group 5
		// of the list.
		View z = index.getChildAt(15);
		assertEquals("Z", ((TextView) z).getText().toString());
		touch(index, z, MotionEvent.ACTION_DOWN);
		TextView bubble = change.findViewById(R.id.index_selected);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals("Z", bubble.getText().toString());
		touch(index, z, MotionEvent.ACTION_UP);
		assertEquals(View.GONE, bubble.getVisibility());
		// The jump is posted, so the looper runs it before the selection is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, ExpandableListView.getPackedPositionGroup(list.getSelectedPosition()));

		list.expandGroup(5);
		shadowOf(Looper.getMainLooper()).idle();
		// A child's flat position depends on which groups are expanded, so it is computed after
		// expandGroup.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(5, 1));
		list.performItemClick(null, flat, 1);
		assertEquals("宁波", app.getCity().name);
		assertEquals(MainActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cityBoxSuggestsCitiesAndSearchListsMatchesToPick() throws Exception {
		startMain();
		ChangeCityActivity2 change = Robolectric.buildActivity(ChangeCityActivity2.class).setup().get();
		AutoCompleteTextView box = change.findViewById(R.id.search_text);
		change.findViewById(R.id.search_btn).performClick();
		// An empty box gives a toast and starts no search.
		assertEquals("请先输入关键字", ShadowToast.getTextOfLatestToast());

		box.setText("杭");
		// Suggestions are filtered off the main thread, so the test waits for the adapter to fill.
		StartupTest.waitFor(() -> box.getAdapter().getCount() > 0);
		assertEquals(1, box.getAdapter().getCount());
		// Any ViewGroup serves as the parent; only the row's name text is checked.
		View row = box.getAdapter().getView(0, null, (ViewGroup) change.findViewById(R.id.cityListView));
		assertEquals("杭州", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
		box.getOnItemClickListener().onItemClick(null, row, 0, 0);
		// Picking a suggestion sets the city by id and returns to MainActivity.
		assertEquals(3301, app.getCity().id);
		assertEquals(MainActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());

		box.setText("州");
		change.findViewById(R.id.search_btn).performClick();
		// The search button opens a result screen that lists every city containing the text; here
		// there are two.
		CitySearchResultActivity result = TestHost.follow(change, CitySearchResultActivity.class).get();
		assertEquals("\"州\"的搜索结果", ((TextView) result.findViewById(R.id.title_text)).getText().toString());
		ListView found = result.findViewById(R.id.listView);
		assertEquals(2, found.getAdapter().getCount());
		assertEquals("广州", ((City) found.getAdapter().getItem(0)).name);
		shadowOf(found).performItemClick(0);
		assertEquals("广州", app.getCity().name);
		assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cityScreenIsEmptyBeforeTheListArrivesAndTheOlderOnePicksACity() throws Exception {
		// Logs from earlier tests are cleared, so the noData check sees only this screen.
		ShadowLog.clear();
		// Built before startMain loads the provinces, so the screen gets no adapter and only logs.
		ChangeCityActivity2 early = Robolectric.buildActivity(ChangeCityActivity2.class).setup().get();
		assertNull(((ExpandableListView) early.findViewById(R.id.cityListView)).getExpandableListAdapter());
		assertTrue(ShadowLog.getLogsForTag("YKQ").stream().anyMatch(l -> l.msg.endsWith("noData")));

		startMain();
		ChangeCityActivity change = Robolectric.buildActivity(ChangeCityActivity.class).setup().get();
		ExpandableListView list = change.findViewById(R.id.cityListView);
		// In the older picker, group 0 holds two cities. Flat position 1 is its first child, below
		// the group header at 0.
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		list.performItemClick(null, 1, 0);
		assertEquals("北京", app.getCity().name);
		assertEquals(MainActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabsReloadWithTheNewCity() throws Exception {
		MainActivity main = startMain();
		Activity ticket = main.getLocalActivityManager().getActivity("TicketActivity");
		// The ticket page is reported finished before the tabs are switched.
		pageFinished(ticket);
		main.findViewById(R.id.item1).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Activity nearby = main.getLocalActivityManager().getActivity("NearbyZoneActivity");
		pageFinished(nearby);
		// Recorded to show later that the nearby tab really reloads, rather than keeping this url.
		String nearbyUrl = web(nearby).getLastLoadedUrl();

		City hangzhou = app.provinces.get(5).citys.get(0);
		assertEquals("杭州", hangzhou.name);
		// Each tab is checked after it is shown again.
		app.changeCity(hangzhou);
		main.findViewById(R.id.item2).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// The ticket url ends with the new city's encoded name and its id 3301.
		assertTrue(web(ticket).getLastLoadedUrl(), web(ticket).getLastLoadedUrl().endsWith("&city=%E6%9D%AD%E5%B7%9E&city_id=3301"));
		pageFinished(ticket);

		main.findViewById(R.id.item1).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		String url = web(nearby).getLastLoadedUrl();
		// The nearby tab reloads with Hangzhou's own coordinates as its position.
		assertTrue(url, !url.equals(nearbyUrl) && url.contains("&lat=" + hangzhou.lat + "&lng=" + hangzhou.lng));

		((WebView) ticket.findViewById(R.id.webView)).loadUrl("about:blank");
		// With the city unchanged, showing the ticket tab again leaves the hand-loaded blank page
		// in place.
		main.findViewById(R.id.item2).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("about:blank", web(ticket).getLastLoadedUrl());
	}

	private SearchActivity openSearch() throws Exception {
		MainActivity main = startMain();
		ticketPageCalls(main, "onSearch");
		SearchActivity search = TestHost.follow(main.getLocalActivityManager().getActivity("TicketActivity"),
				SearchActivity.class).get();
		KeywordsView words = search.findViewById(R.id.word);
		// Hot keywords arrive in the background; the view has no children until then.
		StartupTest.waitFor(() -> words.getChildCount() > 0);
		return search;
	}

	private static void expectResult(Activity from, String keyword) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// The keyword is passed as the "keyword" extra of the SearchResultActivity intent.
		assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(keyword, next.getStringExtra("keyword"));
	}

	@Test
	public void searchShowsHotZonesSuggestsByKeywordAndOpensResults() throws Exception {
		SearchActivity search = openSearch();
		KeywordsView words = search.findViewById(R.id.word);
		// With the stock stub data, the first page holds five hot zones.
		assertEquals(List.of("故宫", "长城", "西湖", "东方明珠", "玉龙雪山"), keywords(words));
		words.getChildAt(3).performClick();
		expectResult(search, "东方明珠");

		search.findViewById(R.id.search_btn).performClick();
		assertEquals("请先输入关键字", ShadowToast.getTextOfLatestToast());
		// The empty search must not also start a result screen.
		assertNull(shadowOf(search).getNextStartedActivity());

		AutoCompleteTextView box = search.findViewById(R.id.search_text);
		box.setText("山");
		// Filtering runs in the background, so the test waits for exactly two matches.
		StartupTest.waitFor(() -> box.getAdapter().getCount() == 2);
		View row = box.getAdapter().getView(1, null, words);
		Spanned name = (Spanned) ((TextView) row.findViewById(R.id.name)).getText();
		assertEquals("白云山", name.toString());
		ForegroundColorSpan red = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
		// The highlight span covers only the matched character, at index 2 of the three-character
		// name.
		assertEquals(2, name.getSpanStart(red));
		assertEquals(3, name.getSpanEnd(red));
		box.getOnItemClickListener().onItemClick(null, row, 1, 1);
		expectResult(search, "白云山");

		// Surrounding spaces are trimmed before the keyword is sent.
		box.setText(" 西湖 ");
		search.findViewById(R.id.search_btn).performClick();
		expectResult(search, "西湖");
	}

	@Test
	public void searchResultLoadsTheKeywordPageAndOpensItsLinks() throws Exception {
		startMain();
		Intent intent = new Intent(context, SearchResultActivity.class).putExtra("keyword", "西 湖");
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		assertEquals("\"西 湖\"的搜索结果", ((TextView) result.findViewById(R.id.title_text)).getText().toString());
		// The keyword is form-encoded, so the inner space becomes '+'. YkqApplication.mac is sent
		// ahead of it.
		assertEquals("http://m.sampletrip.example:18765/ykq/search.php?mac=" + YkqApplication.mac + "&keyword=%E8%A5%BF+%E6%B9%96",
				web(result).getLastLoadedUrl());

		WebView view = result.findViewById(R.id.webView);
		web(result).getWebViewClient().shouldOverrideUrlLoading(view, "http://m.sampletrip.example:18765/ykq/zone.php?zone_id=1004");
		Intent page = shadowOf(result).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
		// The link opens in WebPageActivity; startsWith allows extra query parameters after the
		// zone's own.
		assertTrue(page.getStringExtra("URL").startsWith("http://m.sampletrip.example:18765/ykq/zone.php?zone_id=1004"));
		web(result).getWebViewClient().shouldOverrideUrlLoading(view, "tel:057188888888");
		Intent dial = shadowOf(result).getNextStartedActivity();
		// tel: links go to the dialer with the number unchanged.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:057188888888", dial.getDataString());
	}

	// ---- rules

	@Test
	public void provincesAreOrderedByInitialWithTheIdMinusOneEntriesFirst() throws Exception {
		// The stub data is copied so this test can replace provinces.json without touching the
		// shared files.
		File dir = new File("target/provinces-data");
		dir.mkdirs();
		for (File f : new File("stubs/data").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		String city = "[{\"id\":1,\"name\":\"c\",\"lat\":30,\"lng\":120}]";
		// Eight provinces whose names equal their pinyin: two with id -1 and one with -2, each
		// with the same one-city list.
		String[][] rows = { { "1", "zhe" }, { "-1", "hot" }, { "2", "bei" }, { "3", "zhou" }, { "-2", "x" },
				{ "-1", "new" }, { "4", "gan" }, { "5", "an" } };
		StringBuilder json = new StringBuilder("{\"provinces\":[");
		for (String[] r : rows) {
			json.append("{\"id\":").append(r[0]).append(",\"name\":\"").append(r[1]).append("\",\"acronym\":\"\",\"pinyin\":\"")
					.append(r[1]).append("\",\"citys\":").append(city).append("},");
		}
		// The substring drops the trailing comma before the array is closed.
		Files.writeString(new File(dir, "provinces.json").toPath(), json.substring(0, json.length() - 1) + "]}");
		System.setProperty("backend.data", dir.getPath());
		// Reset after the property changes, so the next request reads the new directory.
		backend.Store.reset();

		List<Province> list = VsapiDataManager.getProvinceZones("http://" + context.getString(R.string.ykq_wap_server)
				+ context.getString(R.string.url_city));
		List<String> names = new ArrayList<String>();
		for (Province p : list) {
			names.add(p.name);
		}
		// The id -1 entries lead in reverse input order, since "new" was added after "hot". The
		// rest, including the -2 one, follow sorted by pinyin.
		assertEquals(List.of("new", "hot", "an", "bei", "gan", "x", "zhe", "zhou"), names);
		// The last province's head letter is the upper-cased initial of "zhou".
		assertEquals("Z", list.get(7).headChar);
	}

	@Test
	public void hotKeywordsArePagedTenToAPageAndAnyFlingShowsTheNext() throws Exception {
		// Thirteen zones with pending cleared, each in two columns, join the five stub hot zones,
		// giving eighteen keywords in all.
		for (int i = 0; i < 13; i++) {
			backend.Store.Zone z = backend.Store.get().zone(backend.Store.get().contribute("景点" + i, "", 30, 120, 0, ""));
			z.pending = false;
			z.columns.add(8849);
			z.columns.add(8449);
		}
		SearchActivity search = openSearch();
		KeywordsView words = search.findViewById(R.id.word);
		List<String> first = keywords(words);
		assertEquals(List.of("故宫", "长城", "西湖", "东方明珠", "玉龙雪山", "景点0", "景点1", "景点2", "景点3", "景点4"), first);
		View.OnTouchListener swipe = shadowOf(words).getOnTouchListener();
		fling(swipe, words, -300, 0);
		// The second page holds the remaining eight.
		assertEquals(List.of("景点5", "景点6", "景点7", "景点8", "景点9", "景点10", "景点11", "景点12"), keywords(words));
		fling(swipe, words, 0, 300);
		// A downward fling also moves to the next page, which wraps back to the first because
		// there are only two pages.
		assertEquals(first, keywords(words));
		// Flings in all four directions advance the page.
		fling(swipe, words, 300, 0);
		assertEquals(8, words.getChildCount());
		fling(swipe, words, 0, -300);
		assertEquals(first, keywords(words));
		// A 40-pixel drag does not turn the page.
		fling(swipe, words, 40, 40);
		assertEquals(first, keywords(words));
	}

	@Test
	public void keywordSearchMatchesZoneNamesOnTheBackend() throws Exception {
		startMain();
		String url = "http://" + context.getString(R.string.ykq_wap_server_test) + "/ykq/tsapi/keyword.php?keyword=%s&format=json";
		List<String> names = new ArrayList<String>();
		// Each result is reduced to id plus name so the list can be compared in order.
		for (KeyWordResult k : VsapiDataManager.getZonesByKeyWord(String.format(url, "%E5%9F%8E"))) {
			names.add(k.id + k.name);
		}
		assertEquals(List.of("1002八达岭长城", "1009丽江古城"), names);
		assertEquals(0, VsapiDataManager.getZonesByKeyWord(String.format(url, "nothing")).size());
		// An empty keyword matches all eleven stub zones.
		assertEquals(11, VsapiDataManager.getZonesByKeyWord(String.format(url, "")).size());
	}

	@Test
	public void zoneQueryPagesAndKeepsToTheBounds() throws Exception {
		startMain();
		int[] all = { net.torverex.android.library.util.ProjectConfig.city_columnId };
		double[] anywhere = new double[4];
		List<Spot> page = new ArrayList<Spot>();
		// With page size 4, page 0 returns four zones, page 2 the last three and page 3 none, so
		// there are eleven in all. Results accumulate in the page list.
		assertEquals(4, SpotManager.getZone("", all, 0, new MyLocation(0, 0), anywhere, 0, 0, 4, 0, 0, page, context));
		assertEquals(3, SpotManager.getZone("", all, 0, new MyLocation(0, 0), anywhere, 0, 0, 4, 2, 0, page, context));
		assertEquals(0, SpotManager.getZone("", all, 0, new MyLocation(0, 0), anywhere, 0, 0, 4, 3, 0, page, context));
		// Page 1 was skipped, so ids 1001 to 1004 sit at indexes 0 to 3 and 1009 to 1011 at
		// indexes 4 to 6.
		assertEquals(1001, page.get(0).id);
		assertEquals(1009, page.get(4).id);
		assertEquals(1011, page.get(6).id);
		assertEquals("颐和园", page.get(2).getab_name());

		// lngMin, latMin, latMax, lngMax: two Beijing zones and Hangzhou's lake, not Lingyin temple just south of it
		page.clear();
		double[] box = { 116.1, 30.241, 40.1, 120.2 };
		SpotManager.getZone("", all, 0, new MyLocation(0, 0), box, 0, 0, 10, 0, 1, page, context);
		List<Integer> ids = new ArrayList<Integer>();
		for (Spot s : page) {
			ids.add(s.id);
		}
		assertEquals(List.of(1004, 1003, 1001), ids);
		page.clear();
		// Keyword and box filter together: the temple's name finds nothing inside the box, while
		// the lake's character finds zone 1004.
		assertEquals(0, SpotManager.getZone("灵隐", all, 0, new MyLocation(0, 0), box, 0, 0, 10, 0, 0, page, context));
		assertEquals(1, SpotManager.getZone("湖", all, 0, new MyLocation(0, 0), box, 0, 0, 10, 0, 0, page, context));
		assertEquals(1004, page.get(0).id);
	}
}

/*
 * Drives the older account, social-binding, spot-contribution and zone-detail screens under
 * Robolectric against the test backend, checking what each screen shows and which intent it
 * starts. Each test starts from setUp, which prepares the host, starts the session and clears
 * static account, social-name and location state, so no sign-in or fix carries over between tests.
 * The static helpers work as a small vocabulary: start runs an activity through its lifecycle,
 * touch and tap feed raw motion events, idle drains the main looper, and next asserts the class of
 * the next started activity. pageArg reads an argument out of a served page, so a test can replay
 * the page's JavaScript interface calls with the page's own values.
 */
package net.torverex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import backend.Store;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiZone;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torverex.android.library.CommentActivity;
import net.torverex.android.library.CommentListActivity;
import net.torverex.android.library.DevoteSpotActivity;
import net.torverex.android.library.PhotoActivity;
import net.torverex.android.library.SceneryList;
import net.torverex.android.library.ShareListActivity;
import net.torverex.android.library.TicketListActivity;
import net.torverex.android.library.map.MyLocation;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.AccountUtils;
import net.torverex.android.library.util.TwitterUtils;
import net.torverex.android.library.widget.CustomProgressDialog;
import net.torverex.android.my.OrderCenterActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Issue 8: the older account and zone screens, started by their intents, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
	/**
	 * The Robolectric application, used for resources, system services and the cache directory.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The host is prepared before the session starts; the three resets after it clear cached
		// social names, the first-get flag and any location fix a previous test left behind.
		TestHost.prepare();
		vsapi.start();
		TwitterUtils.clearIniTwitterName();
		AccountUtils.isFirstGet = false;
		service.myLocation = null;
	}

	@AfterClass
	public static void tearDown() {
		// Runs once, after every test in the class.
		TestHost.release();
	}

	/** Signs in as a member and loads the account as the app does (the seeded 13800138000 has Sina bound). */
	private static void signIn(String phone, String password) {
		// The backend takes the password as its md5 digest; a nonzero return fails the test here,
		// before any screen is checked.
		assertEquals(0, vsapi.signIn(null, 0, null, null, null, phone, Store.md5(password), 0));
		// Cleared again so getAccountInfo loads the account of the new session, including its
		// bound social names.
		AccountUtils.isFirstGet = false;
		AccountUtils.getAccountInfo();
	}

	private static byte[] fetch(String url) throws Exception {
		// try-with-resources closes the stream even when the read fails; the whole body is
		// returned as bytes.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The argument the page passes to the named interface call, e.g. getTicket('1'). */
	private static String pageArg(String url, String call) throws Exception {
		// The call name is quoted because the dot in a name like author.getToken would otherwise
		// match any character. For a page holding getTicket('1') the group is "1"; only the first
		// match is used, and a quoted argument cannot itself contain a single quote.
		Matcher m = Pattern.compile(Pattern.quote(call) + "\\('([^']*)'\\)").matcher(new String(fetch(url), StandardCharsets.UTF_8));
		// Fails with the call and URL in the message when the page never makes that call.
		assertTrue(call + " in " + url, m.find());
		return m.group(1);
	}

	private static void idle() {
		// Runs every task already posted to the main looper, so posted click handlers and dialog
		// actions have taken effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action, float y) {
		// Down and event time are the same instant; x stays at 5 and only y varies, so a move can
		// carry the pointer out of the view.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, y, 0));
	}

	private static void tap(View v) {
		// A down and up at the same point inside the view form a click; the idle lets the posted
		// click handler run.
		touch(v, MotionEvent.ACTION_DOWN, 5);
		touch(v, MotionEvent.ACTION_UP, 5);
		idle();
	}

	private static Intent next(Activity a, Class<?> type) {
		// Idles first because activity starts can be posted rather than made at once.
		idle();
		// getNextStartedActivity consumes the intent, so two next calls in a row check two
		// different starts.
		Intent i = shadowOf(a).getNextStartedActivity();
		// A null intent is turned into a null name, so the failure shows the expected class
		// instead of a NullPointerException.
		assertEquals(type.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	private static ShadowWebView web(Activity a, int id) {
		return shadowOf((WebView) a.findViewById(id));
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup drives create, start, resume and makes the activity visible before returning it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Intent zoneIntent(int id, String name) {
		// ContentId is the zone id plus 50000, so zone 1001 carries 51001, the value the comment
		// and ticket screens are later expected to receive.
		return new Intent(context, ZoneInfoActivity.class).putExtra("id", id).putExtra("ContentId", id + 50000)
				.putExtra("name", name).putExtra("latitude", 39.9163).putExtra("longitude", 116.3972).putExtra("address", "景山前街4号");
	}

	@Test
	public void accountRowsShowPressedLooksAndOpenTheirScreensSigningInFirst() {
		MyAccountActivity a = start(MyAccountActivity.class, new Intent());
		View info = a.findViewById(R.id.my_info);
		TextView infoText = a.findViewById(R.id.my_info_text);
		// The pressed text colour, read from resources so the check follows the theme values.
		int press = context.getResources().getColor(R.color.more_item_text_color_press);
		// A down alone turns the row to its pressed look: pressed text colour and the second icon
		// drawable.
		touch(info, MotionEvent.ACTION_DOWN, 5);
		assertEquals(press, infoText.getCurrentTextColor());
		assertEquals(R.drawable.guanyuwomen_icon2, shadowOf(((ImageView) a.findViewById(R.id.my_info_icon)).getDrawable()).getCreatedFromResId());
		// Height plus twice the touch slop puts the pointer beyond the slop margin, so the move
		// counts as leaving the row.
		float outside = info.getHeight() + 2 * ViewConfiguration.get(a).getScaledTouchSlop();
		touch(info, MotionEvent.ACTION_MOVE, outside);
		// Leaving the row restores the normal colour, and the up out there opens nothing.
		assertEquals(context.getResources().getColor(R.color.more_item_text_color_normal), infoText.getCurrentTextColor());
		touch(info, MotionEvent.ACTION_UP, outside);
		assertNull(shadowOf(a).getNextStartedActivity());
		// A real tap inside the row opens the profile screen; no sign-in is needed for it.
		tap(info);
		next(a, MyActivity.class);

		// Signed out, the order row asks to sign in first, and the positive button leads to the
		// login screen.
		tap(a.findViewById(R.id.my_order));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有登录，请先登录", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(a, MyLoginActivity.class);
		// The zone row asks again with a fresh dialog and starts nothing until it is answered.
		tap(a.findViewById(R.id.find_zone));
		assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Once signed in, both rows open their screens directly; the order centre gets the
		// phone_no_version extra.
		signIn("13800138000", "123456");
		tap(a.findViewById(R.id.my_order));
		assertTrue(next(a, OrderCenterActivity.class).hasExtra("phone_no_version"));
		tap(a.findViewById(R.id.find_zone));
		TestHost.follow(a, DevoteSpotActivity.class);
	}

	@Test
	public void sinaAndTencentRowsBindWhenUnboundAndUnbindWhenBound() {
		// The seeded member has only Sina bound, so the Sina row shows the bound name and the
		// Tencent row shows the bind label.
		signIn("13800138000", "123456");
		MyAccountActivity a = start(MyAccountActivity.class, new Intent());
		TextView sina = a.findViewById(R.id.sina_band_text), tencent = a.findViewById(R.id.tencent_band_text);
		assertEquals("新浪小游", sina.getText().toString());
		assertEquals("绑定", tencent.getText().toString());

		// An unbound row starts BindActivity; twitter_type 1 is Tencent and bind_type 1 binds to
		// the signed-in account.
		tap(a.findViewById(R.id.lay_tentcent));
		Intent bind = next(a, BindActivity.class);
		assertEquals(1, bind.getIntExtra("twitter_type", 0));
		assertEquals(1, bind.getIntExtra("bind_type", 0));

		// A bound row starts nothing and asks instead; confirming unbinds, resets the label and
		// removes the social from the stored member.
		tap(a.findViewById(R.id.lay_sina));
		assertNull(shadowOf(a).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("绑定", sina.getText().toString());
		assertTrue(Store.get().memberByPhone("13800138000").socials.isEmpty());
		// With Sina now unbound, the same row binds, using twitter_type 2.
		tap(a.findViewById(R.id.lay_sina));
		assertEquals(2, next(a, BindActivity.class).getIntExtra("twitter_type", 0));
	}

	/** Runs BindActivity's page: the token the page (or tokenJson) hands over, then the callback page's answer. */
	private BindActivity bind(int twitterType, int bindType, String tokenJson) throws Exception {
		BindActivity b = start(BindActivity.class, new Intent().putExtra("twitter_type", twitterType)
				.putExtra("bind_type", bindType).putExtra("rcmd_type", 1));
		ShadowWebView page = shadowOf(b.webView);
		// Type 1 selects the Tencent page and any other type the Sina page, matching the types the
		// account rows pass.
		String platform = twitterType == 1 ? "tencent" : "sina";
		// The bind page URL carries the current session, so a signed-out run loads it with the
		// signed-out session value.
		assertEquals("http://m.sampletrip.example:18765/bind/" + platform + ".php?session=" + vsapi.sSession, page.getLastLoadedUrl());
		BindActivity.MyJavascriptInterface author = (BindActivity.MyJavascriptInterface) page.getJavascriptInterface("author");
		// Uses the given token JSON when one is passed, otherwise the token the bind page itself
		// hands to author.getToken.
		author.getToken(tokenJson != null ? tokenJson : pageArg(page.getLastLoadedUrl(), "author.getToken"));
		idle();
		// Handing over the token loads the platform's callback page with the session and token in
		// its query.
		assertTrue(page.getLastLoadedUrl().startsWith("http://m.sampletrip.example:18765/bind/" + platform + "_callback.php?session=" + vsapi.sSession + "&token="));
		// The callback page's getName argument completes the bind; the activity finishes whether
		// it succeeded or failed.
		author.getName(pageArg(page.getLastLoadedUrl(), "author.getName"));
		idle();
		assertTrue(b.isFinishing());
		return b;
	}

	@Test
	public void bindPageHandsTheTokenToItsCallbackAndKeepsTheBoundNameOrFailsBack() throws Exception {
		// A member with no social account bound, so a bind to this account can succeed.
		signIn("13700137000", "654321");
		bind(1, 1, null);
		// The Tencent name is kept locally and the stored member gains a social of type 1.
		assertTrue(TwitterUtils.getTencentTwitterName().startsWith("腾讯微博用户"));
		assertEquals(1, Store.get().memberByPhone("13700137000").socials.get(0).type);
		// The success toast appears only after a second of looper time has passed.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// A token for a Sina account already bound to a member, so binding it to another member
		// must be refused.
		String owned = "{\"token\":\"t\",\"expires_in\":7200,\"uid\":\"2000001\"}";
		// Binding it to the signed-in account fails with a toast and leaves the local Sina name
		// empty.
		bind(2, 1, owned);
		assertEquals("该微博帐号已经被绑定，请使用该微博直接登录！", ShadowToast.getTextOfLatestToast());
		assertEquals("", TwitterUtils.getSinaTwitterName());

		// Signed out, bind_type 2 with the same token signs in as the member owning it, taking
		// that member's name.
		vsapi.signOut();
		bind(2, 2, owned);
		assertTrue(TwitterUtils.isBoundSinaTwitter());
		assertEquals("小游", vsapi.sName);
		assertTrue(AccountUtils.isSignned());

		vsapi.signOut();
		// Signed out with the page's own token, which belongs to no member, the bind fails and the
		// activity opens MainActivity.
		BindActivity failed = bind(2, 2, null);
		assertEquals("绑定失败", ShadowToast.getTextOfLatestToast());
		next(failed, MainActivity.class);
	}

	@Test
	public void devoteSpotContributesTheZoneAtTheServiceFixAndUploadsItsPhotos() throws Exception {
		signIn("13800138000", "123456");
		// The fix is set on service before the screen starts; the GPS button copies its longitude
		// and latitude into the fields.
		MyLocation fix = new MyLocation(30.25, 120.15);
		fix.setAltitude(12);
		service.myLocation = fix;
		DevoteSpotActivity a = start(DevoteSpotActivity.class, new Intent());
		a.findViewById(R.id.GPS).performClick();
		assertEquals("120.15", ((EditText) a.findViewById(R.id.Longitude)).getText().toString());
		assertEquals("30.25", ((EditText) a.findViewById(R.id.Latitude)).getText().toString());

		// Real image bytes from the backend, so the upload can later be compared byte for byte.
		byte[] png = fetch(Store.BASE + "/images/zone/1001/1.png");
		a.findViewById(R.id.addphoto).performClick();
		// Item 0 of the chooser is the camera: it asks for a capture written to the EXTRA_OUTPUT
		// path.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the file the camera would have written, then returns RESULT_OK with no
		// data, since the camera result carries only the file.
		Files.write(new File(shot.getPath()).toPath(), png);
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);

		a.findViewById(R.id.addphoto).performClick();
		// Item 1 is the album: a GET_CONTENT request whose result carries the picked file URI as
		// its data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		File picked = new File(context.getCacheDir(), "picked.png");
		Files.write(picked.toPath(), png);
		shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		// Both pictures, one from each source, appear in the gallery before submission.
		assertEquals(2, ((Gallery) a.findViewById(R.id.photoshow)).getAdapter().getCount());

		((EditText) a.findViewById(R.id.spotname)).setText("梅家坞");
		((EditText) a.findViewById(R.id.address)).setText("杭州市西湖区梅灵北路");
		((EditText) a.findViewById(R.id.price)).setText("12.5");
		((EditText) a.findViewById(R.id.introduction)).setText("茶园");
		// The right icon of the title bar submits; the upload runs off the main thread, so the
		// test waits for the finish.
		a.findViewById(R.id.devote_titleView).findViewById(R.id.rightIcon).performClick();
		StartupTest.waitFor(() -> a.isFinishing());
		next(a, MoreActivity.class);
		assertEquals("景区正在待审核…\n感谢分享，分享快乐！", ShadowToast.getTextOfLatestToast());
		Store.Zone z = Store.get().zone(1012);
		assertEquals("梅家坞", z.name);
		assertTrue(z.pending);
		// A price of 12.5 is stored as 1250, in hundredths.
		assertEquals(1250, z.price);
		assertEquals(30.25, z.lat, 1e-6);
		assertEquals(120.15, z.lng, 1e-6);
		// Both photos are stored for the zone, and the second one served back equals the uploaded
		// bytes.
		List<String> pictures = Store.get().pictures(z);
		assertEquals(2, pictures.size());
		assertArrayEquals(png, fetch(pictures.get(1)));
	}

	@Test
	public void devoteSpotStaysWithItsToastWhenAPhotoCannotBeUploaded() throws Exception {
		signIn("13800138000", "123456");
		service.myLocation = new MyLocation(30.25, 120.15);
		DevoteSpotActivity a = start(DevoteSpotActivity.class, new Intent());
		a.findViewById(R.id.addphoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File gone = new File(context.getCacheDir(), "gone.png");
		// The picked file exists when the result arrives and is deleted just after, so its later
		// upload cannot read it.
		Files.write(gone.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(gone)));
		gone.delete();
		((EditText) a.findViewById(R.id.spotname)).setText("梅家坞");
		((EditText) a.findViewById(R.id.address)).setText("杭州");
		((EditText) a.findViewById(R.id.price)).setText(".");
		a.findViewById(R.id.devote_titleView).findViewById(R.id.rightIcon).performClick();
		assertEquals("门票价格不正确", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.price)).setText("");
		a.findViewById(R.id.devote_titleView).findViewById(R.id.rightIcon).performClick();
		StartupTest.waitFor(() -> "贡献未成功\n可能网络太差，再试一次吧".equals(ShadowToast.getTextOfLatestToast()));
		// On the failed upload the screen shows its toast and stays open for another try.
		assertFalse(a.isFinishing());
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void zonePageLoadsWithTitleAndProgressAndItsInterfaceOpensTheZoneScreens() throws Exception {
		ActivityController<ZoneInfoActivity> c = Robolectric.buildActivity(ZoneInfoActivity.class, zoneIntent(1001, "故宫博物院")).setup();
		ZoneInfoActivity a = c.get();
		assertEquals("故宫博物院", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		// A progress dialog is up while the zone page loads and closes when the page calls
		// dismiss.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());
		ShadowWebView page = web(a, R.id.webview);
		// The page URL carries session, zone, pixel size, the URL-encoded zone name and the fixed
		// version.
		String url = "http://m.sampletrip.example:18765/tsapi/html5/zonepage.php?session=" + vsapi.sSession
				+ "&zone=1001&pixel=240x320&fdName=" + Uri.encode("故宫博物院") + "&version=2.6";
		assertEquals(url, page.getLastLoadedUrl());
		ZoneInfoActivity.MyJavascriptInterface js = (ZoneInfoActivity.MyJavascriptInterface) page.getJavascriptInterface("ZoneInfoActivity");
		js.dismiss();
		idle();
		assertFalse(progress.isShowing());

		// A relative hotel path is resolved against the html5 directory of the zone page.
		js.jump2HotelList("hotel.php?zone=1001");
		assertEquals("http://m.sampletrip.example:18765/tsapi/html5/hotel.php?zone=1001", next(a, HotelListActivity.class).getStringExtra("HOTELURL"));
		js.jump2CommentList();
		assertEquals(51001, next(a, CommentListActivity.class).getIntExtra("content", 0));
		js.jump2TicketList();
		assertEquals(1001, next(a, TicketListActivity.class).getIntExtra("id", 0));
		js.jump2Photo();
		assertEquals("故宫博物院", next(a, PhotoActivity.class).getStringExtra("name"));
		// Repeated until an intent with spot 1 arrives, each call's intent being consumed by next.
		StartupTest.waitFor(() -> {
			js.jump2SceneryList();
			return next(a, SceneryList.class).getIntExtra("spot", 0) == 1;
		});
		js.jump2Traffic();
		// The traffic call opens a geo URI built from the intent's latitude and longitude.
		assertEquals("geo:39.9163,116.3972?q=39.9163,116.3972", shadowOf(a).getNextStartedActivity().getData().toString());

		// After recreation the new activity loads the same URL again; the load may come late,
		// hence the wait.
		c.recreate();
		ZoneInfoActivity again = c.get();
		StartupTest.waitFor(() -> web(again, R.id.webview).getLastLoadedUrl() != null);
		assertEquals(url, web(again, R.id.webview).getLastLoadedUrl());
	}

	@Test
	public void zonePageOfflineLoadsTheSavedCopyOrSaysTheNetworkFailed() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ZoneInfoActivity a = start(ZoneInfoActivity.class, zoneIntent(1001, "故宫博物院"));
		StartupTest.waitFor(() -> web(a, R.id.webview).getLastLoadedUrl() != null);
		String saved = web(a, R.id.webview).getLastLoadedUrl();
		// Offline, the screen loads a saved file copy named after the zone id, which holds the
		// zone page for that zone.
		assertTrue(saved, saved.startsWith("file://") && saved.endsWith("/1001.html"));
		String page = new String(Files.readAllBytes(new File(Uri.parse(saved).getPath()).toPath()), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("zonepage.php") && page.contains("故宫博物院"));

		// A zone with no saved copy gets the network-error toast and the progress dialog closed.
		start(ZoneInfoActivity.class, zoneIntent(9999, "无此景区"));
		StartupTest.waitFor(() -> context.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The page's getTicket call, as the zone page for this zone makes it. */
	private ZoneInfoActivity zoneWithFooter(int id, String name) throws Exception {
		ZoneInfoActivity a = start(ZoneInfoActivity.class, zoneIntent(id, name));
		ShadowWebView page = web(a, R.id.webview);
		((ZoneInfoActivity.MyJavascriptInterface) page.getJavascriptInterface("ZoneInfoActivity"))
				.getTicket(pageArg(page.getLastLoadedUrl(), "ZoneInfoActivity.getTicket"));
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.footer_menu).getVisibility());
		return a;
	}

	@Test
	public void footerShowsTheTicketPartOnlyForAZoneWithTicketsAndOpensItsScreens() throws Exception {
		// A zone without tickets hides the ticket part of the footer and its divider.
		ZoneInfoActivity none = zoneWithFooter(1003, "颐和园");
		assertEquals(View.GONE, none.findViewById(R.id.menu_container2).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.menu_divider1).getVisibility());

		ZoneInfoActivity a = zoneWithFooter(1001, "故宫博物院");
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_container2).getVisibility());
		RadioButton comment = a.findViewById(R.id.tab_comment);
		// Signed out, the comment tab shows a toast and opens login instead of the comment screen.
		comment.performClick();
		idle();
		assertEquals("您还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
		next(a, MyLoginActivity.class);
		// After 300 ms the tab is no longer checked, so each tab can be pressed again; the later
		// waits keep tab presses apart the same way.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertFalse(comment.isChecked());
		signIn("13800138000", "123456");
		comment.performClick();
		// Signed in, the comment tab opens CommentActivity for this zone.
		assertEquals(1001, next(a, CommentActivity.class).getIntExtra("zone", 0));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		((RadioButton) a.findViewById(R.id.tab_ticket)).performClick();
		assertEquals(51001, next(a, TicketListActivity.class).getIntExtra("ContentId", 0));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		((RadioButton) a.findViewById(R.id.tab_share)).performClick();
		assertEquals("故宫博物院", next(a, ShareListActivity.class).getStringExtra("name"));
	}

	@Test
	public void callDialsANumberButRefusesOneWithChinese() {
		ZoneInfoActivity a = start(ZoneInfoActivity.class, zoneIntent(1001, "故宫博物院"));
		ZoneInfoActivity.MyJavascriptInterface js = (ZoneInfoActivity.MyJavascriptInterface) web(a, R.id.webview).getJavascriptInterface("ZoneInfoActivity");
		// A plain number is offered to the dialler as a tel: URI.
		js.call("010-85007421");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-85007421", dial.getDataString());
		// A number containing Chinese and a blank one both start nothing.
		js.call("010-85007421转故宫");
		js.call(" ");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void shareTextFromThePageIsCutTo14() throws Exception {
		ZoneInfoActivity a = zoneWithFooter(1007, "东方明珠广播电视塔");
		ZoneInfoActivity.MyJavascriptInterface js = (ZoneInfoActivity.MyJavascriptInterface) web(a, R.id.webview).getJavascriptInterface("ZoneInfoActivity");
		// The page's share text is cut to its first 14 characters; shorter text passes unchanged.
		js.getText("上海浦东陆家嘴的东方明珠广播电视塔高四百六十八米");
		((RadioButton) a.findViewById(R.id.tab_share)).performClick();
		assertEquals("上海浦东陆家嘴的东方明珠广播", next(a, ShareListActivity.class).getStringExtra("text"));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		js.getText("短文字");
		((RadioButton) a.findViewById(R.id.tab_share)).performClick();
		assertEquals("短文字", next(a, ShareListActivity.class).getStringExtra("text"));
	}

	@Test
	public void commentIsSentAndShowsInTheZonesCommentList() throws Exception {
		signIn("13800138000", "123456");
		CommentActivity a = start(CommentActivity.class, new Intent().putExtra("zone", 1001).putExtra("name", "故宫博物院"));
		((EditText) a.findViewById(R.id.edittext)).setText("红墙金瓦，值得一去");
		// The send runs off the main thread; the screen finishes with a toast once the comment is
		// stored.
		a.findViewById(R.id.rightIcon).performClick();
		StartupTest.waitFor(a::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		CommentListActivity list = start(CommentListActivity.class, new Intent().putExtra("zone", 1001).putExtra("content", 51001).putExtra("name", "故宫博物院"));
		String url = web(list, R.id.webview).getLastLoadedUrl();
		// The list page URL carries the session, zone and content id.
		assertEquals("http://m.sampletrip.example:18765/tsapi/html5/commentlist.php?session=" + vsapi.sSession + "&zone=1001&content=51001", url);
		assertTrue(new String(fetch(url), StandardCharsets.UTF_8).contains("<b>小游</b> 红墙金瓦，值得一去"));
	}

	@Test
	public void ticketSitesAndPhotoScreensShowTheZonesData() throws Exception {
		TicketListActivity tickets = start(TicketListActivity.class, new Intent().putExtra("id", 1001).putExtra("ContentId", 51001)
				.putExtra("name", "故宫博物院").putExtra("version", 2).putExtra("phone_no_version", 1));
		String url = web(tickets, R.id.webview).getLastLoadedUrl();
		// Version and phone_no_version from the intent are passed on in the ticket page URL.
		assertTrue(url, url.contains("/tsapi/html5/ticketlist.php?session=" + vsapi.sSession + "&zone=1001&content=51001&version=2&phone_no_version=1"));
		assertTrue(new String(fetch(url), StandardCharsets.UTF_8).contains("学生票 ￥20"));

		SceneryList sites = start(SceneryList.class, new Intent().putExtra("id", 1001).putExtra("name", "故宫博物院"));
		ListView list = sites.findViewById(R.id.scenery_list);
		// The sites load off the main thread, so the test waits for all three.
		StartupTest.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("太和殿", ((vsapiZone) list.getAdapter().getItem(0)).sName);
		start(SceneryList.class, new Intent().putExtra("id", 1006).putExtra("name", "天一阁"));
		// A zone with no sites gets the no_spot toast.
		StartupTest.waitFor(() -> context.getString(R.string.no_spot).equals(ShadowToast.getTextOfLatestToast()));

		PhotoActivity photos = start(PhotoActivity.class, new Intent().putExtra("id", 1004).putExtra("name", "西湖"));
		Adapter grid = ((AdapterView<?>) photos.findViewById(R.id.gridview)).getAdapter();
		// The photo grid holds image URLs, loaded off the main thread.
		StartupTest.waitFor(() -> grid.getCount() == 2);
		assertEquals(Store.BASE + "/images/zone/1004/2.png", grid.getItem(1));
	}

	@Test
	public void shareListOffersTheBoundPlatformsAndSharesThroughTheSignInService() {
		start(ShareListActivity.class, new Intent());
		// Without a bound platform the screen only shows a toast.
		assertEquals("您还没有绑定微博，请先在我的帐户中绑定", ShadowToast.getTextOfLatestToast());

		signIn("13800138000", "123456");
		ShareListActivity a = start(ShareListActivity.class, new Intent().putExtra("name", "故宫博物院").putExtra("text", "红墙金瓦"));
		ListView list = a.findViewById(R.id.listView);
		// Only the bound Sina account is offered, labelled with its bound name.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("新浪微博（新浪小游）", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hotelListOpensAHotelLinkInItsOwnScreenWithTitleAndProgress() {
		String url = "http://m.sampletrip.example:18765/tsapi/html5/hotel.php?zone=1001";
		HotelListActivity list = start(HotelListActivity.class, new Intent().putExtra("HOTELURL", url));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		ShadowWebView page = web(list, R.id.hotel_web_view);
		assertEquals(url, page.getLastLoadedUrl());
		// At progress 90 the progress dialog closes.
		page.getWebChromeClient().onProgressChanged(null, 90);
		assertFalse(progress.isShowing());
		String hotel = "http://m.sampletrip.example:18765/tsapi/html5/hotelinfo.php?hotel=7";
		// A hotel link is taken over rather than loaded in the list page, and opens
		// QuNaHotelActivity.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(null, hotel));

		QuNaHotelActivity q = TestHost.follow(list, QuNaHotelActivity.class).get();
		ShadowWebView qPage = web(q, R.id.hotel_web_view);
		assertEquals(hotel, qPage.getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The hotel screen closes its own progress dialog at progress 80.
		qPage.getWebChromeClient().onProgressChanged(null, 80);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		View title = q.findViewById(R.id.qunahtml_titleView);
		assertEquals(View.VISIBLE, title.findViewById(R.id.rightIcon).getVisibility());
		WebView view = q.findViewById(R.id.hotel_web_view);
		// A tel: link is handled without loading, so the loaded URL stays the hotel page.
		assertTrue(qPage.getWebViewClient().shouldOverrideUrlLoading(view, "tel:01012345678"));
		assertEquals(hotel, qPage.getLastLoadedUrl());
		// Any other link loads in the same view.
		qPage.getWebViewClient().shouldOverrideUrlLoading(view, hotel + "&room=2");
		assertEquals(hotel + "&room=2", qPage.getLastLoadedUrl());
		// The title bar's right icon closes the hotel screen.
		title.findViewById(R.id.rightIcon).performClick();
		assertTrue(q.isFinishing());
	}
}

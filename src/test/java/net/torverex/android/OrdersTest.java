/*
 * Robolectric tests that drive the member page, the order centre and its two tabs, the order
 * detail, the cash back screen and the message list against the backend that TestHost.prepare
 * brings up. Sign-in goes through vsapi and the application's login flag. Screens are then opened
 * by taps and followed through their started intents. Rows are read back from the shared XListView
 * adapter, skipping its header, and the paging footer is measured or tapped. addOrders reaches
 * into the Store's order array, so later requests return more orders. Replies arrive off the main
 * thread, so every check that waits on one polls through StartupTest.waitFor.
 */
package net.torverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;

import java.util.ArrayList;
import java.util.List;

import backend.Sms;
import backend.Store;

import net.torverex.android.entity.TicketInfo;
import net.torverex.android.library.TicketActivitiesConstants;
import net.torverex.android.my.MessageCenterActivity;
import net.torverex.android.my.OrderCenterActivity;
import net.torverex.android.my.OrderDetailActivity;
import net.torverex.android.my.PaybackDetailActivity;
import net.torverex.android.my.QueryOrderActivity;
import net.torverex.android.my.TravelBroadcastDetailsActivity;
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.VerificationCodeView;
import net.torverex.android.widget.XListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: the order centre, orders by phone, order detail, cash back and messages. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * PHONE is the seeded member that memberPage signs in. GUEST is a second phone whose orders
	 * are reached only through the query page and an SMS code.
	 */
	private static final String PHONE = "13800138000";
	private static final String GUEST = "13900139000";

	/**
	 * Runs before every test, so each test builds its activities on what TestHost.prepare sets up.
	 */
	@Before
	public void setUp() {
		TestHost.prepare();
	}

	/**
	 * Runs once, after the last test of the class.
	 */
	@AfterClass
	public static void tearDown() {
		TestHost.release();
	}

	/** The member page of the seeded member, signed in as the app's login does it. */
	private static MyActivity memberPage() {
		// The sign-in has to succeed, and the login flag has to be set, before setup builds
		// MyActivity, or the page would be built for a signed-out user.
		vsapi.start();
		// The return value 0 is what the test takes as a successful sign-in with the hashed
		// password.
		assertEquals(0, vsapi.signIn(null, 0, null, null, null, PHONE, Store.md5("123456"), 0));
		((YkqApplication) RuntimeEnvironment.getApplication()).ykqMemberInfo.setLogined(true);
		return Robolectric.buildActivity(MyActivity.class).setup().get();
	}

	/**
	 * Sends only ACTION_DOWN at (10, 10) and then runs the queued main-thread work. The tabs and
	 * rows it is used on react to the down event alone, as the tests below rely on.
	 */
	private static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A pull down the list and release: the list's refresh gesture. */
	private static void pull(View list) {
		// Drags 300 px down, from y 100 to y 400, in two moves over 150 ms and then releases. The
		// looper is not idled here, because callers wait for the refreshed reply themselves.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/**
	 * Opens the centre from the member page's order row. It then waits until the first page has
	 * loaded, because that load is asynchronous and right after setup the list would still be
	 * empty.
	 */
	private static OrderCenterActivity orderCentre() throws Exception {
		MyActivity my = memberPage();
		touch(my.findViewById(R.id.order));
		OrderCenterActivity centre = TestHost.follow(my, OrderCenterActivity.class).get();
		StartupTest.waitFor(() -> rows(centre).size() > 0);
		return centre;
	}

	/**
	 * The same id names the list in the order centre, the query result screen and the message
	 * centre, so one helper serves all three.
	 */
	private static XListView list(Activity activity) {
		return (XListView) activity.findViewById(R.id.xListView);
	}

	/** The orders the list shows (row 0 is the list's header). */
	private static List<TicketInfo> rows(Activity activity) {
		List<TicketInfo> rows = new ArrayList<TicketInfo>();
		ListAdapter adapter = list(activity).getAdapter();
		for (int i = 1; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof TicketInfo) rows.add((TicketInfo) adapter.getItem(i));
		}
		return rows;
	}

	/**
	 * The last adapter position is taken as the "more" footer. It is measured at an exact width of
	 * 480 and an unspecified height, and a hidden footer measures 0 high, so a height above zero
	 * means the footer is offered.
	 */
	private static boolean moreShown(Activity activity) {
		ListAdapter adapter = list(activity).getAdapter();
		View footer = adapter.getView(adapter.getCount() - 1, null, list(activity));
		footer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		return footer.getMeasuredHeight() > 0;
	}

	/**
	 * Clicks the view the adapter builds for its last position, not the one on screen. The
	 * load-more action must therefore be wired inside getView.
	 */
	private static void tapMore(Activity activity) {
		ListAdapter adapter = list(activity).getAdapter();
		adapter.getView(adapter.getCount() - 1, null, list(activity)).performClick();
	}

	/** Gives the member more orders: copies of the seeded to-be-paid order, newest last. */
	private static void addOrders(int n) throws Exception {
		JSONArray orders = ReflectionHelpers.getField(Store.get(), "orders");
		for (int i = 0; i < n; i++) {
			orders.put(new JSONObject(orders.getJSONObject(0).toString()).put("order_id", 100 + orders.length()));
		}
	}

	/**
	 * A fixed wait for checks that something does not change, where there is no condition to poll
	 * for.
	 */
	private static void settle() throws InterruptedException {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theOrderRowAndTheOrderListLinkOpenTheCentreWithItsTwoPages() throws Exception {
		OrderCenterActivity centre = orderCentre();
		ViewPager pager = centre.findViewById(R.id.viewpager);
		TextView tabOrder = centre.findViewById(R.id.tabOrder), tabQuery = centre.findViewById(R.id.tabQuery);
		// The centre opens on its order page, with the order tab in the focus colour.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(centre.getResources().getColor(R.color.tv_focus), tabOrder.getCurrentTextColor());

		// The query tab moves the pager to page 1 and swaps the two tab colours. The page it shows
		// holds the code field.
		tabQuery.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(centre.getResources().getColor(R.color.tv_focus), tabQuery.getCurrentTextColor());
		assertEquals(centre.getResources().getColor(R.color.tv_unfocus), tabOrder.getCurrentTextColor());
		assertTrue(centre.findViewById(R.id.verificationCode).isShown());

		// The static opener, called from any plain activity with the arguments 1, 1, has to start
		// the order centre as well.
		Activity any = Robolectric.buildActivity(Activity.class).setup().get();
		TicketActivitiesConstants.openOrderListActivity(any, 1, 1);
		TestHost.follow(any, OrderCenterActivity.class);
	}

	@Test
	public void ordersLoadPerTabOnFirstVisitAndRefreshOnPull() throws Exception {
		OrderCenterActivity centre = orderCentre();
		// The first tab shows all 4 seeded orders.
		assertEquals(4, rows(centre).size());
		assertEquals(centre.getResources().getColor(R.color.tv_focus), ((TextView) centre.findViewById(R.id.tv1)).getCurrentTextColor());

		// An order is added before the second tab is first touched. Its first load then returns 2
		// rows, which proves that a tab loads when first visited and not when the centre opens.
		addOrders(1);
		touch(centre.findViewById(R.id.tab2));
		StartupTest.waitFor(() -> rows(centre).size() == 2);
		assertEquals(centre.getResources().getColor(R.color.tv_focus), ((TextView) centre.findViewById(R.id.tv2)).getCurrentTextColor());
		assertEquals(centre.getResources().getColor(R.color.lay_focus),
				((ColorDrawable) centre.findViewById(R.id.tab2).getBackground()).getColor());
		assertEquals(centre.getResources().getColor(R.color.tv_unfocus), ((TextView) centre.findViewById(R.id.tv1)).getCurrentTextColor());

		// back on the first tab: the rows it had, no new request
		touch(centre.findViewById(R.id.tab1));
		// Still 4 rows, although the backend now holds 5: returning to a tab shows the rows it
		// kept.
		assertEquals(4, rows(centre).size());
		pull(list(centre));
		// laid out again while the reply is on its way
		list(centre).layout(0, 0, 480, list(centre).getHeight() + 1);
		// Only the pull refresh brings in the fifth order.
		StartupTest.waitFor(() -> rows(centre).size() == 5);
	}

	@Test
	public void eachTabAsksTheBackendForItsStatus() throws Exception {
		OrderCenterActivity centre = orderCentre();
		List<Integer> all = new ArrayList<Integer>();
		for (TicketInfo t : rows(centre)) all.add(t.status);
		// The first tab lists every status in the backend's order. The three other tabs each hold
		// exactly one of these.
		assertEquals(java.util.Arrays.asList(8, 7, 94, 1), all);
		// Pairs of tab id and the single status its list must show. The lambda reads tab[1] from
		// the loop variable, which is effectively final for each pass.
		int[][] tabs = { { R.id.tab2, 1 }, { R.id.tab3, 94 }, { R.id.tab4, 7 } };
		for (int[] tab : tabs) {
			touch(centre.findViewById(tab[0]));
			StartupTest.waitFor(() -> rows(centre).size() == 1 && rows(centre).get(0).status == tab[1]);
		}
	}

	@Test
	public void aTabsReplyArrivingAfterAnotherTabIsShownStaysWithItsTab() throws Exception {
		OrderCenterActivity centre = orderCentre();
		// The down on tab 2 starts its request and shows a waiting dialog synchronously. The
		// dialog is captured before tab 1 is touched, and its dismissal marks the moment the reply
		// has been handled.
		long t = SystemClock.uptimeMillis();
		// the second tab asks, and the first is back on screen before the reply is handled
		centre.findViewById(R.id.tab2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		android.app.Dialog waiting = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		touch(centre.findViewById(R.id.tab1));
		StartupTest.waitFor(() -> !waiting.isShowing());
		// Tab 1 still shows its own 4 rows, so the late reply was not written into the visible
		// tab.
		assertEquals(4, rows(centre).size());
		touch(centre.findViewById(R.id.tab2));
		// No wait is needed here: tab 2 already holds the reply that arrived while tab 1 was
		// shown.
		assertEquals(1, rows(centre).size());
		assertEquals(1, rows(centre).get(0).status);
	}

	@Test
	public void moreLoadsOnlyWhileAFullPageOfTenCameBack() throws Exception {
		// 11 copies plus the 4 seeded orders make 15. The first page holds 10, a tap on "more"
		// adds the remaining 5, and since 5 is less than a full page the footer then hides.
		addOrders(11);
		OrderCenterActivity centre = orderCentre();
		assertEquals(10, rows(centre).size());
		assertTrue(moreShown(centre));
		tapMore(centre);
		StartupTest.waitFor(() -> rows(centre).size() == 15);
		// Row 14 matches index 14 of the backend's list, so the second page is appended in the
		// backend's order.
		assertEquals(Store.get().orders(PHONE, 0).getJSONObject(14).getInt("order_id"), rows(centre).get(14).orderId);
		assertTrue(!moreShown(centre));

		// five came back: no further page is asked for, even when the backend has more now
		addOrders(10);
		tapMore(centre);
		settle();
		assertEquals(15, rows(centre).size());
		// a tab whose first page held one order offers no more either
		touch(centre.findViewById(R.id.tab4));
		StartupTest.waitFor(() -> rows(centre).size() == 1);
		assertTrue(!moreShown(centre));
	}

	@Test
	public void theBase64BodyIsDecodedIntoRows() throws Exception {
		OrderCenterActivity centre = orderCentre();
		JSONArray orders = Store.get().orders(PHONE, 0);
		List<TicketInfo> rows = rows(centre);
		assertEquals(orders.length(), rows.size());
		// keys and got are parallel arrays: index k pairs each JSON key with the TicketInfo field
		// it fills, names kept as they are.
		String[] keys = { "zone_name", "ticket_type", "price", "enter_time", "order_time", "order_id", "status", "count",
				"phone", "zone_id", "product_name", "tickets_address", "payway", "order_no", "user_name", "status_name",
				"mondy", "address", "business_time" };
		for (int i = 0; i < rows.size(); i++) {
			TicketInfo t = rows.get(i);
			Object[] got = { t.zoneName, t.ticketType, t.price, t.enterTime, t.orderTime, t.orderId, t.status, t.count,
					t.phone, t.zoneId, t.productName, t.ticketsAddress, t.payway, t.orderNo, t.userName, t.statusName,
					t.mondy, t.address, t.businessTime };
			for (int k = 0; k < keys.length; k++) {
				// The key is the failure message, so a mismatch names its field. Equality is on
				// objects, so the JSON value and the boxed field must also match in type, for
				// example an Integer order_id.
				assertEquals(keys[k], orders.getJSONObject(i).get(keys[k]), got[k]);
			}
		}
	}

	@Test
	public void anOrderRowOpensItsDetail() throws Exception {
		OrderCenterActivity centre = orderCentre();
		XListView list = list(centre);
		// Position 1 is the first order after the header. The test expects the detail screen to
		// show that order with each field's label prefix and currency sign.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		OrderDetailActivity detail = TestHost.follow(centre, OrderDetailActivity.class).get();
		assertEquals("灵隐寺", text(detail, R.id.tv_zone_name));
		assertEquals("门票类型：成人票", text(detail, R.id.tv_ticket_type));
		assertEquals("购买张数：2", text(detail, R.id.tv_count));
		assertEquals("总价：￥90", text(detail, R.id.tv_price));
		assertEquals("订单状态：已退款", text(detail, R.id.tv_status_name));
		assertEquals("退款金额：￥90", text(detail, R.id.tv_mondy));
		assertEquals("使用日期：2024-03-05", text(detail, R.id.tv_enter_time));
		assertEquals("下单时间：2024-03-01 08:45", text(detail, R.id.tv_order_time));
		assertEquals("订单号：T20240301004", text(detail, R.id.tv_order_no));
		assertEquals("营业时间：07:00-18:00", text(detail, R.id.tv_business_time));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The order centre's second page. */
	private static OrderCenterActivity queryPage() throws Exception {
		OrderCenterActivity centre = orderCentre();
		// Idling after the click lets the pager finish switching to the query page before fields
		// are typed into.
		centre.findViewById(R.id.tabQuery).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return centre;
	}

	private static void type(Activity activity, int id, String text) {
		((EditTextWithTipView) activity.findViewById(id)).getInputTextView().setText(text);
	}

	private static void sendCode(Activity activity, String phone) throws Exception {
		type(activity, R.id.userName, phone);
		((VerificationCodeView) activity.findViewById(R.id.verificationCode)).getBtnSendCode().performClick();
		// Waits for the confirmation toast, which appears only after the backend has accepted the
		// send request.
		StartupTest.waitFor(() -> "验证码已发送，请留意接收到的短信！".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String codeTip(Activity activity) {
		return ((VerificationCodeView) activity.findViewById(R.id.verificationCode)).getTipView().getText().toString();
	}

	/** Phone and code on the query page, then the submit button; the started list or null. */
	private static Intent query(Activity activity, String phone, String code) throws Exception {
		type(activity, R.id.userName, phone);
		type(activity, R.id.verificationCode, code);
		activity.findViewById(R.id.btnSubmit).performClick();
		// Stops on either outcome: success finishes the centre, and a refused code writes text
		// into the code tip. The next started intent is therefore the result list on success and
		// null on refusal.
		StartupTest.waitFor(() -> activity.isFinishing() || codeTip(activity).length() > 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aPhoneAndItsCodeFindThatPhonesOrders() throws Exception {
		OrderCenterActivity centre = queryPage();
		type(centre, R.id.userName, "1234");
		((VerificationCodeView) centre.findViewById(R.id.verificationCode)).getBtnSendCode().performClick();
		// A four-digit number is refused before any request is made, and no SMS is recorded for
		// it.
		assertEquals("请先输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(Sms.last("1234"));

		sendCode(centre, GUEST);
		// The code field is still empty here, so submitting gives the other toast and no request.
		centre.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请先输入正确的用户资料", ShadowToast.getTextOfLatestToast());

		assertNull(query(centre, GUEST, "1"));
		assertEquals("验证码不正确", codeTip(centre));

		// a code may begin with a zero
		ReflectionHelpers.<java.util.Map<String, String>>getField(Store.get(), "codes").put(GUEST + "|order", "012345");
		Intent found = query(centre, GUEST, "012345");
		assertEquals(QueryOrderActivity.class.getName(), found.getComponent().getClassName());
		assertTrue(centre.isFinishing());
		@SuppressWarnings("unchecked")
		List<TicketInfo> list = (List<TicketInfo>) found.getSerializableExtra("list");
		assertEquals(1, list.size());
		assertEquals("李先生", list.get(0).userName);
		assertEquals(GUEST, list.get(0).phone);
	}

	@Test
	public void aCodeSentToAnotherPhoneIsRefused() throws Exception {
		sendCode(queryPage(), GUEST);
		String code = Sms.last(GUEST);
		OrderCenterActivity centre = queryPage();
		// A code that was sent to GUEST does not match for PHONE. The centre stays open and shows
		// the tip.
		assertNull(query(centre, PHONE, code));
		assertEquals("验证码不正确", codeTip(centre));
		assertTrue(!centre.isFinishing());

		OrderCenterActivity again = queryPage();
		// The same code still works for its own phone after the refused attempt.
		assertEquals(QueryOrderActivity.class.getName(), query(again, GUEST, code).getComponent().getClassName());
	}

	@Test
	public void theOrdersFoundAreListedAndOpenTheirDetail() throws Exception {
		OrderCenterActivity centre = queryPage();
		sendCode(centre, GUEST);
		Intent found = query(centre, GUEST, Sms.last(GUEST));
		// Built from the found intent, the result screen lists the order passed in its extra.
		QueryOrderActivity orders = Robolectric.buildActivity(QueryOrderActivity.class, found).setup().get();
		assertEquals(1, rows(orders).size());
		assertEquals(5, rows(orders).get(0).orderId);
		XListView list = list(orders);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("玉龙雪山", ((TextView) row.findViewById(R.id.tv_zone_name)).getText().toString());
		list.performItemClick(row, 1, 1);
		OrderDetailActivity detail = TestHost.follow(orders, OrderDetailActivity.class).get();
		assertEquals("取票人：李先生", text(detail, R.id.tv_user_name));
		assertEquals("总价：￥200", text(detail, R.id.tv_price));
	}

	@Test
	public void theCashRowShowsTheMembersCashBack() throws Exception {
		MyActivity my = memberPage();
		my.findViewById(R.id.cashPad).performClick();
		PaybackDetailActivity cash = TestHost.follow(my, PaybackDetailActivity.class).get();
		// The amount comes from the backend, so the test polls until the formatted value appears.
		StartupTest.waitFor(() -> "￥35.00".equals(text(cash, R.id.tv_number)));

		// With the backend stopped, a fresh screen's request fails. After the wait it shows the
		// zero amount in place of a value.
		backend.Backend.stop();
		PaybackDetailActivity offline = Robolectric.buildActivity(PaybackDetailActivity.class).setup().get();
		settle();
		assertEquals("￥0", text(offline, R.id.tv_number));
	}

	@Test
	public void theMessageRowListsTheMembersMessagesAndOneOpensItsText() throws Exception {
		MyActivity my = memberPage();
		touch(my.findViewById(R.id.message));
		MessageCenterActivity messages = TestHost.follow(my, MessageCenterActivity.class).get();
		XListView list = list(messages);
		// Polls for five adapter positions. Positions 1 to 3 are maps carrying a "title" key.
		StartupTest.waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("退款到账", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("title"));
		assertEquals("五一出行提示", ((java.util.Map<?, ?>) list.getAdapter().getItem(3)).get("title"));
		// Position 2's message opens the details screen with that message's title and text.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		TravelBroadcastDetailsActivity details = TestHost.follow(messages, TravelBroadcastDetailsActivity.class).get();
		assertEquals("订单支付提醒", text(details, R.id.tv_details_title));
		// A volume key is not consumed by the details screen, and its text stays in place
		// afterwards.
		assertFalse(details.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("您的故宫博物院订单尚未支付，请尽快完成支付。", text(details, R.id.tv_details_content));
	}
}

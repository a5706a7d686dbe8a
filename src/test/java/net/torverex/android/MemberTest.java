/*
 * Drives the member screens end to end under Robolectric: activities are built and clicked, their
 * recorded activity starts are followed, and results are checked against both the backend Store
 * and the static fields of vsapi. Each test begins from a fresh MainActivity start with a live
 * session and cleared social authorizations, so tests share no sign-in state through those. The
 * helpers wrap typing into tipped inputs, polling for toasts and tips, and consuming started
 * intents in order. The last group calls the VsapiTask tasks directly to pin result codes,
 * one-time codes and MD5 password handling without the UI.
 */
package net.torverex.android;

import static net.torverex.android.StartupTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import backend.Sms;
import backend.Store;

import com.fenmeto.jni.vsapi;
import com.fenmeto.util.Misc;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.db.OauthHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.torverex.android.my.*;
import net.torverex.android.my.setting.*;
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.MySocialLinkItemView;
import net.torverex.android.widget.RoundImageView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: the member page, sign-in, registration, password recovery, social accounts and settings. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	/**
	 * Endpoint passed to the phone-code tasks as their first parameter.
	 */
	private static final String VERIFY = "http://m.sampletrip.example:18765/oaiv2/ykq/verify";
	/**
	 * Endpoint used with GetCashTask to probe whether the current session is still accepted.
	 */
	private static final String ACCOUNT = "http://m.sampletrip.example:18765/oaiv2/ykq/account";
	/**
	 * Phone of the member the backend holds before any test; its password is "123456", as signIn
	 * and the direct sign-in test show.
	 */
	private static final String SEEDED = "13800138000";
	/**
	 * Toast shown when a code request succeeds; askCode waits for it.
	 */
	private static final String SENT = "验证码已发送，请留意接收到的短信！";

	/**
	 * Taken from MainActivity so tests can read and set the member's signed-in flag.
	 */
	private YkqApplication app;

	@Before
	public void setUp() throws Exception {
		// Prepares the test host before any activity is built, so MainActivity finds its
		// environment.
		TestHost.prepare();
		// Runs before the first activity so no authorization left by an earlier test makes a
		// social button skip the bind step.
		forgetAuthorizations();
		// The app's own start: MainActivity opens the session and reads the server settings.
		app = (YkqApplication) Robolectric.buildActivity(MainActivity.class).setup().get().getApplication();
		// Blocks until the Store knows the session vsapi holds; calls that carry the session would
		// otherwise race the start.
		waitFor(() -> Store.get().hasSession(vsapi.sSession));
	}

	@AfterClass
	public static void tearDown() {
		// Runs once after the whole class, after the per-test clearing, then releases what prepare
		// set up.
		forgetAuthorizations();
		TestHost.release();
	}

	/** The sign-in stand-in keeps its authorizations for the whole process. */
	private static void forgetAuthorizations() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(OauthHelper.class, "oauths")).clear();
	}

	/**
	 * Sets the inner input's text directly; no key events are sent, so only the screen's
	 * submit-time checks see the value.
	 */
	private static void type(Activity a, int id, String text) {
		((EditTextWithTipView) a.findViewById(id)).getInputTextView().setText(text);
	}

	/**
	 * Fires the view's click listener synchronously on the test thread; anything the listener
	 * starts in the background still needs waitFor.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Reads the tip line under the field, where the screens write their validation messages.
	 */
	private static String tip(Activity a, int id) {
		return String.valueOf(((EditTextWithTipView) a.findViewById(id)).getTipView().getText());
	}

	private static String text(View v, int id) {
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}

	/**
	 * Only the most recent toast counts, so a matching toast replaced by a later one before the
	 * poll would never match.
	 */
	private static void toast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Peeking leaves the start queued; getNextStartedActivity then removes it, so each call
	 * consumes one start and the next call sees the following one.
	 */
	private static Intent started(Activity a) throws InterruptedException {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String startedClass(Activity a) throws InterruptedException {
		return started(a).getComponent().getClassName();
	}

	/**
	 * Down then up at the same point, 50 ms apart, for rows that react to touch events rather than
	 * to performClick.
	 */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * setup takes the activity through create, start and resume, so its action has built its
	 * views.
	 */
	private static ActivityController<MyActionActivity> action(Intent intent) {
		return Robolectric.buildActivity(MyActionActivity.class, intent).setup();
	}

	private static MyActionActivity action(int id) {
		// The ACTIONID extra alone picks which action the activity hosts; see
		// actionIdsSelectTheirActionsAndLayouts for the mapping.
		return action(new Intent(RuntimeEnvironment.getApplication(), MyActionActivity.class).putExtra("ACTIONID", id)).get();
	}

	/** The screen a MyLoginActivity button opens (the member page's sign-in pad leads there). */
	private static MyActionActivity fromLogin(int button) {
		// The clicked button starts the action screen, and TestHost.follow builds that started
		// activity.
		MyLoginActivity login = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
		click(login, button);
		return TestHost.follow(login, MyActionActivity.class).get();
	}

	/** Types the phone, asks for a code and waits for the answer. */
	private static void askCode(Activity a, String phone, String answer) throws InterruptedException {
		// The phone goes into the userName field, which the code screens use for the number.
		type(a, R.id.userName, phone);
		click(a, R.id.btnSendCode);
		toast(answer);
	}

	private void signIn() {
		// Calls vsapi directly with the MD5 of the password, as the app sends it, and expects 0.
		assertEquals(0, vsapi.signIn(null, 0, null, null, null, SEEDED, Misc.encode("123456", "MD5"), 0));
		// The direct call does not go through the screens, so the application's signed-in flag is
		// set here for the pages that read it.
		app.ykqMemberInfo.setLogined(true);
	}

	private static void assertBackToMain(Activity a) throws InterruptedException {
		// Every successful sign-in, registration or bind ends by starting MainActivity with VIEWID
		// 2.
		Intent main = started(a);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(2, main.getIntExtra("VIEWID", -1));
	}

	private static boolean hasBitmap(RoundImageView icon) {
		// True only once a real bitmap is attached; a placeholder drawable of another type or an
		// empty BitmapDrawable fails.
		return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
	}

	private static File png(String name) throws Exception {
		// Written to the cache dir under the given name, replacing any earlier file of that name.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 64x64 ARGB image is enough for the decoding and upload paths; quality 100 is
			// ignored for PNG.
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static int run(VsapiTask.BaseTask task, Object... params) throws Exception {
		// Waits at most ten seconds; a hung task fails the test with a TimeoutException instead of
		// blocking it.
		return task.execute(params).get(10, TimeUnit.SECONDS).resultCode;
	}

	@Test
	public void memberPageFromTheAccountRowShowsTheSignInPadOrTheMemberAndItsRows() throws Exception {
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		// The account row reacts to touch, so a click would not open the member page.
		touch(account.findViewById(R.id.my_info));
		ActivityController<MyActivity> page = TestHost.follow(account, MyActivity.class);
		MyActivity my = page.get();
		click(my, R.id.memberLoginPad);
		// Before sign-in the page shows the sign-in pad, which opens MyLoginActivity.
		assertEquals(MyLoginActivity.class.getName(), startedClass(my));

		signIn();
		// Pausing and resuming makes the page reread the signed-in state, so the pad disappears
		// and the member's name shows.
		page.pause().resume();
		assertNull(my.findViewById(R.id.memberLoginPad));
		assertEquals("小游", text(my.getWindow().getDecorView(), R.id.memberName));
		RoundImageView icon = my.findViewById(R.id.memberIcon);
		// The portrait loads in the background, hence the poll.
		waitFor(() -> hasBitmap(icon));
		// A local file path as the portrait must also give a bitmap after the next refresh.
		vsapi.sPortrait = png("local.png").getPath();
		page.pause().resume();
		assertTrue(hasBitmap(my.findViewById(R.id.memberIcon)));

		click(my, R.id.socialPad);
		// ACTIONID 4 is the social accounts screen and 5 the member settings, by the id map tested
		// below.
		assertEquals(4, started(my).getIntExtra("ACTIONID", -1));
		click(my, R.id.memberPad);
		assertEquals(5, started(my).getIntExtra("ACTIONID", -1));
		click(my, R.id.cashPad);
		assertEquals(PaybackDetailActivity.class.getName(), startedClass(my));
		touch(my.findViewById(R.id.message));
		assertEquals(MessageCenterActivity.class.getName(), startedClass(my));
		touch(my.findViewById(R.id.order));
		assertEquals(OrderCenterActivity.class.getName(), startedClass(my));
	}

	@Test
	public void directSignInRefusesEmptyWrongAndRepeatedSubmitsThenSignsIn() throws Exception {
		// Submitting empty fields is refused at once with a toast, before anything is sent.
		MyActionActivity a = fromLogin(R.id.btnLoginDirect);
		click(a, R.id.btnSubmit);
		assertEquals("请先输入正确的用户资料", ShadowToast.getTextOfLatestToast());

		type(a, R.id.userName, SEEDED);
		type(a, R.id.userPsw, "000000");
		click(a, R.id.btnSubmit);
		// The second click comes while the first submit is still pending, so it is refused with
		// the wait toast rather than sent again.
		click(a, R.id.btnSubmit);
		assertEquals("请耐心等待上次提交结果返回", ShadowToast.getTextOfLatestToast());
		// A wrong password shows the tip under the password field and leaves the member signed
		// out.
		waitFor(() -> "*密码不正确！".equals(tip(a, R.id.userPsw)));
		assertFalse(app.ykqMemberInfo.isLogined());

		type(a, R.id.userPsw, "123456");
		click(a, R.id.btnSubmit);
		assertBackToMain(a);
		assertTrue(app.ykqMemberInfo.isLogined());
		// A successful sign-in fills the vsapi statics with the member's profile.
		assertEquals("小游", vsapi.sName);
		assertEquals("xiaoyou@example.com", vsapi.sEmail);
	}

	@Test
	public void registerByPhoneSendsACodeRefusesAWrongOneAndSignsInWithTheRightOne() throws Exception {
		String phone = "13600000001";
		MyActionActivity a = fromLogin(R.id.btnRegPhone);
		TextView send = a.findViewById(R.id.btnSendCode);
		askCode(a, phone, SENT);
		// After a code is sent the button counts down; right after the toast it reads 59.
		assertEquals("59", send.getText().toString());

		type(a, R.id.verificationCode, "1");
		click(a, R.id.btnSubmit);
		// A wrong code is refused on the code field and creates no member for the phone.
		waitFor(() -> "验证码不正确".equals(tip(a, R.id.verificationCode)));
		assertNull(Store.get().memberByPhone(phone));
		// Idling the main looper 60 seconds runs the countdown out, and the button gets its label
		// back.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals("获取验证码", send.getText().toString());

		// With the backend stopped, submitting the right code must fail without finishing the
		// screen.
		backend.Backend.stop();
		type(a, R.id.verificationCode, Sms.last(phone));
		click(a, R.id.btnSubmit);
		// The private submit flag is cleared after the failure, so the screen accepts another
		// submit.
		waitFor(() -> !ReflectionHelpers.<Boolean>getField(a.action, "isSubmited"));
		assertFalse(a.isFinishing());
		backend.Backend.start();
		// The same code still works after the backend restarts, so the failed attempt did not
		// consume it.
		click(a, R.id.btnSubmit);
		assertBackToMain(a);
		assertTrue(app.ykqMemberInfo.isLogined());
		assertEquals(phone, vsapi.sName);
		// The new member and the member behind the current session are the same Store object.
		assertSame(Store.get().memberByPhone(phone), Store.get().member(vsapi.sSession));
	}

	@Test
	public void forgotPasswordResetsItByACodeAndOnlyTheNewOneSignsIn() throws Exception {
		String phone = "13700137000";
		MyActionActivity a = fromLogin(R.id.btnForgetPSW);
		askCode(a, phone, SENT);
		// The reset screen takes only phone and code; a right code signs the known member in.
		type(a, R.id.verificationCode, Sms.last(phone));
		click(a, R.id.btnSubmit);
		assertBackToMain(a);
		assertTrue(app.ykqMemberInfo.isLogined());
		assertEquals("阿景", vsapi.sName);

		// The reset message carries the new password; stripping every non-digit leaves it, here
		// 137000.
		String newPassword = Sms.lastText(phone).replaceAll("\\D", "");
		assertEquals("137000", newPassword);
		vsapi.signOut();
		// After the reset, another password gets 501, the same code a wrong password gets below,
		// and only the texted one gives 0.
		assertEquals(501, run(new VsapiTask.LoginTask(), phone, "654321"));
		assertEquals(0, run(new VsapiTask.LoginTask(), phone, newPassword));
	}

	@Test
	public void socialSignInBindsAPhoneForANewAccountAndSignsInAKnownOne() throws Exception {
		MyLoginActivity login = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
		// An unknown QQ account cannot sign in yet; the button starts the bind-phone screen
		// (ACTIONID 1541) with type "6" and the social user data.
		click(login, R.id.btnLoginQQ);
		Intent bind = started(login);
		assertEquals(1541, bind.getIntExtra("ACTIONID", -1));
		assertEquals("6", bind.getStringExtra("type"));
		String uid = OauthHelper.getUid(SHARE_MEDIA.QQ);
		assertTrue(bind.getStringExtra("socialUser").contains(uid));

		MyActionActivity b = action(bind).get();
		assertTrue(b.action instanceof BindPhoneAction);
		// A phone that is already registered is refused, and the number field stays editable to
		// try another.
		askCode(b, SEEDED, "手机号码已注册，请更改手机号码！");
		assertTrue(((EditTextWithTipView) b.findViewById(R.id.userName)).getInputTextView().isFocusable());
		// Runs the resend countdown out before asking again.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		String phone = "13600000002";
		askCode(b, phone, SENT);
		type(b, R.id.verificationCode, Sms.last(phone));
		click(b, R.id.btnSubmit);
		assertBackToMain(b);
		assertTrue(app.ykqMemberInfo.isLogined());
		assertEquals(phone, vsapi.sPhone);
		// A member created through a social bind is named "user_" plus the platform uid.
		assertEquals("user_" + uid, vsapi.sName);

		vsapi.signOut();
		app.ykqMemberInfo.setLogined(false);
		login = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
		// The same QQ account is now bound, so sign-in goes straight back to main without the bind
		// screen.
		click(login, R.id.btnLoginQQ);
		assertBackToMain(login);
		assertTrue(app.ykqMemberInfo.isLogined());
		assertEquals(phone, vsapi.sPhone);

		vsapi.signOut();
		// The same login screen is reused; each platform button passes its own type to the bind
		// screen: "2" here and "1" for the next one.
		click(login, R.id.btnLoginSinaWB);
		bind = started(login);
		assertEquals(1541, bind.getIntExtra("ACTIONID", -1));
		assertEquals("2", bind.getStringExtra("type"));
		click(login, R.id.btnLoginTXWB);
		assertEquals("1", started(login).getStringExtra("type"));
	}

	@Test
	public void socialAccountsListBindAndUnbindPlatforms() throws Exception {
		signIn();
		// Binds type 3 to the seeded member up front so the list has a platform beyond the seeded
		// Sina account.
		Store.get().bindSocial(Store.get().memberByPhone(SEEDED), 3, "renren1", "人人小游");
		MyActionActivity a = action(4);
		MySocialLinkItemView sina = a.findViewById(R.id.sinaWB), qq = a.findViewById(R.id.QQ);
		assertEquals("新浪小游", sina.getUserNameView().getText().toString());
		assertEquals("已绑定", sina.getBindStatusView().getText().toString());
		assertEquals("未绑定", qq.getBindStatusView().getText().toString());

		// Clicking an unbound row binds it in the background; the Store then maps type 6 and the
		// QQ uid to the seeded member.
		qq.performClick();
		waitFor(() -> "已绑定".equals(qq.getBindStatusView().getText().toString()));
		String uid = OauthHelper.getUid(SHARE_MEDIA.QQ);
		assertEquals("user_" + uid, qq.getUserNameView().getText().toString());
		assertSame(Store.get().memberByPhone(SEEDED), Store.get().memberBySocial(6, uid));

		sina.performClick();
		// Clicking a bound row asks for confirmation; the positive button unbinds, and idling the
		// main looper lets the update run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("未绑定", sina.getBindStatusView().getText().toString());
		assertNull(Store.get().memberBySocial(2, "2000001"));

		// Bound after another platform, Sina is kept under the Weibo user's own uid.
		sina.performClick();
		waitFor(() -> "已绑定".equals(sina.getBindStatusView().getText().toString()));
		// The action keeps the uid of the last bound account in a private field, read here through
		// reflection.
		String weibo = String.valueOf((long) ReflectionHelpers.<Long>getField(a.action, "uid"));
		assertSame(Store.get().memberByPhone(SEEDED), Store.get().memberBySocial(2, weibo));
	}

	/** Opens a settings row's screen; the settings screen closes meanwhile. */
	private static ActivityController<MyActionActivity> open(ActivityController<MyActionActivity> settings, int row,
			Class<?> type) throws InterruptedException {
		// Opening a row finishes the settings screen and starts the row's screen, which is built
		// from that started intent.
		click(settings.get(), row);
		assertTrue(settings.get().isFinishing());
		ActivityController<MyActionActivity> sub = action(started(settings.get()));
		// The started intent must resolve to the given action class, not just to MyActionActivity.
		assertEquals(type, sub.get().action.getClass());
		return sub;
	}

	/** Leaving a setting screen reopens the settings. */
	private static ActivityController<MyActionActivity> back(ActivityController<MyActionActivity> sub) throws InterruptedException {
		// Pausing the row's screen starts settings again with ACTIONID 5; the old settings screen
		// is gone, so callers must use the returned controller.
		sub.pause();
		Intent again = started(sub.get());
		assertEquals(5, again.getIntExtra("ACTIONID", -1));
		return action(again);
	}

	private static String row(ActivityController<MyActionActivity> settings, int row) {
		// Each settings row shows its current value in its itemName view.
		return text(settings.get().findViewById(row), R.id.itemName);
	}

	@Test
	public void memberSettingsChangeNickNamePasswordPhoneAndMailAndShowThemOnTheRows() throws Exception {
		signIn();
		MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
		click(my, R.id.memberPad);
		ActivityController<MyActionActivity> settings = action(started(my));
		assertEquals("小游", row(settings, R.id.btnChangeNickName));
		assertEquals(SEEDED, row(settings, R.id.btnBindPhone));
		assertEquals("xiaoyou@example.com", row(settings, R.id.btnBindMail));

		ActivityController<MyActionActivity> sub = open(settings, R.id.btnChangeNickName, ChangeNickNameAction.class);
		type(sub.get(), R.id.userName, "新昵称");
		click(sub.get(), R.id.btnSubmit);
		// The nickname is saved in the background; the screen finishes once the Store has it.
		waitFor(sub.get()::isFinishing);
		assertEquals("新昵称", Store.get().memberByPhone(SEEDED).name);
		settings = back(sub);
		assertEquals("新昵称", row(settings, R.id.btnChangeNickName));

		sub = open(settings, R.id.btnChangePsw, ChangePasswordAction.class);
		type(sub.get(), R.id.oldPsw, "000000");
		// newPsw2 is filled first on purpose; a mismatch is reported under newPsw2 without
		// waiting, so it is checked locally before anything is sent.
		type(sub.get(), R.id.newPsw2, "abcdef");
		type(sub.get(), R.id.newPsw1, "abcdeg");
		click(sub.get(), R.id.btnSubmit);
		assertEquals("*两次密码不匹配", tip(sub.get(), R.id.newPsw2));
		type(sub.get(), R.id.newPsw1, "abcdef");
		click(sub.get(), R.id.btnSubmit);
		// The old-password error is also asserted right after the click, with no poll.
		assertEquals("*原有密码错误！", tip(sub.get(), R.id.oldPsw));
		type(sub.get(), R.id.oldPsw, "123456");
		click(sub.get(), R.id.btnSubmit);
		assertTrue(sub.get().isFinishing());
		// LoginTask takes the plain password and still succeeds with the new one.
		assertEquals(0, run(new VsapiTask.LoginTask(), SEEDED, "abcdef"));
		settings = back(sub);

		String phone = "13600000003";
		sub = open(settings, R.id.btnBindPhone, ChangeBindPhoneAction.class);
		// Another seeded member's phone is refused as already registered.
		askCode(sub.get(), "13700137000", "手机号码已注册，请更改手机号码！");
		assertTrue(((EditTextWithTipView) sub.get().findViewById(R.id.userName)).getInputTextView().isFocusable());
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		askCode(sub.get(), phone, SENT);
		type(sub.get(), R.id.verificationCode, Sms.last(phone));
		click(sub.get(), R.id.btnSubmit);
		waitFor(sub.get()::isFinishing);
		// The session's member now carries the new phone, and the settings row shows it after
		// reopening.
		assertEquals(phone, Store.get().member(vsapi.sSession).phone);
		settings = back(sub);
		assertEquals(phone, row(settings, R.id.btnBindPhone));

		sub = open(settings, R.id.btnBindMail, ChangeBindSafeMailAction.class);
		type(sub.get(), R.id.userEmail, "new@example.com");
		click(sub.get(), R.id.btnSubmit);
		View confirm = sub.get().findViewById(R.id.dlgComfirm);
		// Submitting the mail shows a confirmation panel naming the address; only OK finishes the
		// screen and saves it.
		waitFor(() -> confirm.getVisibility() == View.VISIBLE);
		assertEquals("new@example.com", text(confirm, R.id.mailBox));
		confirm.findViewById(R.id.btnOk).performClick();
		assertTrue(sub.get().isFinishing());
		assertEquals("new@example.com", Store.get().member(vsapi.sSession).email);
		assertEquals("new@example.com", row(back(sub), R.id.btnBindMail));
	}

	@Test
	public void changeIconUploadsThePickedImageAsThePortrait() throws Exception {
		signIn();
		MyActionActivity settings = action(5);
		click(settings, R.id.btnChangeIcon);
		// Item 1 of the icon dialog picks an existing image through ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// Returns the written PNG as the picked image; the screen then uploads it.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("me.png"))));
		toast("上传头像成功");
		String portrait = Store.get().memberByPhone(SEEDED).portrait;
		assertEquals(portrait, vsapi.sPortrait);
		// The portrait becomes a Store file URL; its last segment is the Store's file id, which
		// must resolve to a stored file.
		assertTrue(portrait, portrait.startsWith(Store.BASE + "/files/"));
		assertNotNull(Store.get().file(Integer.parseInt(portrait.substring(portrait.lastIndexOf('/') + 1))));
	}

	// ---- rules

	@Test
	public void actionIdsSelectTheirActionsAndLayouts() {
		// Each action id with the action class it must create; the action reports the same id
		// back.
		Object[][] map = { { 1, DriectLoginAction.class }, { 2, RegPhoneAction.class },
				{ 3, ForgetPasswordAction.class }, { 4, SocialAction.class }, { 5, MemberSettingAction.class },
				{ 261, ChangeIconAction.class }, { 1029, ChangeNickNameAction.class }, { 1541, BindPhoneAction.class },
				{ 517, ChangeBindPhoneAction.class }, { 1285, ChangeBindSafeMailAction.class },
				{ 773, ChangePasswordAction.class } };
		for (Object[] m : map) {
			MyActionActivity a = action((Integer) m[0]);
			assertEquals(m[1], a.action.getClass());
			assertEquals(m[0], a.action.getId());
			assertNotNull(a.findViewById(R.id.titleBar));
		}
		// An unknown id creates no action and inflates no title bar.
		MyActionActivity none = action(99);
		assertNull(none.action);
		assertNull(none.findViewById(R.id.titleBar));
	}

	@Test
	public void signUpCodeCases() throws Exception {
		String phone = "13600000005", mail = "five@example.com";
		VsapiSignUpRequest reg = new VsapiSignUpRequest();
		reg.asName = "五号";
		reg.asPass = Misc.encode("pass55", "MD5");
		reg.asPhone = phone;
		assertEquals(0, run(new VsapiTask.SignUpTask(), reg));
		assertEquals(phone, vsapi.sPhone);
		// Signing up the same phone a second time is refused with 505.
		assertEquals(505, run(new VsapiTask.SignUpTask(), reg));

		assertEquals(0, run(new VsapiTask.SendCheckPhoneCodeTask(), phone));
		int code = Integer.parseInt(Sms.last(phone));
		// Adding one gives a wrong code of the same length, e.g. 123456 becomes 123457; 999999
		// would grow to seven digits, so 999998 is used instead.
		assertEquals(1, run(new VsapiTask.VerifyPhoneTask(), phone, code == 999999 ? 999998 : code + 1));
		// Resetting with the right code replaces the password: the old one gets 501 and the new
		// one 0.
		assertEquals(0, run(new VsapiTask.ForgetPasswordTask(), phone, "pass66", code));
		assertEquals(501, run(new VsapiTask.LoginTask(), phone, "pass55"));
		assertEquals(0, run(new VsapiTask.LoginTask(), phone, "pass66"));

		assertEquals(0, run(new VsapiTask.SendVerifyEmailTask(), mail));
		// The mail code is read from Sms like a phone code and binds the address to the member.
		assertEquals(0, run(new VsapiTask.VerifyEmailTask(), mail, Integer.parseInt(Sms.last(mail))));
		assertEquals(mail, Store.get().memberByPhone(phone).email);
	}

	@Test
	public void aUsedOrWrongCodeIsRefused() throws Exception {
		String phone = "13700137000";
		assertEquals(0, run(new VsapiTask.SendVerifyPhoneCodeTask(), VERIFY, phone, "GenerateCode", "reset"));
		String sent = Sms.last(phone);
		// XOR with 1 flips the lowest bit, so the number always differs from the sent code, e.g.
		// 4821 becomes 4820.
		assertEquals(1, run(new VsapiTask.RegisterPhoneTask(), VERIFY, phone, "VerificationCode", String.valueOf(Integer.parseInt(sent) ^ 1), "reset"));
		// The right code for a different phone is refused: a code only works with the phone it was
		// sent to.
		assertEquals(1, run(new VsapiTask.RegisterPhoneTask(), VERIFY, SEEDED, "VerificationCode", sent, "reset"));
		assertEquals(0, run(new VsapiTask.RegisterPhoneTask(), VERIFY, phone, "VerificationCode", sent, "reset"));
		// Once accepted, the same code is refused, and the check code below behaves alike.
		assertEquals(1, run(new VsapiTask.RegisterPhoneTask(), VERIFY, phone, "VerificationCode", sent, "reset"));
		assertEquals(0, run(new VsapiTask.SendCheckPhoneCodeTask(), phone));
		int code = Integer.parseInt(Sms.last(phone));
		assertEquals(0, run(new VsapiTask.VerifyPhoneTask(), phone, code));
		assertEquals(1, run(new VsapiTask.VerifyPhoneTask(), phone, code));
	}

	@Test
	public void aPasswordIsStoredOnlyAsTheMd5TheAppSends() throws Exception {
		// Pins the MD5 helper to the known digest of "123456", so the hashes below can be trusted.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Misc.encode("123456", "MD5"));
		signIn();
		assertEquals(0, run(new VsapiTask.ChangePasswordTask(), SEEDED, "123456", "n3wpass"));
		assertEquals(Misc.encode("n3wpass", "MD5"), Store.get().memberByPhone(SEEDED).password);
		vsapi.signOut();
		// vsapi.signIn expects the hash; the plain password is refused, while LoginTask, given the
		// plain text, succeeds.
		assertEquals(501, vsapi.signIn(null, 0, null, null, null, SEEDED, "n3wpass", 0));
		assertEquals(0, run(new VsapiTask.LoginTask(), SEEDED, "n3wpass"));
	}

	@Test
	public void theSocialXmlIsParsedIntoTheMembersFields() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><ret_code>0</ret_code><user><name>小游</name>"
				+ "<proUrl>http://m.sampletrip.example:18765/images/portrait/1.png</proUrl><email>x@example.com</email>"
				+ "<phone>13800138000</phone></user></response>";
		VsapiTask.SocialLoginTask task = new VsapiTask.SocialLoginTask();
		// readResultCode returns ret_code and copies the user fields into the vsapi statics.
		assertEquals(0, task.readResultCode(new ByteArrayInputStream(xml.getBytes())));
		assertEquals("小游", vsapi.sName);
		assertEquals("http://m.sampletrip.example:18765/images/portrait/1.png", vsapi.sPortrait);
		assertEquals("x@example.com", vsapi.sEmail);
		assertEquals("13800138000", vsapi.sPhone);
		assertEquals(502, task.readResultCode(new ByteArrayInputStream("<response><ret_code>502</ret_code></response>".getBytes())));
		// A ret_code that is not a number gives -1.
		assertEquals(-1, task.readResultCode(new ByteArrayInputStream("<response><ret_code>x</ret_code></response>".getBytes())));
	}

	@Test
	public void signingOutEndsTheSession() throws Exception {
		signIn();
		ActivityController<MyActivity> page = Robolectric.buildActivity(MyActivity.class).setup();
		click(page.get(), R.id.memberPad);
		MyActionActivity settings = action(started(page.get())).get();
		// Before sign-out the session is accepted; after it the same call gets 401.
		assertEquals(0, run(new VsapiTask.GetCashTask(), ACCOUNT, "UserInformation"));
		String session = vsapi.sSession;

		// Sign-out finishes settings, clears the app's flag, drops the session from the Store and
		// clears the vsapi fields.
		click(settings, R.id.btnSignout);
		assertTrue(settings.isFinishing());
		assertFalse(app.ykqMemberInfo.isLogined());
		assertNull(Store.get().member(session));
		assertNull(vsapi.sName);
		assertEquals(-1, vsapi.profile(0, null, null, -1, null, null, null, null, 4));
		assertEquals(401, run(new VsapiTask.GetCashTask(), ACCOUNT, "UserInformation"));
		// Refreshing the member page brings back the sign-in pad.
		page.pause().resume();
		assertNotNull(page.get().findViewById(R.id.memberLoginPad));
	}
}

/*
 * Builds a menu screen of rows and gives five of them a hand-made pressed look. onTouch receives
 * every event for those rows: onDown paints the row's background, icon, arrow and text in their
 * pressed form, onCancel paints them back, and onUp paints them back and then runs the row's
 * action. Those actions open a web page screen, the share list or sign-up dialog, an update check,
 * or the feedback screen. The pressCancelled flag carries state from one event of a gesture to the
 * next. Two more rows use plain click listeners and get no pressed look, and on the first resume
 * ever the screen signs out an account that is signed in.
 */
package net.torverex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;
import com.umeng.fb.UMFeedbackService;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.ShareListActivity;
import net.torverex.android.library.util.AccountUtils;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.util.TwitterUtils;

public class NewMoreActivity extends Activity implements View.OnTouchListener {

	private static final String TAG = "NewMoreActivity";
	public static boolean isNewInstall = true;
	public static final String IS_NEW_INSTALL = "isNewInstall";
	public static final String WEIBO_BIND = "weibo_bind";
	/**
	 * Touch slop in pixels for this device, read in onCreate; pointInView widens each row by this
	 * much on every side.
	 */
	int slop;
	/** Set once the finger leaves the row; a later lift, even back inside, does nothing. */
	private boolean pressCancelled = false;
	ImageView share_icon;
	ImageView account_icon;
	ImageView about_icon;
	ImageView update_icon;
	ImageView user_fd_icon;
	ImageView about_jiantou;// 关于黑色的箭头
	ImageView update_jiantou;// 升级黑色的箭头
	ImageView user_fd_jiantou;
	ImageView account_jiantou;
	ImageView share_jiantou;
	TextView account_text;
	TextView share_text;
	TextView about_text;
	TextView user_fd_text;
	TextView update_text;
	
	/**
	 * Preferences file named by WEIBO_BIND; onResume uses it only to remember that the one-time
	 * sign-out has already run.
	 */
	private SharedPreferences sharedPreferences;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		slop = ViewConfiguration.get(this).getScaledTouchSlop();
		Log.e(TAG, "slop==" + slop);
		
		sharedPreferences = this.getSharedPreferences(WEIBO_BIND, Context.MODE_PRIVATE);

		// These five rows take every raw touch event here instead of a click listener, so onDown,
		// onUp and onCancel can swap their images and text colour by hand.
		findViewById(R.id.lay_login).setOnTouchListener(this);
		findViewById(R.id.lay_about).setOnTouchListener(this);
		findViewById(R.id.lay_renew).setOnTouchListener(this);
		findViewById(R.id.btnFeedback).setOnTouchListener(this);
		findViewById(R.id.lay_share).setOnTouchListener(this);
		
		//拨打电话事件点击
		findViewById(R.id.lay_call).setOnClickListener(new View.OnClickListener() {
			// Opens the dialer with the number filled in; the user still has to place the call.
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ "4000000000"));
				startActivity(intent);
			}
		});
//			售后问题
		findViewById(R.id.lay_after_market).setOnClickListener(new View.OnClickListener(){
			// The page address and title travel as the "URL" and "title" extras, the same keys the
			// about and booking guide rows use in onUp.
			public void onClick(View v) {
				Intent intent = new Intent(NewMoreActivity.this,MoreWebPageActivity.class);
				intent.putExtra("URL", "http://wap.example/saled_question.php");
				intent.putExtra("title", "售后问题");
				startActivity(intent);
			}
		});
		
		// These views are looked up once here and then repainted by onDown, onUp and onCancel; any
		// of those methods running before this point would hit null fields.
		account_text = (TextView) findViewById(R.id.account_text);
		about_text = (TextView) findViewById(R.id.about_text);
		update_text = (TextView) findViewById(R.id.update_text);
		user_fd_text = (TextView) findViewById(R.id.user_fd_text);

		about_jiantou = (ImageView) findViewById(R.id.about_jiantou);
		about_icon = (ImageView) findViewById(R.id.about_icon);
		update_jiantou = (ImageView) findViewById(R.id.update_jiantou);
		update_icon = (ImageView) findViewById(R.id.update_icon);
		user_fd_jiantou = (ImageView) findViewById(R.id.user_fd_jiantou);
		user_fd_icon = (ImageView) findViewById(R.id.user_fd_icon);
		account_jiantou = (ImageView) findViewById(R.id.account_jiantou);
		account_icon = (ImageView) findViewById(R.id.account_icon);
		share_icon = (ImageView) findViewById(R.id.share_icon);
		share_jiantou = (ImageView) findViewById(R.id.share_jiantou);
		share_text = (TextView) findViewById(R.id.share_text);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG,"昵称==0"+ AccountUtils.getNickName() + "id==" + vsapi.uUserID);
		if (sharedPreferences!=null){
			// A missing key reads as "0", so a fresh install takes this branch exactly once.
			String firstLogin = sharedPreferences.getString("firstLogin", "0");
			if (firstLogin.equals("0")){
				// The flag is committed before the sign-out is tried, so a failed sign-out is not
				// retried on later resumes.
				sharedPreferences.edit().putString("firstLogin", "1").commit();
				if (AccountUtils.isSignned()){
					int errCode = vsapi.signOut();
					// The stored name is cleared only when signOut returns 0; on any other code it
					// is left in place.
					if (errCode == 0){
						TwitterUtils.clearIniTwitterName();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only for a move that stays inside the widened bounds; down, up, outside and
	 * cancel events all return false.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new gesture starts uncancelled, so a cancel from an earlier gesture does not
			// block this one.
			pressCancelled = false;
			onDown(v);
			break;
		case MotionEvent.ACTION_MOVE:
			// Once the finger leaves the widened bounds, the row gets its normal look back. A
			// later up, outside or back inside, does nothing, so the press is abandoned.
			if (!pointInView(event.getX(), event.getY(), slop, v)) {
				pressCancelled = true;
				onCancel(v);
			} else
				ret = true;
			break;
		case MotionEvent.ACTION_UP:
			// The action fires only if the finger stayed inside until it lifts. onUp also resets
			// the pressed look.
			if (!pressCancelled && pointInView(event.getX(), event.getY(), slop, v))
				onUp(v);
			break;

		// An outside or cancel event only restores the normal look; it does not set
		// pressCancelled, which makes no difference because ACTION_DOWN resets the flag anyway.
		case MotionEvent.ACTION_OUTSIDE:
			onCancel(v);
			break;
		case MotionEvent.ACTION_CANCEL:
			onCancel(v);
			break;
		}
		return ret;
	}

	/**
	 * The coordinates are local to v, so the view spans 0 to its width and 0 to its height, grown
	 * by slop on every side. For a 300 by 80 view and a slop of 16, x must lie in [-16, 316) and y
	 * in [-16, 96).
	 */
	private boolean pointInView(float localX, float localY, float slop, View v) {
		return localX >= -slop && localY >= -slop && localX < ((v.getRight() - v.getLeft()) + slop)
				&& localY < ((v.getBottom() - v.getTop()) + slop);
	}

	/**
	 * Switches the shared background to its pressed drawable, then swaps in the "2" icon and arrow
	 * and the pressed text colour for the row touched. Any other view id gets only the background
	 * change.
	 */
	public void onDown(View v) {
		v.setBackgroundResource(R.drawable.more_item_press);
		switch (v.getId()) {
		case R.id.lay_share: {
			share_icon.setImageResource(R.drawable.fenxiang_icon2);
			share_jiantou.setImageResource(R.drawable.jiantou_icon2);
			share_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		}
		case R.id.lay_renew: {
			update_icon.setImageResource(R.drawable.shuaxin_icon2);
			update_jiantou.setImageResource(R.drawable.jiantou_icon2);
			update_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		}
		case R.id.lay_about: {
			about_icon.setImageResource(R.drawable.guanyuwomen_icon2);
			about_jiantou.setImageResource(R.drawable.jiantou_icon2);
			about_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		}
		case R.id.btnFeedback: {
			user_fd_icon.setImageResource(R.drawable.yonghufankui_icon2);
			user_fd_jiantou.setImageResource(R.drawable.jiantou_icon2);
			user_fd_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		}
		case R.id.lay_login:{
			account_icon.setImageResource(R.drawable.dingpiaozhinan_icon2);
			account_jiantou.setImageResource(R.drawable.jiantou_icon2);
			account_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		}
		}
	}

	/**
	 * Restores the row to its normal look, the same way onCancel does, and only then starts the
	 * row's action, so the row is repainted before the next screen or dialog appears.
	 */
	public void onUp(View v) {
		v.setBackgroundResource(R.drawable.more_item_narmal);
		switch (v.getId()) {
		case R.id.lay_share: {
			share_icon.setImageResource(R.drawable.fenxiang_icon1);
			share_jiantou.setImageResource(R.drawable.jiantou_icon1);
			share_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			// The sign-up dialog comes up only when the project config enables weibo sharing and
			// no account is signed in; in every other case the share list opens directly.
			if (ProjectConfig.show_weiboshare && !AccountUtils.isSignned()){
				AccountUtils.showSignUpDialog(this);
			}else{
				startActivity(new Intent(this, ShareListActivity.class));
			}
			break;
		}
		case R.id.lay_renew: {
			update_icon.setImageResource(R.drawable.shuaxin_icon1);
			update_jiantou.setImageResource(R.drawable.jiantou_icon1);
			update_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			// The true argument is passed on to the update check.
			BaseActivity.umengUpdate(this, true);
			break;
		}
		case R.id.lay_about: {
			about_icon.setImageResource(R.drawable.guanyuwomen_icon1);
			about_jiantou.setImageResource(R.drawable.jiantou_icon1);
			about_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			Intent intent = new Intent(NewMoreActivity.this, MoreWebPageActivity.class);
			intent.putExtra("URL", "http://wap.example/about.php");
			intent.putExtra("title", "关于我们");
			startActivity(intent);
			break;
		}
		case R.id.btnFeedback: {
			user_fd_icon.setImageResource(R.drawable.yonghufankui_icon1);
			user_fd_jiantou.setImageResource(R.drawable.jiantou_icon1);
			user_fd_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			// The feedback screen is opened with its back button made visible.
			UMFeedbackService.setGoBackButtonVisible();
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		}
		case R.id.lay_login:{
			account_icon.setImageResource(R.drawable.dingpiaozhinan_icon1);
			account_jiantou.setImageResource(R.drawable.jiantou_icon1);
			account_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			Intent intent = new Intent(NewMoreActivity.this, MoreWebPageActivity.class);
			intent.putExtra("URL", "http://wap.example/booking_guide.php");
			intent.putExtra("title", "订票指南");
			startActivity(intent);
			break;
		}
		}
	}

	/**
	 * Undoes onDown for the row and starts nothing; onTouch calls it when the finger leaves the
	 * widened bounds, on an outside event and on a cancel event.
	 */
	public void onCancel(View v) {
		v.setBackgroundResource(R.drawable.more_item_narmal);
		switch (v.getId()) {
		case R.id.lay_share: {
			share_icon.setImageResource(R.drawable.fenxiang_icon1);
			share_jiantou.setImageResource(R.drawable.jiantou_icon1);
			share_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		}
		case R.id.lay_renew: {
			update_icon.setImageResource(R.drawable.shuaxin_icon1);
			update_jiantou.setImageResource(R.drawable.jiantou_icon1);
			update_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		}
		case R.id.lay_about: {
			about_icon.setImageResource(R.drawable.guanyuwomen_icon1);
			about_jiantou.setImageResource(R.drawable.jiantou_icon1);
			about_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		}
		case R.id.btnFeedback: {
			user_fd_icon.setImageResource(R.drawable.yonghufankui_icon1);
			user_fd_jiantou.setImageResource(R.drawable.jiantou_icon1);
			user_fd_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		}
		case R.id.lay_login:{
			account_icon.setImageResource(R.drawable.dingpiaozhinan_icon1);
			account_jiantou.setImageResource(R.drawable.jiantou_icon1);
			account_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		}
		}
	}

}

/*
 * Shows a settings-style list in which four rows get hand-made press feedback through onTouch and
 * two more use plain click listeners. onTouch moves a row through three states: onDown swaps its
 * icon, arrow and text colour to the pressed look, onCancel puts the normal look back, and onUp
 * does the same and then opens the row's target. The pressCancelled flag carries state across one
 * gesture's events. It is cleared on each down and set when a move leaves the row, so the release
 * that follows opens nothing.
 */
package net.torverex.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.fb.UMFeedbackService;

import net.torverex.android.library.BaseActivity;

public class MoreActivity extends BaseActivity implements View.OnTouchListener {

	public static final String WEIBO_BIND = "weibo_bind";
	public static final String IS_NEW_INSTALL = "isNewInstall";
	public static boolean isNewInstall = true;
	//自定义组件部分
	ImageView share_icon, about_icon, account_icon, update_icon;
	ImageView share_jiantou, about_jiantou, account_jiantou, update_jiantou;
	TextView share_text, about_text, account_text, update_text, user_fd_text;
	ImageView user_fd_icon,user_fd_jiantou;
	/**
	 * Touch slop in pixels for this display, read in onCreate; pointInView widens each row by it
	 * on every side so small finger drift does not cancel a press.
	 */
	int slop;
	/** Set once the finger leaves the row; a later lift, even back inside, does nothing. */
	private boolean pressCancelled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		slop = ViewConfiguration.get(this).getScaledTouchSlop();
		// 初始化控件
		findViewById(R.id.lay_login).setOnTouchListener(this);
		findViewById(R.id.lay_about).setOnTouchListener(this);
		findViewById(R.id.lay_renew).setOnTouchListener(this);
		findViewById(R.id.btnFeedback).setOnTouchListener(this);
		findViewById(R.id.lay_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				Intent myIntentDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "4000000000"));
				startActivity(myIntentDial);
			}
		});
		findViewById(R.id.lay_after_market).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page address goes in the URL extra and its heading in the title extra, the
				// same keys onUp uses for its rows.
				Intent intent = new Intent(MoreActivity.this, WebPageActivity.class);
				intent.putExtra("URL", "http://wap.example/saled_question.php");
				intent.putExtra("title", "售后问题");
				startActivity(intent);
			}
		});

		// 字体组件
		account_text = (TextView) findViewById(R.id.account_text);
		about_text = (TextView) findViewById(R.id.about_text);
		update_text = (TextView) findViewById(R.id.update_text);
		user_fd_text = (TextView) findViewById(R.id.user_fd_text);

		// 箭头
		about_jiantou = (ImageView) findViewById(R.id.about_jiantou);
		about_icon = (ImageView) findViewById(R.id.about_icon);
		update_jiantou = (ImageView) findViewById(R.id.update_jiantou);
		update_icon = (ImageView) findViewById(R.id.update_icon);
		user_fd_jiantou = (ImageView) findViewById(R.id.user_fd_jiantou);
		user_fd_icon = (ImageView) findViewById(R.id.user_fd_icon);

		account_jiantou = (ImageView) findViewById(R.id.account_jiantou);
		account_icon = (ImageView) findViewById(R.id.account_icon);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// getAction is not masked, so secondary-pointer events carry index bits, fall to default
		// and change nothing.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Cleared at the start of each gesture so that a cancel from an earlier press cannot
			// block this one.
			pressCancelled = false;
			onDown(v);
			break;

		case MotionEvent.ACTION_UP:
			// The row acts only when it is released within its bounds plus the slop, and the
			// finger never left them.
			if (!pressCancelled && pointInView(event.getX(), event.getY(), slop, v)) {
				onUp(v);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Leaving the row mid-gesture restores the normal look at once and marks the press
			// cancelled; false is returned here, while a move that stays inside returns true.
			if (!pointInView(event.getX(), event.getY(), slop, v)) {
				pressCancelled = true;
				onCancel(v);
				return false;
			}
			return true;
		// The system took the gesture away; only the look is reset, pressCancelled is left as it
		// is, and the next down clears it.
		case MotionEvent.ACTION_CANCEL:
			onCancel(v);
			break;
		case MotionEvent.ACTION_OUTSIDE:
			onCancel(v);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Hit test in the view's own coordinates, with width and height taken from its bounds and the
	 * slop added on every side. With a 200×80 row and a slop of 16, x must lie in [-16, 216) and y
	 * in [-16, 96), lower edge inclusive and upper edge exclusive.
	 */
	private boolean pointInView(float localX, float localY, float slop, View v) {
		return localX >= -slop && localY >= -slop && localX < ((v.getRight() - v.getLeft()) + slop)
				&& localY < ((v.getBottom() - v.getTop()) + slop);
	}

	/**
	 * The pressed background is always set, and then the branch for the row's id swaps its icon,
	 * arrow and text colour; an id with no branch gets only the background.
	 */
	public void onDown(View v) {
		v.setBackgroundResource(R.drawable.more_item_press);
		if (v.getId() == R.id.lay_login) {

			account_icon.setImageResource(R.drawable.dingpiaozhinan_icon2);
			account_jiantou.setImageResource(R.drawable.jiantou_icon2);
			account_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
		}  else if (v.getId() == R.id.lay_about) {

			about_icon.setImageResource(R.drawable.guanyuwomen_icon2);
			about_jiantou.setImageResource(R.drawable.jiantou_icon2);
			about_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
		} else if (v.getId() == R.id.lay_renew) {

			update_icon.setImageResource(R.drawable.shuaxin_icon2);
			update_jiantou.setImageResource(R.drawable.jiantou_icon2);

			update_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
		} else if (v.getId() == R.id.btnFeedback) {

			user_fd_icon.setImageResource(R.drawable.yonghufankui_icon2);
			user_fd_jiantou.setImageResource(R.drawable.jiantou_icon2);
			user_fd_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
		}

	}

	public void onUp(View v) {
		// The normal look is restored before the target screen starts, so the row is not left
		// pressed when the user comes back.
		v.setBackgroundResource(R.drawable.more_item_narmal);
		if (v.getId() == R.id.lay_login) {

			account_icon.setImageResource(R.drawable.dingpiaozhinan_icon1);
			account_jiantou.setImageResource(R.drawable.jiantou_icon1);
			account_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			Intent intent = new Intent(this, WebPageActivity.class);
			intent.putExtra("URL", "http://wap.example/booking_guide.php");
			intent.putExtra("title", "订票指南");
			startActivity(intent);
		} else if (v.getId() == R.id.lay_about) {

			about_icon.setImageResource(R.drawable.guanyuwomen_icon1);
			about_jiantou.setImageResource(R.drawable.jiantou_icon1);
			about_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			Intent intent = new Intent(this, WebPageActivity.class);
			intent.putExtra("URL", "http://wap.example/about.php");
			intent.putExtra("title", "关于我们");
			startActivity(intent);
		} else if (v.getId() == R.id.lay_renew) {

			update_icon.setImageResource(R.drawable.shuaxin_icon1);
			update_jiantou.setImageResource(R.drawable.jiantou_icon1);
			update_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			// Hands off to the inherited umengUpdate with this activity and true; no screen is
			// started from this branch.
			umengUpdate(MoreActivity.this, true);
		} else if (v.getId() == R.id.btnFeedback) {

			user_fd_icon.setImageResource(R.drawable.yonghufankui_icon1);
			user_fd_jiantou.setImageResource(R.drawable.jiantou_icon1);
			user_fd_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));

			UMFeedbackService.setGoBackButtonVisible();
			UMFeedbackService.openUmengFeedbackSDK(this);
		}
	}

	/**
	 * Does the same visual reset as onUp but opens nothing; it serves moves out of the row, system
	 * cancels and outside touches.
	 */
	public void onCancel(View v) {
		v.setBackgroundResource(R.drawable.more_item_narmal);
		if (v.getId() == R.id.lay_login) {

			account_icon.setImageResource(R.drawable.dingpiaozhinan_icon1);
			account_jiantou.setImageResource(R.drawable.jiantou_icon1);
			account_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));

		} else if (v.getId() == R.id.lay_about) {

			about_icon.setImageResource(R.drawable.guanyuwomen_icon1);
			about_jiantou.setImageResource(R.drawable.jiantou_icon1);
			about_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));

		} else if (v.getId() == R.id.lay_renew) {

			update_icon.setImageResource(R.drawable.shuaxin_icon1);
			update_jiantou.setImageResource(R.drawable.jiantou_icon1);
			update_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));

		} else if (v.getId() == R.id.btnFeedback) {

			user_fd_icon.setImageResource(R.drawable.yonghufankui_icon1);
			user_fd_jiantou.setImageResource(R.drawable.jiantou_icon1);
			user_fd_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));

		}
	}
}

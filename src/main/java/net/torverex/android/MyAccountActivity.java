/*
 * Shows an account menu of five touchable rows plus a back button, drawing each row's pressed look
 * by hand and running its action only on a clean tap. onTouch routes each gesture to onDown, then
 * to onUp or onCancel. The pressCancelled flag and the slop-widened bounds test in pointInView
 * decide which of the two runs. onResume rereads the two linked account names so the bind labels
 * match the current state each time the screen returns.
 */
package net.torverex.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.DevoteSpotActivity;
import net.torverex.android.library.TicketActivitiesConstants;
import net.torverex.android.library.util.AccountUtils;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.util.TwitterUtils;

public class MyAccountActivity extends BaseActivity implements View.OnTouchListener{
	ImageView my_account_go_back_icon;
	/**
	 * Each row's icon and trailing image, switched between pressed and normal drawables by onDown,
	 * onUp and onCancel.
	 */
	ImageView my_info_icon,my_info_jiantou,my_order_icon,my_order_jiantou,
	find_zone_icon,find_zone_jiantou,lay_sina_jiantou,lay_tentcent_jiantou;
	/**
	 * Row labels are recolored on press and release; sina_band_text and tencent_band_text instead
	 * show the bind prompt or the bound account name, set in onResume.
	 */
	TextView my_info_text,my_order_text,find_zone_text,lay_sina_text,lay_tentcent_text,
	sina_band_text,tencent_band_text;
	/**
	 * Touch slop in pixels for this device, read once in onCreate; pointInView grows each row's
	 * bounds by this much on every side so small finger drift does not cancel a press.
	 */
	private int slop;
	/** Set once the finger leaves the row; a later lift, even back inside, does nothing. */
	private boolean pressCancelled = false;
	private String TAG="MyAccountActivity";
	private String tencent;
	private String sina;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_activity);
		slop=ViewConfiguration.get(this).getScaledTouchSlop();
		Log.e(TAG, "slop=="+slop);
		findViewById(R.id.my_info).setOnTouchListener(this);
		findViewById(R.id.my_order).setOnTouchListener(this);
		findViewById(R.id.find_zone).setOnTouchListener(this);
		findViewById(R.id.lay_sina).setOnTouchListener(this);
		findViewById(R.id.lay_tentcent).setOnTouchListener(this);
		// The back button finishes on a plain click and does not go through onTouch.
		findViewById(R.id.my_account_go_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		my_info_text=(TextView)findViewById(R.id.my_info_text);
		my_order_text=(TextView)findViewById(R.id.my_order_text);
		find_zone_text=(TextView)findViewById(R.id.find_zone_text);
		lay_sina_text=(TextView)findViewById(R.id.lay_sina_text);
		lay_tentcent_text=(TextView)findViewById(R.id.lay_tentcent_text);
		sina_band_text=(TextView)findViewById(R.id.sina_band_text);
		tencent_band_text=(TextView)findViewById(R.id.tencent_band_text);
		my_info_icon=(ImageView)findViewById(R.id.my_info_icon);
		my_info_jiantou=(ImageView)findViewById(R.id.my_info_jiantou);
		my_order_icon=(ImageView)findViewById(R.id.my_order_icon);
		my_order_jiantou=(ImageView)findViewById(R.id.my_order_jiantou);
		find_zone_icon=(ImageView)findViewById(R.id.find_zone_icon);
		find_zone_jiantou=(ImageView)findViewById(R.id.find_zone_jiantou);
		lay_sina_jiantou=(ImageView)findViewById(R.id.lay_sina_jiantou);
		lay_tentcent_jiantou=(ImageView)findViewById(R.id.lay_tentcent_jiantou);
		my_account_go_back_icon=(ImageView)findViewById(R.id.my_account_go_back_icon);
	}
	@Override
	protected void onResume() {
		super.onResume();
		tencent=TwitterUtils.getTencentTwitterName();
		sina=TwitterUtils.getSinaTwitterName();
		if(!TwitterUtils.isBoundTencentTwitter()){
		tencent_band_text.setText(R.string.bind);
		}else{
			tencent_band_text.setText(tencent);
		}
		if(!TwitterUtils.isBoundSinaTwitter()){
		sina_band_text.setText(R.string.bind);
		}else{
			sina_band_text.setText(sina);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Reset on each new gesture so a cancel in the previous gesture cannot block this one.
			pressCancelled = false;
			onDown(v);
			break;
		case MotionEvent.ACTION_UP:
			// The action fires only when the lift lands inside the widened bounds and no MOVE
			// went outside them first.
			if (!pressCancelled && pointInView(event.getX(), event.getY(), slop, v)) {
				onUp(v);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Runs on every MOVE sample outside the bounds, so onCancel may be called many times
			// per gesture; it only resets visuals, so repeats give the same result.
			if(!pointInView(event.getX(), event.getY(), slop, v)){
				pressCancelled = true;
				onCancel(v);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			onCancel(v);
			break;
		case MotionEvent.ACTION_OUTSIDE:
			onCancel(v);
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling also runs.
		return false;
	}
	
	/**
	 * Works in the view's own coordinates, with the size taken as right minus left and bottom
	 * minus top. With width 300 and slop 16, any x from -16 up to, but not including, 316 counts
	 * as inside.
	 */
	private boolean pointInView(float localX, float localY, float slop, View v){
		return localX >= -slop && localY >= -slop &&localX < ((v.getRight() - v.getLeft()) + slop) &&
		localY < ((v.getBottom() - v.getTop()) + slop);
		}
	/**
	 * The two account rows have no left icon, so only their trailing image and label change.
	 */
	public void onDown(View v){
		v.setBackgroundResource(R.drawable.more_item_press);
		switch (v.getId()) {
		case R.id.my_info:
			my_info_icon.setImageResource(R.drawable.guanyuwomen_icon2);
			my_info_jiantou.setImageResource(R.drawable.jiantou_icon2);
			my_info_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		case R.id.my_order:
			my_order_icon.setImageResource(R.drawable.wodedaingdan_icon2);
			my_order_jiantou.setImageResource(R.drawable.jiantou_icon2);
			my_order_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		case R.id.find_zone:
			find_zone_icon.setImageResource(R.drawable.faxianxinjingqu_icon2);
			find_zone_jiantou.setImageResource(R.drawable.jiantou_icon2);
			find_zone_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		case R.id.lay_sina:
			lay_sina_jiantou.setImageResource(R.drawable.jiantou_icon2);
			lay_sina_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		case R.id.lay_tentcent:
			lay_tentcent_jiantou.setImageResource(R.drawable.jiantou_icon2);
			lay_tentcent_text.setTextColor(getResources().getColor(R.color.more_item_text_color_press));
			break;
		case R.id.my_account_go_back:
			my_account_go_back_icon.setImageResource(R.drawable.fanhui2_1);
			break;
		}
	}
	/**
	 * The normal look is restored first, so the row is not left pressed even when a sign-in check
	 * returns early.
	 */
	public void onUp(View v){
		v.setBackgroundResource(R.drawable.more_item_narmal);
		switch (v.getId()) {
		case R.id.my_info:
			my_info_icon.setImageResource(R.drawable.guanyuwomen_icon1);
			my_info_jiantou.setImageResource(R.drawable.jiantou_icon1);
			my_info_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			Intent intent=new Intent(this, MyActivity.class);
			startActivity(intent);
			break;
		case R.id.my_order:
			my_order_icon.setImageResource(R.drawable.wodedaingdan_icon1);
			my_order_jiantou.setImageResource(R.drawable.jiantou_icon1);
			my_order_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			// The order, zone and both account rows need a signed-in user; otherwise the sign-up
			// dialog is shown and nothing opens.
			if(!AccountUtils.isSignned()){
				AccountUtils.showSignUpDialog(this);
				return;
				}
			TicketActivitiesConstants.openOrderListActivity(this, ProjectConfig.iTicketListVersion, 
					ProjectConfig.iTicketPhoneNoVersion);
			// Sets the enter and exit animations for the activity transition requested just above.
			overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
			break;
		case R.id.find_zone:
			find_zone_icon.setImageResource(R.drawable.faxianxinjingqu_icon1);
			find_zone_jiantou.setImageResource(R.drawable.jiantou_icon1);
			find_zone_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			if(!AccountUtils.isSignned()){
				AccountUtils.showSignUpDialog(this);
				return;
			}
			Intent findZoneIntent = new Intent(this,DevoteSpotActivity.class);
			startActivity(findZoneIntent);
			break;
		case R.id.lay_sina:
			lay_sina_jiantou.setImageResource(R.drawable.jiantou_icon1);
			lay_sina_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			if(!AccountUtils.isSignned()){
				AccountUtils.showSignUpDialog(this);
				return;
			}
			// Acts as a toggle: an unbound account starts binding, and a bound one is unbound with
			// its label passed along. Sina passes 2 as the first argument and Tencent passes 1, in
			// both calls.
			if(!TwitterUtils.isBoundSinaTwitter()){
				TwitterUtils.bindTwitter(this, 2, 1, 1);
				}else{
					TwitterUtils.unbindTwitter(this, 2, sina_band_text);
				}
			break;
		case R.id.lay_tentcent:
			lay_tentcent_jiantou.setImageResource(R.drawable.jiantou_icon1);
			lay_tentcent_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			if(!AccountUtils.isSignned()){
				AccountUtils.showSignUpDialog(this);
				return;
			}
			if(!TwitterUtils.isBoundTencentTwitter()){
				TwitterUtils.bindTwitter(this, 1, 1, 1);
				}else{
					TwitterUtils.unbindTwitter(this, 1, tencent_band_text);
				}
			break;
		case R.id.my_account_go_back:
			my_account_go_back_icon.setImageResource(R.drawable.fanhui1);
			finish();
			break;
		}
	}
	/**
	 * Performs the same visual reset as onUp without any action; reached from a MOVE outside the
	 * bounds, a system cancel or an outside touch.
	 */
	public void onCancel(View v){
		v.setBackgroundResource(R.drawable.more_item_narmal);
		switch (v.getId()) {
		case R.id.my_info:
			my_info_icon.setImageResource(R.drawable.guanyuwomen_icon1);
			my_info_jiantou.setImageResource(R.drawable.jiantou_icon1);
			my_info_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		case R.id.my_order:
			my_order_icon.setImageResource(R.drawable.wodedaingdan_icon1);
			my_order_jiantou.setImageResource(R.drawable.jiantou_icon1);
			my_order_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		case R.id.find_zone:
			find_zone_icon.setImageResource(R.drawable.faxianxinjingqu_icon1);
			find_zone_jiantou.setImageResource(R.drawable.jiantou_icon1);
			find_zone_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		case R.id.lay_sina:
			lay_sina_jiantou.setImageResource(R.drawable.jiantou_icon1);
			lay_sina_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		case R.id.lay_tentcent:
			lay_tentcent_jiantou.setImageResource(R.drawable.jiantou_icon1);
			lay_tentcent_text.setTextColor(getResources().getColor(R.color.more_item_text_color_normal));
			break;
		case R.id.my_account_go_back:
			my_account_go_back_icon.setImageResource(R.drawable.fanhui1);
			break;
		}
	}
}

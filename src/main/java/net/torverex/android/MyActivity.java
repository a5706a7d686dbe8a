/*
 * Builds the member tab, picking a logged-out or a logged-in layout on every resume from the
 * application's member info. The logged-out layout only leads to MyLoginActivity. The logged-in
 * layout wires its pads and rows to other screens and fills the portrait and name from static
 * vsapi fields. showIcon and getDistBitmap are static and work through the static memberIcon and
 * mcontext, so they rely on onCreate and doLogined having run first. The social helper opened in
 * onCreate receives every activity result.
 */
package net.torverex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;

import java.io.File;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.util.AsyncImageLoader;
import net.torverex.android.my.AbstractMyAction;
import net.torverex.android.my.MessageCenterActivity;
import net.torverex.android.my.OrderCenterActivity;
import net.torverex.android.my.PaybackDetailActivity;
import net.torverex.android.my.UMSocialActionBean;
import net.torverex.android.widget.RoundImageView;

public class MyActivity extends BaseActivity {

	public TextView memberName;
	public static RoundImageView memberIcon;
	public static TextView info;
	
	static Context mcontext;
	
	static YkqApplication app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		this.app = (YkqApplication) this.getApplication();
		
		socialActionBean = new UMSocialActionBean();
		this.socialActionBean.openSso(this);
		
	}

	UMSocialActionBean socialActionBean = null;

	@Override
	protected void onResume() {
		Log.i("js671", app.ykqMemberInfo.isLogined() + "  sPortrait  " + vsapi.sPortrait);
		// The layout is picked here, not in onCreate, so a login finished in another screen shows
		// the logged-in layout when the user returns; the listeners are bound again to the fresh
		// views each time.
		if (app.ykqMemberInfo.isLogined() ) {
			setContentView(R.layout.my_activity_logined);
			doLogined();
		} else {
			setContentView(R.layout.my_activity);
			doLogin();
		}
		super.onResume();
	}
	
	/**
	 * 未登录状态下的初始化.
	 */
	private void doLogin(){
		View btn = findViewById(R.id.memberLoginPad);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyActivity.this, MyLoginActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void doLogined() {
		View btn = findViewById(R.id.socialPad);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyActivity.this, MyActionActivity.class);
				// The social and member-setting pads both open MyActionActivity and differ only in
				// the ACTIONID extra.
				intent.putExtra("ACTIONID", AbstractMyAction.ACTION_SOCIAL_LINK);
				startActivity(intent);
			}
		});

		btn = findViewById(R.id.cashPad);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyActivity.this, PaybackDetailActivity.class);
				startActivity(intent);
			}
		});
		
		btn = findViewById(R.id.memberPad);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyActivity.this, MyActionActivity.class);
				intent.putExtra("ACTIONID", AbstractMyAction.ACTION_MEMBER_SETTING);
				startActivity(intent);
			}
		});

		memberIcon = (RoundImageView) findViewById(R.id.memberIcon);
		showIcon(vsapi.sPortrait);
		
		memberName = (TextView) findViewById(R.id.memberName);
		memberName.setText( vsapi.sName );
		
		
		LinearLayout message = (LinearLayout) findViewById(R.id.message);
		message.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent i = new Intent(MyActivity.this, MessageCenterActivity.class);
				startActivity(i);
				return false;
			}
		});
		
		LinearLayout order = (LinearLayout) findViewById(R.id.order);
		order.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent i = new Intent(MyActivity.this, OrderCenterActivity.class);
				startActivity(i);
				return false;
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.socialActionBean.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void showIcon(String path){
		// Null or empty input leaves the current image in place. Any value not starting with http
		// is taken as a local file path. Values that do start with it, https included, are loaded
		// in the background and applied in the callback.
		if( TextUtils.isEmpty(path) ) return ;
		if( !path.startsWith("http") ){
			Bitmap local = getDistBitmap(path);
			if (local != null) { // 文件缺失或无法解码时保留默认头像
				memberIcon.setImageBitmap(local);
			}
		}
		else{
			AsyncImageLoader imageLoader = new AsyncImageLoader(mcontext);
			// Only the drawable callback is used; bmpLoaded does nothing.
			imageLoader.loadDrawable(path, "460", new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable,
						String imageUrl, String id) {
					memberIcon.setImageDrawable(imageDrawable);
				}
				@Override
				public void bmpLoaded(Bitmap bmp) {}
			}, false);
		}
	}
	
	
	/**
	 * Returns null when the file is missing, cannot be decoded or the decode throws, so every
	 * caller must check the result.
	 */
	public static Bitmap getDistBitmap(String pathString)
	{
		Bitmap bm = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four and drops alpha, so a 400×400 image
		// takes 320,000 bytes rather than 640,000.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// These flags let older platform releases drop the decoded pixels under memory pressure
		// and decode them again on use; later releases ignore them.
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		try {
			File file = new File(pathString);
			if (file.exists())
			bm = BitmapFactory.decodeFile(pathString,opt);
		} catch (Exception e) {}
		return bm;
	}
}

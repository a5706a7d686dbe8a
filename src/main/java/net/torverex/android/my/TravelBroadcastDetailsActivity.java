/*
 * Shows a broadcast's title and content, taken from the "title" and "content" intent extras, and
 * closes when the title bar's close button or the back key is pressed.
 */
package net.torverex.android.my;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.R;
import net.torverex.android.widget.TitleBar;

public class TravelBroadcastDetailsActivity extends BaseActivity {
	
	private String title = "";
	private String content = "";
	private Bundle bundle = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.travel_broadcast_details);
		// Without extras, the fields keep their initial values; with extras but a missing key,
		// getString returns null.
		bundle = this.getIntent().getExtras();
		if(null != bundle){
			this.title = bundle.getString("title");
			this.content = bundle.getString("content");
		}
		TitleBar titleBar = (TitleBar)this.findViewById(R.id.titleBar);
		titleBar.setBtnCloseClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TravelBroadcastDetailsActivity.this.finish();
			}
		});
		TextView tv_title = (TextView)this.findViewById(R.id.tv_details_title);
		tv_title. setText(this.title);
		TextView tv_content = (TextView)this.findViewById(R.id.tv_details_content);
		tv_content.setText(content);		
	}
	  /*
     * 当用户按返回键，结束Activity本身触发
    */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back finishes first; every key then gets the default handling.
	    if(KeyEvent.KEYCODE_BACK == keyCode){
	    	//结束本页面
	    	this.finish();
	    }	    
	    return super.onKeyDown(keyCode, event);
	}
}

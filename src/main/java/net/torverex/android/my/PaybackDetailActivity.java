/*
 * Shows the user's cash balance. onCreate sends a background request to the account endpoint, and
 * the handler decodes the base64 body of the reply and writes its cash field into tv_number after
 * a yuan sign. The title bar's close button and the back key both finish the activity.
 */
package net.torverex.android.my;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.R;
import net.torverex.android.entity.Base64Util;
import net.torverex.android.widget.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PaybackDetailActivity extends BaseActivity{
	static final int  MESSAGE_GETCASH = 1;
	private TextView tv_number;
	private Resources resource;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paybackdetail);
		resource=getResources();
		url=resource.getString(R.string.ykq_wap_server_protocol)+
			resource.getString(R.string.ykq_wap_server_oaiv2)+
			resource.getString(R.string.ykq_wap_server_oaiv2_ykq)+
			resource.getString(R.string.ykq_wap_server_oaiiv2_account);
		VsapiTask.GetCashTask vt = new VsapiTask.GetCashTask();
		// MESSAGE_GETCASH is the only code the handler's switch reacts to; replies carrying any
		// other what value are ignored.
		vt.setHandler(getHandler(), MESSAGE_GETCASH);
		vt.execute(url,"UserInformation");
		
		TitleBar titleBar=(TitleBar) findViewById(R.id.titleBar);
		titleBar.setBtnCloseClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PaybackDetailActivity.this.finish();
			}
		});
		
		tv_number=(TextView) findViewById(R.id.tv_number);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back finishes the activity; every key then goes to the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	 private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A body that is not valid JSON or lacks cash prints the stack trace and leaves the
			// amount text unchanged.
			switch(msg.what)	{
				case MESSAGE_GETCASH:
					VsapiResponse res=null;
					res=(VsapiResponse) msg.obj;
					if (res.msg == null) { // 请求失败且没有消息: 金额不变
						break;
					}
					try {
						JSONObject json;
						JSONObject body;
						json = new JSONObject(res.msg);
						// Here the decoded body is a single JSON object, not an array as in the
						// order list.
						body=new JSONObject(Base64Util.decode(json.getString("body")));
						tv_number.setText("￥"+body.getString("cash"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
			
		}
	};
	public Handler getHandler() {
		return mHandler;
	}
}

/*
 * Hosts a WebView that runs a weibo binding web page and turns the page's JavaScript callbacks
 * into app actions. onCreate reads twitter_type, bind_type and rcmd_type from the launching
 * Intent, loads the Tencent bind URL when twitter_type is 1 and the Sina one otherwise, and routes
 * page events into a Handler. The page first calls getToken on the "author" interface; the parsed
 * fields become a callback URL that is posted to the Handler and loaded in the same WebView. The
 * page then calls getName with a result code, which updates account or name state, shows a toast
 * and finishes the activity.
 */
package net.torverex.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.util.AccountUtils;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.util.TwitterUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity  extends BaseActivity{
WebView webView;
/**
 * 1 selects the Tencent path; any other value takes the Sina path (default 2).
 */
int twitter_type;
/**
 * 2 treats the bind as a weibo login, so getName refreshes account info (default 1).
 */
int bind_type;
/**
 * Non-zero adds a success toast for plain binds; always passed on to twitterRecommend (default 0).
 */
int rcmd_type;
ProgressDialog dialog;
Intent intent;
private static String TAG="BindActivity";
String WebUrl=null;
@Override
public void onCreate(Bundle savedInstances)
{
	super.onCreate(savedInstances);
	twitter_type=getIntent().getIntExtra("twitter_type", 2);
	bind_type=getIntent().getIntExtra("bind_type", 1);
	rcmd_type=getIntent().getIntExtra("rcmd_type", 0);
	webView=new WebView(this);
	dialog=new ProgressDialog(this);
	WebSettings wSet =webView.getSettings();
	// requestFeature must run before setContentView further down, or Android throws.
	getWindow().requestFeature(Window.FEATURE_PROGRESS);
	wSet.setJavaScriptEnabled(true);
	wSet.setJavaScriptCanOpenWindowsAutomatically(true);
	if(1==twitter_type)
	{         
		// The session value is appended right after the bind path resource, with no separator
		// added here.
		WebUrl=getResources().getString(R.string.http)+vsapi.msServer+getResources().getString(R.string.url_bind_tencent_twitter)+vsapi.sSession;
		webView.loadUrl(WebUrl);
		
	}
	else
	{		
		WebUrl=getResources().getString(R.string.http)+vsapi.msServer+getResources().getString(R.string.url_bind_sina_twitter)+vsapi.sSession;
		webView.loadUrl(WebUrl);
	}
	// Every later navigation, redirects included, passes through this client.
	webView.setWebViewClient(new WebViewClient(){
		// 不在系统webView里跳转
		public boolean shouldOverrideUrlLoading(WebView view,String url)
		{
			
			view.loadUrl(url);
			return true;
		}
		public void onPageStarted(WebView view,String url,Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// Page events only post messages; DIALOG_SHOW skips show() when the dialog is already
			// up, so back-to-back page starts leave one dialog.
			handler.sendEmptyMessage(DIALOG_SHOW);
		}
		public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error) {
			Message msg=new Message();
			msg.what=1;
			msg.obj=WebUrl;
			sslHandler.sendMessage(msg);
			// cancel() declines the certificate, so a page with an SSL error is not loaded.
			sslHandler.cancel();                      
		}
		public void onPageFinished(WebView view,String url)
		{
			super.onPageFinished(view, url);
			handler.sendEmptyMessage(DIALOG_DIS);
		}
	});
	
	// Page script reaches getToken and getName as methods of the global object named author.
	webView.addJavascriptInterface(new MyJavascriptInterface(),"author");

	this.setContentView(webView);	
	// JavaScript interface calls arrive off the UI thread, so URL loads are posted here to reach
	// the WebView on the thread that created this Handler.
	handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// MSG_LOAD_URL (1000) and what 1 both carry a URL in obj and load it.
			if (msg.what == MSG_LOAD_URL) {
				String url = (String) msg.obj;
				webView.loadUrl(url);
			}
			else if(msg.what==1)
			{
				String webUrl=(String)msg.obj;
				webView.loadUrl(webUrl);
			}
			else if(msg.what==DIALOG_SHOW)
			{
				dialog.setMessage("读取信息中，请稍等");
				if(!dialog.isShowing())
				{
					dialog.show();
				}
			}
			else if(msg.what==DIALOG_DIS)
			{
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
				
			}

		}
	};
	
}
class MyJavascriptInterface 
{
	/**
	 * st is "0" when the page reports failure, otherwise JSON. Tencent needs token, openid and
	 * openkey; Sina needs token, expires_in and uid. For example, Sina JSON with token "t",
	 * expires_in 3600 and uid "9" appends "&token=t&expires_in=3600&uid=9" after the session.
	 */
	public void getToken(String st)
	{
		String url=null;
		if (!st.equals("0")) {
			if (1==twitter_type)
			{
				try {
					// A missing key throws JSONException, which is only logged and leaves url
					// null.
					String token = new JSONObject(st).getString("token");
					String openid = new JSONObject(st).getString("openid");
					String openkey = new JSONObject(st).getString("openkey");
					url = getResources().getString(R.string.http) + vsapi.msServer + getResources().getString(R.string.url_bind_tencent_callback)+vsapi.sSession
							+"&token="+token+"&openid="+openid+"&openkey="+openkey;
				} catch (JSONException e) {
					Log.e("error", e.getMessage());
				}
			}
			else 
			{
				try {
					String token = new JSONObject(st).getString("token");
					Integer expires_in=new JSONObject(st).getInt("expires_in");
					String expire_in=String.valueOf(expires_in);
					String uid=new JSONObject(st).getString("uid");
					url = getResources().getString(R.string.http) + vsapi.msServer + getResources().getString(R.string.url_bind_sina_callback)+vsapi.sSession
							+"&token="+token+"&expires_in="+expire_in+"&uid="+uid;
				} catch (JSONException e) {
					Log.e("error", e.getMessage());
				}
			}
			// After a parse failure url is null, nothing is posted, and the page stays as it is.
			if (!TextUtils.isEmpty(url)) {
				Message msg = new Message();
				msg.what = MSG_LOAD_URL;
				msg.obj = url;
				handler.sendMessage(msg);
			}
		}
		else
		{
			Toast.makeText(BindActivity.this, "绑定出错", Toast.LENGTH_SHORT).show();
			BindActivity.this.finish();
		}
	 }
	/**
	 * ret_code 200 is success and 201 means the account is already bound. Any other code,
	 * including null left by unparsable JSON, takes the failure branch. Every branch finishes the
	 * activity.
	 */
	public void getName(String st)
	{
		String name = null;
		Intent it = null;
		String ret_code=null;
		JSONObject object;
		try {
			object = new JSONObject(st);
			ret_code=object.getString("ret_code");
			name=object.getString("name");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if("200".equals(ret_code))
		{
			if (2 == bind_type) 
			{
				AccountUtils.isFirstGet=false;
				AccountUtils.getAccountInfo();
				Toast.makeText(BindActivity.this, "微博登录成功", Toast.LENGTH_SHORT).show();
			}
			else if(rcmd_type!=0)
			{
				Toast.makeText(BindActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
				Log.e("js671","rcmd_type:"+rcmd_type);
			}
			// Recommendation always runs for Sina, and for Tencent only when
			// ProjectConfig.show_tencent is set.
			if (ProjectConfig.show_tencent
					|| 1 != twitter_type) {
				TwitterUtils.twitterRecommend(BindActivity.this, true,
						twitter_type, bind_type, rcmd_type);
			}
			// The name is stored only for types 1 and 2.
			if(1==twitter_type)
			{
				
				TwitterUtils.setTencentTwitterName(name);
			}
			else if(2==twitter_type)
			{
				TwitterUtils.setSinaTwitterName(name);
			}
		}
		else if("201".equals(ret_code))
		{
			Toast.makeText(BindActivity.this, "该微博帐号已经被绑定，请使用该微博直接登录！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(BindActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
			try {
				Class<?>        cls;
				// The activity to open on failure is looked up by the class name in
				// ProjectConfig.sTabsActivity.
				cls = Class.forName(ProjectConfig.sTabsActivity);
				it=new Intent(BindActivity.this,cls);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			BindActivity.this.startActivity(it);
		}
		BindActivity.this.finish();
    		
	 }
}
@Override
public void finish()
{
	super.finish();
	// Dismissing here keeps the dialog from staying attached to a finishing activity.
	if(dialog.isShowing())
	{
		dialog.dismiss();
	}
	
}

/**
 * Message codes read in handleMessage; kept distinct from the literal 1 used for the SSL message.
 */
public static final int MSG_LOAD_URL = 1000;
private Handler handler;
public static final int DIALOG_SHOW = 1001;
public static final int DIALOG_DIS = 1002;
}

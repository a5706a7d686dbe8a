/*
 * Runs the login screen and sends each button to a sign-in path. Tencent Weibo and QQ go through
 * UMSocialActionBean, and Sina Weibo goes through the Weibo SDK's SsoHandler and UsersAPI. Phone
 * registration, direct login and password recovery open MyActionActivity with an action id. Each
 * social path, once it has a user, builds a VsapiSocialRequest from JSON strings held in
 * socialUser and socialUserDetail and runs a VsapiTask.SocialLoginTask, whose result comes back to
 * mHandler. onActivityResult must pass results to whichever SDK started the authorisation.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.entity.MemberInfo;
import net.torverex.android.my.AbstractMyAction;
import net.torverex.android.my.AccessTokenKeeper;
import net.torverex.android.my.UMSocialActionBean;
import net.torverex.android.my.VsapiResponse;
import net.torverex.android.my.VsapiSocialRequest;
import net.torverex.android.my.VsapiTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLoginActivity extends BaseActivity{
	private static final String TAG = MyLoginActivity.class.getName();
	/**
	 * Passed to each SocialLoginTask through setHandler, so the task's result arrives at mHandler
	 * under this code.
	 */
	private static final int MSG_SOCIAL_LOGIN_COMPLETE = 1;
	private static final int MSG_LOGIN_BIND_PHONE = 2;
	
	YkqApplication app = null;
	MemberInfo memberInfo = null;
	
	View	btnLoginTXWB 	= null;
	View	btnLoginSinaWB 	= null;
	View	btnLoginQQ 	= null;
	View	btnRegPhone 	= null;
	View	btnLoginDirect 	= null;
	View 	btnForgetPSW = null;

	/**
	 * Full upload endpoint built in onCreate from the application's protocol, server and a string
	 * resource; every social login request posts here.
	 */
	String url = null;
	UMSocialActionBean socialActionBean = null;
	
	/**
	 * Set before any UMSocialActionBean call and cleared when platform login reports an action
	 * other than 2 or when the server result reaches mHandler; while set, taps only show a toast.
	 */
	boolean isSubmited = false;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			switch(msg.what){
			case MSG_SOCIAL_LOGIN_COMPLETE:
				isSubmited = false;
				// The task is expected to post a VsapiResponse as msg.obj; any other object type
				// would throw ClassCastException here.
				VsapiResponse res = (VsapiResponse)msg.obj;
				Log.i("YKQ","res.resultCode     "+res.resultCode);
				// Code 0 means the server accepted the login: the member is marked logged in,
				// vsapi.profile is called and the app returns to its main activity with argument
				// 2.
				if(res.resultCode==0){
					app.ykqMemberInfo.setLogined(true);
					vsapi.profile(0,null,null,-1,null,null,null,null,4);
					app.backToMainActivity(MyLoginActivity.this, 2);
				}else if(res.resultCode==503 || res.resultCode==502){
					Intent intent = new Intent(MyLoginActivity.this,MyActionActivity.class);
					intent.putExtra("ACTIONID", AbstractMyAction.ACTION_BIND_PHONE);
					intent.putExtra("socialUser", socialUser);
					intent.putExtra("socialUserDetail", socialUserDetail);
					intent.putExtra("type",(String)res.obj);
					startActivity(intent);
				}
				break;
			case MSG_LOGIN_BIND_PHONE:
				break;
			default:
				super.dispatchMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * Acts only when the platform already reports a session; otherwise it returns without posting
	 * anything.
	 */
	public void doGetSocialPlatformInfo(SHARE_MEDIA type){
		if(socialActionBean.isLogined(this, type)){
			socialActionBean.getPlatformInfo(this, type, new UMSocialActionBean.OnActionListener() {
				public void onActionComplete(
						int action, SHARE_MEDIA type,
						Map<String, Object> info) {
					VsapiSocialRequest req = new VsapiSocialRequest();
					req.url = url;
					// The numeric platform code from getType is turned into a String by
					// concatenation with "".
					req.type = ""+UMSocialActionBean.getType(type);
					req.session = vsapi.sSession;
					// Carries whatever socialUser holds; when doSocialLogin found the platform
					// already logged in, this is the value from an earlier login, possibly null.
					req.data = socialUser;
					
					// Action 2 is treated as success; only then are the detail fields filled,
					// otherwise the request goes out without detailStatus or detailData.
					if(action==2){
						JSONObject job = new JSONObject();
						for(String key:info.keySet()){
							try {
								// Every value is stored as its toString form, so a map {uid=123}
								// becomes {"uid":"123"}.
								job.put(key,info.get(key).toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					
						socialUserDetail = job.toString();
						req.detailStatus = "200";
						req.detailData = socialUserDetail;
						Log.i("YKQ","json  "+socialUserDetail);
					}
					
					// The task runs asynchronously and reports back through mHandler, which resets
					// isSubmited.
					VsapiTask.SocialLoginTask vt = new VsapiTask.SocialLoginTask();
					vt.setHandler(mHandler, MSG_SOCIAL_LOGIN_COMPLETE);
					vt.execute(req);
				}
			});
			
		}
	}
	
	public void doSocialLogin(SHARE_MEDIA type){
		if(isSubmited){
			Toast.makeText(this, "请耐心等待上次提交结果返回", Toast.LENGTH_SHORT).show();
		}else{
			isSubmited = true;
			// Without a platform session, the platform login runs first and its info becomes
			// socialUser. With one, the flow goes straight to fetching platform info.
			if(!socialActionBean.isLogined(this,type)){
				socialActionBean.doSocialLogin(MyLoginActivity.this, type, new UMSocialActionBean.OnActionListener() {
					public void onActionComplete(
							int action, SHARE_MEDIA platform,
							Map<String, Object> info) {
						if(action==2){
							JSONObject job = new JSONObject();
							for(String key:info.keySet()){
								try {
									job.put(key,info.get(key).toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Must be set before doGetSocialPlatformInfo, which copies socialUser
							// into req.data.
							socialUser = job.toString();
							
							// Uses the platform reported by the callback rather than the type
							// argument.
							doGetSocialPlatformInfo(platform);
						}else{
							isSubmited = false;
						}
					}
				});
			}else{
				doGetSocialPlatformInfo(type);
			}
		}
	}

    /**
     * Stays null until the Sina button is pressed; onActivityResult uses this to choose which SDK
     * receives results.
     */
    private SsoHandler	mSsoHandler;

	private WeiboAuth	mWeiboAuth;
	private Oauth2AccessToken mAccessToken;
	private UsersAPI mUsersAPI;
    /**
     * Copied from the Sina token in AuthListener.onComplete and read later by mListener when
     * building the upload JSON.
     */
    private long		uid;
    private String access_token;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_unlogin_activity);
		
		app = (YkqApplication)getApplication();
		

		socialActionBean = new UMSocialActionBean();
		// Called before any button is wired, so the social SDK is ready when a login starts.
		socialActionBean.openSso(this);
		
		url = app.serverProtocol + app.wapServer + getResources().getString(R.string.url_upload_social_login_data);
		
		//腾讯微博
		btnLoginTXWB = findViewById(R.id.btnLoginTXWB);
		btnLoginTXWB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doSocialLogin(SHARE_MEDIA.TENCENT);
			}
		});

		//新浪微博
		String SCOPE = "email,direct_messages_read,direct_messages_write,"
				+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
				+ "follow_app_official_microblog," + "invitation_write";
		String APP_KEY = "YOUR_SINA_APP_KEY";
		String REDIRECT_URL = "http://api.example/oauth/sina/callback.php";
		// 创建微博实例
		mWeiboAuth = new WeiboAuth(this, APP_KEY, REDIRECT_URL, SCOPE);
        // 读取上次保存的 AccessToken
        mAccessToken = AccessTokenKeeper.readAccessToken(this);


		btnLoginSinaWB = findViewById(R.id.btnLoginSinaWB);
		btnLoginSinaWB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// SSO 授权
				mSsoHandler = new SsoHandler(MyLoginActivity.this, mWeiboAuth);
				// Each tap creates a fresh SsoHandler; a successful authorisation continues in
				// AuthListener and then in mListener.
				mSsoHandler.authorize(new AuthListener());
			}
		});
		

		//QQ
		btnLoginQQ = findViewById(R.id.btnLoginQQ);
		btnLoginQQ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doSocialLogin(SHARE_MEDIA.QQ);
			}
		});
		

		//手机注册
		btnRegPhone	= findViewById(R.id.btnRegPhone);
		btnRegPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyLoginActivity.this,MyActionActivity.class);
				intent.putExtra("ACTIONID", AbstractMyAction.ACTION_REG_PHONE);
				startActivity(intent);
			}
		});
		

			//直接登录
			btnLoginDirect	= findViewById(R.id.btnLoginDirect);
			btnLoginDirect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MyLoginActivity.this,MyActionActivity.class);
					intent.putExtra("ACTIONID", AbstractMyAction.ACTION_LOGIN_DIRECT);
					startActivity(intent);
				}
			});

		btnForgetPSW	= findViewById(R.id.btnForgetPSW);
		btnForgetPSW.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyLoginActivity.this,MyActionActivity.class);
				intent.putExtra("ACTIONID", AbstractMyAction.ACTION_FORGET_PASSWORD);
				startActivity(intent);
			}
		});
		
		View backbtn = findViewById(R.id.back_btn_pad);
		backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mSsoHandler is never cleared here, so once the Sina button has been pressed, later
		// results go only to the Sina handler.
		if(mSsoHandler!=null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}else{
			socialActionBean.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
/**
 * 新浪授权和登录信息收集类
 */
   class AuthListener implements WeiboAuthListener {
       
       /**
        * A valid token is saved, announced and used to fetch the user's profile, which mListener
        * receives. An invalid one shows the failure message.
        */
       @Override
       public void onComplete(Bundle values) {
           // 从 Bundle 中解析 Token
           mAccessToken = Oauth2AccessToken.parseAccessToken(values);
           if (mAccessToken.isSessionValid()) {
        	   AccessTokenKeeper.writeAccessToken(MyLoginActivity.this, mAccessToken);
				Toast.makeText(MyLoginActivity.this, 
						R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT).show();
				mUsersAPI = new UsersAPI(mAccessToken);
				// getUid must be a decimal number; anything else throws NumberFormatException.
				uid = Long.parseLong(mAccessToken.getUid());
	            access_token = mAccessToken.getToken();
	            mUsersAPI.show(uid, mListener);
           } else {
               String code = values.getString("code");
               String message = getString(R.string.weibosdk_demo_toast_auth_failed);
               // The code from the Bundle is appended to the failure message only when present.
               if (!TextUtils.isEmpty(code)) {
                   message = message + "\nObtained the code: " + code;
               }
				Toast.makeText(MyLoginActivity.this, message, Toast.LENGTH_LONG).show();
           }
       }

       @Override
       public void onCancel() {
			Toast.makeText(MyLoginActivity.this, 
					R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();
       }

       @Override
       public void onWeiboException(WeiboException e) {
			Toast.makeText(MyLoginActivity.this, 
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
       }

   }
   
   /**
    * Shared by both social paths and by mHandler, which forwards them to the bind-phone screen.
    */
   String socialUser = null;
   String socialUserDetail = null;
   
   private RequestListener mListener = new RequestListener() {

	@Override
 		public void onComplete(String response) {
		// An empty or null response is ignored, so no request is sent.
		if (!TextUtils.isEmpty(response)) {
  			LogUtil.i(TAG, response);
  			// 调用 User#parse 将JSON串解析成User对象
  			User user = User.parse(response);
  			
  			// One JSON object holds uid, token, screen name and avatar URL, and the same string is
  			// sent as both data and detail.
  			JSONObject object =new JSONObject();
  			try {
  				object.put("uid", uid);
  				object.put("access_token", access_token);
  				object.put("screen_name", user.screen_name);
  				object.put("profile_image_url", user.profile_image_url);
  			} catch (JSONException e) {
  				e.printStackTrace();
  			}
  			
  			VsapiSocialRequest req = new VsapiSocialRequest();
  			req.url = url;
  			// The Sina path sends the fixed type "2" instead of going through
  			// UMSocialActionBean.getType.
  			req.type = "2";
  			req.session = vsapi.sSession;
  			socialUser = object.toString();
  			req.data = socialUser;
  			
  			socialUserDetail = object.toString();
  			req.detailStatus = "200";
  			req.detailData = socialUserDetail;
  			Log.i("YKQ","json  "+socialUserDetail);
  	
  			VsapiTask.SocialLoginTask vt = new VsapiTask.SocialLoginTask();
  			vt.setHandler(mHandler, MSG_SOCIAL_LOGIN_COMPLETE);
			vt.execute(req);
  		}
  	 }

  	 @Override
  	 public void onWeiboException(WeiboException e) {
  		LogUtil.e(TAG, e.getMessage());
  		// The exception message is parsed as an ErrorInfo and shown to the user as a long toast.
  		ErrorInfo info = ErrorInfo.parse(e.getMessage());
  		Toast.makeText(MyLoginActivity.this, info.toString(), Toast.LENGTH_LONG).show();
  	 }
  };
}

/*
 * Shows which social accounts are bound and lets the user bind or unbind Tencent Weibo, Sina Weibo
 * and QQ. init reads the bound accounts from vsapi into the three rows. A click on a bound row
 * asks for confirmation and calls vsapi.twittersRelease, while a click on an unbound row starts a
 * login. Sina uses the Weibo SDK's SSO through AuthListener and mListener; other platforms use
 * UMSocialActionBean through doSocialLogin and doGetSocialPlatformInfo. Both paths send a
 * VsapiSocialRequest through SocialLoginTask, whose result comes back to dispatchMessage via the
 * activity handler, and onActivityResult passes SSO results on to both SDKs.
 */
package net.torverex.android.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiTwitter;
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

import net.torverex.android.MyActionActivity;
import net.torverex.android.MyLoginActivity;
import net.torverex.android.R;
import net.torverex.android.YkqApplication;
import net.torverex.android.widget.MySocialLinkItemView;
import net.torverex.android.widget.WaitingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IOnActivityResult so that SSO results from the host activity can reach this action;
 * init reassigns most of the fields below each time it runs.
 */
public class SocialAction extends AbstractMyAction implements IOnActivityResult {
	private static final String TAG= MyLoginActivity.class.getName();
	/**
	 * The what value SocialLoginTask posts back through the activity handler; dispatchMessage acts
	 * only on this value.
	 */
	private static final int MSG_SOCIAL_BIND_COMPLETE = 1;

	public SocialAction(MyActionActivity activity) {
		super(activity, ACTION_SOCIAL_LINK, R.layout.my_social_link);
	}

	MySocialLinkItemView sina = null;
	MySocialLinkItemView qq = null;
	MySocialLinkItemView tencent = null;

	UMSocialActionBean socialActionBean = null;

	YkqApplication app = null;
	vsapiTwitter aTwitter = null;
	String url = null;
	WaitingDialog wd = null;
	/**
	 * Guards against a second bind while one is pending. doSocialLogin sets it, and it is cleared
	 * when a Umeng login does not complete or when MSG_SOCIAL_BIND_COMPLETE arrives.
	 */
	boolean isSubmited = false;
	/**
	 * Indexed by twitter ID; init sets only entries 1, 2 and 6, which fit within the eight slots.
	 */
	boolean[] isbinded = new boolean[8];
	
	

	@Override
	public void init() {
		app = (YkqApplication) activity.getApplication();

		// Used as the number of entries that twittersRead is asked for in the loop below.
		int count=vsapi.profile(0, null, null, -1, null, null, null, null, 4);
		sina = (MySocialLinkItemView) activity.findViewById(R.id.sinaWB);
		sina.setOnClickListener(onClickListener);
		qq = (MySocialLinkItemView) activity.findViewById(R.id.QQ);
		qq.setOnClickListener(onClickListener);
		tencent = (MySocialLinkItemView) activity.findViewById(R.id.tengxunWB);
		tencent.setOnClickListener(onClickListener);
		// One vsapiTwitter object is passed to every twittersRead call, and its fields are read
		// right after each call.
		aTwitter = new vsapiTwitter();
		for (int i = 0; i < count; i++) {
			MySocialLinkItemView row = null;
			vsapi.twittersRead(i, aTwitter);
			// Maps the ID to a row: 1 is tencent, 2 is sina and 6 is qq. Any other ID leaves row
			// null, so that account is skipped.
			switch (aTwitter.iTwitterID) {
			case 1:
				row = tencent;
				break;
			case 2:
				row = sina;
				break;
			case 6:
				row = qq;
			default:
				break;
			}
			if (row == null) { // 没有对应行的平台不显示
				continue;
			}
			isbinded[aTwitter.iTwitterID] = true;
			row.getUserNameView().setText(aTwitter.sName);
			row.getBindStatusView().setText("已绑定");
			row.getBindStatusView().setTextColor(activity.getResources().getColor(R.color.red));
		}
		
		// init runs again after a successful bind, so the bean, the waiting dialog and url are
		// rebuilt each time.
		socialActionBean = new UMSocialActionBean();
		socialActionBean.openSso(activity);
		wd = new WaitingDialog(activity);
		url = activity.getResources().getString(
				R.string.url_upload_social_login_data_direct);
		String wapServer = activity.getResources().getString(
				R.string.ykq_wap_server);
		String serverProtocol = activity.getResources().getString(
				R.string.ykq_wap_server_protocol);
		// The upload address is the protocol, then the server, then the path, joined with no
		// separator added, so each resource must carry its own slashes.
		url = serverProtocol + wapServer + url;

	}

	/**
	 * One listener serves all three rows. The row's social type picks the platform, and that
	 * platform's isbinded entry picks unbind or bind.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MySocialLinkItemView iv = (MySocialLinkItemView) view;
			final SHARE_MEDIA type = UMSocialActionBean.getUMScoialType(iv.getSocialType());
			System.out.println("socialActionBean.getType(type)   "+UMSocialActionBean.getType(type));
			// A bound row asks to confirm unbinding. For an unbound row, Sina goes through Weibo
			// SSO here and every other platform goes through doSocialLogin.
			if(isbinded[UMSocialActionBean.getType(type)]){
				AlertDialog.Builder builders = new AlertDialog.Builder(activity).setTitle("是否马上取消社交连接账号绑定?"); 
				builders.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						int twitterID = UMSocialActionBean.getType(type);
						// Only a 0 return from vsapi.twittersRelease updates the row and the flag;
						// any other result changes nothing on screen.
						if(vsapi.twittersRelease(twitterID) == 0){
							doRelease(twitterID);
							isbinded[twitterID] = false;
						}
					}
				});
				builders.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
					}
				});
				builders.create().show();
			}else{
				System.out.println("绑定   "+type.name());
				// Compared by enum name. The Weibo path skips doSocialLogin, so isSubmited is
				// neither checked nor set for Sina.
				if(type.name().equals("SINA")){
					 String SCOPE =
					        "email,direct_messages_read,direct_messages_write,"
					                + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
					                + "follow_app_official_microblog," + "invitation_write";
					String APP_KEY = "YOUR_WEIBO_APP_KEY";
					String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
					mWeiboAuth = new WeiboAuth(activity, APP_KEY, REDIRECT_URL, SCOPE);
					mAccessToken = AccessTokenKeeper.readAccessToken(activity);
					// From here on mSsoHandler is non-null, so onActivityResult also offers
					// results to Weibo.
					mSsoHandler = new SsoHandler(activity, mWeiboAuth);
					// AuthListener handles the outcome; with a valid token it loads the user
					// through mListener, which sends the bind request.
					mSsoHandler.authorize(new AuthListener());
				}else{
					doSocialLogin(type);
				}
			}
		}
	};

	@Override
	public void start() {

	}

	@Override
	public void stop() {
		

	}

	/**
	 * Does nothing if the platform reports that it is not logged in. Otherwise it fetches platform
	 * info and sends a SocialLoginTask whose data is the socialUser JSON saved by doSocialLogin,
	 * so that login step must come first.
	 */
	public void doGetSocialPlatformInfo(final SHARE_MEDIA type) {
		if (socialActionBean.isLogined(activity, type)) {
			socialActionBean.getPlatformInfo(activity, type,
					new UMSocialActionBean.OnActionListener() {

						@Override
						public void onActionComplete(int action,
								SHARE_MEDIA type, Map<String, Object> info) {
							VsapiSocialRequest req = new VsapiSocialRequest();
							req.url = url;
							// Sent as the decimal twitter ID; the Sina path sends "2", the same ID
							// that init maps to the Sina row.
							req.type = "" + UMSocialActionBean.getType(type);
							req.session = vsapi.sSession;
							req.data = socialUser;
							// Detail data is attached only for UM_SOCIAL_ACTION_COMPLETE; other
							// actions send the request without it.
							if (action == UMSocialActionBean.UM_SOCIAL_ACTION_COMPLETE) {
								JSONObject job = new JSONObject();
								for (String key : info.keySet()) {
									try {
										// Each value is stored as its string form; a key that
										// throws JSONException is printed and skipped, and the
										// other keys are still added.
										job.put(key, info.get(key).toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								socialUserDetail = job.toString();
								req.detailStatus = VsapiSocialRequest.HAS_DETAIL;
								req.detailData = socialUserDetail;
							}
							// This is the only path that shows the waiting dialog; dispatchMessage
							// dismisses it when the result arrives.
							if (wd != null && !wd.isShowing()) {
								wd.show();
							}
							Log.d("info", req.toString());
							VsapiTask.SocialLoginTask vt = new VsapiTask.SocialLoginTask();
							vt.setHandler(activity.getHandler(),
									MSG_SOCIAL_BIND_COMPLETE);
							vt.execute(req);
						}

					});
		}
	}

	/**
	 * Uses the same ID-to-row mapping as init, then clears the user name and shows the unbound
	 * status and colour.
	 */
	private void doRelease(int twitterID){
				MySocialLinkItemView row = null;
				switch (twitterID) {
				case 1:
					row = tencent;
					break;
				case 2:
					row = sina;
					break;
				case 6:
					row = qq;
				default:
					break;
				}
				isbinded[twitterID] = true;
				row.getUserNameView().setText(null);
				row.getBindStatusView().setText("未绑定");
				row.getBindStatusView().setTextColor(activity.getResources().getColor(R.color.my_social_link_item_unbind));
	
	}
	/**
	 * Entry point for binds other than Sina. While a bind is pending it only shows a toast.
	 * Otherwise it logs in through the Umeng bean if needed, saves the returned map as socialUser
	 * JSON, and continues in doGetSocialPlatformInfo.
	 */
	public void doSocialLogin(final SHARE_MEDIA type) {
		if (isSubmited) {
			Toast.makeText(activity, "请耐心等待上次提交结果返回", Toast.LENGTH_SHORT)
					.show();
		} else {
			isSubmited = true;
			if (!socialActionBean.isLogined(activity, type)) {
				socialActionBean.doSocialLogin(activity, type,
						new UMSocialActionBean.OnActionListener() {

							@Override
							public void onActionComplete(int action,
									SHARE_MEDIA type, Map<String, Object> info) {
								if (action == UMSocialActionBean.UM_SOCIAL_ACTION_COMPLETE) {
									JSONObject job = new JSONObject();
									for (String key : info.keySet()) {
										try {
											job.put(key, info.get(key)
													.toString());
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									socialUser = job.toString();

									doGetSocialPlatformInfo(type);
								} else {
									// Any result other than UM_SOCIAL_ACTION_COMPLETE frees the guard
									// so the user can try again.
									isSubmited = false;
								}
							}
						});
			} else {
				doGetSocialPlatformInfo(type);
			}
		}
	}

	/**
	 * JSON of the last login result, kept so that a 502 or 503 response can pass it on to the
	 * phone-binding screen.
	 */
	String socialUser = null;

	String socialUserDetail = null;

	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MSG_SOCIAL_BIND_COMPLETE:
			// Clears the guard set in doSocialLogin, whatever the result code is.
			isSubmited = false;
			if (wd != null && wd.isShowing()) {
				wd.dismiss();
			}
			VsapiResponse res = (VsapiResponse) msg.obj;
			Log.i("YKQ", "res.resultCode     " + res.resultCode);
			// 0 re-runs init to refresh the rows; 502 or 503 opens ACTION_BIND_PHONE with the collected
			// data and res.obj as type; other codes only end the wait.
			if (res.resultCode == 0) {
				init();
			} else if (res.resultCode == 503
					|| res.resultCode == 502) {
				Intent intent = new Intent(activity, MyActionActivity.class);
				intent.putExtra("ACTIONID", ACTION_BIND_PHONE);
				intent.putExtra("socialUser", socialUser);
				intent.putExtra("socialUserDetail", socialUserDetail);
				// res.obj is cast to String and passed on as the platform type extra.
				intent.putExtra("type", (String) res.obj);
				activity.startActivity(intent);
			}
			break;
		default:
			break;
		}
	};


	/**
	 * Weibo SSO callback. A valid token is saved with AccessTokenKeeper, and its uid and token are
	 * kept in fields before the Weibo user is fetched with mListener. An invalid token shows a
	 * failure toast, with the returned code appended when there is one.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(activity, mAccessToken);
				Toast.makeText(activity, R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT)
						.show();
				mUsersAPI = new UsersAPI(mAccessToken);
				// parseLong throws NumberFormatException if the uid is not a decimal number.
				uid = Long.parseLong(mAccessToken.getUid());
				access_token = mAccessToken.getToken();
				mUsersAPI.show(uid, mListener);
			} else {
				String code = values.getString("code");
				String message = activity.getString(R.string.weibosdk_demo_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(activity, R.string.weibosdk_demo_toast_auth_canceled,
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(activity,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}
	
	private SsoHandler mSsoHandler;
    private WeiboAuth mWeiboAuth;
    private Oauth2AccessToken mAccessToken;
    private UsersAPI mUsersAPI;
    private long uid;
    private String access_token;
    /**
     * Receives the Weibo user profile. An empty response sends nothing. Otherwise it builds the
     * uid, token, screen name and image URL into one JSON object and posts it as type 2, to the
     * same url and with the same message as the Umeng path.
     */
    private RequestListener mListener = new RequestListener() {
		
		@Override
		public void onComplete(String response) {
			  if (!TextUtils.isEmpty(response)) {
				  LogUtil.i(TAG, response);
	                User user = User.parse(response);
					JSONObject object=new JSONObject();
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
					req.type = "2";
					req.session = vsapi.sSession;
					// This Weibo user's JSON, both as the login data and as the details.
					req.data = object.toString();
					socialUser = object.toString();
					socialUserDetail = object.toString();
					req.detailStatus = VsapiSocialRequest.HAS_DETAIL;
					req.detailData = socialUserDetail;
					Log.i("YKQ", "json  "+socialUserDetail);
					VsapiTask.SocialLoginTask vt = new VsapiTask.SocialLoginTask();
					vt.setHandler(activity.getHandler(), MSG_SOCIAL_BIND_COMPLETE);
					vt.execute(req);
	            }
			
		}
		
		@Override
		public void onWeiboException(WeiboException e) {
			 LogUtil.e(TAG, e.getMessage());
	            // The exception message is parsed as a Weibo error and shown as a toast; nothing
	            // is retried.
	            ErrorInfo info = ErrorInfo.parse(e.getMessage());
	            Toast.makeText(activity, info.toString(), Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each SSO takes the results of its own request code: Weibo's once it has started, the
        // other platforms' through socialActionBean.
        if(mSsoHandler != null){
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        socialActionBean.onActivityResult(requestCode, resultCode, data);
	}
}

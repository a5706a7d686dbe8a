/*
 * Tracks the bound account on two Weibo platforms, type 1 Tencent and type 2 Sina, as static names
 * where an empty string means unbound. It also drives binding, unbinding and sharing. bindTwitter
 * starts BindActivity with the type codes. unbindTwitter asks for confirmation, releases the
 * binding through vsapi, then updates both the stored name and the given label. twitterRecommend
 * and share post text through the Umeng social service, authorizing the platform first when it has
 * no authorization yet.
 */
package net.torverex.android.library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.exception.SocializeException;

import net.torverex.android.BindActivity;
import net.torverex.android.library.R;

/**
 * 各微博平台已绑定的帐号名（1 腾讯微博，2 新浪微博）；空串表示未绑定
 */
public class TwitterUtils {
	private static String tencentTwitterName = "";
	private static String sinaTwitterName = "";

	public static String getTencentTwitterName() {
		return tencentTwitterName;
	}

	public static void setTencentTwitterName(String name) {
		// A null name is stored as empty, so the getters never return null and the isBound checks
		// only need to test for emptiness.
		tencentTwitterName = name == null ? "" : name;
	}

	public static String getSinaTwitterName() {
		return sinaTwitterName;
	}

	public static void setSinaTwitterName(String name) {
		sinaTwitterName = name == null ? "" : name;
	}

	public static boolean isBoundTencentTwitter() {
		return !TextUtils.isEmpty(tencentTwitterName);
	}

	public static boolean isBoundSinaTwitter() {
		return !TextUtils.isEmpty(sinaTwitterName);
	}

	/**
	 * 注销后清空两个帐号名
	 */
	public static void clearIniTwitterName() {
		tencentTwitterName = "";
		sinaTwitterName = "";
	}

	/**
	 * 打开绑定页面，参数即BindActivity读取的twitter_type、bind_type、rcmd_type
	 */
	public static void bindTwitter(Activity act, int twitterType, int bindType, int rcmdType) {
		Intent intent = new Intent(act, BindActivity.class);
		intent.putExtra("twitter_type", twitterType);
		intent.putExtra("bind_type", bindType);
		intent.putExtra("rcmd_type", rcmdType);
		act.startActivity(intent);
	}

	/**
	 * 确认后解除绑定；成功时清空帐号名，text改回“绑定”
	 */
	public static void unbindTwitter(final Activity act, final int twitterType, final TextView text) {
		new AlertDialog.Builder(act).setTitle("提示").setMessage("您确定要解除绑定吗 ?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A zero result from twittersRelease counts as success, and only then is
						// the local name cleared. A failed release therefore keeps the account
						// shown as bound. A type other than 1 or 2 clears no name but still resets
						// the label.
						if (vsapi.twittersRelease(twitterType) == 0) {
							if (1 == twitterType) {
								setTencentTwitterName("");
							} else if (2 == twitterType) {
								setSinaTwitterName("");
							}
							text.setText(R.string.bind);
						} else {
							Toast.makeText(act, "解除绑定失败", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * 绑定成功后，rcmd_type不为0时在该微博上推荐本应用
	 */
	public static void twitterRecommend(Context context, boolean recommend, int twitterType, int bindType, int rcmdType) {
		// Nothing is posted unless the caller passes recommend as true and rcmdType is non-zero.
		if (!recommend || rcmdType == 0) {
			return;
		}
		// Any type other than 1 posts to Sina.
		SHARE_MEDIA media = 1 == twitterType ? SHARE_MEDIA.TENCENT : SHARE_MEDIA.SINA;
		share(context, media, getRecommendText(context));
	}

	/**
	 * 推荐本应用的文字
	 */
	public static String getRecommendText(Context context) {
		return "推荐" + context.getString(R.string.app_name) + "，出门旅游的好帮手！";
	}

	/**
	 * 经友盟社会化组件把text发到media平台（该平台还没授权时先授权），结果以Toast提示
	 */
	public static void share(final Context context, final SHARE_MEDIA media, String text) {
		// Both result toasts use the application context rather than the context passed in.
		final Context appContext = context.getApplicationContext();
		final UMSocialService controller = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		controller.setShareContent(text);
		final SocializeListeners.SnsPostListener postListener = new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Only code 200 counts as success; every other code shows the failure toast.
				Toast.makeText(appContext, eCode == 200 ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
			}
		};
		// A platform that is already authorized posts at once. Otherwise posting waits until
		// doOauthVerify completes. A cancelled authorization posts nothing and shows no message.
		if (OauthHelper.isAuthenticated(context, media)) {
			controller.postShare(context, media, postListener);
			return;
		}
		controller.doOauthVerify(context, media, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				controller.postShare(context, media, postListener);
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				// An authorization error skips posting and reports failure.
				Toast.makeText(appContext, "分享失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
			}
		});
	}
}

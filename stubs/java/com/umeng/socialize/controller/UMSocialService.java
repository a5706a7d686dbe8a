// Stand-in for the Umeng social SDK's UMSocialService: authorizes a platform and reads its user, answering on the main looper with values made from the platform.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UMSocialService {
	private static int counter = 0;

	private final SsoConfig config = new SsoConfig();
	private String shareContent = null;
	private final Handler handler = new Handler(Looper.getMainLooper());

	UMSocialService() {
	}

	public SsoConfig getConfig() {
		return config;
	}

	/** Every authorization succeeds: uid is the platform name plus a counter, e.g. "qq1". */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		// Unlike the SDK, which asks the platform, every call succeeds with made-up values, and
		// onError and onCancel are never called. The counter is shared by all platforms, so a
		// third call made for QQ gives "qq3".
		final String uid = platform.name().toLowerCase(Locale.US) + (++counter);
		final String token = platform.name().toLowerCase(Locale.US) + "_token_" + uid;
		handler.post(new Runnable() {
			@Override
			public void run() {
				OauthHelper.saveOauth(platform, uid, token);
				Bundle bundle = new Bundle();
				bundle.putString("uid", uid);
				bundle.putString("access_token", token);
				bundle.putString("expires_in", "7776000");
				listener.onComplete(bundle, platform);
			}
		});
	}

	/** Answers 200 with the authorized user, or 401 with no data when the platform is not authorized. */
	public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		handler.post(new Runnable() {
			@Override
			public void run() {
				String uid = OauthHelper.getUid(platform);
				if (uid == null) {
					listener.onComplete(401, null);
					return;
				}
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("uid", uid);
				info.put("screen_name", "user_" + uid);
				info.put("profile_image_url", "");
				listener.onComplete(200, info);
			}
		});
	}

	public void setShareContent(String text) {
		shareContent = text;
	}

	/** Posts the share content to an authorized platform: 200, else 40000 (not authorized or nothing to share). */
	public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		// Nothing is posted, unlike in the SDK. The code is fixed when this call is made, so
		// content set later does not change it.
		final int code = OauthHelper.getUid(platform) != null && shareContent != null && shareContent.length() > 0 ? 200 : 40000;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, code, new SocializeEntity());
			}
		});
	}
}

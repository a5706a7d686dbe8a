// Stand-in for the Weibo SDK's UsersAPI: answers a user lookup on the main looper with a user made from the uid.
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UsersAPI(Oauth2AccessToken accessToken) {
	}

	public void show(final long uid, final RequestListener listener) {
		// Unlike the real SDK, no request is sent, and the user is built from the uid alone.
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject user = new JSONObject();
				try {
					user.put("id", uid);
					user.put("idstr", String.valueOf(uid));
					user.put("screen_name", "user_" + uid);
					user.put("profile_image_url", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onComplete(user.toString());
			}
		});
	}
}

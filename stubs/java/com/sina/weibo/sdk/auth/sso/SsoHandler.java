// Stand-in for the Weibo SDK's SsoHandler: an authorization that always succeeds, answered on the main looper with a numeric uid from a counter.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private static long counter = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(final WeiboAuthListener listener) {
		// Unlike the real SDK, which gets uid and token from Weibo, these are invented: the first
		// call gives uid 100001.
		final String uid = String.valueOf(100000 + (++counter));
		handler.post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", "sina_token_" + uid);
				values.putString("expires_in", "86400");
				listener.onComplete(values);
			}
		});
	}

	/** Nothing waits for a result activity here; authorize answers by itself. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

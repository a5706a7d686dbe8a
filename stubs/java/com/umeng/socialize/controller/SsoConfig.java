// Stand-in for the Umeng social SDK's service configuration: the SSO handlers registered by request code.
package com.umeng.socialize.controller;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class SsoConfig {
	private final Map<Integer, UMSsoHandler> handlers = new HashMap<Integer, UMSsoHandler>();

	/**
	 * These are empty here, while in the SDK they turn on each platform's SSO.
	 */
	public void openQQZoneSso() {
	}

	public void openSinaSso() {
	}

	public void openTencentWBSso() {
	}

	public void supportQQPlatform(Activity activity, String targetUrl) {
	}

	public void setSsoHandler(UMSsoHandler handler) {
		handlers.put(handler.requestCode, handler);
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		return handlers.get(requestCode);
	}
}

// Stand-in for the Umeng social SDK's UMSsoHandler: one platform's single sign-on, found by its request code.
package com.umeng.socialize.controller;

import android.content.Intent;

public abstract class UMSsoHandler {
	final int requestCode;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	/** The stand-in's authorizations finish without a result activity, so there is nothing to take here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

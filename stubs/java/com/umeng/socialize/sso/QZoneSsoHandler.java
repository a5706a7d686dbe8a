// Stand-in for the Umeng social SDK's QZoneSsoHandler: QQ Zone single sign-on.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.controller.UMSsoHandler;

public class QZoneSsoHandler extends UMSsoHandler {
	public QZoneSsoHandler(Activity activity) {
		super(101);
	}
}

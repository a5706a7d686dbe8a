// Stand-in for the Umeng social SDK's SinaSsoHandler: Sina Weibo single sign-on.
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
	public SinaSsoHandler() {
		super(102);
	}
}

// Stand-in for the Umeng social SDK's TencentWBSsoHandler: Tencent Weibo single sign-on.
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class TencentWBSsoHandler extends UMSsoHandler {
	public TencentWBSsoHandler() {
		super(103);
	}
}
